/*
 * Runs the sync paths of DownloadService, SongSyncEngine and the catalog sync against a SongServer
 * holding six books of three songs. These are the all-book download after mobile-data
 * confirmation, waiting for WiFi, one-book sync, restart after an ended sync, a reused cancelled
 * engine, a bad book number, and on-demand downloads from the song list and song screen. Most
 * tests start the service through TestSupport, then poll the shared SyncState until the final
 * status text appears. Network type is set before starting, because off WiFi the service waits and
 * the main screen asks for confirmation.
 */
package com.lorvalix.songbook;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.host.SongServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server jobs against a real WebDAV server (rclone) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A new server over a fresh copy of the song folder for each test, closed in tearDown.
     */
    private SongServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        server = new SongServer(TestSupport.serverFolder(temp.newFolder("songs")), TestSupport.USER, TestSupport.PASSWORD);
        // Saves this server with the correct password as the download source, before any manager
        // or service reads it.
        TestSupport.useServer(server, TestSupport.PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void clickDialog(String positive) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the label first makes the test fail if a different dialog is showing.
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForSyncEnd() throws InterruptedException {
        // The service clears syncing before it writes the final text: wait for that text itself.
        TestSupport.idleUntil(() -> !SyncState.get().syncing && SyncState.get().statusText.matches("同步(完成|出错).*"), 60000);
    }

    /** The host starts the service for a one-book sync, as the app asks for it. */
    private static DownloadService startBookSync(int book) {
        // Returns the service so a test can call it again later.
        return TestSupport.startService(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .setAction(DownloadService.ACTION_DOWNLOAD_BOOK).putExtra(DownloadService.EXTRA_BOOK, book));
    }

    private static void assertBookDownloaded(int book) {
        // Every song name in TestSupport.SONGS must exist in that book's folder as both a
        // non-empty PDF and a non-empty MP3.
        for (String song : TestSupport.SONGS) {
            assertTrue(song, new File(TestSupport.localBook("歌本" + book), song + ".pdf").length() > 0);
            assertTrue(song, new File(TestSupport.localBook("歌本" + book), song + ".mp3").length() > 0);
        }
    }

    @Test
    public void downloadAllBooksAfterConfirmingMobileDataFetchesEveryBook() throws Exception {
        // On mobile data, the download button asks for confirmation twice before it requests the
        // service.
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.btn_download_books).performClick();
        // The first dialog starts the download, and the second accepts using mobile data.
        clickDialog("开始下载");
        clickDialog("仍要下载");
        // The click only requests the service; Robolectric does not run it, so the test starts it
        // itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.ACTION_DOWNLOAD_PACKAGES, start.getAction());

        TestSupport.startService(start);
        waitForSyncEnd();
        // Six books of three songs each give 18.
        assertEquals("同步完成：18/18 首", SyncState.get().statusText);
        for (int b = 1; b <= 6; b++) assertBookDownloaded(b);
        assertEquals(18, SyncState.get().overallDone);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notification 1001 carries the same final text as SyncState.
        assertEquals("同步完成：18/18 首",
                shadowOf(nm).getNotification(1001).extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void anUnconfirmedStartOffWifiWaitsAndStartsWhenWifiComes() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        // ACTION_START comes without any confirmation, and the network is mobile.
        TestSupport.startService(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .setAction(DownloadService.ACTION_START));
        // The service has read the catalog totals before it settles into waiting.
        TestSupport.idleUntil(() -> SyncState.get().bookTotal[1] == 3, 10000);
        assertEquals("等待 WiFi 后开始同步…", SyncState.get().statusText);
        // Nothing is downloaded while the service waits.
        assertFalse(TestSupport.localBook("歌本1").exists());

        TestSupport.wifiArrives();
        waitForSyncEnd();
        assertEquals("同步完成：18/18 首", SyncState.get().statusText);
        // The sixth book being present shows that the run went through all books once WiFi came.
        assertBookDownloaded(6);
    }

    @Test
    public void oneBookSyncFetchesOnlyThatBook() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        startBookSync(2);
        waitForSyncEnd();
        // A one-book sync counts only that book's three songs.
        assertEquals("同步完成：3/3 首", SyncState.get().statusText);
        assertBookDownloaded(2);
        assertTrue(SyncState.get().isBookDone(2));
        // No other book's folder is created.
        assertFalse(TestSupport.localBook("歌本1").exists());
    }

    @Test
    public void aStartSoonAfterASyncEndedIsNotStoppedByThatSyncsPendingStop() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        DownloadService service = startBookSync(2);
        waitForSyncEnd();
        // The sync thread has posted its delayed stop once it has ended.
        TestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SongSync")), 10000);

        TestSupport.network(ConnectivityManager.TYPE_MOBILE);
        // A second start, with a new start id, arrives on the same service on mobile data.
        service.onStartCommand(new Intent(service, DownloadService.class).setAction(DownloadService.ACTION_START), 0, 2);
        // Five seconds of main-looper time lets any delayed stop posted by the ended sync run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // That pending stop must not end the service now waiting for WiFi.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("等待 WiFi 后开始同步…", SyncState.get().statusText);
    }

    @Test
    public void anEngineCancelledOnceSyncsAgainWhenAskedLater() throws Exception {
        SongSyncEngine engine = new SongSyncEngine(RuntimeEnvironment.getApplication());
        // Cancelling before any sync must not carry over to a later sync.
        engine.cancel();
        int[] done = {-1};
        engine.syncBook(4, new SongSyncEngine.SyncListener() {
            @Override public void onStatus(String msg) {}
            @Override public void onBookProgress(int book, int d, int total) {}
            @Override public void onFinished(int d, int total) { done[0] = d; }
            @Override public void onError(String msg) {}
        });
        // done[0] is read right after syncBook returns, so onFinished has already run on this
        // thread with all 3 songs.
        assertEquals(3, done[0]);
        assertBookDownloaded(4);
    }

    @Test
    public void anInvalidBookNumberEndsInAnError() throws Exception {
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        startBookSync(0);
        waitForSyncEnd();
        // Book 0 is rejected, and the error becomes the final status.
        assertEquals("同步出错：非法本书号: 0", SyncState.get().statusText);
    }

    @Test
    public void catalogSyncShowsServerOnlySongsThatDownloadWhenOpened() throws Exception {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.btn_sync_catalog).performClick();
        // The catalog sync finds all 18 server songs and then starts a batch download.
        TestSupport.idleUntil(() -> ShadowToast.showedToast("已同步 18 首，开始下载…"), 30000);
        Intent batch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The batch service is only requested and never run here, so the songs remain absent
        // locally.
        assertEquals(DownloadService.ACTION_START, batch.getAction());
        TestSupport.idleUntil(() -> TestSupport.bookButton(main, 0).getText().toString().equals("歌本1"), 10000);

        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(main, SearchResultActivity.class).putExtra("mode", "book").putExtra("book_name", "歌本1"))
                .setup().get();
        RecyclerView list = results.findViewById(R.id.result_list);
        // Book 1 lists its three catalog songs even though none of their files are local.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 3, 10000);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        // Child 1 is 002.第二首; tapping it downloads the song before the song screen opens.
        list.getChildAt(1).performClick();
        TestSupport.idleUntil(() -> shadowOf(results).peekNextStartedActivity() != null, 30000);

        Intent display = shadowOf(results).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), display.getComponent().getClassName());
        File pdf = new File(display.getStringExtra("pdf_path"));
        assertEquals(new File(TestSupport.localBook("歌本1"), "002.第二首.pdf"), pdf);
        // The local PDF must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(temp.getRoot(), "songs/book1/002.第二首.pdf").toPath()),
                Files.readAllBytes(pdf.toPath()));
        assertTrue(new File(TestSupport.localBook("歌本1"), "002.第二首.mp3").exists());
        // The database records the song as downloaded.
        assertEquals("downloaded", DbHelper.getInstance(main).getDownloadStatus("歌本1", "002.第二首"));
    }

    @Test
    public void theSongScreenFetchesAMissingMp3ThatTheServerHas() throws Exception {
        // Fills the database catalog so the song screen knows what the server holds.
        new S3DownloadManager(RuntimeEnvironment.getApplication()).syncCatalog(new S3DownloadManager.CatalogSyncCallback() {
            @Override public void onSuccess(int totalSongs) {}
            @Override public void onFailure(String error) {}
        });
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        // The catalog is written in the background, so the test waits until book 3 has its three
        // entries.
        TestSupport.idleUntil(() -> db.getCatalogForBook("歌本3").size() == 3, 30000);
        File pdf = new File(TestSupport.localBook("歌本3"), "001.第一首.pdf");
        pdf.getParentFile().mkdirs();
        // Only the PDF is copied locally, so the MP3 is missing.
        Files.copy(new File(temp.getRoot(), "songs/book3/001.第一首.pdf").toPath(), pdf.toPath());

        // server_has_mp3 tells the song screen that the server holds the missing MP3.
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                        .putExtra("book_name", "歌本3").putExtra("file_name", "001.第一首")
                        .putExtra("pdf_path", pdf.getAbsolutePath()).putExtra("server_has_mp3", true))
                .setup().get();
        // The play button becomes visible once the MP3 has been fetched, and the file is then
        // present.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE, 30000);
        assertTrue(new File(TestSupport.localBook("歌本3"), "001.第一首.mp3").exists());
    }
}
