package com.lorvalix.songbook;

import android.os.Looper;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.host.HostSetup;
import com.lorvalix.songbook.util.FileUtil;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: fresh app singletons per test, the host setup, and waiting on worker threads. */
final class TestSupport {
    private TestSupport() {}

    /** The app's singletons outlive a test in Robolectric's sandbox; each test starts clean. */
    static void freshSingletons() {
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncState.class, "INST", null);
        FileUtil.invalidateCache();
        // FileProvider keeps its roots per authority, from the first test's storage.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** Fresh singletons, and the host as a user has it: all-files access granted, a media player. */
    static void freshApp() {
        freshSingletons();
        HostSetup.grantAllFilesAccess();
        HostSetup.installMediaPlayer();
    }

    /** MainActivity once its books have loaded. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        android.view.ViewGroup books = activity.findViewById(R.id.songbook_container);
        idleUntil(() -> books.getChildCount() > 0, 10000);
        return activity;
    }

    /** The button of the i-th book on the main screen (all books fit in the first row here). */
    static android.widget.Button bookButton(MainActivity activity, int i) {
        android.view.ViewGroup books = activity.findViewById(R.id.songbook_container);
        return (android.widget.Button) ((android.view.ViewGroup) books.getChildAt(0)).getChildAt(i);
    }

    /** Runs the main looper until the condition holds, while worker threads finish their part. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
