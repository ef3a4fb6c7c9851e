package com.renvirix.ganesh.AlarmManager;

import android.content.Context;
import android.content.Intent;

/**
 * One alarm: when it goes off, whether once (occurrence 0) or on chosen week days (occurrence 1),
 * and whether it is enabled. Bit i of weekDays stands for Calendar day i + 1, Sunday being bit 0.
 */
public class AlarmItem {
    private final Context context;
    private long timeInMillis;
    private int occurrence;
    private int weekDays;
    private boolean enabled;

    public AlarmItem(Context context) {
        this.context = context;
        timeInMillis = System.currentTimeMillis();
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    public int getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(int weekDays) {
        this.weekDays = weekDays;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads each field from the intent's extras; a field the intent lacks keeps its value.
     */
    public void readFromIntent(Intent intent) {
        timeInMillis = intent.getLongExtra("alarm_time", timeInMillis);
        occurrence = intent.getIntExtra("alarm_occurrence", occurrence);
        weekDays = intent.getIntExtra("alarm_week_days", weekDays);
        enabled = intent.getBooleanExtra("alarm_enabled", enabled);
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra("alarm_time", timeInMillis);
        intent.putExtra("alarm_occurrence", occurrence);
        intent.putExtra("alarm_week_days", weekDays);
        intent.putExtra("alarm_enabled", enabled);
    }

    public String describe() {
        AlarmFormatHelper format = new AlarmFormatHelper(context);
        return (occurrence == 0 ? format.formatDate(this) : format.formatWeekDays(this)) + " "
                + format.formatTime(this) + (enabled ? "" : " (disabled)");
    }
}
