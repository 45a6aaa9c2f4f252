// Stand-in for Firebase (a push-message service, not served here): the instance id is made here, a
// random UUID per app name, kept for the life of the process. No server hears of it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final Map<String, FirebaseInstanceId> instances = new HashMap<>();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instance = instances.get(app.getName());
        if (instance == null) {
            instance = new FirebaseInstanceId();
            instances.put(app.getName(), instance);
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token));
    }
}
