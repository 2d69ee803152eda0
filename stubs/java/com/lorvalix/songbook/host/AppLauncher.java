/*
 * The start, host side (stubs/): Robolectric is the app's host here. Robolectric creates
 * SongBookApp and MainActivity from the manifest as the system does; the user grants all-files
 * access in the system settings; once the books have loaded, the main screen's texts are printed
 * and the screen is drawn into a PNG (native graphics).
 *
 * Run: mvn -q test-compile exec:exec@start  (the PNG goes to target/main-screen.png)
 */
package com.lorvalix.songbook.host;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.songbook.MainActivity;
import com.lorvalix.songbook.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the Start test through JUnit and passes the PNG path to it in a system property. Start
 * grants file access, stubs the media player, builds MainActivity, idles the main looper until the
 * book container has children or 20 seconds pass, then prints visible texts and saves a
 * screenshot.
 */
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("songbook.png", args.length > 0 ? args[0] : "main-screen.png");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h780dp")
    public static class Start {
        @Test
        public void start() throws Exception {
            HostSetup.grantAllFilesAccess();
            HostSetup.installMediaPlayer();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup books = activity.findViewById(R.id.songbook_container);
            long deadline = System.currentTimeMillis() + 20000;
            while (books.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            String png = System.getProperty("songbook.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen: " + png);
        }

        private static void print(View view) {
            // A hidden view skips its whole subtree.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
