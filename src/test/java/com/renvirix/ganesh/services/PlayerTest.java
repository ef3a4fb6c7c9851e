/*
 * Drives the BackgroundMedia service in Robolectric through each control path it has: the home
 * screen's buttons and spinners, the notification actions, the close broadcast, phone-state
 * broadcasts, the media session's transport controls and audio focus. setUp gives every sound
 * resource a fixed length in the shadow MediaPlayer, clears the service's statics and opens a
 * fresh HomeActivity. startPlaying then taps play, builds the service from the intent the activity
 * started and idles the looper. Tests advance the main looper's clock with idleFor so that clips
 * end, which drives both the repeat count and the timed session. Results are read from the
 * statics, the views, the saved preferences and the posted notification.
 */
package com.renvirix.ganesh.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvirix.ganesh.R;
import com.renvirix.ganesh.shadows.RoutingMediaSession;
import com.renvirix.ganesh.shadows.RoutingTransportControls;
import com.renvirix.ganesh.ui.HomeActivity;
import com.renvirix.ganesh.utils.AppFlags;
import com.renvirix.ganesh.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The mantra player, driven from the home screen, its notification, broadcasts and session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RoutingMediaSession.class, RoutingTransportControls.class})
public class PlayerTest {
    // This is the length given to every clip, so idling this long ends exactly one play.
    private static final int CLIP_MS = 2000;
    private HomeActivity home;

    /** Tells Robolectric's MediaPlayer how long each sound lasts. */
    private static void clipsLast(int millis) {
        // Every raw sound the player may load is registered; without an entry the shadow
        // MediaPlayer has no info for that data source.
        for (int id : new int[]{R.raw.track1, R.raw.track2, R.raw.track3, R.raw.track4, R.raw.track5,
                R.raw.omchant, R.raw.rain, R.raw.shruti}) {
            // Each sound is keyed by its android.resource URI, built from the package name and the
            // resource id; the MediaInfo gives the length in milliseconds and no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.renvirix.ganesh/" + id),
                    new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }

    @Before
    public void setUp() {
        clipsLast(CLIP_MS);
        // The player keeps its state in statics, which outlive a test.
        BackgroundMedia.mediaSession = null;
        BackgroundMedia.player = null;
        BackgroundMedia.backgroundPlayer = null;
        BackgroundMedia.skippingNext = false;
        AppFlags.connected = false;
        // The activity is built only after the statics are cleared, so it sees the player as off.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps play on the home screen while the player is off, and runs the service it starts. */
    private ServiceController<BackgroundMedia> startPlaying() {
        home.findViewById(R.id.play_button).performClick();
        // This checks that the play tap started the service with the play action. The test then
        // builds the service from that same intent, because Robolectric does not run a started
        // service by itself.
        Intent start = shadowOf(home).getNextStartedService();
        assertEquals("com.renvirix.ganesh.play", start.getAction());
        // Start id 1 stands for the first start command; secondPlayCommandRestartsTheTimedSession
        // sends id 2 later.
        ServiceController<BackgroundMedia> service = Robolectric.buildService(BackgroundMedia.class, start).create().startCommand(0, 1);
        idle();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) home.findViewById(spinnerId)).setSelection(position, false);
        // The spinner's selection listener runs from the looper, so idling lets it save the pick
        // and act on it.
        idle();
    }

    private static boolean playing() {
        // The null check comes first because the service clears player when it stops, as the tests
        // assert after a stop.
        return BackgroundMedia.player != null && BackgroundMedia.player.isPlaying();
    }

    private Notification notification() {
        // Reads the notification posted under id 1234.
        return shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
    }

    private int prefInt(String key) {
        // Reads from the pref_GodGaneshaTrueline preferences with -1 as the default, so an unset
        // key can be told apart from a saved 0.
        return PrefUtils.getInt(home, key, -1, "pref_GodGaneshaTrueline");
    }

    @Test
    public void playControlStartsThenPausesAndResumes() {
        startPlaying();
        assertTrue(playing());
        assertEquals("Pause", text(R.id.play_button));
        assertEquals(BackgroundMedia.subtitles.get(0), text(R.id.subtitle_text));

        // A second and a third tap show that the button toggles pause and resume once playback has
        // started.
        home.findViewById(R.id.play_button).performClick();
        idle();
        assertFalse(playing());
        assertEquals("Play", text(R.id.play_button));

        home.findViewById(R.id.play_button).performClick();
        idle();
        assertTrue(playing());
        assertEquals("Pause", text(R.id.play_button));
    }

