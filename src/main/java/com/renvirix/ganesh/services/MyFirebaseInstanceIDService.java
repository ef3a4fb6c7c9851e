/*
 * Receives Firebase instance-ID token refreshes and passes the new token on inside the app as a
 * local broadcast. onTokenRefresh reads the token, handleToken forwards it, and
 * broadcastRegistration sends RegistrationSuccess with a token extra, or RegistrationError if
 * building that intent throws. Listeners must register for these actions through
 * LocalBroadcastManager, which delivers only within this app's process.
 */
package com.renvirix.ganesh.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService{

    private void handleToken(String token) {
        broadcastRegistration(token);
    }

    private void broadcastRegistration(String token) {

        Intent registrationComplete = null;

        try {
            Log.e("FirebaseIntentService", "token received");

            // share the token using a local broadcast
            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", token);

        } catch (Exception e) {
            Log.e("GCMRegIntentService", "Registration error");
            // Either branch leaves registrationComplete set, so the send below always has an
            // intent; the error intent carries no token.
            registrationComplete = new Intent("RegistrationError");
        }

        // notify
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                registrationComplete);
    }

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.e("MyFirebaseIIDService", "Refreshed token received");

        handleToken(refreshedToken);


    }
}
