/*
 * Opens AlarmPlayActivity whenever this receiver gets a broadcast, whatever the intent holds.
 * FLAG_ACTIVITY_NEW_TASK is set because an activity started from a receiver's context has no task
 * of its own.
 */
package com.renvirix.ganesh.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvirix.ganesh.ui.AlarmPlayActivity;

/**
 * The type Alarm receiver.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Info Message", "in Broadcast receiver");
        Intent in = new Intent(context, AlarmPlayActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }
}
