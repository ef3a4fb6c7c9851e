/*
 * Plays one foreground track, chosen by index from a fixed list of raw resources, plus an optional
 * looping background sound. It publishes the state through a MediaSessionCompat and a media-style
 * notification, and counts either repeats or the time of a session. Nearly all state lives in
 * static fields, shared by the running service instance, the static control methods
 * (togglePlayPause, skipToNext, skipToPrevious, stopPlayback) and the broadcast receivers that the
 * notification buttons target. onCreate must run first: it fills the index-aligned lists trackIds,
 * titles and subtitles, creates the session and prepares the first player. Each start command then
 * starts playback, posts the foreground notification through setupService and starts a
 * CountDownTimer. When "NoOfMinutes" is 0 the timer only counts elapsed time and the completion
 * listeners stop after "NoOfTimeRepeat" plays; otherwise the timer counts down and stops playback
 * itself.
 */
package com.renvirix.ganesh.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.renvirix.ganesh.R;
import com.renvirix.ganesh.ui.HomeActivity;
import com.renvirix.ganesh.utils.AppFlags;
import com.renvirix.ganesh.utils.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The service is the completion listener only for the player made in onCreate. Players made by
 * skipToNext and skipToPrevious get anonymous listeners with the same repeat logic, which work
 * through the static player field instead of the callback argument.
 */
public class BackgroundMedia extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener{

    /**
     * Foreground track player. stopPlayback releases it and sets it to null, and togglePlayPause,
     * the focus listener and addPlaybackActions all treat null as stopped.
     */
    public static MediaPlayer player = null;

    /**
     * Created only when the background index is not 0, and always set to loop, so it never fires a
     * completion.
     */
    public static MediaPlayer backgroundPlayer = null;
    /**
     * Written by togglePlayPause only: false after a pause, true after a granted resume.
     */
    public static boolean backgroundPlaying = false;
    /**
     * Raw resource IDs of the six foreground tracks. trackIndex also indexes titles and subtitles,
     * so all three lists must keep the same length and order; onCreate clears and refills all of
     * them.
     */
    public static ArrayList<Integer> trackIds = new ArrayList<>();
    /**
     * Entry 0 holds 0 and means no background sound, so an index into this list is never passed to
     * MediaPlayer.create when it is 0.
     */
    public static ArrayList<Integer> backgroundTrackIds = new ArrayList<>();
    /**
     * Loaded from "SelectedTrack" in onCreate and written back on every skip. It must stay within
     * 0..5 or the list lookups throw IndexOutOfBoundsException.
     */
    public static int trackIndex = 0;
    /**
     * Index into backgroundTrackIds, not a resource ID; the default from preferences is 2.
     */
    public static int backgroundTrackIndex = 0;

    /**
     * Number of the current play of the track, starting at 1. Completions raise it, skips reset it
     * to 1, and onStartCommand reloads it from "elapsedCount".
     */
    public static int repeatCount = 1;

    /**
     * Built in setupService on every start command. The play, close, previous and next intents
     * target the static receiver classes below, and buildNotification attaches them to the
     * notification buttons.
     */
    public static PendingIntent contentPendingIntent;
    public static PendingIntent playPendingIntent;
    public static PendingIntent previousPendingIntent;
    public static PendingIntent nextPendingIntent;
    public static PendingIntent closePendingIntent;
    /**
     * Static, so it outlives a single service instance; onCreate creates it and installs the
     * callback only while it is still null.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Set to the service itself in onCreate. togglePlayPause casts it to Service to call
     * stopForeground, so it must hold the service, not an application context.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * Read by buildNotification so the MediaStyle notification is linked to this session.
     */
    public static MediaSessionCompat.Token sessionToken;

    public static boolean ready;

    /**
     * Obtained in onCreate. The skip methods call requestAudioFocus on it without a null check, so
     * they must not run before onCreate.
     */
    public static AudioManager audioManager;

    /**
     * Set in setupService. buildNotification, createNotificationChannel and every notify call
     * depend on it, so a start command must have run first.
     */
    private static NotificationManager notificationManager;
    /**
     * Replaced by a fresh builder on each buildNotification call; togglePlayPause builds from it
     * again to repost the latest notification.
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static NotificationCompat.Builder defaultBuilder;

    /**
     * At most one timer is live: onStartCommand cancels the previous one before creating the next,
     * and onDestroy cancels the last.
     */
    public static CountDownTimer timer = null;



    /**
     * Set in onStartCommand. stopPlayback, stopService and the skip methods call stopForeground,
     * startForeground or stopSelf on it, so they need a started service.
     */
    public static BackgroundMedia instance;

    /**
     * Counters moved by the count-up timer's onTick. offsetSeconds also shortens the first run of
     * that timer and shifts the countdown display; onCreate zeroes all of them.
     */
    public static long seconds = 0;
    public static long offsetSeconds = 0;
    public static long minutes = 0;
    public static long hours = 0;

    /**
     * Zeroed in onCreate together with the other counters.
     */
    public static long totalOffset = 0;
    public static long resumeOffset = 0;
    /**
     * Set true by togglePlayPause when it pauses while a timer exists.
     */
    public static boolean timerPaused = false;



    /**
     * Seconds within the current minute of the count-up log, wrapping into minuteCount at 60.
     */
    public static int tickSeconds = 0;
    /**
     * LoggingReceiver registered by setupService. onDestroy unregisters it, so setupService must
     * have run before the service is destroyed.
     */
    BroadcastReceiver receiver;

    /**
     * Set true when a play command or a resume starts playback (even before focus is granted), and
     * false when a skip resets the old player.
     */
    public static boolean userPlaying = false;

    /**
     * These flags tell focusListener that a permanent focus loss came from the app's own skip, not
     * from another app. skipToPrevious marks its skip with skippingNext as well.
     */
    public static boolean skippingNext = false;
    public static boolean skippingPrevious = false;
    /**
     * The focus listener clears all four flags after it ignores one loss, and the skip methods and
     * play commands clear three of them 500 ms later.
     */
    public static boolean focusSkip = false;
    public static boolean restarted  = false;

    /**
     * Set when the repeat limit stops playback, which stops the first restart branch of a
     * completion listener; each start command clears it.
     */
    public static boolean repeatDone = false;

    /**
     * Text sent to the UI with each track change ("frombackfor" and "CallfromSetNotification"
     * broadcasts), and the notification text in setupService.
     */
    public static ArrayList<String> subtitles = new ArrayList<>();

    /**
     * When true, the next play command skips player.start() once and clears the flag, so the
     * player is left as it is.
     */
    public static boolean resumeSkip = false;

    /**
     * Controller on the service's own session, created in onCreate and unregistered in onDestroy.
     * If its constructor throws, it stays null.
     */
    private MediaControllerCompat controller;

    /**
     * Each callback method is empty or only calls super, so registering it has no effect on
     * playback.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                }

                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                }
            };

    /**
     * Short track names used in notifications and session metadata, index-aligned with trackIds.
     */
    public static ArrayList<String> titles = new ArrayList<>();
    /**
     * True once a timer has ticked, false after onFinish. The skip methods restart the countdown
     * only while this is false.
     */
    public static boolean timerTicking = false;

