/*
 * Shows a system notification for each Firebase data message whose "type" field is set and not
 * empty. onMessageReceived passes the message, type, title, content and image fields to
 * showNotification, which picks what a tap opens: for "url" the content as a link, for "store" the
 * Play Store page of the package named by content, and for any other type SplashActivity. On API
 * 21 and up, one of three AsyncTasks downloads the image with downloadBitmap on a worker thread,
 * then builds and posts the notification on the main thread. Below 21 the notification is built at
 * once, without the picture.
 */
package com.renvirix.ganesh.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvirix.ganesh.R;
import com.renvirix.ganesh.ui.SplashActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * On API 21 and up the notification is built by a task that first downloads "image"
     * (imageUrl). Below 21 it is built inline without that image. All three branches share one
     * channel id, so on API 26 and up they share one user-facing channel.
     */
    private void showNotification(String message, String type,String title,String content,String imageUrl) {
        // Any type other than "url" and "store", including unknown ones, falls to the default
        // branch.
        switch (type) {
            case "url":
                Log.e("NOTI ","3");
                // On API 21 and up an image that is missing, fails to download or fails to decode
                // leaves the notification without its picture.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The empty Bitmap[] becomes the task's whole params array, so the (Bitmap[])
                    // cast in doInBackground succeeds. loadImage then ignores it and reads the URL
                    // from the task's field.
                    new UrlNotificationTask(imageUrl, MyFirebaseMessagingService.this, title,message,content).
                            execute(new Bitmap[0]);

                }
                else{
                    // An implicit VIEW intent, so the system picks the app that handles the link's
                    // scheme, for example a browser for an https link.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    mapIntent.setData(Uri.parse(content));
                    // Request code 0 and flags 0 reuse any existing PendingIntent whose intent
                    // matches, data included, so links with different URLs each keep their own
                    // target.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, mapIntent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "my_notification_channel";
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    // On API 26 and up a notification needs its channel to exist before notify, so
                    // the channel is registered again on each notification, with the current
                    // message as its description.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mChannel.setDescription(message);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        mChannel.enableVibration(true);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                    }

                    Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, CHANNEL_ID);
                    // 0 ms delay, then 100 ms on, off, on, off, on, which gives three short
                    // pulses. On API 26 and up the channel's own vibration pattern set above
                    // governs instead.
                    long[] pattern =
                            new long[]{0L, 100L /* ON */, 100L /* Off */,
                                    100L, // ON
                                    100L, // OFF
                                    100 // ON
                            };
                    mBuilder.setVibrate(pattern);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setSmallIcon(R.drawable.notification);
                    mBuilder.setLargeIcon(bmp);
                    mBuilder.setColor(this.getResources().getColor(R.color.colorPrimary));

                    // setAutoCancel removes the notification once the user taps it.
                    mBuilder.setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);

                    if (mNotificationManager != null) {
                        // The id is the current time in milliseconds narrowed to int, which keeps
                        // its low 32 bits, so it can be negative. Two messages posted 5 ms apart
                        // get ids 5 apart, and both stay shown rather than one replacing the
                        // other.
                        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    }

                }
                break;



            case "store":
                Log.e("NOTI ","3");
                // Same split as the url branch: the picture task on API 21 and up, an inline
                // notification below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new  StoreNotificationTask(imageUrl, MyFirebaseMessagingService.this, title,message,content).
                            execute(new Bitmap[0]);

                }
                else{
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ content));
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, mapIntent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "my_notification_channel";
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mChannel.setDescription(message);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        mChannel.enableVibration(true);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                    }

                    Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, CHANNEL_ID);
                    long[] pattern =
                            new long[]{0L, 100L /* ON */, 100L /* Off */,
                                    100L, // ON
                                    100L, // OFF
                                    100 // ON
                            };
                    mBuilder.setVibrate(pattern);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setSmallIcon(R.drawable.notification);
                    mBuilder.setLargeIcon(bmp);
                    mBuilder.setColor(this.getResources().getColor(R.color.colorPrimary));

                    mBuilder.setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);

                    if (mNotificationManager != null) {
                        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    }

                }
                break;
            default:
                Log.e("NOTI ","3");
                // SplashNotificationTask takes no content, since the tap target in this branch is
                // fixed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new  SplashNotificationTask(imageUrl, MyFirebaseMessagingService.this, title,message).
                            execute(new Bitmap[0]);

                }
                else{

                    Intent intent = new Intent(this, SplashActivity.class);

                    // The intent has no data or extras, so every default notification's intent
                    // matches, and all of them share the PendingIntent made first.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "my_notification_channel";
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mChannel.setDescription(message);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        mChannel.enableVibration(true);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                    }

                    Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, CHANNEL_ID);
                    long[] pattern =
                            new long[]{0L, 100L /* ON */, 100L /* Off */,
                                    100L, // ON
                                    100L, // OFF
                                    100 // ON
                            };
                    mBuilder.setVibrate(pattern);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setSmallIcon(R.drawable.notification);
                    mBuilder.setLargeIcon(bmp);
                    mBuilder.setColor(this.getResources().getColor(R.color.colorPrimary));

                    mBuilder.setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);

                    if (mNotificationManager != null) {
                        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    }

                }
                break;
        }

    }


    /**
     * Does a blocking HTTP request, and in this class it is called only from the tasks'
     * doInBackground, off the main thread. It returns null when the URL is null or malformed, the
     * connection fails, the status is not 200, or the body does not decode as an image. Exceptions
     * are only logged.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bm = null;
        // conn stays null if openConnection is never reached, which the finally block checks
        // before disconnecting.
        HttpURLConnection conn = null;
        try {
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            int response = conn.getResponseCode();
            // Any other status, such as 404, leaves bm null without reading the body.
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which the tasks treat the
                // same as a failed download.
                bm = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (Exception ex) {
            Log.e("Exception", ex.toString());
        } finally {
            // Releases the connection and its stream whatever the response was.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return bm;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("sdfafkljasdfkl", "aasdfsadfsadfasd");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // A message whose type is missing or empty posts nothing; the other fields are not checked
        // and may be null.
        if (remoteMessage.getData().get("type") != null && !remoteMessage.getData().get("type").equals("")) {


            // content carries the link for "url" and the package name for "store", and the default
            // branch does not use it.
            showNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("type"),
                    remoteMessage.getData().get("title"), remoteMessage.getData().get("content"),
                    remoteMessage.getData().get("image"));

        }
    }

    /**
     * Store notification with a downloaded picture. doInBackground fetches the image on a worker
     * thread, and onPostExecute hands the bitmap to buildNotification on the main thread, where a
     * tap is pointed at the package's Play Store page.
     */
    public static class StoreNotificationTask extends AsyncTask<Object, Object, Object> {
        String imageUrl, title, message, packageName;
        /**
         * The task keeps the service as its context until the notification has been posted.
         */
        @SuppressLint("StaticFieldLeak")
        private Context context;

        /**
         * Only stores the fields; nothing runs until execute is called.
         */
        StoreNotificationTask(String imageUrl, Context context, String title, String message,String packageName) {
            this.imageUrl = imageUrl;
            this.context = context;
            this.title = title;
            this.message = message;
            this.packageName=packageName;
        }

        /**
         * The varargs parameter is ignored; the image URL comes from the constructor.
         */
        protected Bitmap loadImage(Bitmap... param) {
            return downloadBitmap(imageUrl);
        }

        protected void buildNotification(Bitmap result) {
            // Calls AsyncTask's own onPostExecute, not this class's override, so it does not
            // recurse back into buildNotification.
            super.onPostExecute(result);
            // A null bitmap still posts the notification, without the big picture.
                // Any exception while building or posting is only printed, and that notification
                // is dropped.
                try {
                    // packageName comes from the message's content field and goes into the market
                    // URI unchanged.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ packageName));
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, mapIntent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "my_notification_channel";
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mChannel.setDescription(message);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        mChannel.enableVibration(true);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                    }

                    // The style is built even for a null picture, but it is attached below only
                    // when the download returned a bitmap.
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(result);
                    style.setSummaryText(message);
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, CHANNEL_ID);
                    long[] pattern =
                            new long[]{0L, 100L /* ON */, 100L /* Off */,
                                    100L, // ON
                                    100L, // OFF
                                    100 // ON
                            };
                    mBuilder.setVibrate(pattern);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setSmallIcon(R.drawable.notification);
                    mBuilder.setLargeIcon(bmp);
                    if (result != null) {
                        mBuilder.setStyle(style);
                    }
                    mBuilder.setColor(this.context.getResources().getColor(R.color.colorPrimary));
                    mBuilder.setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);

                    if (mNotificationManager != null) {
                        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread; the cast depends on the array given to execute having the
            // runtime type Bitmap[].
            return loadImage((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            // Runs on the main thread with doInBackground's result, which is null when the
            // download failed.
            buildNotification((Bitmap) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
    /**
     * Same flow as StoreNotificationTask, but a tap opens url as a link through ACTION_VIEW.
     */
    public static class UrlNotificationTask extends AsyncTask<Object, Object, Object> {
        String imageUrl, title, message, url;
        @SuppressLint("StaticFieldLeak")
        private Context context;

        UrlNotificationTask(String imageUrl, Context context, String title, String message,String url) {
            this.imageUrl = imageUrl;
            this.context = context;
            this.title = title;
            this.message = message;
            this.url=url;
        }

        protected Bitmap loadImage(Bitmap... param) {
            return downloadBitmap(imageUrl);
        }

        /**
         * Mirrors StoreNotificationTask.buildNotification except for the intent built first.
         */
        protected void buildNotification(Bitmap result) {
            super.onPostExecute(result);
                try {
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW);
                    // Unlike the store task, no NEW_TASK flag is added to this intent.
                    mapIntent.setData(Uri.parse(url));
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, mapIntent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "my_notification_channel";
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mChannel.setDescription(message);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        mChannel.enableVibration(true);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                    }

                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(result);
                    style.setSummaryText(message);
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, CHANNEL_ID);
                    long[] pattern =
                            new long[]{0L, 100L /* ON */, 100L /* Off */,
                                    100L, // ON
                                    100L, // OFF
                                    100 // ON
                            };
                    mBuilder.setVibrate(pattern);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setSmallIcon(R.drawable.notification);
                    mBuilder.setLargeIcon(bmp);
                    if (result != null) {
                        mBuilder.setStyle(style);
                    }
                    mBuilder.setColor(this.context.getResources().getColor(R.color.colorPrimary));
                    mBuilder.setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);

                    if (mNotificationManager != null) {
                        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadImage((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            buildNotification((Bitmap) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
    /**
     * Default-type notification with a downloaded picture; a tap opens SplashActivity, and no
     * content field is taken.
     */
    public static class SplashNotificationTask extends AsyncTask<Object, Object, Object> {
        String imageUrl, title, message;
        /**
         * Holds the service in the same way as the other tasks, but as a package-private field
         * without the lint suppression.
         */
        Context context;

        SplashNotificationTask(String imageUrl, Context context, String title, String message) {
            this.imageUrl = imageUrl;
            this.context = context;
            this.title = title;
            this.message = message;
        }

        protected Bitmap loadImage(Bitmap... param) {
            return downloadBitmap(imageUrl);
        }

        /**
         * Same build as the other tasks; only the explicit SplashActivity intent differs.
         */
        protected void buildNotification(Bitmap result) {
            super.onPostExecute(result);
                try {
                    Intent intent = new Intent(context, SplashActivity.class);

                    // Flags 0, as in the other branches: every notification of this kind shares this
                    // PendingIntent, so it must stay usable after a tap.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String CHANNEL_ID = "my_notification_channel";
                    CharSequence name = "My Notifications";// The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        mChannel.setDescription(message);
                        mChannel.enableLights(true);
                        mChannel.setLightColor(Color.RED);
                        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                        mChannel.enableVibration(true);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                    }

                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(result);
                    style.setSummaryText(message);
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, CHANNEL_ID);
                    long[] pattern =
                            new long[]{0L, 100L /* ON */, 100L /* Off */,
                                    100L, // ON
                                    100L, // OFF
                                    100 // ON
                            };
                    mBuilder.setVibrate(pattern);
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    mBuilder.setSmallIcon(R.drawable.notification);
                    mBuilder.setLargeIcon(bmp);
                    if (result != null) {
                        mBuilder.setStyle(style);
                    }
                    mBuilder.setColor(context.getResources().getColor(R.color.colorPrimary));
                    mBuilder.setContentTitle(title)
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true);

                    if (mNotificationManager != null) {
                        // Uses the same time-based id as every other branch, so a picture
                        // notification normally stacks with earlier ones instead of replacing
                        // them.
                        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Worker thread; returns the bitmap or null, which AsyncTask passes unchanged to
            // onPostExecute.
            return loadImage((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            buildNotification((Bitmap) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
}
