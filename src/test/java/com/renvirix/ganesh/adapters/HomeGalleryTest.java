/*
 * Drives the home screen in Robolectric to check the wallpaper pager and the more-apps grid. Each
 * test builds a fresh HomeActivity after clearing the static resource id that
 * RecordingWallpaperManager records, so a wallpaper set in one test cannot leak into the next. The
 * wallpaper tests find the first page's image, long-press it and answer the dialog that appears.
 * The grid test compares each cell with the title and URL string arrays, then taps one icon and
 * reads the intent that was started.
 */
package com.renvirix.ganesh.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvirix.ganesh.R;
import com.renvirix.ganesh.shadows.RecordingWallpaperManager;
import com.renvirix.ganesh.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallpapers and the more-apps grid on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWallpaperManager.class)
public class HomeGalleryTest {
    private HomeActivity home;

    @Before
    public void setUp() {
        // The recorder keeps its value in a static field that outlives a test, so it is reset
        // here; the "No" test relies on 0 meaning setResource was never called.
        RecordingWallpaperManager.wallpaperResource = 0;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Running the main looper's pending tasks lets posted layout and adapter work finish
        // before the tests read child views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageView firstWallpaper() {
        ViewPager pager = home.findViewById(R.id.wallpaper_pager);
        // Child 0 of the pager is the first page that was laid out; its image view is found inside
        // that page.
        return pager.getChildAt(0).findViewById(R.id.ImgImage);
    }

    /** Long-presses the first page and answers the dialog with the given button. */
    private void longPressAndAnswer(int button) {
        firstWallpaper().performLongClick();
        // The long press is expected to show an AlertDialog; the cast throws if the latest dialog
        // is of another type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button's handler posted, such as the toast that
        // is checked next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesShowTheWallpapers() {
        // getCreatedFromResId gives the drawable resource behind the image, here the first
        // wallpaper.
        assertEquals(R.drawable.wallpaper1, shadowOf(firstWallpaper().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressThenYesSetsTheWallpaper() {
        longPressAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.wallpaper1, RecordingWallpaperManager.wallpaperResource);
        assertEquals("Wallpaper changed successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressThenNoLeavesTheWallpaper() {
        longPressAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        // The field still holds the 0 from setUp, so no wallpaper was set.
        assertEquals(0, RecordingWallpaperManager.wallpaperResource);
        // A null latest toast means no toast was shown at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void gridShowsEachAppAndATapOpensItsAddress() {
        RecyclerView grid = home.findViewById(R.id.more_apps_grid);
        String[] titles = home.getResources().getStringArray(R.array.more_app_titles);
        String[] urls = home.getResources().getStringArray(R.array.more_app_urls);
        // The child count matches the title count only when every cell is laid out at once; for
        // example, 3 titles need 3 children.
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View cell = grid.getChildAt(i);
            assertEquals(titles[i], ((TextView) cell.findViewById(R.id.TxtGameItemText)).getText().toString());
            ImageView icon = cell.findViewById(R.id.ImgGameItemImage);
            // Each icon is expected to show the placeholder drawable.
            assertEquals(R.drawable.placeholder, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // The tap goes to the second cell's icon, so the started intent must carry urls[1].
        grid.getChildAt(1).findViewById(R.id.ImgGameItemImage).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(urls[1], opened.getDataString());
    }
}
