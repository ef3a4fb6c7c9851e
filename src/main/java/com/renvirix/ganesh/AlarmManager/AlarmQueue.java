package com.renvirix.ganesh.AlarmManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The alarms that are set, kept in a preferences file so every instance sees the same list. Each
 * enabled alarm is scheduled with the system's AlarmManager to AlarmReceiver: a one-time alarm
 * once at its time if that is still ahead, a week-days alarm on each chosen day, every week.
 */
public class AlarmQueue {
    private final Context context;
    private final SharedPreferences prefs;
    private final ArrayList<AlarmItem> alarms = new ArrayList<>();

    public AlarmQueue(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("alarm_queue", Context.MODE_PRIVATE);
        // Each alarm is stored as the intent URI that writeToIntent fills.
        for (int i = 0; prefs.contains("alarm" + i); i++) {
            AlarmItem alarm = new AlarmItem(context);
            try {
                alarm.readFromIntent(Intent.parseUri(prefs.getString("alarm" + i, ""), 0));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            alarms.add(alarm);
        }
    }

    public boolean isEmpty() {
        return alarms.isEmpty();
    }

    public void addAlarm(AlarmItem alarm) {
        schedule(false);
        alarms.add(alarm);
        save();
        schedule(true);
    }

    public void removeAlarm(int index) {
        schedule(false);
        alarms.remove(index);
        save();
        schedule(true);
    }

    private void save() {
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (int i = 0; i < alarms.size(); i++) {
            Intent intent = new Intent();
            alarms.get(i).writeToIntent(intent);
            editor.putString("alarm" + i, intent.toUri(0));
        }
        editor.commit();
    }

    /**
     * Sets or cancels every alarm of the list. Request code 8 * position + day tells the pending
     * intents apart: day 0 for a one-time alarm, Calendar's 1 to 7 for week days.
     */
    private void schedule(boolean set) {
        android.app.AlarmManager alarmManager =
                (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        for (int i = 0; i < alarms.size(); i++) {
            AlarmItem alarm = alarms.get(i);
            for (int day = 0; day <= 7; day++) {
                boolean due = alarm.getOccurrence() == 0 ? day == 0 && alarm.getTimeInMillis() > now
                        : day > 0 && (alarm.getWeekDays() & (1 << (day - 1))) != 0;
                if (!due || !alarm.isEnabled())
                    continue;
                Intent intent = new Intent(context, AlarmReceiver.class);
                alarm.writeToIntent(intent);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 8 * i + day,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (!set)
                    alarmManager.cancel(pendingIntent);
                else if (day == 0)
                    alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), pendingIntent);
                else
                    alarmManager.setRepeating(android.app.AlarmManager.RTC_WAKEUP,
                            nextWeekDayTime(alarm.getTimeInMillis(), day, now),
                            7 * android.app.AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }
    }

    /**
     * The first moment after now that falls on the given Calendar day at the alarm's hour and
     * minute.
     */
    private static long nextWeekDayTime(long alarmTime, int day, long now) {
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarmTime);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(now);
        next.set(Calendar.HOUR_OF_DAY, alarm.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, alarm.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.DATE, (day - next.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        if (next.getTimeInMillis() <= now)
            next.add(Calendar.DATE, 7);
        return next.getTimeInMillis();
    }
}
