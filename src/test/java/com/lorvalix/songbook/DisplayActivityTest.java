/*
 * Robolectric tests of the song display screen. They cover PDF pages stacked in portrait, double
 * tap into a landscape pager and back, play, pause, loop and continuous play, and previous and
 * next within a book. They also cover the favourite star and its collection dialogs, sharing
 * through the FileProvider, and the expired-trial path with failed activation. Every test starts
 * from TestSupport.freshApp with the local sample book. Its songs 001, 002 and 003 are used by
 * name, and at least 001 and 002 come with MP3s. open() builds the same intent the app passes and
 * waits for the screen's background book list, so the navigation buttons are ready before a test
 * clicks them.
 */
package com.lorvalix.songbook;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalix.songbook.db.DbHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    /**
     * The sample book's folder, recreated for every test by setUp.
     */
    private File book;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        book = TestSupport.localBook("示例歌本");
    }

    private DisplayActivity open(String fileName) throws Exception {
        // An mp3_path extra is added only when the file exists. A song without an MP3 is therefore
        // opened the way the app opens it, with no such extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("book_name", book.getName()).putExtra("file_name", fileName)
                .putExtra("pdf_path", new File(book, fileName + ".pdf").getAbsolutePath());
        File mp3 = new File(book, fileName + ".mp3");
        if (mp3.exists()) intent.putExtra("mp3_path", mp3.getAbsolutePath());
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        // The book list for previous / next comes from a worker thread.
        TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "currentBook") != null, 10000);
        return activity;
    }

    private static String breadcrumb(DisplayActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_breadcrumb)).getText().toString();
    }

    private static int icon(DisplayActivity activity, int id) {
        // Compares the resource id the button's drawable was created from. This lets assertions
        // tell ic_play from ic_pause without comparing bitmaps.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A single tap: down and up at (50, 50), 50 ms apart, both sharing the same downTime.
     */
    private static void tap(View view, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * The second tap starts 150 ms after the first, inside Android's default double-tap timeout of
     * 300 ms. Idling the main looper then runs the callbacks the gesture detector posted.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        tap(view, t);
        tap(view, t + 150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves 500 pixels to the left in 40 ms, through a midpoint at x=350, which is far and fast
     * enough to count as a horizontal fling.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 350, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void pagesShowOneUnderAnotherAndLandscapeTurnsPagesShowsTheToolbarAndReturns() throws Exception {
        // PDFBox's default PDPage is US Letter, 612 by 792 points, so all three pages share that
        // size.
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) doc.addPage(new PDPage());
            doc.save(new File(book, "004.三页.pdf"));
        }
        DisplayActivity activity = open("004.三页");
        assertEquals("示例歌本 · 004.三页", breadcrumb(activity));
        ViewGroup pages = activity.findViewById(R.id.pdf_container);
        // Pages are rendered off the main thread, so the test waits up to 30 s for all three image
        // views.
        TestSupport.idleUntil(() -> pages.getChildCount() == 3, 30000);
        Bitmap first = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, first.getWidth());
        // Each page is scaled to the screen width with its aspect ratio kept. For a 480-pixel-wide
        // screen the height is (int) (792 × 480 / 612) = 621.
        assertEquals((int) (792 * ((float) width / 612)), first.getHeight());

        // A double tap on the portrait scroll view switches to landscape. The portrait layout is
        // hidden and the landscape container is shown in its place.
        doubleTap(activity.findViewById(R.id.scroll_view));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.portrait_layout).getVisibility());
        ViewGroup landscape = activity.findViewById(R.id.landscape_container);
        assertEquals(View.VISIBLE, landscape.getVisibility());

        // The test relies on the landscape root holding the page view as child 0 and the toolbar
        // as child 1.
        ViewGroup root = (ViewGroup) landscape.getChildAt(0);
        View pageView = root.getChildAt(0);
        View toolbar = root.getChildAt(1);
        swipeLeft(pageView);
        // One left swipe from the first page moves the private page index from 0 to 1.
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "landscapePage"));

        // After a single tap, 400 ms of idling passes the double-tap timeout, so the tap is taken
        // as a single tap, which shows the toolbar.
        tap(pageView, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // In landscape, back returns to portrait and its requested orientation rather than
        // finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.portrait_layout).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        doubleTap(activity.findViewById(R.id.scroll_view));
        // The landscape root is looked up again, since it may be rebuilt on each entry. A double
        // tap on its page view must also return to portrait.
        doubleTap(((ViewGroup) landscape.getChildAt(0)).getChildAt(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.portrait_layout).getVisibility());
    }

    @Test
    public void playPausesAndLoopReplaysTheSameSong() throws Exception {
        DisplayActivity activity = open("002.Greensleeves");
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.btn_play));
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_play, icon(activity, R.id.btn_play));

        activity.findViewById(R.id.btn_loop).performClick();
        activity.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.btn_play));
        assertEquals("示例歌本 · 002.Greensleeves", breadcrumb(activity));
    }

    @Test
    public void continuousPlayMovesToTheNextSongWhenOneEnds() throws Exception {
        DisplayActivity activity = open("002.Greensleeves");
        activity.findViewById(R.id.btn_auto_play).performClick();
        activity.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("示例歌本 · 003.送别", breadcrumb(activity));
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.btn_play));
    }

    @Test
    public void previousAndNextMoveWithinTheBook() throws Exception {
        DisplayActivity activity = open("002.Greensleeves");
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals("示例歌本 · 003.送别", breadcrumb(activity));
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
        activity.findViewById(R.id.btn_prev).performClick();
        activity.findViewById(R.id.btn_prev).performClick();
        assertEquals("示例歌本 · 001.Scarborough_Fair", breadcrumb(activity));
        assertFalse(activity.findViewById(R.id.btn_prev).isEnabled());
    }

    @Test
    public void nextFromASongWithoutMp3GivesPlayControlsThatPlay() throws Exception {
        // Opening 001 without its MP3 gives a screen with no player. Moving next to 002 must set
        // up playback for the new song.
        new File(book, "001.Scarborough_Fair.mp3").delete();
        DisplayActivity activity = open("001.Scarborough_Fair");
        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(R.drawable.ic_pause, icon(activity, R.id.btn_play));
    }

    @Test
    public void favouriteTogglesAndLongPressFilesItInANewCollection() throws Exception {
        DisplayActivity activity = open("003.送别");
        DbHelper db = DbHelper.getInstance(activity);
        // Each click flips both the database flag and the star icon.
        activity.findViewById(R.id.btn_favorite).performClick();
        assertTrue(db.isFavorite("示例歌本", "003.送别"));
        assertEquals(R.drawable.ic_star_filled, icon(activity, R.id.btn_favorite));
        activity.findViewById(R.id.btn_favorite).performClick();
        assertFalse(db.isFavorite("示例歌本", "003.送别"));
        assertEquals(R.drawable.ic_star_border, icon(activity, R.id.btn_favorite));

        // A long press marks the song as a favourite and opens the collection chooser. Its neutral
        // button opens a name dialog whose view is the EditText itself.
        activity.findViewById(R.id.btn_favorite).performLongClick();
        assertTrue(db.isFavorite("示例歌本", "003.送别"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(create).getView()).setText("毕业");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // createCollection is expected to return the id of the collection the dialog just made
        // rather than a new one, since the song must belong to exactly that id.
        int id = db.createCollection("毕业");
        assertEquals(List.of(id), db.getCollectionsForSong("示例歌本", "003.送别"));

        // The selection dialog is back; with nothing ticked the song goes to 未分类.
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The click at list position 1 unticks the single ticked entry. Confirming with nothing
        // ticked leaves the song only in DEFAULT_COLLECTION_ID.
        choose.getListView().performItemClick(null, 1, 1);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DbHelper.DEFAULT_COLLECTION_ID), db.getCollectionsForSong("示例歌本", "003.送别"));
    }

    @Test
    public void shareSendsTheEmbeddedPdfThroughTheFileProvider() throws Exception {
        DisplayActivity activity = open("003.送别");
        activity.findViewById(R.id.btn_share).performClick();
        // Share starts a chooser wrapping the send intent. The PDF travels as a content URI under
        // the app's FileProvider authority, not as a file path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", send.getType());
        assertEquals("content", uri.getScheme());
        assertEquals("com.lorvalix.songbook.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("003.送别.pdf"));
    }

    @Test
    public void afterTheTrialANonFreeSongShowsTheLimitAndActivationAnswersTheNetworkError() throws Exception {
        // Fifty empty filler PDFs enlarge the book, and a first-launch date 100 days back puts the
        // license past its trial. Together they push 003 outside what the free version allows.
        for (int i = 10; i < 60; i++) new File(book, i + ".填充.pdf").createNewFile();
        String longAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() - 100L * 24 * 3600 * 1000));
        RuntimeEnvironment.getApplication().getSharedPreferences("license_prefs", 0).edit()
                .putString("first_launch_date", longAgo).commit();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("book_name", "示例歌本").putExtra("file_name", "003.送别")
                .putExtra("pdf_path", new File(book, "003.送别.pdf").getAbsolutePath());
        // Only create() is run, because the screen shows the limit dialog and finishes during
        // onCreate.
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("免费版限制", shadowOf(limit).getTitle().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("输入激活码", shadowOf(input).getTitle().toString());
        EditText code = (EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0);
        // Any code will do here: activation cannot reach a server in the test, so the wait is for
        // the network-error toast, for up to 30 s.
        code.setText("ABCD-1234");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.idleUntil(() -> "网络错误：无法连接激活服务器，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()), 30000);
    }
}
