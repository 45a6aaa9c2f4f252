/*
 * Stores the chosen language code and a last-update marker in the app's default SharedPreferences.
 * It does this through one shared instance, created on the first getInstance call.
 */
package com.welvazo.baseilertu.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageHelper {
    private static LanguageHelper instance = null;
    private Context context = null;
    private SharedPreferences preferences;
    /**
     * Only the first call's context is used to create the instance; the context passed on later
     * calls is ignored.
     */
    public static LanguageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LanguageHelper(context);
        }
        return instance;
    }

    public LanguageHelper(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * A saved pref_language always wins. Without one, a device whose language is "th" returns the
     * device language, and any other device returns "ENG".
     */
    public String getDefaultLanguage(){
        if(Locale.getDefault().getLanguage().equals("th") || Locale.getDefault().getLanguage().equals("TH")){
            return preferences.getString("pref_language", Locale.getDefault().getLanguage());
        }else{
            return preferences.getString("pref_language", "ENG");
        }
    }

    public void saveLanguage(String code){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_language", code);
        // commit writes the change to storage before returning, so a read made straight afterwards
        // sees the new code.
        editor.commit();
    }

    public String getLastUpdateLanguage(){
        // Returns an empty string until saveLastUpdateLanguage has been called once.
        return preferences.getString("pref_last_update_language", "");
    }

    public void saveLastUpdateLanguage(String lastUpdate){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_last_update_language", lastUpdate);
        editor.commit();
    }
}
