/*
 * Host side (stubs/): what the system and the device do for the app under Robolectric.
 * - The device's shared storage, with the public folders (Documents …) under its root.
 * - The user's grant of all-files access in the system settings.
 * - The media player (a device): ShadowMediaPlayer plays any data source for one second, so
 *   play, pause, completion, continuous play and loop run.
 */
package com.lorvalix.songbook.host;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Static helpers to call before an activity is built: grantAllFilesAccess also moves the storage
 * root, and installMediaPlayer gives every data source a 1000 ms duration.
 */
public final class HostSetup {
    public static final int SONG_DURATION_MS = 1000;

    private HostSetup() {}

    /** Robolectric keeps the public folders apart from the storage root; a device has them under it. */
    public static void deviceStorage() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ShadowEnvironment.addExternalDir("emulated");
    }

    /** The app op that the system settings switch turns on. */
    public static void grantAllFilesAccess() {
        Application app = RuntimeEnvironment.getApplication();
        deviceStorage();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    public static void installMediaPlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_DURATION_MS, 0));
    }
}
