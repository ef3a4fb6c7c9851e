/*
 * Delivers push messages to MyFirebaseMessagingService by starting it with a messaging-event
 * intent whose string extras are the message data, then reads every notification posted. A local
 * HTTP server serves one image at /picture.png and answers 404 for any other path, so tests cover
 * both a picture that loads and one that cannot. The AsyncTask executor is replaced so picture
 * downloads run inline. The tests check which intent a tap opens for each message type, that a
 * missing or empty type posts nothing, and that a token refresh is broadcast locally with a stable
 * token.
 */
package com.renvirix.ganesh.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renvirix.ganesh.ui.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Push messages become notifications, and a token refresh is broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // A real PNG from the app's resources is served so that the picture can actually be
        // decoded.
        final byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/wallpaper1.png"));
        // Port 0 lets the system pick a free port; base is then built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/picture.png");
            // With HttpServer, a length of -1 means no body is sent, which is used for the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? picture.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found)
                    body.write(picture);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The picture downloads run at once instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test starts a new server.
        server.stop(0);
    }

    /** Plays the push service's part: delivers one message with the given data. */
    private List<Notification> push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The data arguments alternate key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Idling runs any work the service posted before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        // getAllNotifications also returns notifications posted earlier in the same test, which
        // pictureThatCannotBeHadStillPostsTheMessage accounts for.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tapIntent(Notification notification) {
        // getSavedIntent gives the intent wrapped in the notification's tap PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void assertPosted(Notification notification) {
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void urlMessageOpensTheContent() {
        List<Notification> posted = push("type", "url", "title", "Title", "message", "Message",
                "content", "https://news.example/post", "image", base + "picture.png");
        assertEquals(1, posted.size());
        assertPosted(posted.get(0));
        assertEquals(Intent.ACTION_VIEW, tapIntent(posted.get(0)).getAction());
        assertEquals("https://news.example/post", tapIntent(posted.get(0)).getDataString());
    }

    @Test
    public void storeMessageOpensTheMarketPage() {
        List<Notification> posted = push("type", "store", "title", "Title", "message", "Message",
                "content", "com.example.app", "image", base + "picture.png");
        assertEquals(1, posted.size());
        assertPosted(posted.get(0));
        assertEquals("market://details?id=com.example.app", tapIntent(posted.get(0)).getDataString());
    }

    @Test
    public void otherMessageOpensTheApp() {
        List<Notification> posted = push("type", "news", "title", "Title", "message", "Message",
                "image", base + "picture.png");
        assertEquals(1, posted.size());
        assertPosted(posted.get(0));
        assertEquals(SplashActivity.class.getName(), tapIntent(posted.get(0)).getComponent().getClassName());
    }

    @Test
    public void messageWithoutTypePostsNothing() {
        assertTrue(push("title", "Title", "message", "Message", "image", base + "picture.png").isEmpty());
        // A message with no type at all and one with an empty type both post nothing.
        assertTrue(push("type", "", "title", "Title", "image", base + "picture.png").isEmpty());
    }

    @Test
    public void pictureThatCannotBeHadStillPostsTheMessage() {
        List<Notification> posted = push("type", "news", "title", "Title", "message", "Message", "image", base + "missing.png");
        assertEquals(1, posted.size());
        // The 404 for missing.png still leaves the message posted, only without a picture.
        assertNull(posted.get(0).extras.get(Notification.EXTRA_PICTURE));
        // This second message has no image and no message text. Because the list also holds the
        // first notification, it is searched by title.
        posted = push("type", "store", "title", "No picture", "content", "com.example.app");
        assertTrue(posted.stream().anyMatch(n -> "No picture".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    @Test
    public void tokenRefreshIsBroadcastWithTheSameTokenEachTime() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> tokens = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("RegistrationSuccess"));
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // Two refreshes are started, with start ids 1 and 2, and both must broadcast the same
        // token.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 2);
        // LocalBroadcastManager delivers from the main looper, so idling comes before the tokens
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tokens.size());
        assertNotNull(tokens.get(0));
        assertEquals(tokens.get(0), tokens.get(1));
    }
}
