/*
 * Drives the alarm from end to end under Robolectric. A test opens EditAlarmActivity through the
 * home screen's alarm button, fills it in through its date, time and week-day dialogs and
 * spinners, and hands the result back to HomeActivity. It then checks the shadow AlarmManager's
 * scheduled alarms, the toasts, the fired PendingIntent and AlarmPlayActivity's player. openEditor
 * must come before finish, because it records the editorRequest and editorController that finish
 * and the 24-hour test use. The last tests call AlarmQueue, AlarmItem and AlarmFormatHelper
 * directly.
 */
package com.renvirix.ganesh.AlarmManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import com.renvirix.ganesh.R;
import com.renvirix.ganesh.ui.AlarmPlayActivity;
import com.renvirix.ganesh.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.List;

/** The alarm: set from the home screen, kept and scheduled, fired, and played. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Equals the interval AlarmQueue passes to setRepeating, so week-days alarms can be compared
     * with it exactly.
     */
    private static final long WEEK = 7 * AlarmManager.INTERVAL_DAY;
    private HomeActivity home;
    private Intent editorRequest;
    private ActivityController<EditAlarmActivity> editorController;

    @Before
    public void setUp() {
        // Registers each raw track under its resource URI with a 2000 ms duration and no
        // preparation delay, so a MediaPlayer created for any ringtone has media info to play.
        for (int id : new int[]{R.raw.track1, R.raw.track2, R.raw.track3, R.raw.track4, R.raw.track5, R.raw.omchant}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.renvirix.ganesh/" + id),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // setup() runs create, start and resume, so the receiver is registered and "isAppRunning"
        // is true before any test begins.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as dialog callbacks, selection listeners
        // and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the home screen's alarm control and opens the editor it asks for. */
    private EditAlarmActivity openEditor() {
        home.findViewById(R.id.alarm_button).performClick();
        // The request is kept so finish can deliver the editor's result against the same request
        // code.
        editorRequest = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(EditAlarmActivity.class.getName(), editorRequest.getComponent().getClassName());
        // The editor is built with the exact intent the home screen sent.
        editorController = Robolectric.buildActivity(EditAlarmActivity.class, editorRequest).setup();
        return editorController.get();
    }

    /** Taps a button of the editor and hands its result back to the home screen. */
    private void finish(EditAlarmActivity editor, int buttonId) {
        editor.findViewById(buttonId).performClick();
        ShadowActivity shadow = shadowOf(editor);
        // receiveResult calls HomeActivity.onActivityResult, which is how the edited alarm reaches
        // AlarmQueue.
        shadowOf(home).receiveResult(editorRequest, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static void pickDate(EditAlarmActivity editor, Calendar date) {
        editor.findViewById(R.id.date_button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
        // unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(EditAlarmActivity editor, int hour, int minute) {
        editor.findViewById(R.id.time_button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on the 24-hour clock: 7 means 07:00 and 23 means 23:00.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void select(EditAlarmActivity editor, int spinnerId, int position) {
        ((Spinner) editor.findViewById(spinnerId)).setSelection(position, false);
        idle();
    }

    /** Ticks the given week days (0 Sunday) in the editor's week-days dialog. */
    private static void pickWeekDays(EditAlarmActivity editor, int... days) {
        // Occurrence 1 is the week-days choice; once it is chosen, the date button opens a list
        // dialog of days rather than the date picker, hence the AlertDialog cast.
        select(editor, R.id.occurence_spinner, 1);
        editor.findViewById(R.id.date_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        for (int day : days)
            shadowOf(dialog).clickOnItem(day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Lists only alarms still set, since cancelled pending intents are dropped from the
        // shadow.
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static Calendar at(Calendar day, int hour, int minute) {
        // Works on a clone, leaving the caller's Calendar untouched, and zeroes seconds and
        // milliseconds as the picked times and nextWeekDayTime do.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void oneTimeAlarmIsScheduledFiresAndPlaysTheChosenTrackUntilStopped() throws Exception {
        // Tomorrow keeps the one-time alarm ahead of now; AlarmQueue.schedule skips a one-time
        // alarm whose time has passed.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        EditAlarmActivity editor = openEditor();
        pickDate(editor, tomorrow);
        pickTime(editor, 7, 30);
        // Position 3 maps to RINGTONES[3], which is R.raw.track4, the track asserted below.
        select(editor, R.id.ringtonespnr, 3);
        finish(editor, R.id.done_button);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm Set-"));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
        assertEquals(1, alarms.size());
        assertEquals(at(tomorrow, 7, 30).getTimeInMillis(), alarms.get(0).triggerAtTime);

        // Firing the pending intent reaches AlarmReceiver, which starts AlarmPlayActivity.
        alarms.get(0).operation.send();
        idle();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmPlayActivity.class.getName(), play.getComponent().getClassName());
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The listener is set before the activity is built, so the player created in onCreate is
        // captured; the one-element array lets the lambda store it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        ActivityController<AlarmPlayActivity> controller = Robolectric.buildActivity(AlarmPlayActivity.class, play).setup();
        ShadowMediaPlayer ringtone = created[0];
        assertEquals(R.raw.track4, ringtone.getSourceResId());
        assertTrue(ringtone.isReallyPlaying());
        // Five seconds is longer than the 2000 ms track, so the player still playing shows that
        // looping is on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(ringtone.isReallyPlaying());

        controller.get().findViewById(R.id.stop_button).performClick();
        assertTrue(controller.get().isFinishing());
        // destroy runs onDestroy, whose release puts the player in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, ringtone.getState());
    }

    @Test
    public void weekDaysAlarmRepeatsEveryWeekOnEachChosenDay() {
        EditAlarmActivity editor = openEditor();
        // Calendar.MONDAY - 1 = 1 and Calendar.THURSDAY - 1 = 4, the item positions for Monday and
        // Thursday.
        pickWeekDays(editor, Calendar.MONDAY - 1, Calendar.THURSDAY - 1);
        pickTime(editor, 6, 15);
        finish(editor, R.id.done_button);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
        assertEquals(2, alarms.size());
        long now = System.currentTimeMillis();
        // Indexed by DAY_OF_WEEK, which runs from 1 to 7, so slot 0 stays unused.
        boolean[] days = new boolean[8];
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(WEEK, alarm.interval);
            // nextWeekDayTime picks the first matching moment after now, which always falls within
            // the coming week.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + WEEK);
            assertEquals(at(c, 6, 15).getTimeInMillis(), alarm.triggerAtTime);
            days[c.get(Calendar.DAY_OF_WEEK)] = true;
        }
        assertTrue(days[Calendar.MONDAY] && days[Calendar.THURSDAY]);
    }

    @Test
    public void pastOneTimeAlarmIsNotSet() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        EditAlarmActivity editor = openEditor();
        pickDate(editor, yesterday);
        finish(editor, R.id.done_button);
        assertEquals("Alarm is not set", ShadowToast.getTextOfLatestToast());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void cancelReturnsCanceledAndSetsNothing() {
        EditAlarmActivity editor = openEditor();
        pickTime(editor, 23, 59);
        finish(editor, R.id.cancel_button);
        // RESULT_CANCELED makes HomeActivity skip adding an alarm.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void newAlarmReplacesTheOneSetBeforeAcrossRestarts() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        EditAlarmActivity editor = openEditor();
        pickDate(editor, tomorrow);
        finish(editor, R.id.done_button);
        // A fresh queue reloads from the preferences file, which shows the first alarm was saved.
        assertFalse(new AlarmQueue(home).isEmpty());

        editor = openEditor();
        // Calendar.SUNDAY - 1 = 0, the Sunday item.
        pickWeekDays(editor, Calendar.SUNDAY - 1);
        finish(editor, R.id.done_button);
        // no time picked: the countdown starts from the alarm's own time, not from 1970
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Alarm Set- Days0 "));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled();
        // Only the week-days alarm remains scheduled, so the one-time alarm set first was
        // cancelled.
        assertEquals(1, alarms.size());
        assertEquals(WEEK, alarms.get(0).interval);
    }

    @Test
    public void twentyFourHourTimeShowsTheAlarmAndStopsTickingOnClose() {
        // DateFormat.is24HourFormat reads this setting, so times show on the 24-hour clock.
        ShadowSettings.set24HourTimeFormat(true);
        EditAlarmActivity editor = openEditor();
        Button time = editor.findViewById(R.id.time_button);
        pickTime(editor, 6, 15);
        select(editor, R.id.occurence_spinner, 1);
        // A zero-padded 24-hour time, even after switching to week days.
        assertEquals("06:15", time.getText().toString());

        editorController.pause().stop().destroy();
        // The text is cleared after destroy; if it stays empty two seconds later, the editor no
        // longer rewrites the button.
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("", time.getText().toString());
    }

    @Test
    public void weekDayTimeAlreadyPastTodayFallsNextWeek() {
        // Midnight today is already past, so for today's week day nextWeekDayTime first adds (day
        // - day + 7) % 7 = 0 days, finds the time not after now, and adds 7.
        Calendar midnight = at(Calendar.getInstance(), 0, 0);
        AlarmItem alarm = new AlarmItem(home);
        alarm.setEnabled(true);
        alarm.setOccurrence(1);
        // Sets only the bit for today: DAY_OF_WEEK - 1.
        alarm.setWeekDays(1 << (midnight.get(Calendar.DAY_OF_WEEK) - 1));
        alarm.setTimeInMillis(midnight.getTimeInMillis());
        new AlarmQueue(home).addAlarm(alarm);
        midnight.add(Calendar.DATE, 7);
        assertEquals(midnight.getTimeInMillis(), scheduled().get(0).triggerAtTime);
    }

    @Test
    public void intentRoundTripKeepsEveryFieldAndMissingOnes() {
        AlarmItem alarm = new AlarmItem(home);
        alarm.setTimeInMillis(123456789L);
        alarm.setOccurrence(1);
        alarm.setWeekDays(0b1010);
        alarm.setEnabled(true);
        Intent intent = new Intent();
        alarm.writeToIntent(intent);
        AlarmItem copy = new AlarmItem(home);
        copy.readFromIntent(intent);
        assertEquals(123456789L, copy.getTimeInMillis());
        assertEquals(1, copy.getOccurrence());
        assertEquals(0b1010, copy.getWeekDays());
        assertTrue(copy.isEnabled());

        // Only the occurrence extra is present, so every other field keeps its earlier value.
        copy.readFromIntent(new Intent().putExtra("alarm_occurrence", 0));
        assertEquals(0, copy.getOccurrence());
        assertEquals(123456789L, copy.getTimeInMillis());
        assertEquals(0b1010, copy.getWeekDays());
    }

    @Test
    public void weekDayFormatsNameTheChosenDaysAndEditACopy() {
        AlarmFormatHelper format = new AlarmFormatHelper(home);
        AlarmItem alarm = new AlarmItem(home);
        String[] names = format.getWeekDayNames();
        assertEquals(7, names.length);
        // getWeekDayNames copies the system names from index 1, so Sunday comes first.
        assertEquals("Sunday", names[0]);

        boolean[] states = format.getWeekDayStates(alarm);
        states[1] = true;
        states[4] = true;
        // Editing the returned array leaves the alarm's bits at 0, so no day is named yet.
        assertEquals("", format.formatWeekDays(alarm));
        // Stores bits 1 and 4: 2 + 16 = 18.
        format.setWeekDays(alarm, states);
        assertEquals("Monday, Thursday", format.formatWeekDays(alarm));
        assertArrayEquals(states, format.getWeekDayStates(alarm));
    }
}