    /**
     * Cleared in onCreate and onStartCommand.
     */
    public boolean restartPending = false;

    /**
     * Inner class, so each instance belongs to the service that setupService registered it for.
     */
    public class LoggingReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            Log.e("Received","Received");
        }
    }

    /**
     * Returning null from onGetRoot refuses every media browser client, so the browse tree below
     * is never requested.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return null;
    }

    /**
     * Not reached by a connected browser, because onGetRoot refuses every client.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    /**
     * Passed to every requestAudioFocus call in this class. Transient loss and gain are only
     * logged; only a permanent loss can change playback.
     */
    public static AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Transient loss (e.g. a phone call) is only logged.
                        Log.e("Paused","paused");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // Regaining focus is only logged.
                        Log.e("Resume","Resume");
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // Permanent loss pauses playback unless it was caused by our own skip or restart.
                        if (!skippingNext && !skippingPrevious && !focusSkip && !restarted) {
                            // Without the isPlaying check, togglePlayPause would start a paused
                            // player instead of leaving it paused. A null player means playback
                            // was already stopped.
                            if (player != null && player.isPlaying()) {
                                togglePlayPause(appContext);
                            }
                        }
                        else{
                            // Clearing the flags here means only one self-caused loss is ignored;
                            // the next permanent loss from another app pauses again.
                            skippingNext = false;
                            skippingPrevious = false;
                            focusSkip  = false;
                            restarted =  false;
                        }
                        Log.e("StopPause","StopPause");
                    }

                }
            };


    // Repeats the current track until the configured repeat count is reached
    @Override
    public void onCompletion(MediaPlayer p) {
        // Example with "NoOfTimeRepeat" 3 and repeatCount 1: completions raise it to 2 and 3 and
        // restart the track; the third makes it 4, fails 4 <= 3, passes 4 >= 4, stops and reports
        // 3. So the track plays three times in all.
        repeatCount++;
        // A non-zero "NoOfMinutes" means a timed session. The track then just loops and the
        // countdown timer decides when to stop.
        if (PrefUtils.getInt(this,"NoOfMinutes",0,"pref_GodGaneshaTrueline") == 0) {
            // This start and the one in the else branch below can both run on the same completion;
            // starting a player that is already started leaves it playing.
            if (repeatCount <= PrefUtils.getInt(this, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") && !repeatDone) {
                p.start();

            }
            // A limit of 0 makes this test false, so the else branch restarts the track on every
            // completion and repeatCount keeps climbing without bound.
            if (repeatCount >= PrefUtils.getInt(this, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") + 1 && PrefUtils.getInt(this, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") != 0) {
                repeatCount = PrefUtils.getInt(this, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline");
                stopPlayback(this);
                AppFlags.connected = true;
                PrefUtils.putInt(this, "elapsedCount", 1, "pref_GodGaneshaTrueline");
                repeatDone = true;
            } else {
                p.start();
            }
            // Sent in both cases, so the UI sees each new count and, on the last play, the capped
            // value equal to the limit.
            Intent local = new Intent("CallFromCompletion").putExtra("count", repeatCount);
            LocalBroadcastManager.getInstance(this).sendBroadcast(local);
        }
        else{
            // Looping suppresses further completion callbacks, so this listener runs at most once
            // in timed mode.
            p.setLooping(true);
        }

}

    /**
     * Runs once per service creation. It resets the shared counters and lists before the first
     * start command; the static lists survive in the process, which is why each one is cleared
     * before it is refilled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        restartPending =  false;
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        appContext = this;



        // Without this clear a second onCreate in the same process would append another six IDs
        // and misalign trackIds with titles.
        trackIds.clear();
        tickSeconds = 0;
        offsetSeconds = 0;
        seconds = 0;
        totalOffset = 0;
        minutes = 0;
        hours = 0;
        resumeOffset = 0;
        backgroundTrackIds.clear();

        // Restores the last track chosen through a skip; an out-of-range saved value makes the
        // list lookups below throw.
        trackIndex = PrefUtils.getInt(this, "SelectedTrack", 0, "pref_GodGaneshaTrueline");

        // 0 means no background sound; the default 2 selects the third entry.
        backgroundTrackIndex = PrefUtils.getInt(this,"SelectedTrackBackground",2,"pref_GodGaneshaTrueline");

        trackIds.add(R.raw.track1);
        trackIds.add(R.raw.track2);
        trackIds.add(R.raw.track3);
        trackIds.add(R.raw.track4);
        trackIds.add(R.raw.track5);
        trackIds.add(R.raw.omchant);

        // Placeholder at index 0 that keeps the other indexes in step with the saved background
        // choice.
        backgroundTrackIds.add(0);
        backgroundTrackIds.add(R.raw.rain);
        backgroundTrackIds.add(R.raw.shruti);

        // Six entries in the same order as trackIds; "\n" splits an entry into display lines.
        subtitles.clear();
        subtitles.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903 \n" +
                "\u0936\u094d\u0930\u0940\u00a0\u0938\u093f\u0926\u094d\u0927\u093f\u0935\u093f\u0928\u093e\u092f\u0915\u00a0\u0928\u092e\u094b \u0928\u092e\u0903 \n" +
                "\u0905\u0937\u094d\u091f\u0935\u093f\u0928\u093e\u092f\u0915 \u0928\u092e\u094b \u0928\u092e\u0903 \n" +
                "\u0917\u0923\u092a\u0924\u0940 \u092c\u093e\u092a\u094d\u092a\u093e \u092e\u094b\u0930\u092f\u093e");
        subtitles.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903 \n" +
                "\u0936\u094d\u0930\u0940\u00a0\u0938\u093f\u0926\u094d\u0927\u093f\u0935\u093f\u0928\u093e\u092f\u0915\u00a0\u0928\u092e\u094b \u0928\u092e\u0903 \n" +
                "\u0905\u0937\u094d\u091f\u0935\u093f\u0928\u093e\u092f\u0915 \u0928\u092e\u094b \u0928\u092e\u0903 \n" +
                "\u0917\u0923\u092a\u0924\u0940 \u092c\u093e\u092a\u094d\u092a\u093e \u092e\u094b\u0930\u092f\u093e");
        subtitles.add("\u00a0\u0950 \u0917\u0923\u0947\u0936\u093e\u092f \u0928\u092e\u0903");
        subtitles.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903");
        subtitles.add("\u0950 \u0936\u094d\u0930\u0940\u092e \u0939\u094d\u0930\u0940\u092e \u0915\u0932\u0940\u092e \u0915\u094d\u0932\u094b\u0935\u094d\u092e \u0917\u0902 \u0917\u0928\u093e\u092a\u0924\u092f\u0947 \u0935\u0930 \u0935\u0930\u0926 \u0938\u0930\u094d\u0935\u091c\u0928\u092e\u092f \u0935\u0938\u092e\u093e\u0928\u092f\u094d \u0938\u094d\u0935\u0903\n" +
                "\u0950\u00a0\u090f\u0915\u0926\u0928\u094d\u0924\u093e\u092f \u0935\u093f\u0926\u094d\u0927\u092e\u0939\u0947,\u00a0\u0935\u0915\u094d\u0930\u0924\u0941\u0923\u094d\u0921\u093e\u092f \u0927\u0940\u092e\u0939\u093f,\u00a0\u0924\u0928\u094d\u0928\u094b\u00a0\u0926\u0928\u094d\u0924\u093f\u00a0\u092a\u094d\u0930\u091a\u094b\u0926\u092f\u093e\u0924\n" +
                "\u00a0\u0950 \u0936\u093e\u0928\u094d\u0924\u093f\u0903 \u0936\u093e\u0928\u094d\u0924\u093f\u0903 \u0936\u093e\u0928\u094d\u0924\u093f\u0903");

        subtitles.add("ll ॐ ll");


        // Six entries, one per track, used as notification and session titles.
        titles.clear();
        titles.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903 \u0967");
        titles.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903 \u0968");
        titles.add("\u0950 \u0917\u0923\u0947\u0936\u093e\u092f \u0928\u092e\u0903");
        titles.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947");
        titles.add("\u0950 \u0936\u094d\u0930\u0940\u092e \u0939\u094d\u0930\u0940\u092e \u0915\u0932\u0940\u092e");
        titles.add("ॐ");

        // Because the session is static, a later onCreate in the same process reuses it and keeps
        // the callback installed here.
        if (mediaSession == null)
        {
            // The flags let the session receive media buttons and transport controls, which reach
            // the callback below.
            mediaSession = new MediaSessionCompat(getApplicationContext(), "MusicService");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                    | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setActive(true);


            // Request code 99 keeps this PendingIntent apart from the notification content
            // intents, which use 0 and 100, since extras do not make PendingIntents distinct.
            Intent homeIntent = new Intent(this, com.renvirix.ganesh.ui.HomeActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 99 /*request code*/,
                    homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mediaSession.setSessionActivity(pendingIntent);
            // Routes session transport controls to the static control methods. onPlay and onPause
            // both toggle, so each flips the current state instead of forcing one.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                public void onSkipToNext() {

                    try {
                        // skipToNext declares IOException, so the call is wrapped; the metadata
                        // refresh below runs with the index the skip has just set.
                        BackgroundMedia.skipToNext(BackgroundMedia.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    BackgroundMedia.updateMediaSession(BackgroundMedia.appContext,true, BackgroundMedia.trackIndex,BackgroundMedia.titles.get( BackgroundMedia.trackIndex),BackgroundMedia.trackIds.size(),BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));

                }

                public void onSkipToPrevious() {
                    BackgroundMedia.skipToPrevious(BackgroundMedia.this);

                    BackgroundMedia.updateMediaSession(BackgroundMedia.appContext,true, BackgroundMedia.trackIndex,BackgroundMedia.titles.get( BackgroundMedia.trackIndex),BackgroundMedia.trackIds.size(),BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));

                }

                @Override
                public void onPlay() {
                    // No refresh here; togglePlayPause updates the session itself when it starts
                    // or pauses the player.
                    BackgroundMedia.togglePlayback(BackgroundMedia.this, false);

                }

                public void onPause() {
                    // The explicit refresh afterwards reports paused even if the toggle found the
                    // player already stopped.
                    BackgroundMedia.togglePlayback(BackgroundMedia.this, false);

                    BackgroundMedia.updateMediaSession(BackgroundMedia.appContext,false, BackgroundMedia.trackIndex,BackgroundMedia.titles.get( BackgroundMedia.trackIndex),BackgroundMedia.trackIds.size(),BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));

                }

                public void onStop() {
                    // A stop request only logs; stopPlayback is reached through the notification's
                    // close intent instead.
                    Log.e("StoppedStopped", "StoppedStopped");
                }
            });
        }
        // Read after the session exists; the controller below and every notification depend on it.
        sessionToken = mediaSession.getSessionToken();


        // On RemoteException the controller stays null.
        try {
            controller = new MediaControllerCompat(this, sessionToken);

            controller.registerCallback(controllerCallback);
        }
        catch(RemoteException e){
            e.printStackTrace();
        }

         // MediaPlayer.create returns an already prepared player, or null on failure, hence the
         // null check before attaching the listener.
         player = MediaPlayer.create(this, trackIds.get(trackIndex));
        // The background sound is prepared here but only started by a play command or a resume.
        if (backgroundTrackIndex != 0)
        {
            backgroundPlayer = MediaPlayer.create(this, backgroundTrackIds.get(backgroundTrackIndex));
            backgroundPlayer.setLooping(true);
        }

        ready = false;

        // Provisional value; onStartCommand replaces it from "elapsedCount" or resets it.
        repeatCount = 1;

        if (player != null) {
            player.setOnCompletionListener(this);
        }

        // Published as playing before any start command has started the player.
        BackgroundMedia.updateMediaSession(BackgroundMedia.appContext,true,BackgroundMedia.trackIndex,BackgroundMedia.titles.get( BackgroundMedia.trackIndex),BackgroundMedia.trackIds.size(),BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher));

    }

    /**
     * The notifications are cleared only when nothing is playing, so a playing track keeps its
     * notification. unregisterReceiver throws if setupService never registered a receiver.
     */
    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (player != null){

            if(! player.isPlaying()) {
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
        }
        else{
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }

        // Requires a prior start command, since setupService is what registers the receiver.
        unregisterReceiver(receiver);
        controller.unregisterCallback(controllerCallback);
        super.onDestroy();
    }

    /**
     * Each start command re-runs the whole setup: playback, notification, receiver and a new
     * timer. START_NOT_STICKY means the system never redelivers a null intent here, but a start
     * without an action would make getAction() return null.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A fresh start lifts the stop left by a completed repeat limit.
        repeatDone = false;
        restartPending = false;

        // Restarts the hh:mm:ss elapsed-time log for this session.
        minuteCount = 0;
        hourCount = 0;

        Log.e("service start :","service start");
        // A new start is not counted as a restart by the focus listener.
        restarted = false;

        // Only the play action starts audio; any other action still falls through to setupService
        // and the timer setup.
        if (intent.getAction().equalsIgnoreCase("com.renvirix.ganesh.play")) {
            if (player != null) {
                // Position in milliseconds; the default 0 plays the track from its start.
                int seekMedia = intent.getIntExtra("SeekMedia",0);
                player.seekTo(seekMedia);
            }

            // Set before focus is requested, so it is true even when focus is refused.
            userPlaying = true;
            if (audioManager != null && audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("Granted", "Granted");
                if (player != null) {
                    // A pending resumeSkip consumes this play command without starting the player
                    // or refreshing the session.
                    if (!resumeSkip) {
                        player.start();
                        BackgroundMedia.updateMediaSession(BackgroundMedia.appContext, true, BackgroundMedia.trackIndex, BackgroundMedia.titles.get(BackgroundMedia.trackIndex), trackIds.size(), BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher));
                    } else
                        resumeSkip = false;
                }

                // The Handler uses the looper of the calling thread, the main thread for service
                // callbacks. After 500 ms the skip flags are cleared, so a later focus loss is
                // treated as coming from another app.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        skippingNext = false;
                        skippingPrevious = false;
                        focusSkip = false;
                    }
                };
                handler.postDelayed(r, 500);
            }

            // The background sound starts whether or not focus was granted.
            if (backgroundTrackIndex != 0 && (backgroundPlayer != null)) {

                backgroundPlayer.start();

            }
        }

        // Builds the first notification, registers the receiver and enters the foreground;
        // instance is published only after that.
        setupService();
        BackgroundMedia.instance = this;

        // This class sets AppFlags.connected when a repeat limit or timed session ends. In that
        // case the count restarts at 1; otherwise it resumes from "elapsedCount", which defaults
        // to 1 here, as in setupService.
        if (AppFlags.connected) {
            repeatCount = 1;
        }
        else{
            repeatCount = PrefUtils.getInt(this,"elapsedCount",1,"pref_GodGaneshaTrueline");
        }
        // A start command while the service runs replaces the timer of the one before.
        if (timer != null) {
            // Without this cancel, two timers would tick together and each would advance the
            // shared counters.
            timer.cancel();
        }
        // Count-up mode: the timer never stops playback, it only logs elapsed time and saves
        // repeatCount every second.
        if (PrefUtils.getInt(this,"NoOfMinutes",0,"pref_GodGaneshaTrueline") == 0) {

            // Example: offsetSeconds 0 gives a run of 1,800,000 ms (30 min); offsetSeconds 90
            // gives 1,710,000 ms.
            long currentTime = offsetSeconds * 1000;

            // CountDownTimer calls onTick about every 1000 ms on the thread that created it.
            timer = new CountDownTimer((30 * 60 * 1000) - currentTime, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Set on every tick, so the skip methods see a running timer and do not start
                    // it again.
                    timerTicking = true;
                    try {

                        if (seconds > 60) {
                            seconds = 0;
                            offsetSeconds = 0;
                            minutes++;
                        }
                        if (minutes > 60) {
                            minutes = 0;
                            hours++;
                        }

                        // Example: after 3,725 ticks tickSeconds is 5, minuteCount 2 and hourCount
                        // 1, logged as 01:02:05.
                        tickSeconds++;
                        if(tickSeconds ==60){
                            tickSeconds = 0;
                            minuteCount++;
                        }
                        // Resets tickSeconds as well, so the seconds also read 0 after each hour
                        // rollover.
                        if(minuteCount == 60){
                            minuteCount =0;
                            tickSeconds = 0;
                            hourCount++;
                        }

                        Log.e("all time :",String.format("%02d:%02d:%02d", hourCount,minuteCount,tickSeconds));

                        seconds++;
                        // Saving every second lets a later start command resume the count from
                        // "elapsedCount" when AppFlags.connected is false.
                        PrefUtils.putInt(BackgroundMedia.this, "elapsedCount", repeatCount, "pref_GodGaneshaTrueline");

                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // start() reruns the timer for its original duration, so count-up mode goes on
                // until a later start command or onDestroy cancels it.
                public void onFinish() {
                    tickSeconds = 0;
                    Log.e("is on finish","is on finish");

                    // timerTicking is set false after the restart and true again on the next tick.
                    timer.start();
                    timerTicking = false;

                }
            };
            timer.start();
        }
        else{
            // The track loops for the whole session; the countdown, not a completion, ends it.
            if (player != null){
                player.setLooping(true);
            }
            // The stored "NoOfMinutes" value is passed straight to CountDownTimer, which reads it
            // as milliseconds.
            timer = new CountDownTimer(PrefUtils.getInt(this,"NoOfMinutes",0,"pref_GodGaneshaTrueline"), 1000) {

                public void onTick(long millisUntilFinished) {

                    // The remaining time is shifted down by offsetSeconds for display only; the
                    // timer itself is unchanged.
                    long finalMillis = millisUntilFinished - (offsetSeconds * 1000);

                      seconds++;

                        String time = "";

                        timerTicking = true;

                        // Example: finalMillis 3,725,000 gives hours 1, minutes 62 - 60 = 2,
                        // seconds 3725 - 3720 = 5, so "01:02:05".
                        time = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(finalMillis),TimeUnit.MILLISECONDS.toMinutes(finalMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(finalMillis)
                        ),TimeUnit.MILLISECONDS.toSeconds(finalMillis) -TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalMillis)));

                        // The UI receives the same formatted remaining time every second.
                        Intent local = new Intent("CountTime").putExtra("time",String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(finalMillis),TimeUnit.MILLISECONDS.toMinutes(finalMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(finalMillis)
                                ),TimeUnit.MILLISECONDS.toSeconds(finalMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalMillis))));
                        LocalBroadcastManager.getInstance(BackgroundMedia.this).sendBroadcast(local);

                    // Whole seconds are truncated, so any finalMillis under 1000 formats as
                    // "00:00:00" and ends the session here, before the timer's own final call.
                    if (time.equalsIgnoreCase("00:00:00")) {
                        onFinish();
                    }

                }

                // Ends the timed session: stops everything and marks it finished, so the next
                // start command counts from 1.
                public void onFinish() {

                    stopPlayback(BackgroundMedia.this);

                    timerTicking = false;

                    // Makes the next onStartCommand reset repeatCount to 1 instead of reading
                    // "elapsedCount".
                    AppFlags.connected = true;



                    PrefUtils.putInt(BackgroundMedia.this,"elapsedCount", 1,"pref_GodGaneshaTrueline");
                }
            };
            timer.start();
        }


        // After the process is killed the service is not recreated until something sends a new
        // start command.
        return Service.START_NOT_STICKY;
    }

    /**
     * The skip argument is not read; the call is just a toggle.
     */
    public static void togglePlayback(Context context,boolean skip)
    {
        togglePlayPause(context);
    }

    /**
     * Order: leave the foreground and remove its notification, reset the saved count, tell a
     * running UI, release both players, then stop the service. Setting player to null turns later
     * toggles and focus losses into no-ops. instance must be set.
     */
    public static void stopPlayback(Context context)
    {
        instance.stopForeground(true);
        PrefUtils.putInt(context,"elapsedCount", 1,"pref_GodGaneshaTrueline");


        // "isAppRunning" gates the broadcast, so a closed UI is not notified.
        if (PrefUtils.getBoolean(context,"isAppRunning",false,"pref_GodGaneshaTrueline")) {
            Intent local = new Intent("CallFromService");
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);
        }

        // reset() before release() returns the player to idle first; the field is nulled even when
        // it was already null.
        if (player != null){
            player.reset();
            player.release();
        }
        player = null;
        if (backgroundPlayer != null)
        {
            backgroundPlayer.reset();
            backgroundPlayer.release();
            backgroundPlayer  = null;
        }

        // stopSelf ends the service, and onDestroy then cancels the timer.
        instance.stopSelf();
    }


    /**
     * Replaces the background sound with entry id of backgroundTrackIds and starts it looping at
     * once, whatever the foreground player is doing. Example: id 1 plays entry 1; id 0 only
     * releases the current player and leaves none.
     */
    public static void playBackgroundTrack(Context context, int id){

        // An existing player is always released first, so two background sounds never play
        // together.
        if (backgroundPlayer != null)
        {
            backgroundPlayer.reset();
            backgroundPlayer.release();
            backgroundPlayer  = null;

            // Both branches build the new player the same way; they differ only in whether an old
            // one had to be released.
            if (id != 0) {

                backgroundPlayer =  MediaPlayer.create(context,backgroundTrackIds.get(id));
                backgroundPlayer.setLooping(true);
                if (backgroundPlayer != null) {
                    if (!backgroundPlayer.isPlaying()) {
                        backgroundPlayer.start();
                    }
                }
            }
        }
        else
            if (id != 0) {

                // Here no player existed, so nothing is released before the new one is created.
                backgroundPlayer =  MediaPlayer.create(context,backgroundTrackIds.get(id));
                backgroundPlayer.setLooping(true);
                if (backgroundPlayer != null) {
                    if (!backgroundPlayer.isPlaying()) {
                        backgroundPlayer.start();
                    }
                }
            }

    }

    /**
     * Needs mediaSession from onCreate. Below API 21 it does nothing, and callers pass the track
     * title as subtitle.
     */
    public static void updateMediaSession(Context context,boolean isPlaying,int index, String subtitle,long no_of_tracks,Bitmap albumArt)
    {



        // Only two states are ever reported: playing or paused.
        int playbackState = isPlaying ? PlaybackStateCompat.STATE_PLAYING :
                PlaybackStateCompat.STATE_PAUSED;
        // Below Lollipop neither the metadata nor the playback state is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The one subtitle string is used as title, album, album artist and genre; the artist
            // is the app name and the track count is no_of_tracks.
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, context.getResources().getString(R.string.app_name))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,subtitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subtitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, subtitle)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 2)
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, no_of_tracks)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, subtitle)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .build());
            // The track index is passed as the playback position, with speed 1, and the listed
            // actions enable play, pause, next and previous on session clients.
            mediaSession.setPlaybackState( new PlaybackStateCompat.Builder()

                    .setState(playbackState, index, 1)
                    .setActions(PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        }
    }

    /**
     * Moves to the next track and wraps to the first after the last. In both branches: reset the
     * count, tell the UI, reset the old player, broadcast the subtitle, save "SelectedTrack", and
     * with focus granted release it and create, start and publish the new player; then post the
     * notification. IOException is declared but not thrown by this code.
     */
    public static void skipToNext(Context context) throws IOException {
        // Marks the focus loss this skip may cause as self-inflicted; the runnable near the end
        // clears it after 500 ms.
        skippingNext = true;
        trackIndex++;

        // Example: index 5 becomes 6, which equals trackIds.size() 6, so it wraps to 0.
        if (trackIndex >= trackIds.size()){
                    trackIndex = 0;
                    repeatCount = 1;

                    // The count broadcast is sent only in repeat mode, where the UI shows plays.
                    if (PrefUtils.getInt(appContext,"NoOfMinutes",0,"pref_GodGaneshaTrueline") == 0) {
                        Intent local = new Intent("CallFromCompletion").putExtra("count",repeatCount);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
                    }
                    // The next start command will count from 1 for the new track.
                    PrefUtils.putInt(context,"elapsedCount", 1,"pref_GodGaneshaTrueline");

                    // The old player is reset before focus is requested, so it stops even if focus
                    // is refused.
                    if (player != null) {
                        userPlaying = false;

                        BackgroundMedia.updateMediaSession(appContext, false, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));

                        player.reset();
                    }
                    // onCreate fills six subtitles, so this guard passes once the service has been
                    // created.
                    if (subtitles != null && subtitles.size() > 0) {
                        Intent local = new Intent("frombackfor");
                        local.putExtra("subtitle", subtitles.get(trackIndex));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(local);

                        // Saved so onCreate restores this track the next time the service is
                        // created.
                        PrefUtils.putInt(context, "SelectedTrack", trackIndex, "pref_GodGaneshaTrueline");

                        // Only with granted focus is a new player created and started; the
                        // notification below is posted either way.
                        if ((audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            if (player != null) {
                                player.release();
                            }
                            // Created from the service instance, so the service must be running.
                            player = MediaPlayer.create(instance, trackIds.get(trackIndex));

                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                            // The same repeat rule as onCompletion, applied to the static player
                            // field. These players are not set to loop, so in timed mode the final
                            // block is what replays the track; it is skipped once stopPlayback has
                            // set player to null.
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                public void onCompletion(MediaPlayer p) {

                                    repeatCount++;
                                    if (PrefUtils.getInt(appContext, "NoOfMinutes", 0, "pref_GodGaneshaTrueline") == 0) {
                                        if (repeatCount <= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") && !repeatDone) {
                                            player.start();

                                        }
                                        if (repeatCount >= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") + 1 && PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") != 0) {
                                            repeatCount = PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline");
                                            stopPlayback(appContext);
                                            AppFlags.connected = true;
                                            PrefUtils.putInt(appContext, "elapsedCount", 1, "pref_GodGaneshaTrueline");
                                            repeatDone = true;
                                        } else {
                                            player.start();
                                        }
                                        Intent local = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
                                    }
                                    if (player != null) {
                                        if (!player.isPlaying()) {
                                            player.start();
                                        }
                                    }
                                }
                            });

                            player.start();
                            BackgroundMedia.updateMediaSession(appContext, true, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

                        }
                        // Id 1234 matches startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), titles.get(BackgroundMedia.trackIndex), true);
                        notificationManager.notify(1234, notification);

                    }


            }
        else{
            // Same steps as the wrap branch, for an index that is still in range.
            repeatCount = 1;

            if (PrefUtils.getInt(appContext,"NoOfMinutes",0,"pref_GodGaneshaTrueline") == 0) {
                Intent local = new Intent("CallFromCompletion").putExtra("count",repeatCount);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
            }


            PrefUtils.putInt(context,"elapsedCount", 1,"pref_GodGaneshaTrueline");

            if (player != null) {
                userPlaying = false;
                BackgroundMedia.updateMediaSession(appContext, false, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));


                player.reset();
            }
            if (subtitles != null && subtitles.size() > 0) {
                Intent local = new Intent("frombackfor");
                local.putExtra("subtitle", subtitles.get(trackIndex));
                LocalBroadcastManager.getInstance(context).sendBroadcast(local);

                PrefUtils.putInt(context, "SelectedTrack", trackIndex, "pref_GodGaneshaTrueline");

                // On refused focus the old player stays in the field, reset but not released.
                if ((audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(instance, trackIds.get(trackIndex));

                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // Clears any prepared listener; create has already prepared the player.
                    player.setOnPreparedListener(null);

                    // Same repeat and replay logic as in the wrap branch above.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        public void onCompletion(MediaPlayer p) {

                            repeatCount++;
                            if (PrefUtils.getInt(appContext, "NoOfMinutes", 0, "pref_GodGaneshaTrueline") == 0) {
                                if (repeatCount <= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") && !repeatDone) {
                                    player.start();

                                }
                                if (repeatCount >= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") + 1 && PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") != 0) {
                                    repeatCount = PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline");
                                    stopPlayback(appContext);
                                    AppFlags.connected = true;
                                    PrefUtils.putInt(appContext, "elapsedCount", 1, "pref_GodGaneshaTrueline");
                                    repeatDone = true;
                                } else {
                                    player.start();
                                }
                                Intent local = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
                            }
                            if (player != null) {
                                if (!player.isPlaying()) {
                                    player.start();
                                }
                            }
                        }
                    });

                    player.start();
                    BackgroundMedia.updateMediaSession(appContext, true, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));

                }


                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), titles.get(BackgroundMedia.trackIndex), true);
                notificationManager.notify(1234, notification);

            }


        }



        // Timed mode only: a countdown that has finished is started again from its full duration
        // by the skip.
        if (PrefUtils.getInt(appContext,"NoOfMinutes",0,"pref_GodGaneshaTrueline")!=0) {

            if (timer != null) {
                if (!timerTicking) {
                    timer.start();

                }
            }
        }

        // Same 500 ms reset of the skip flags as in onStartCommand, on the calling thread's
        // looper.
        Handler handler=new Handler();
        Runnable r=new Runnable() {
            public void run() {
                skippingNext = false;
                skippingPrevious = false;
                focusSkip  = false;
            }
        };
        handler.postDelayed(r, 500);
        // isServiceRunning is true only for a foreground service, so this re-enters the foreground
        // that togglePlayPause leaves on pause.
        if (!isServiceRunning(appContext,BackgroundMedia.class))
        {
            Notification notification = BackgroundMedia.buildNotification(appContext.getResources().getString(R.string.app_name),
                    appContext.getResources().getString(R.string.app_name),
                    titles.get(BackgroundMedia.trackIndex), true);
            BackgroundMedia.instance.startForeground(1234, notification);
        }

    }

    /**
     * Called by buildNotification on every build on API 26 and later. Creating a channel that
     * already exists with the same id does not change its importance. notificationManager must
     * already be set.
     */
    public static void createNotificationChannel() {
        // Low importance keeps the channel silent; the id "default" must match the one used by the
        // builders.
        NotificationChannel notificationChannel = new NotificationChannel("default", "Primary Channel", NotificationManager.IMPORTANCE_LOW);

// Configure the notification channel.
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The channel must exist before a notification that uses it is posted on API 26 and later.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Moves to the previous track and wraps from the first to the last, otherwise doing the same
     * steps as skipToNext. It differs in that its wrap branch broadcasts the count in both modes
     * and resets the old player only if it was playing.
     */
    public static void skipToPrevious(Context context) {

        // The same flag as skipToNext, so focusListener ignores the focus loss this skip causes.
        skippingNext =true;

        // Example: index 3 becomes 2; at index 0 the else branch takes over.
        if (trackIndex > 0) {
                trackIndex--;
                repeatCount = 1;
                // As in skipToNext, only repeat mode reports the reset count here.
                if (PrefUtils.getInt(appContext,"NoOfMinutes",0,"pref_GodGaneshaTrueline") == 0) {
                    Intent local = new Intent("CallFromCompletion").putExtra("count",repeatCount);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
                }

                PrefUtils.putInt(context,"elapsedCount", 1,"pref_GodGaneshaTrueline");

                // userPlaying is cleared only when a player exists to reset.
                if (player != null) {

                BackgroundMedia.updateMediaSession(appContext,false,trackIndex,titles.get( trackIndex),trackIds.size(),BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));

                userPlaying = false;
                    player.reset();
            }
                Intent local = new Intent("frombackfor");
                local.putExtra("subtitle", subtitles.get(BackgroundMedia.trackIndex));
                LocalBroadcastManager.getInstance(context).sendBroadcast(local);
                PrefUtils.putInt(context, "SelectedTrack", trackIndex, "pref_GodGaneshaTrueline");

                // With refused focus no new player is made, but the subtitle and notification
                // still move to the new index.
                if ((audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {


                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(instance, trackIds.get(BackgroundMedia.trackIndex));


                    // Same repeat and replay logic as the skipToNext listeners.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        public void onCompletion(MediaPlayer p) {

                            repeatCount++;
                            if (PrefUtils.getInt(appContext, "NoOfMinutes", 0, "pref_GodGaneshaTrueline") == 0) {
                                if (repeatCount <= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") && !repeatDone) {
                                    player.start();

                                }
                                if (repeatCount >= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") + 1 && PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") != 0) {
                                    repeatCount = PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline");
                                    stopPlayback(appContext);
                                    AppFlags.connected = true;
                                    PrefUtils.putInt(appContext, "elapsedCount", 1, "pref_GodGaneshaTrueline");
                                    repeatDone = true;
                                } else {
                                    player.start();
                                }
                                Intent local = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
                            }
                            if (player != null) {
                                if (!player.isPlaying()) {
                                    player.start();

                                }
                            }
                        }
                    });
                    player.start();

                    BackgroundMedia.updateMediaSession(appContext, true, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));
                }
                // Replaces notification 1234 with the new title.
                Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), titles.get(BackgroundMedia.trackIndex), true);
                notificationManager.notify(1234, notification);

        }
        else {

            // Wrap branch: the count restarts at 1 for the last track.
            repeatCount = 1;

            // Example: subtitles has six entries, so index 0 wraps to 5, the last track.
            trackIndex = subtitles.size() - 1;

            // Unlike the other branches this broadcast is sent in timed mode too.
            Intent local = new Intent("CallFromCompletion").putExtra("count", repeatCount);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
            PrefUtils.putInt(context,"elapsedCount", 1,"pref_GodGaneshaTrueline");

            // A paused player is not reset here; it is released below if focus is granted.
            if (player != null) {
                if (player.isPlaying()) {
                    userPlaying = false;
                    BackgroundMedia.updateMediaSession(appContext, false, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));

                    player.reset();

                }
            }
            Intent local1 = new Intent("frombackfor");
            local1.putExtra("subtitle", subtitles.get(BackgroundMedia.trackIndex));
            LocalBroadcastManager.getInstance(context).sendBroadcast(local1);

            PrefUtils.putInt(context, "SelectedTrack", trackIndex, "pref_GodGaneshaTrueline");

            // Same focus gate as the branch above.
            if ((audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                if (player != null) {
                    player.release();
                }
                player = MediaPlayer.create(instance, trackIds.get(BackgroundMedia.trackIndex));


                // Same repeat and replay logic as the other skip listeners.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer p) {

                        repeatCount++;
                        if (PrefUtils.getInt(appContext, "NoOfMinutes", 0, "pref_GodGaneshaTrueline") == 0) {
                            if (repeatCount <= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") && !repeatDone) {
                                player.start();

                            }
                            if (repeatCount >= PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") + 1 && PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline") != 0) {
                                repeatCount = PrefUtils.getInt(appContext, "NoOfTimeRepeat", 0, "pref_GodGaneshaTrueline");
                                stopPlayback(appContext);
                                AppFlags.connected = true;
                                PrefUtils.putInt(appContext, "elapsedCount", 1, "pref_GodGaneshaTrueline");
                                repeatDone = true;
                            } else {
                                player.start();
                            }
                            Intent local = new Intent("CallFromCompletion").putExtra("count", repeatCount);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(local);
                        }
                        if (player != null) {
                            if (!player.isPlaying()) {
                                player.start();

                            }
                        }
                    }
                });

                player.start();

                BackgroundMedia.updateMediaSession(appContext, true, trackIndex, titles.get(trackIndex), trackIds.size(), BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));
            }
            Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name), titles.get(BackgroundMedia.trackIndex), true);
            notificationManager.notify(1234, notification);
        }

        // Clears the skip flags 500 ms after the skip.
        Handler handler=new Handler();
        Runnable r=new Runnable() {
            public void run() {
                skippingNext = false;
                skippingPrevious = false;
                focusSkip  = false;
            }
        };
        handler.postDelayed(r, 500);

        // Timed mode: start the countdown again if it has finished.
        if (PrefUtils.getInt(appContext,"NoOfMinutes",0,"pref_GodGaneshaTrueline")!=0) {
            if (timer != null) {
                if (!timerTicking) {
                    timer.start();

                }
            }
        }

        // Re-enters the foreground if an earlier pause had left it.
        if (!isServiceRunning(appContext,BackgroundMedia.class))
        {
            Notification notification = BackgroundMedia.buildNotification(appContext.getResources().getString(R.string.app_name),
                    appContext.getResources().getString(R.string.app_name),
                    titles.get(BackgroundMedia.trackIndex), true);
            BackgroundMedia.instance.startForeground(1234, notification);
        }


    }


    /**
     * True only when a service of the given class is found and is running in the foreground; a
     * started background service yields false. Callers use it to decide whether startForeground is
     * needed.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service the call returns.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                // A matching service that is not in the foreground makes the loop go on, and the
                // method ends with false.
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Target of playPendingIntent, the middle notification button.
     */
    public static class SetOnPlayListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            togglePlayPause(context);
        }
    }

    /**
     * Target of closePendingIntent, the cancel button of the MediaStyle notification on API 26 and
     * later.
     */
    public static class SetOnCloseListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayback(context);
        }
    }


    /**
     * Target of nextPendingIntent; the declared IOException is caught here.
     */
    public static class OnForwardListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                skipToNext(context);
            }
            catch(IOException e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Target of previousPendingIntent.
     */
    public static class OnBackwardListner extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            skipToPrevious(context);
        }
    }

    /**
     * Pauses or resumes both players, then refreshes the session, the UI and the notification.
     * Once stopPlayback has released the player, it does nothing.
     */
    private static void togglePlayPause(Context context) {

        // Guards every branch below, so a toggle after stopPlayback has no effect.
        if (player == null)
            return;
        // Pausing stops both players; the timer keeps running and only timerPaused records the
        // pause.
        if (player.isPlaying()) {
            player.pause();
            BackgroundMedia.updateMediaSession(appContext,false,trackIndex,titles.get( trackIndex),trackIds.size(),BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));

            // The flag is set only when a timer exists.
            if (timer != null) {
                timerPaused = true;
            }

            // The background player is paused only if it is actually playing.
            if (backgroundPlayer != null) {
                if (backgroundPlayer.isPlaying()) {
                    backgroundPlayer.pause();

                }
            }


            backgroundPlaying = false;
        } else {
                // Resuming needs granted focus; if focus is refused, nothing starts, but
                // userPlaying is still set true.
                userPlaying = true;
                // Request audio focus for playback
                if (audioManager != null) {

                    // The same focusListener is passed, so its loss handling covers resumed
                    // playback too.
                    int result = audioManager.requestAudioFocus(focusListener,
                            // Use the music stream.
                            AudioManager.STREAM_MUSIC,
                            // Request permanent focus.
                            AudioManager.AUDIOFOCUS_GAIN);

                    // Both players start only here, after focus is granted.
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.e("Granted", "Granted");
                            player.start();
                        BackgroundMedia.updateMediaSession(appContext,true,trackIndex,titles.get( trackIndex),trackIds.size(),BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher));

                        if (backgroundPlayer != null) {
                            backgroundPlayer.start();
                        }

                        backgroundPlaying = true;

                    }
                }

        }

        // Lets a running UI refresh its play/pause state.
        if (PrefUtils.getBoolean(context,"isAppRunning",false,"pref_GodGaneshaTrueline")) {
            Intent local = new Intent("CallFromService");
            LocalBroadcastManager.getInstance(context).sendBroadcast(local);
        }


        // Paused: stopForeground(false) leaves the foreground but keeps the notification, which is
        // reposted as not ongoing so it can be dismissed. Playing: the foreground is entered again
        // if needed.
        if (player != null) {
            if (!player.isPlaying()) {
                ((Service) appContext).stopForeground(false);
                // Built after the pause, so addPlaybackActions shows the play icon.
                Notification notification = BackgroundMedia.buildNotification("Mantra", appContext.getResources().getString(R.string.app_name),
                        titles.get(BackgroundMedia.trackIndex), false);
                notificationManager.notify(1234, notification);

            } else {
                if (!isServiceRunning(appContext,BackgroundMedia.class))
                {
                    Notification notification = BackgroundMedia.buildNotification(appContext.getResources().getString(R.string.app_name),
                            appContext.getResources().getString(R.string.app_name),
                            titles.get(BackgroundMedia.trackIndex), true);

                    BackgroundMedia.instance.startForeground(1234, notification);
                }
            }
        }
        // Reposts notification 1234 to match the new state; when playing it is posted twice, the
        // second time from notificationBuilder, which still holds the builder just used.
        if (player != null) {
            if (player.isPlaying()) {
                Notification notification = BackgroundMedia.buildNotification("Mantra", appContext.getResources().getString(R.string.app_name),
                        titles.get(BackgroundMedia.trackIndex), true);

                notificationManager.notify(1234, notification);
                // notificationBuilder holds the builder from the buildNotification call just
                // above.
                notificationManager.notify(1234, notificationBuilder.build());
            } else {
                if (player != null) {
                    Notification notification = BackgroundMedia.buildNotification("Mantra", appContext.getResources().getString(R.string.app_name),
                            titles.get(BackgroundMedia.trackIndex), false);

                    notificationManager.notify(1234, notification);
                }
            }
        }

    }

    /**
     * Stops the service without releasing the players; instance must be set.
     */
    public static void stopService()
    {
        instance.stopSelf();
    }

    // Toggles the looping background sound
    public static void toggleBackgroundPlayback()
    {
        // Pauses the background sound when it is playing and starts it otherwise; with no
        // background player it does nothing.
        if (backgroundPlayer != null) {
            if (backgroundPlayer.isPlaying()) {
                if (backgroundPlayer.isPlaying()) {
                    backgroundPlayer.pause();
                } else {
                    backgroundPlayer.start();
                }
            } else {
                backgroundPlayer.start();
            }
        }
    }



    /**
     * Runs on every start command. It rebuilds the PendingIntents, reports the track and count to
     * the UI, replaces the logging receiver and enters the foreground with notification 1234.
     * appContext must already be set by onCreate.
     */
    @SuppressLint("WrongConstant")
    private void setupService() {


        // Set here before buildNotification, which needs it for the channel on API 26 and later.
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

// Create the PendingIntents used in the notification UI
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        // The extra tells HomeActivity it was opened from the notification; the flags reuse an
        // existing HomeActivity.
        notificationIntent.putExtra("IsFromNotification",true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent for request 0.
        contentPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        // These four share request code 0 but name different classes, so they stay distinct
        // PendingIntents; flags 0 reuses an existing match as it is.
        playPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, SetOnPlayListener.class), 0);

        closePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, SetOnCloseListener.class), 0);


        previousPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, OnBackwardListner.class), 0);

        nextPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, OnForwardListener.class), 0);

       // This first notification shows the subtitle text; later updates use the short titles.
       Notification notification = buildNotification("Mantra", appContext.getResources().getString(R.string.app_name),
               subtitles.get(trackIndex), true);


        // getResourceEntryName gives the raw file name of the track, for example "track1" for
        // R.raw.track1.
        Intent local = new Intent("CallfromSetNotification").putExtra("trackname",this.getResources().getResourceEntryName(trackIds.get(trackIndex))).putExtra("subtitle",subtitles.get(trackIndex));
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);


        // The UI gets the saved count, or 1 when nothing has been saved.
        Intent local1 = new Intent("CallFromCompletion").putExtra("count",PrefUtils.getInt(this,"elapsedCount",1,"pref_GodGaneshaTrueline"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(local1);


        // The five app action strings this service listens for.
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.renvirix.ganesh.next");
        iF.addAction("com.renvirix.ganesh.pause");
        iF.addAction("com.renvirix.ganesh.play");
        iF.addAction("com.renvirix.ganesh.prev");
        iF.addAction("com.renvirix.ganesh.stop_cast");
        // LoggingReceiver only logs, so these actions do not change playback. The receiver of an
        // earlier start command is replaced.
        if (receiver != null) {
            // Unregistering the receiver from the last start command keeps only one registered.
            unregisterReceiver(receiver);
        }
        receiver = new LoggingReceiver();

        // registerReceiver without extra flags, on the service context.
        registerReceiver(receiver, iF);

        // Foreground id 1234 is the id every later notify call replaces.
        startForeground(1234,notification);
    }



    /**
     * Returns a new notification. addPlaybackActions reads the live player state, so it must be
     * called after a play or pause takes effect. On API 21 and later contentText becomes the title
     * and contentTitle the body; shouldShowNotification sets ongoing.
     */
    public static Notification buildNotification(CharSequence tickerText, String contentTitle,
                                        String contentText, boolean shouldShowNotification) {
        // Build the notification object

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before the builder below uses "default".
            createNotificationChannel();
        }

        // A new builder each call keeps actions from stacking; addAction on an old builder would
        // append three more buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder = new NotificationCompat.Builder(appContext,"default");
        else{
            defaultBuilder = new NotificationCompat.Builder(appContext);
            notificationBuilder = new NotificationCompat.Builder(appContext,"default");

        }


        // API 26+ adds the MediaStyle cancel button; API 21-25 tint the notification with the
        // primary color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                addPlaybackActions(notificationBuilder);
                // Compact view shows actions 0, 1 and 2: previous, play/pause and next, in the
                // order addPlaybackActions adds them.
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2)
                                .setMediaSession(sessionToken).setShowCancelButton(true).setCancelButtonIntent(closePendingIntent))
                        .setContentTitle(contentText)
                        .setContentText(contentTitle)
                        .setOngoing(shouldShowNotification)
                        .setShowWhen(false)
                        .setContentIntent(createContentIntent(""))
                        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                                R.mipmap.ic_launcher));

            } else {
                addPlaybackActions(notificationBuilder);
                // Same as the API 26 branch, with a colorized primary tint instead of the cancel
                // button.
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.notification)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2)
                                .setMediaSession(sessionToken))
                        .setContentTitle(contentText)
                        .setContentText(contentTitle)
                        .setOngoing(shouldShowNotification)
                        .setColor(ContextCompat.getColor(appContext,R.color.colorPrimary))
                        .setColorized(true)
                        .setShowWhen(false)
                        .setContentIntent(createContentIntent(""))
                        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                                R.mipmap.ic_launcher));
            }
        } else { // Android 21-
            // Before API 21 the title is always the app name and the launcher icon is the small
            // icon.
            addPlaybackActions(notificationBuilder);
            // Red, colorized, without the MediaStyle cancel button.
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(sessionToken))
                    .setContentTitle(appContext.getResources().getString(R.string.app_name))
                    .setContentText(contentText)
                    .setOngoing(shouldShowNotification)
                    .setColor(Color.RED)
                    .setColorized(true)
                    .setContentIntent(createContentIntent(""))
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(),
                            R.mipmap.ic_launcher));
        }
        // Both branches return the same built notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {



            return notificationBuilder.build();
        }
        else {

            return notificationBuilder.build();
        }


    }

    /**
     * Each call cancels the previous PendingIntent for request 100 and makes a new one, so the
     * newest notification holds the valid one. The description argument is not read.
     */
    private static PendingIntent createContentIntent(String description) {


        // Opens HomeActivity without the extra set in setupService.
        Intent openUI = new Intent(appContext, HomeActivity.class);


        // SINGLE_TOP reuses HomeActivity when it is already on top.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(appContext, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Always adds exactly three actions in the order previous, play/pause, next. The middle one
     * shows pause only while the player is playing; a null or paused player gets play. It returns
     * 0, which callers here ignore.
     */
    private static int addPlaybackActions(NotificationCompat.Builder notificationBuilder) {
        int playPauseButtonPosition = 0;
        // The outer test already needs a playing player, so the inner else branch is never taken.
        if (player != null && player.isPlaying()) {
            if (player.isPlaying()) {
                notificationBuilder.addAction(R.drawable.ic_backward, "Previous",
                        previousPendingIntent)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_action_pause,
                                "pause",
                                playPendingIntent))
                        .addAction(R.drawable.ic_forward, "Next",
                                nextPendingIntent);
            } else {
                notificationBuilder.addAction(R.drawable.ic_backward, "Previous",
                        previousPendingIntent)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_play,
                                "play",
                                playPendingIntent))
                        .addAction(R.drawable.ic_forward, "Next",
                                nextPendingIntent);
            }
        } else {
            notificationBuilder.addAction(R.drawable.ic_backward, "Previous",
                    previousPendingIntent)
                    .addAction(new NotificationCompat.Action(R.drawable.ic_play,
                            "play",
                            playPendingIntent))
                    .addAction(R.drawable.ic_forward, "Next",
                            nextPendingIntent);
        }
        // Always 0: the play/pause button index is not computed.
        return playPauseButtonPosition;
    }

    /**
     * Instance fields, reset on each start command, that hold the minutes and hours of the
     * count-up log.
     */
    int minuteCount =0;
    int hourCount =0;




    /**
     * Returning null gives every binding client, media browsers included, no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
