/*
 * Launches SplashActivity and checks that it starts HomeActivity and finishes itself. HomeActivity
 * is then built from that same intent, and the test checks that its play button, three wallpaper
 * pages, three grid items and alarm button are in place. A summary line is printed to the test
 * output at the end.
 */
package com.renvirix.ganesh.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.renvirix.ganesh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher opens the home screen with its parts in place. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomeScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Building the home screen from the intent the splash started follows the launcher's path
        // into the app.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Button play = home.findViewById(R.id.play_button);
        ViewPager pager = home.findViewById(R.id.wallpaper_pager);
        RecyclerView grid = home.findViewById(R.id.more_apps_grid);
        assertEquals("Play", play.getText().toString());
        // The counts come from the adapters, not from child views, so they hold whether or not
        // every page is laid out.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertNotNull(home.findViewById(R.id.alarm_button));
        System.out.println("Started " + splash.getClass().getSimpleName() + ", opened "
                + home.getClass().getSimpleName() + " with its play control, "
                + pager.getAdapter().getCount() + " wallpapers and "
                + grid.getAdapter().getItemCount() + " more apps");
    }
}
