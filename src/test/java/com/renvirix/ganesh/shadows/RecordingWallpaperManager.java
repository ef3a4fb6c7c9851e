package com.renvirix.ganesh.shadows;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only shadow: records the resource set as the wallpaper. Robolectric 4.18.1's own
 * ShadowWallpaperManager names a class that SDK 35 lacks and fails to load there.
 */
@Implements(WallpaperManager.class)
public class RecordingWallpaperManager {
    public static int wallpaperResource;

    @Implementation
    protected int setResource(int resid, int which) {
        wallpaperResource = resid;
        return 1;
    }
}
