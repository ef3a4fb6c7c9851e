package com.renvirix.ganesh.AlarmManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvirix.ganesh.ui.AlarmPlayActivity;

// class responsible to launching AlarmPlayActivity
// when AlarmManager initiates a pending intent
public class AlarmReceiver extends BroadcastReceiver {
    private final String TAG = "AlarmMe" ;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Here we fire the activity that would play the ringtone for the alarm
        Intent playIntent = new Intent(context,AlarmPlayActivity.class) ;

        // The alarm's fields are copied from the broadcast intent into a fresh intent, so
        // AlarmPlayActivity receives the same alarm the system fired.
        AlarmItem ai = new AlarmItem(context) ;
        // read attributes of the alarm about to be fired from intent
        ai.readFromIntent(intent);
        // store fired alarm into the new intent
        ai.writeToIntent(playIntent);
        // we have to add these flags when calling from BroadcastReceiver
        playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;

        Log.i(TAG,"AlarmReceiver.onReceive('" + ai.describe() + "')");
        // This call only works from a receiver context because FLAG_ACTIVITY_NEW_TASK is set
        // above.
        context.startActivity(playIntent);
    }
}