    @Test
    public void notificationActionsReachThePlayer() throws Exception {
        startPlaying();
        // The actions are ordered previous, play/pause, next; the middle title is lower-case and
        // switches between "pause" and "play".
        Notification.Action[] actions = notification().actions;
        assertEquals("Previous", actions[0].title.toString());
        assertEquals("pause", actions[1].title.toString());
        assertEquals("Next", actions[2].title.toString());

        // send() fires the PendingIntent as the system does when the user taps the action.
        actions[1].actionIntent.send();
        idle();
        assertFalse(playing());
        // The notification is read again because its middle action's title changes after a pause.
        assertEquals("play", notification().actions[1].title.toString());

        notification().actions[2].actionIntent.send();
        idle();
        // Next moves the track from 0 to 1 and resumes playback; previous then brings it back to
        // 0.
        assertEquals(1, BackgroundMedia.trackIndex);
        assertTrue(playing());

        notification().actions[0].actionIntent.send();
        idle();
        assertEquals(0, BackgroundMedia.trackIndex);
    }

    @Test
    public void nextAndPreviousWrapSaveTheTrackAndShowItsSubtitle() {
        startPlaying();
        // Previous from track 0 wraps to 5, and next from 5 wraps back to 0; each step saves the
        // track and shows that track's subtitle.
        home.findViewById(R.id.previous_button).performClick();
        idle();
        assertEquals(5, prefInt("SelectedTrack"));
        assertEquals(BackgroundMedia.subtitles.get(5), text(R.id.subtitle_text));
        assertTrue(playing());

        home.findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(0, prefInt("SelectedTrack"));
        assertEquals(BackgroundMedia.subtitles.get(0), text(R.id.subtitle_text));
        assertTrue(playing());
    }

    @Test
    public void repeatLimitStopsAfterThatManyPlays() {
        // Spinner position 2 saves a repeat limit of 3.
        select(R.id.repeat_spinner, 2);
        assertEquals(3, prefInt("NoOfTimeRepeat"));
        startPlaying();
        // The count already reads 1 while the first play is running.
        assertEquals("Count: 1", text(R.id.count_text));

        // Each CLIP_MS of idle ends one play and starts the next, so the count goes 1, 2, 3.
        idleFor(CLIP_MS);
        assertEquals("Count: 2", text(R.id.count_text));
        idleFor(CLIP_MS);
        assertEquals("Count: 3", text(R.id.count_text));
        assertTrue(playing());

        // The end of the third play reaches the limit of 3: the player is cleared, the count stays
        // at 3 and the button goes back to "Play".
        idleFor(CLIP_MS);
        assertNull(BackgroundMedia.player);
        assertEquals("Count: 3", text(R.id.count_text));
        assertEquals("Play", text(R.id.play_button));
    }

    @Test
    public void noRepeatLimitKeepsPlaying() {
        startPlaying();
        // With no repeat limit picked, five more clip lengths give five more plays, so 1 + 5 = 6.
        idleFor(5 * CLIP_MS);
        assertTrue(playing());
        assertEquals("Count: 6", text(R.id.count_text));
    }

    @Test
    public void timedSessionShowsTimeLeftAndStopsAtZero() {
        // Spinner position 1 saves 5 minutes as 300000 ms.
        select(R.id.minutes_spinner, 1);
        assertEquals(5 * 60 * 1000, prefInt("NoOfMinutes"));
        // Robolectric's MediaPlayer doubles its pending events at each loop of a looping clip, so
        // the clips here outlast the session.
        clipsLast(10 * 60 * 1000);
        startPlaying();
        idleFor(1000);
        // One second into a five-minute session, the time left is 00:04:5x. The regex accepts any
        // last digit, and the first argument puts the actual text in the failure message.
        assertTrue(text(R.id.time_text), text(R.id.time_text).matches("Time left: 00:04:5\\d"));
        assertTrue(playing());

        // Idling through the whole five minutes ends the session and stops the player.
        idleFor(5 * 60 * 1000);
        assertNull(BackgroundMedia.player);
        assertEquals("Play", text(R.id.play_button));
    }

