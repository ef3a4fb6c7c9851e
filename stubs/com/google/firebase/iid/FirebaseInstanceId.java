// Stand-in for Firebase's FirebaseInstanceId: the token is a random one made once for this
// install and kept in the app's preferences. FirebaseInstanceIdService hands it the context.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    static Context context;
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        if (!prefs.contains("token"))
            prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
        return prefs.getString("token", null);
    }
}
