package com.renvirix.ganesh.AlarmManager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The type Prefs.
 */
public class Prefs {

    /**
     * Save int.
     *
     * @param context the context
     * @param key  the key
     * @param val     the val
     * @param prefName the pref name
     */
    public static void saveInt(Context context,final String key, int val, final String prefName) {
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, val);
        // commit() writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    /**
     * Same as saveInt, but stores a String under key in the private preferences file prefName.
     */
    public static void saveString(Context context,final String key, String val, final String prefName) {
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, val);
        editor.commit();

    }

}
