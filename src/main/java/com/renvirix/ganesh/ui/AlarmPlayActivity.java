package com.renvirix.ganesh.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renvirix.ganesh.R;
import com.renvirix.ganesh.utils.PrefUtils;

/**
 * Started by either AlarmReceiver when an alarm goes off. Plays the ringtone chosen in
 * EditAlarmActivity over and over until the user stops it.
 */
public class AlarmPlayActivity extends AppCompatActivity {

    /**
     * In the order of EditAlarmActivity's ringtone list, which stores the picked position as
     * "trackposition".
     */
    private static final int[] RINGTONES = {R.raw.track1, R.raw.track2, R.raw.track3,
            R.raw.track4, R.raw.track5, R.raw.omchant};

    private MediaPlayer ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_play);
        ringtone = MediaPlayer.create(this,
                RINGTONES[PrefUtils.getInt(this, "trackposition", 0, "pref_GodGaneshaTrueline")]);
        ringtone.setLooping(true);
        ringtone.start();
    }

    public void onStopClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        ringtone.release();
        super.onDestroy();
    }
}
