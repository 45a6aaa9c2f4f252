/*
 * Stores, per permission name, whether that permission has been requested before, in the
 * activity's default SharedPreferences.
 */
package com.welvazo.baseilertu.common.permission;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PermissionState {

    private Activity activity;
    private static PermissionState Instance = null;
    private SharedPreferences preferences;

    /**
     * Builds a new instance on every call and replaces the static field with it.
     */
    public static PermissionState getInstance(Activity activity ){
        Instance = new PermissionState(activity);
        return Instance;
    }

    public PermissionState(Activity activity){
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Returns false for a name never saved.
     */
    public boolean getState(String permissionName){
        return preferences.getBoolean(permissionName,false);
    }

    /**
     * Writes true asynchronously through apply; nothing in this class resets the flag to false.
     */
    public void saveState(String permissionName){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(permissionName,true);
        editor.apply();
    }
}
