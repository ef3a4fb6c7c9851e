/*
 * Reads go straight to the named private SharedPreferences file and return the default for a
 * missing key. putBoolean writes with a synchronous commit, so a read right after it sees the new
 * value. putInt hands its write to Prefs.saveInt.
 */
package com.renvirix.ganesh.utils;

import android.content.Context;

import com.renvirix.ganesh.AlarmManager.Prefs;

/**
 * Reads and writes single values in a private preferences file named by the caller.
 */
public class PrefUtils {

    public static int getInt(Context context, final String key, int defaultValue, final String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putInt(Context context, final String key, int val, final String prefName) {
        // Unlike putBoolean, the write is delegated to Prefs, and the file name is passed along
        // unchanged.
        Prefs.saveInt(context, key, val, prefName);
    }

    public static boolean getBoolean(Context context, final String key, boolean defaultValue, final String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, final String key, boolean val, final String prefName) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putBoolean(key, val).commit();
    }
}
