/*
 * Turns phone-state broadcasts into call events: incoming, outgoing, ended and missed calls. Each
 * event goes to an empty protected hook that a subclass overrides. onReceive stores the dialled
 * number from outgoing-call broadcasts and maps every other broadcast's state string to a
 * TelephonyManager state for onCallStateChanged. The last state, number, start time and call
 * direction are static, so they carry over between broadcasts even when each broadcast reaches a
 * new receiver instance.
 */
package com.renvirix.ganesh.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class CallStateReceiver extends BroadcastReceiver {
    private static String phoneNumber;
    private static Date lastChangeTime;
    /**
     * Starts at IDLE, so an IDLE broadcast before any call is ignored as a repeat.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean inCall;

    /**
     * Fires a hook only when the state changes. For example, RINGING, then OFFHOOK, then IDLE
     * fires the received hook, then nothing, then the incoming-ended hook, with the ringing time
     * as start.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        if(lastState != state) {
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    inCall = true;
                    lastChangeTime = new Date();
                    phoneNumber = number;
                    onIncomingCallReceived(context, number, lastChangeTime);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Transition of ringing->offhook are pickups of incoming calls. Nothing done on them
                    if(lastState != TelephonyManager.CALL_STATE_RINGING){
                        // inCall false marks the call as outgoing for the next IDLE, and the
                        // number is the one stored by the last outgoing-call broadcast.
                        inCall = false;
                        lastChangeTime = new Date();
                        onOutgoingCallStarted(context,phoneNumber,lastChangeTime);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    //revert to idle state means ended a call
                    if(lastState == TelephonyManager.CALL_STATE_RINGING){
                        onMissedCall(context, phoneNumber, lastChangeTime);
                    } else if(inCall){
                        onIncomingCallEnded(context, phoneNumber, lastChangeTime,new Date());

                    } else {
                        onOutgoingCallEnded(context, phoneNumber, lastChangeTime,new Date());
                    }
                    break;
            }
            lastState = state;
        }
    }
    protected void onIncomingCallReceived(Context context, String number, Date start) {}
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {}
    protected void onOutgoingCallStarted(Context context, String number, Date start) {}
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {}
    protected void onMissedCall(Context context, String number, Date start) {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // An outgoing-call broadcast carries no state; it only stores the dialled number for the
        // OFFHOOK and IDLE hooks that follow.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // An unrecognised state string leaves 0, which is the value of CALL_STATE_IDLE.
            int stateInt = 0;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                stateInt = TelephonyManager.CALL_STATE_IDLE;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                stateInt = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                stateInt = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, stateInt, number);


        }
    }
}
