/*
 * The home screen ties the player controls to BackgroundMedia's static player, keeps the settings
 * spinners in step with the "pref_GodGaneshaTrueline" preferences, and passes an edited alarm on
 * to AlarmQueue. onCreate finds the views, sets up the spinners, the wallpaper pager and the
 * more-apps grid, and registers playerReceiver last, so a broadcast never reaches a text view that
 * is still null. Player broadcasts update the subtitle, count and time texts and relabel the play
 * button. onStart and onStop raise and clear "isAppRunning", and onDestroy unregisters the
 * receiver. onAlarmClick opens EditAlarmActivity with request code 1, and onActivityResult turns
 * its result into an AlarmItem that a fresh AlarmQueue saves and schedules.
 */
package com.renvirix.ganesh.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvirix.ganesh.AlarmManager.AlarmItem;
import com.renvirix.ganesh.AlarmManager.AlarmQueue;
import com.renvirix.ganesh.AlarmManager.EditAlarmActivity;
import com.renvirix.ganesh.R;
import com.renvirix.ganesh.adapters.MoreAppsAdapter;
import com.renvirix.ganesh.adapters.WallpaperPagerAdapter;
import com.renvirix.ganesh.services.BackgroundMedia;
import com.renvirix.ganesh.utils.AppItem;
import com.renvirix.ganesh.utils.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The home screen: the mantra player's controls and settings, the alarm, the wallpapers and the
 * more-apps grid.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * AlarmPlayActivity reads "trackposition" from this same file, so the two screens must agree
     * on its name.
     */
    private static final String PREFS = "pref_GodGaneshaTrueline";

    private Button playButton;
    private TextView subtitleText, countText, timeText;

    // Every broadcast of the player may follow a change of its state, so each one also brings
    // the play control up to date.
    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "CallFromService" is registered but has no case here, so that broadcast only
            // relabels the play button.
            switch (intent.getAction()) {
                case "frombackfor":
                case "CallfromSetNotification":
                    subtitleText.setText(intent.getStringExtra("subtitle"));
                    break;
                case "CallFromCompletion":
                    // For example, an extra count of 3 shows "Count: 3", and a missing extra shows
                    // "Count: 0".
                    countText.setText("Count: " + intent.getIntExtra("count", 0));
                    break;
                case "CountTime":
                    timeText.setText("Time left: " + intent.getStringExtra("time"));
                    break;
            }
            refreshPlayButton();
        }
    };

    // Stores the pick of a settings spinner. The repeat and minutes entries are the values
    // themselves; a background sound is stored by its position.
    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.background_spinner) {
                PrefUtils.putInt(HomeActivity.this, "SelectedTrackBackground", position, PREFS);
                // The track is switched at once only while the player is actually playing;
                // otherwise only the stored position changes.
                if (BackgroundMedia.player != null && BackgroundMedia.player.isPlaying())
                    BackgroundMedia.playBackgroundTrack(HomeActivity.this, position);
                return;
            }
            // Each entry's text must parse as an integer, or parseInt throws
            // NumberFormatException; for example, minutes entry "5" is stored as 300000.
            int value = Integer.parseInt(parent.getItemAtPosition(position).toString());
            // Any other spinner using this listener is taken to be the minutes spinner.
            if (parent.getId() == R.id.repeat_spinner)
                PrefUtils.putInt(HomeActivity.this, "NoOfTimeRepeat", value, PREFS);
            else
                // BackgroundMedia counts NoOfMinutes down as milliseconds.
                PrefUtils.putInt(HomeActivity.this, "NoOfMinutes", value * 60 * 1000, PREFS);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        playButton = findViewById(R.id.play_button);
        subtitleText = findViewById(R.id.subtitle_text);
        countText = findViewById(R.id.count_text);
        timeText = findViewById(R.id.time_text);

        // Each spinner opens on the stored value; a selection made before its listener is set
        // stores nothing.
        setUpSpinner(R.id.repeat_spinner, PrefUtils.getInt(this, "NoOfTimeRepeat", 0, PREFS));
        // The stored milliseconds are turned back into minutes to match the entry text: 300000 /
        // 60 / 1000 = 5.
        setUpSpinner(R.id.minutes_spinner, PrefUtils.getInt(this, "NoOfMinutes", 0, PREFS) / 60 / 1000);
        Spinner backgroundSpinner = findViewById(R.id.background_spinner);
        // With nothing stored, the background spinner opens on position 2; its position is used
        // directly, not matched by text.
        backgroundSpinner.setSelection(PrefUtils.getInt(this, "SelectedTrackBackground", 2, PREFS), false);
        backgroundSpinner.setOnItemSelectedListener(spinnerListener);

        ViewPager wallpaperPager = findViewById(R.id.wallpaper_pager);
        wallpaperPager.setAdapter(new WallpaperPagerAdapter(this, new ArrayList<>(Arrays.asList(
                R.drawable.wallpaper1, R.drawable.wallpaper2, R.drawable.wallpaper3))));

        // The three arrays are read in parallel by index, so titles and urls need at least as many
        // entries as icons, or the loop throws ArrayIndexOutOfBoundsException.
        ArrayList<AppItem> apps = new ArrayList<>();
        String[] icons = getResources().getStringArray(R.array.more_app_icons);
        String[] titles = getResources().getStringArray(R.array.more_app_titles);
        String[] urls = getResources().getStringArray(R.array.more_app_urls);
        for (int i = 0; i < icons.length; i++)
            apps.add(new AppItem(icons[i], titles[i], urls[i]));
        RecyclerView moreAppsGrid = findViewById(R.id.more_apps_grid);
        // Lays the more-apps items out three to a row.
        moreAppsGrid.setLayoutManager(new GridLayoutManager(this, 3));
        moreAppsGrid.setAdapter(new MoreAppsAdapter(apps, this));

        IntentFilter filter = new IntentFilter();
        filter.addAction("frombackfor");
        filter.addAction("CallfromSetNotification");
        filter.addAction("CallFromCompletion");
        filter.addAction("CountTime");
        filter.addAction("CallFromService");
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    /**
     * Selects the entry whose text equals the value's decimal string; if several match, the last
     * one wins, and if none matches, the spinner keeps its current selection.
     */
    private void setUpSpinner(int id, int value) {
        Spinner spinner = findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(String.valueOf(value)))
                spinner.setSelection(i, false);
        }
        spinner.setOnItemSelectedListener(spinnerListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BackgroundMedia tells the screen of a stop or a pause only while this is true.
        PrefUtils.putBoolean(this, "isAppRunning", true, PREFS);
        // While the screen is stopped, BackgroundMedia sends no stop or pause notices, so the
        // label is recomputed from the player on every start.
        refreshPlayButton();
    }

    @Override
    protected void onStop() {
        // Cleared before the activity stops, so the service stops notifying a screen that is no
        // longer visible.
        PrefUtils.putBoolean(this, "isAppRunning", false, PREFS);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate; the receiver stays registered while
        // the activity is merely stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    private void refreshPlayButton() {
        // A null player counts as not playing, so the label reads "Play" before the service has
        // started.
        playButton.setText(BackgroundMedia.player != null && BackgroundMedia.player.isPlaying() ? "Pause" : "Play");
    }

    public void onPlayClick(View view) {
        // The player exists from the service's creation until stopPlayback releases it.
        if (BackgroundMedia.player == null)
            startService(new Intent(this, BackgroundMedia.class).setAction("com.renvirix.ganesh.play"));
        else
            BackgroundMedia.togglePlayback(this, false);
    }

    /**
     * With no player, Next and Previous do nothing; an IOException from skipping is printed and
     * otherwise ignored.
     */
    public void onNextClick(View view) {
        if (BackgroundMedia.player != null) {
            try {
                BackgroundMedia.skipToNext(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void onPreviousClick(View view) {
        if (BackgroundMedia.player != null)
            BackgroundMedia.skipToPrevious(this);
    }

    public void onAlarmClick(View view) {
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(new Intent(this, EditAlarmActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, or any other request code, adds no alarm.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AlarmItem alarm = new AlarmItem(this);
            // Fields absent from the result keep AlarmItem's defaults: the current time,
            // occurrence 0, no week days, and disabled.
            alarm.readFromIntent(data);
            // A new queue, as EditAlarmActivity has just removed the alarm set before.
            new AlarmQueue(this).addAlarm(alarm);
        }
    }
}