    @Test
    public void secondPlayCommandRestartsTheTimedSession() {
        select(R.id.minutes_spinner, 1);
        clipsLast(10 * 60 * 1000);
        ServiceController<BackgroundMedia> service = startPlaying();
        idleFor(60 * 1000);
        // The second command comes one minute in and restarts the five-minute session. If it did
        // not, the session would end at 5:00, before the check at 5:30. After the restart, 4:30
        // plus 31 s passes the new end at 5:00, so the player is cleared.
        service.startCommand(0, 2);
        idleFor(4 * 60 * 1000 + 30 * 1000);
        assertTrue(playing());
        idleFor(31 * 1000);
        assertNull(BackgroundMedia.player);
    }

    @Test
    public void backgroundSoundPickTakesEffectWhilePlaying() {
        startPlaying();
        // Shruti plays as the background sound by default.
        assertTrue(BackgroundMedia.backgroundPlayer.isPlaying());
        assertEquals(R.raw.shruti, shadowOf(BackgroundMedia.backgroundPlayer).getSourceResId());

        // Picking position 1 swaps in rain while playback continues; position 0 then removes the
        // background player.
        select(R.id.background_spinner, 1);
        assertEquals(1, prefInt("SelectedTrackBackground"));
        assertEquals(R.raw.rain, shadowOf(BackgroundMedia.backgroundPlayer).getSourceResId());
        assertTrue(BackgroundMedia.backgroundPlayer.isPlaying());

        select(R.id.background_spinner, 0);
        assertNull(BackgroundMedia.backgroundPlayer);
    }

    @Test
    public void closeReceiverStopsAndTellsTheHomeScreen() throws Exception {
        startPlaying();
        // The explicit intent targets the SetOnCloseListener receiver class directly.
        home.sendBroadcast(new Intent(home, BackgroundMedia.SetOnCloseListener.class));
        idle();
        assertNull(BackgroundMedia.player);
        assertNull(BackgroundMedia.backgroundPlayer);
        assertEquals("Play", text(R.id.play_button));

        // a media button's play after the end leaves the player off
        new MediaControllerCompat(home, BackgroundMedia.sessionToken).getTransportControls().play();
        idle();
        // A play command from the session after the close must not bring the player back.
        assertNull(BackgroundMedia.player);
    }

    private void phone(String state) {
        // Builds the broadcast the system sends on a phone-state change, with the new state in
        // EXTRA_STATE.
        home.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void callsPauseThePlayerAndTheirEndResumesIt() {
        startPlaying();
        // answered incoming call
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing pauses playback, offhook keeps it paused, and idle resumes it.
        assertFalse(playing());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(playing());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(playing());

        // missed call
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(playing());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(playing());

        // outgoing call
        home.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "100"));
        // After an outgoing-call broadcast, offhook pauses playback and idle resumes it.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(playing());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(playing());
    }

    @Test
    public void callWhilePausedLeavesThePlayerPaused() {
        startPlaying();
        home.findViewById(R.id.play_button).performClick();
        idle();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Ringing twice and then going idle must not resume a player the user had paused before
        // the call.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(playing());
    }

    @Test
    public void mediaSessionControlsReachThePlayer() throws Exception {
        startPlaying();
        // The controller is built on the service's session token, so its commands go through the
        // session's callback.
        MediaControllerCompat.TransportControls controls =
                new MediaControllerCompat(home, BackgroundMedia.sessionToken).getTransportControls();
        controls.pause();
        idle();
        assertFalse(playing());
        controls.play();
        idle();
        assertTrue(playing());
        controls.skipToNext();
        idle();
        assertEquals(1, BackgroundMedia.trackIndex);
        controls.skipToPrevious();
        idle();
        assertEquals(0, BackgroundMedia.trackIndex);
        assertTrue(playing());
    }

    @Test
    public void permanentFocusLossPauses() {
        startPlaying();
        AudioManager audioManager = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request is called directly with a permanent loss. The
        // assert follows with no idle, so the pause must happen within that call.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
    }
}
