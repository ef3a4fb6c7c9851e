/*
 * Lets the user edit one alarm's date, time, repeat mode and ringtone, then hands the edited alarm
 * back to the calling screen. onCreate reads an AlarmItem from the launch intent and copies its
 * time into a calendar and a set of date and time fields. The date, time and week-day dialogs
 * change those fields, rebuild the calendar and store its millis back into the item.
 * refreshTimeDisplay relabels the date button and starts a once-a-second timer that repaints the
 * time button. onDoneClick returns the item in the result intent, drops the first queued alarm and
 * toasts how long remains until the alarm.
 */
package com.renvirix.ganesh.AlarmManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renvirix.ganesh.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class EditAlarmActivity extends AppCompatActivity {
    private Button dateButton;
    private Button timeButton;
    private Spinner occurrenceSpinner;
    private Spinner ringtoneSpinner;
    RelativeLayout rootLayout;
    /**
     * Holds the alarm moment being edited; the date and time listeners replace it, and the 24-hour
     * tick reads its hour and minute.
     */
    private GregorianCalendar calendar;
    /**
     * These fields mirror the calendar so each picker can rebuild it while keeping the part it did
     * not change; month is 0-based, as Calendar uses it.
     */
    private int year, month, dayOfMonth;
    private int hourOfDay, minute , second;
    /**
     * startHour and startMinute keep the time the alarm had when the screen opened; pickedHour and
     * pickedMinute follow the last picked or prepared time.
     */
    private int startHour, startMinute ,pickedHour,pickedMinute;
    /**
     * alarmMillis and alarmSeconds track the edited alarm moment; nowMillis and nowSeconds are
     * taken once, in onCreate, and not updated after that.
     */
    long alarmSeconds ,nowSeconds ,nowMillis, alarmMillis ;
    private String timeText;
    private boolean is24Hour ;
    private int currentSecond;
    CountDownTimer tickTimer ;


    private AlarmFormatHelper formatHelper ;
    private AlarmItem alarmSettings ;
    private AlarmQueue alarmQueue;

    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // The user picked a date, so update the screen accordingly.
                    EditAlarmActivity.this.year = year ;
                    EditAlarmActivity.this.month = month ;
                    EditAlarmActivity.this.dayOfMonth = day ;
                    // The five-field constructor sets seconds and milliseconds to zero, so a date
                    // picked for an alarm set at 07:30 gives exactly 07:30:00 on the new day.
                    calendar = new GregorianCalendar(EditAlarmActivity.this.year,
                            EditAlarmActivity.this.month,
                            EditAlarmActivity.this.dayOfMonth,
                            EditAlarmActivity.this.hourOfDay,
                            EditAlarmActivity.this.minute);
                    alarmSettings.setTimeInMillis(calendar.getTimeInMillis());
                    alarmMillis = calendar.getTimeInMillis();
                    alarmSeconds = TimeUnit.MILLISECONDS.toSeconds(alarmMillis);
                    refreshTimeDisplay() ;
                }
            } ;

    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int min) {
                    // Same as above, time changed by a picker, so update the screen.
                    EditAlarmActivity.this.hourOfDay = hour ;
                    EditAlarmActivity.this.minute = min ;
                    calendar = new GregorianCalendar(EditAlarmActivity.this.year,
                            EditAlarmActivity.this.month,
                            EditAlarmActivity.this.dayOfMonth,
                            EditAlarmActivity.this.hourOfDay,
                            EditAlarmActivity.this.minute);
                    alarmSettings.setTimeInMillis(calendar.getTimeInMillis());
                    // Reading the fields just assigned above, so pickedHour equals the hour the
                    // picker reported.
                    pickedHour = hourOfDay ;
                    pickedMinute = minute ;
                    alarmMillis = calendar.getTimeInMillis();
                    alarmSeconds = TimeUnit.MILLISECONDS.toSeconds(alarmMillis);
                    refreshTimeDisplay() ;

                    // In 12-hour mode the helper formats the label; in 24-hour mode the label is
                    // built here with zero padding, so hour 7 and minute 5 give "07:05".
                    if (!DateFormat.is24HourFormat(EditAlarmActivity.this)) {

timeText = formatHelper.formatTime(alarmSettings) ;
                        Log.e("alarm", String.valueOf(alarmSettings));
                    } else {
                        String hournew = hour<=9?"0"+String.valueOf(hour):String.valueOf(hour);
                        String minnew  = min<=9 ?("0"+String.valueOf(min)):String.valueOf(min);
                        timeText = hournew +":" + minnew ;
                    }
                    timeButton.setText(timeText) ;
                }
            } ;


    private AdapterView.OnItemSelectedListener occurrenceListener =
            new AdapterView.OnItemSelectedListener() {
                @SuppressLint("ResourceType")
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                    // The spinner position is stored as the occurrence code: 0 is handled as a
                    // one-time alarm and 1 as a week-day alarm elsewhere in this class.
                    alarmSettings.setOccurrence(position) ;
                    refreshTimeDisplay() ;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            } ;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    alarmSettings.setEnabled(checked);
                }
            } ;


    /**
     * Any occurrence other than 0 or 1 leaves the date button caption as it was.
     */
    private void refreshTimeDisplay() {
        // depending on the occurrence of the alarm need to reformat date button caption
        if (alarmSettings.getOccurrence() == 0)
            // one time occurrence can be set by a date
            dateButton.setText(formatHelper.formatDate(alarmSettings));
        else
            if (1 == alarmSettings.getOccurrence())
                // repetitive alarm can be set by a set of week days
                dateButton.setText(formatHelper.formatWeekDays(alarmSettings));

        // tick every second to refresh the time display, in place of the ticks started before
        if (tickTimer != null)
            tickTimer.cancel();
       // Cancelling the earlier timer first keeps only one timer painting the button; this one
       // ticks each 1000 ms for a very long total, and onFinish does nothing.
       tickTimer =  new CountDownTimer(1000000000, 1000) {
            public void onTick(long millisUntilFinished) {
                Calendar mcurrentTime = Calendar.getInstance();
                // currentSecond is the wall-clock second at the latest tick; showAlarmSetToast
                // uses it to fill in the seconds part of the remaining time.
                currentSecond = mcurrentTime.get(Calendar.SECOND);

                if (!DateFormat.is24HourFormat(EditAlarmActivity.this)) {
                    timeButton.setText(formatHelper.formatTime(alarmSettings));
                } else {
                    // In 24-hour mode this shows the alarm time kept in calendar. HOUR is 0–11 and
                    // AM_PM is 0 for AM, so PM hours get 12 added, for example 3 PM gives "15".
                    int hour = calendar.get(Calendar.HOUR);
                    int min = calendar.get(Calendar.MINUTE);
                    String am_pm = "" + calendar.get(Calendar.AM_PM);
                    String showhour, showmin;
                    if (am_pm.equals("0")) {
                        if (hour <= 9) {
                            showhour = "0" + String.valueOf(hour);
                            if (hour == 0) {
                                showhour = "00";
                            }
                        } else {
                            showhour = String.valueOf(hour);
                        }
                        showmin = min <= 9 ? "0" + String.valueOf(min) : String.valueOf(min);

                    } else {
                        // With AM_PM set to PM, HOUR 0 means noon and becomes "12", while HOUR 1
                        // to 11 add 12, so 11 PM shows "23".
                        if (hour <= 9) {
                            showhour = String.valueOf(hour + 12);
                            if (hour == 0) {
                                showhour = "12";
                            }
                        } else {
                            showhour = String.valueOf(hour + 12);
                        }
                        showmin = min <= 9 ? "0" + String.valueOf(min) : String.valueOf(min);
                    }
                    timeText = showhour + ":" + showmin ;
                    timeButton.setText(timeText);
                }
            }

            public void onFinish() {
            }
        }.start();
        // Sets the button at once from the last built timeText, since the first tick fills in the
        // label only after the timer starts.
        timeButton.setText(timeText);
    }

    private Dialog createWeekDaysDialog() {
        // The dialog edits this copy of the week-day states, not the alarm, so Cancel leaves the
        // alarm unchanged.
        final boolean[] selectedDays = formatHelper.getWeekDayStates(alarmSettings) ;
        final String[] dayNames = formatHelper.getWeekDayNames() ;

        AlertDialog.Builder builder = new AlertDialog.Builder(EditAlarmActivity.this);
        builder.setTitle("Week days");
        // The multi-choice list writes each tick into selectedDays itself, which is why the click
        // listener can stay empty.
        builder.setMultiChoiceItems(
                dayNames,
                selectedDays,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                }
        );

        // On OK the ticked days are written into the alarm and the date button is relabelled with
        // the new week days.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // copy temporary week day settings into permanent alarm info.
                formatHelper.setWeekDays(alarmSettings, selectedDays) ;
                refreshTimeDisplay();
            }
        }) ;

        builder.setNegativeButton("Cancel", null) ;

        return builder.create();
    }
    /**
     * The remaining time is split with integer division, for example a gap of 93,780,000 ms gives
     * 1 day, 26 % 24 = 2 hours and 1563 % 60 = 3 minutes.
     */
    public void showAlarmSetToast() {
        String str = startHour + ":" + startMinute;
        String str2 = pickedHour + ":" + pickedMinute;

        SimpleDateFormat sdf   = new SimpleDateFormat("HH:mm");
        try{
            sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try{
            sdf.parse(str2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // nowMillis was taken when the screen opened, so the gap is measured from then, not from
        // the moment Done is pressed.
        long actualTimeDiff = alarmMillis - nowMillis ;
        // Seconds come from the clock second at the latest tick, not from the gap; a tick at
        // second 45 shows 15.
        long secondsLeft = 60- currentSecond;
        long minuteLeft =  ((actualTimeDiff / (60 * 1000)) % 60);
        long hourLeft = ((actualTimeDiff / (60 * 60 * 1000)) % 24);
        long daysLeft = actualTimeDiff / (24 * 60 * 60 * 1000);
        String hourin24;
        String minutein60;
        if (actualTimeDiff < 0 ){
            hourin24 = (!DateFormat.is24HourFormat(this))? hourLeft == 0 ?String.valueOf(23 +hourLeft):String.valueOf(24+hourLeft):String.valueOf(23+hourLeft);
            minutein60 = (minuteLeft == 0)? String.valueOf(minuteLeft) : String.valueOf(minuteLeft +60);
        } else {
            hourin24 = String.valueOf(hourLeft);
            minutein60 = String.valueOf(minuteLeft);
        }

        String secondin60 = String.valueOf(secondsLeft);

        String formattedTime = " Days"+ String.valueOf(daysLeft) + " Hours:" + hourin24 +
                "\n Minutes:"+minutein60+" Second:" + secondin60 ;
        Toast.makeText(EditAlarmActivity.this, "Alarm Set-" + formattedTime, Toast.LENGTH_LONG).show();
        Log.e("Toastmsg" , formattedTime);
    }

    /**
     * Cancel returns RESULT_CANCELED with no data, so the caller receives no changed alarm.
     */
    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED, null) ;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm);

        occurrenceSpinner = findViewById(R.id.occurence_spinner);
        dateButton = findViewById(R.id.date_button);
        timeButton = findViewById(R.id.time_button);
        ringtoneSpinner = findViewById(R.id.ringtonespnr);
        rootLayout = findViewById(R.id.relativelayout);
        // create internal copy of alarm info to work with.
        alarmSettings = new AlarmItem(this) ;
        alarmSettings.setEnabled(true);
        alarmSettings.readFromIntent(getIntent()) ;

        formatHelper = new AlarmFormatHelper(this) ;
        // The stored occurrence code doubles as the spinner position, matching what
        // occurrenceListener writes back.
        occurrenceSpinner.setSelection(alarmSettings.getOccurrence());
        occurrenceSpinner.setOnItemSelectedListener(occurrenceListener);

        // day
        calendar = new GregorianCalendar() ;
        // Starts the calendar from the alarm's stored time, so every picker opens on the current
        // alarm values.
        calendar.setTimeInMillis(alarmSettings.getTimeInMillis());
        // An alarm kept as it came counts from its own time in onDoneClick.
        alarmMillis = calendar.getTimeInMillis();
        alarmSeconds = TimeUnit.MILLISECONDS.toSeconds(alarmMillis);

        // year month day
        year  = calendar.get(GregorianCalendar.YEAR);
        month = calendar.get(GregorianCalendar.MONTH);
        dayOfMonth = calendar.get(GregorianCalendar.DAY_OF_MONTH);

        // hour min seconds
        hourOfDay = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        minute = calendar.get(GregorianCalendar.MINUTE);
        second = calendar.get(GregorianCalendar.SECOND);

        // Kept as the starting time for showAlarmSetToast.
        startHour   = hourOfDay;
        startMinute = minute;
        alarmQueue = new AlarmQueue(this);
        // Paints the buttons and starts the per-second timer that onDestroy cancels.
        refreshTimeDisplay();



        //show toast of duration remaining for alarm
        nowMillis = System.currentTimeMillis();
        nowSeconds = TimeUnit.MILLISECONDS.toSeconds(nowMillis);

        // Custom Ringtone Allocation
        final ArrayList<String> trackNames = new ArrayList<>();
        trackNames.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903 \u0967");
        trackNames.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947 \u0928\u092e\u094b \u0928\u092e\u0903 \u0968");
        trackNames.add("\u0950 \u0917\u0923\u0947\u0936\u093e\u092f \u0928\u092e\u0903");
        trackNames.add("\u0913\u092e\u00a0\u0917\u0923 \u0917\u0923\u092a\u0924\u092f\u0947");
        trackNames.add("\u0950 \u0936\u094d\u0930\u0940\u092e \u0939\u094d\u0930\u0940\u092e \u0915\u0932\u0940\u092e");
        trackNames.add("\u0950");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, trackNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ringtoneSpinner.setAdapter(adapter);
        ringtoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               Log.e("selected :", trackNames.get(position));
               // Each choice stores both the track's text and its position under the named
               // preferences file, for whatever plays the alarm later.
               Prefs.saveString(EditAlarmActivity.this,"TrackName", trackNames.get(position),"pref_GodGaneshaTrueline");
               Prefs.saveInt(EditAlarmActivity.this,"trackposition", position,"pref_GodGaneshaTrueline");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Tapping the background closes the screen without setting a result, which the caller
        // receives as RESULT_CANCELED, and turns off the exit animation.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0,0);
            }
        });

    }

    /**
     * Dialog ids are 0 for the date picker, 1 for the time picker and 2 for the week-day list; any
     * other id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // called the first time a managed dialog is requested.
        Dialog d = null ;
        if (0 == id)
            d = new DatePickerDialog(this, dateSetListener, year, month, dayOfMonth);
        else
            if (1 == id) {
                // When the system uses 12-hour time, the helper's preference decides the picker
                // style; when it uses 24-hour time, the picker always uses 24-hour mode.
                if (!DateFormat.is24HourFormat(this)) {
                    // here we use the helper class to get preferred shape
                    // for time display
                    is24Hour = formatHelper.is24HourPreference();
                } else {
                    is24Hour = true;
                }
                d = new TimePickerDialog(this,
                        timeSetListener,
                        hourOfDay,
                        minute,
                        is24Hour);
            } else
                if (2 == id) {
                    d = createWeekDaysDialog();
                }
        return d;

    }

    /**
     * A one-time alarm opens the date picker and a week-day alarm opens the week-day list; any
     * other occurrence opens nothing.
     */
    public void onDateClick(View view) {
        if (alarmSettings.getOccurrence() == 0)
            showDialog(0) ;
        else
            if (1 == alarmSettings.getOccurrence())
                showDialog(2);
    }

    public void onDoneClick(View view) {
        // return the changed alarm info to the caller in an intent
        Intent intent = new Intent() ;
        // The edited item travels back to the caller in the result intent, in the same form
        // AlarmReceiver reads alarms from intents.
        alarmSettings.writeToIntent(intent);
        setResult(RESULT_OK, intent) ;
        finish();
        // Only the removal of the first queued alarm depends on the queue being non-empty; the
        // toast check below runs in every case.
        if (!alarmQueue.isEmpty())
            alarmQueue.removeAlarm(0);

            if (alarmSettings.getOccurrence() == 0 )
            {
                // A one-time alarm whose moment is not later than the screen-opening time gets a
                // not-set message, while a repeating alarm always gets the countdown toast.
                if(alarmSeconds > nowSeconds)
                    showAlarmSetToast();
                else
                    Toast.makeText(this, "Alarm is not set", Toast.LENGTH_SHORT).show();
            }
            else
                 showAlarmSetToast();
    }

    /**
     * Runs before each showing of a dialog, so pickers that were created earlier show the current
     * field values again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // need to update time/date info to reflect the calendar instance kept here
        // as member field.
        if (0 == id)
            ((DatePickerDialog) dialog).updateDate(year, month, dayOfMonth);
        else
            if (1 == id)
                ((TimePickerDialog) dialog).updateTime(hourOfDay, minute);
        // Runs for every dialog id, the week-day list included, so picked hour and minute fall
        // back to the current alarm time.
        pickedHour = hourOfDay ;
        pickedMinute = minute ;
    }

    public void onTimeClick(View view) {
        showDialog(1);
    }

    @Override
    protected void onDestroy() {
        // tickTimer was set by refreshTimeDisplay in onCreate; stopping it here prevents further
        // button updates after the activity is destroyed.
        tickTimer.cancel();
        super.onDestroy();
    }

}
