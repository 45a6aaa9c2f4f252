// Stand-in for Firebase (a push-message service, not served here): named apps, kept for the life of
// the process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        FirebaseApp app = new FirebaseApp(name);
        apps.add(app);
        return app;
    }

    public String getName() {
        return name;
    }
}
