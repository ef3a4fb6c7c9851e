package com.renvirix.ganesh.AlarmManager;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;
import java.util.Date;

/**
 * Formats an alarm's time, date and week days for the screen, in the device's own formats.
 */
public class AlarmFormatHelper {
    private final Context context;

    public AlarmFormatHelper(Context context) {
        this.context = context;
    }

    public String formatTime(AlarmItem alarm) {
        return DateFormat.getTimeFormat(context).format(new Date(alarm.getTimeInMillis()));
    }

    public String formatDate(AlarmItem alarm) {
        return DateFormat.getDateFormat(context).format(new Date(alarm.getTimeInMillis()));
    }

    /**
     * The names of the chosen days joined by commas, Sunday first.
     */
    public String formatWeekDays(AlarmItem alarm) {
        StringBuilder days = new StringBuilder();
        boolean[] states = getWeekDayStates(alarm);
        String[] names = getWeekDayNames();
        for (int i = 0; i < 7; i++) {
            if (states[i])
                days.append(days.length() == 0 ? "" : ", ").append(names[i]);
        }
        return days.toString();
    }

    /**
     * A new array, so the caller may change it without touching the alarm.
     */
    public boolean[] getWeekDayStates(AlarmItem alarm) {
        boolean[] states = new boolean[7];
        for (int i = 0; i < 7; i++)
            states[i] = (alarm.getWeekDays() & (1 << i)) != 0;
        return states;
    }

    /**
     * The seven day names, Sunday first, in the order of getWeekDayStates.
     */
    public String[] getWeekDayNames() {
        String[] names = new String[7];
        System.arraycopy(DateFormatSymbols.getInstance().getWeekdays(), 1, names, 0, 7);
        return names;
    }

    public void setWeekDays(AlarmItem alarm, boolean[] states) {
        int weekDays = 0;
        for (int i = 0; i < 7; i++) {
            if (states[i])
                weekDays |= 1 << i;
        }
        alarm.setWeekDays(weekDays);
    }

    public boolean is24HourPreference() {
        return DateFormat.is24HourFormat(context);
    }
}
