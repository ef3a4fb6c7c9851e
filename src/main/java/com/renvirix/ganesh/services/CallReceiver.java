/*
 * Reacts to call events reported through the CallStateReceiver callbacks. When an incoming or
 * outgoing call starts while BackgroundMedia.player is playing, it calls togglePlayback, sets
 * BackgroundMedia.restarted and stores call=1 in the appcall preferences. The ended and missed
 * handlers call togglePlayback again only if that flag is 1, then reset it to 0. A call that began
 * with nothing playing therefore changes nothing.
 */
package com.renvirix.ganesh.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

/**
 * The type Call receiver.
 */
public class CallReceiver extends CallStateReceiver {

    @Override
    protected void onIncomingCallReceived(Context context, String number, Date startTime) {
        Log.e("in coming call started","incoming call started");
        // The null check comes first, so isPlaying is never called on a player that was never
        // created.
        if (BackgroundMedia.player!=null && BackgroundMedia.player.isPlaying()) {
            BackgroundMedia.togglePlayback(context,false);
            BackgroundMedia.restarted=true;
            Log.e("media payer stopped","media player stopped");
            // A flag of 1 marks that a call found the player playing; the end and missed handlers
            // act only on 1.
            SharedPreferences pref = context.getSharedPreferences("appcall", Context.MODE_PRIVATE);
            // The flag lives in preferences rather than in a field, so it holds between separate
            // broadcasts even if each arrives at a new receiver object. apply updates the
            // in-memory value at once and writes to disk later, so the end handlers read the new
            // value.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call",1);
            editor.apply();
        }

    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date startTime, Date endTime) {
        Log.e("incoming call ended","incoming call ended");
        SharedPreferences pref = context.getSharedPreferences("appcall", Context.MODE_PRIVATE);
        // Example: music is playing and a call rings, so the start handler stores 1. When the call
        // ends, this reads 1, toggles and stores 0. A repeated end event then reads 0 and does
        // nothing.
        if (BackgroundMedia.player!=null && pref.getInt("call",0)==1) {
            BackgroundMedia.togglePlayback(context,false);
            BackgroundMedia.restarted=true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call",0);
            editor.apply();
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String toNumber, Date startTime) {
        Log.e("out going call started","out going call started");
        if (BackgroundMedia.player!=null && BackgroundMedia.player.isPlaying()) {
            BackgroundMedia.togglePlayback(context,false);
            BackgroundMedia.restarted=true;

            Log.e("media payer stopped","media player stopped");
            SharedPreferences pref = context.getSharedPreferences("appcall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call",1);
            editor.apply();
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String toNumber, Date startTime, Date endTime) {
        Log.e("out going call ended","out going call ended");
        SharedPreferences pref = context.getSharedPreferences("appcall", Context.MODE_PRIVATE);
        // Logs the stored flag, which is 0 when the key was never written.
        Log.e("get preferences :",pref.getInt("call",0)+"");
        if (BackgroundMedia.player!=null && pref.getInt("call",0)==1) {
            BackgroundMedia.togglePlayback(context,false);
            BackgroundMedia.restarted=true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call",0);
            editor.apply();
        }
    }

    @Override
    protected void onMissedCall(Context context, String number, Date startTime) {
        Log.e("is missed call","is missed call");
        SharedPreferences pref = context.getSharedPreferences("appcall", Context.MODE_PRIVATE);
        Log.e("get preferences :",pref.getInt("call",0)+"");
        // Same check and reset as the ended handlers, so a ringing call that goes unanswered also
        // clears the flag.
        if (BackgroundMedia.player!=null && pref.getInt("call",0)==1) {
            BackgroundMedia.togglePlayback(context,false);
            BackgroundMedia.restarted=true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("call",0);
            editor.apply();
        }
    }

}
