/*
 * Shared Robolectric test helpers that reset the app's static singletons and caches, prepare the
 * host (file access, a media player, the network), build song server folders or a local HTTP
 * download source, and run the main looper while worker threads work. A test usually calls
 * freshApp first, then sets a source with serve or useServer, then calls startMain. idleUntil is
 * the common wait: it checks a condition and idles the main looper between checks. serve also
 * saves its server as the app's source, so later downloads go to it. HeldServer adds a two-entry
 * catalog to serve, to check that a screen reacts only to its own song's failure.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.host.HostSetup;
import com.lorvalix.songbook.host.SongServer;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: fresh app singletons per test, the host setup, and waiting on worker threads. */
final class TestSupport {
    private TestSupport() {}

    /** The app's singletons outlive a test in Robolectric's sandbox; each test starts clean. */
    static void freshSingletons() {
        // Nulling these static fields by reflection makes the next DbHelper.getInstance and
        // DownloadManager.getInstance build new objects for this test's application, instead of
        // reusing ones made in an earlier test's sandbox.
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncState.class, "INST", null);
        // Tests elsewhere call this after changing files or the catalog and then see the change,
        // so it must run here before any book lookup in the new test.
        FileUtil.invalidateCache();
        // FileProvider keeps its roots per authority, from the first test's storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Fresh singletons, and the host as a user has it: all-files access granted, a media player. */
    static void freshApp() {
        freshSingletons();
        HostSetup.grantAllFilesAccess();
        HostSetup.installMediaPlayer();
    }

    /** MainActivity once its books have loaded. */
    static MainActivity startMain() throws InterruptedException {
        // setup() takes the activity through its lifecycle to visible, but the book buttons appear
        // only later, so the method then waits up to 10 seconds for the container to get a child.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup books = activity.findViewById(R.id.songbook_container);
        idleUntil(() -> books.getChildCount() > 0, 10000);
        return activity;
    }

    /** The button of the i-th book on the main screen (all books fit in the first row here). */
    static Button bookButton(MainActivity activity, int i) {
        ViewGroup books = activity.findViewById(R.id.songbook_container);
        // Child 0 of the container is the first row, and child i of that row is the button; an i
        // past that row's children gives null.
        return (Button) ((ViewGroup) books.getChildAt(0)).getChildAt(i);
    }

    /** Runs the main looper until the condition holds, while worker threads finish their part. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The looper is idled once before the first check, so a condition met by already queued
        // main-thread work returns at once. After that, each round fails the test once the
        // deadline has passed, sleeps 20 ms so worker threads can progress, and idles again to run
        // what they posted. With 10000 ms this gives roughly 500 rounds at most.
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * serve saves this user and PASSWORD with every local server it starts; useServer always saves
     * USER with a password the caller picks.
     */
    static final String USER = "singer";
    static final String PASSWORD = "secret";
    /**
     * Song base names in the number-dot-title form; serverFolder writes each one as a PDF and an
     * MP3 in every book folder.
     */
    static final String[] SONGS = {"001.第一首", "002.第二首", "003.第三首"};

    /** A song server folder as the app expects: mapping.txt, book1..book6 with PDFs and MP3s. */
    static File serverFolder(File root) throws Exception {
        // The path is relative to the test run's working directory; one sample PDF and one MP3 are
        // read, and every song gets these same bytes.
        File sample = new File("src/main/assets/示例歌本");
        byte[] pdf = Files.readAllBytes(new File(sample, "003.送别.pdf").toPath());
        byte[] mp3 = Files.readAllBytes(new File(sample, "003.送别.mp3").toPath());
        // The mapping starts with a comment line and uses CRLF line ends; each later line maps a
        // display name to a folder, so b = 3 adds 歌本3:book3.
        StringBuilder mapping = new StringBuilder("# 显示名:目录名\r\n");
        // The loop writes 6 books × 3 songs × 2 files, which is 36 files, plus one mapping line
        // per book.
        for (int b = 1; b <= 6; b++) {
            mapping.append("歌本").append(b).append(":book").append(b).append("\r\n");
            File dir = new File(root, "book" + b);
            dir.mkdirs();
            for (String song : SONGS) {
                Files.write(new File(dir, song + ".pdf").toPath(), pdf);
                Files.write(new File(dir, song + ".mp3").toPath(), mp3);
            }
        }
        write(new File(root, "mapping.txt"), mapping.toString());
        return root;
    }

    /** The app's download source, as saved in 设置 → 管理. */
    static void useServer(SongServer server, String password) {
        // The endpoint comes from an already running SongServer and the user is always USER; only
        // the password varies per call.
        S3Config.save(RuntimeEnvironment.getApplication(), server.endpoint, USER, password);
    }

    /** The active network: connected, of the given ConnectivityManager type. */
    static void network(int type) {
        // Robolectric's shadow ConnectivityManager then reports this as the active network; the
        // arguments are the detailed state, the type, subtype 0, available true, and state
        // CONNECTED.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** WiFi comes up, and the system says so. */
    static void wifiArrives() {
        // The network is set before the broadcast, so any receiver that checks the active network
        // sees WiFi; idling the main looper delivers the broadcast before this method returns.
        network(ConnectivityManager.TYPE_WIFI);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host starts the service the app asked for, as the system would. */
    static DownloadService startService(Intent intent) {
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with flags 0 and
        // start id 1 on the intent given to buildService.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * A download source on this machine where 歌本1's files wait until released and all else is
     * missing (404); the catalog lists "001.同名" in 歌本1 and 歌本2, on the server only.
     */
    static final class HeldServer implements AutoCloseable {
        /**
         * One count-down lets every held /book1/ request go on; close counts it down too, so no
         * handler thread stays blocked.
         */
        final CountDownLatch release = new CountDownLatch(1);
        private final HttpServer server;

        /**
         * serve both starts the server and saves it as the download source before the catalog
         * below is written.
         */
        HeldServer() throws Exception {
            server = serve(exchange -> {
                try {
                    // Only paths under /book1/ wait for the latch; every request, held or not,
                    // then gets a 404 with an empty body.
                    if (exchange.getRequestURI().getPath().startsWith("/book1/")) release.await();
                } catch (InterruptedException ignored) {
                    // On interrupt the flag is set again and the request is still answered with
                    // 404.
                    Thread.currentThread().interrupt();
                }
                answer(exchange, 404, new byte[0]);
            });
            // Both entries have fileName 001.同名 but differ in book and server folder, so the two
            // songs can be told apart only by their book.
            List<DbHelper.CatalogEntry> entries = new ArrayList<>();
            for (int b = 1; b <= 2; b++) {
                DbHelper.CatalogEntry e = new DbHelper.CatalogEntry();
                e.bookName = "歌本" + b;
                e.serverDir = "book" + b;
                e.fileName = "001.同名";
                e.serverKey = "/book" + b + "/001.%E5%90%8C%E5%90%8D.pdf";
                entries.add(e);
            }
            DbHelper.getInstance(RuntimeEnvironment.getApplication()).saveCatalogEntries(entries);
            // The catalog changed after any earlier load, so the cache is dropped and the next
            // load sees these entries.
            FileUtil.invalidateCache();
        }

        /**
         * After a screen asked for 歌本1's song: the same-named song of 歌本2 fails and the screen
         * says nothing; then its own fails, it says so once, and its listener is gone.
         */
        void assertOnlyItsOwnFailureIsShown() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            DownloadManager dm = DownloadManager.getInstance(app);
            // The toast count is taken first, so the checks compare against it and not against
            // zero.
            int toasts = ShadowToast.shownToastCount();
            CountDownLatch otherFailed = new CountDownLatch(1);
            // This extra listener counts down only when 歌本2's download fails, and it stays
            // registered; the final count of 1 is this listener, left after the screen's own has
            // been removed.
            dm.addListener(new DownloadManager.DownloadListener() {
                @Override public void onDownloadStarted(Song s) {}
                @Override public void onDownloadProgress(Song s, int progress) {}
                @Override public void onDownloadCompleted(Song s, File file) {}
                @Override public void onDownloadFailed(Song s, String error) {
                    if (s.getBookName().equals("歌本2")) otherFailed.countDown();
                }
                @Override public void onBatchCompleted(int success, int fail) {}
            });
            // 歌本2's key is not under /book1/, so it gets its 404 at once while the screen's 歌本1
            // request is still held.
            dm.downloadSong(Song.fromCatalog("歌本2", "001.同名", "/book2/001.%E5%90%8C%E5%90%8D.pdf", 0, true));
            assertTrue(otherFailed.await(10, TimeUnit.SECONDS));
            // Idling runs any toast the failure posted to the main thread, so an unchanged count
            // shows the screen ignored the other book's failure.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts, ShadowToast.shownToastCount());

            // Releasing lets the held 歌本1 request end in 404; the wait then needs exactly that
            // failure to raise a new toast.
            release.countDown();
            idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
            assertEquals("下载失败: HTTP 404", ShadowToast.getTextOfLatestToast());
            // Reads DownloadManager's private listeners list by reflection.
            assertEquals(1, ((List<?>) ReflectionHelpers.getField(dm, "listeners")).size());
        }

        @Override
        public void close() {
            // Release comes before stop(0) so any handler blocked on the latch can finish instead
            // of waiting forever.
            release.countDown();
            server.stop(0);
        }
    }

    /** The download source: a server on this machine that answers every path with the handler. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free loopback port, and backlog 0 uses the system default;
        // the cached thread pool lets a held request block one thread while other requests are
        // answered.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        // The chosen port is read back and saved with USER and PASSWORD as the app's source,
        // replacing any earlier one.
        S3Config.save(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort(), USER, PASSWORD);
        return server;
    }

    /** A plain HTTP server's answer: the code and the body. */
    static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        // For HttpServer, a length of -1 means no body follows, and it is used for an empty body;
        // any other body is sent with its exact length, and closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static File localBook(String name) {
        // The book folder's path under the app's songbooks directory; the folder is not created.
        return new File(FileUtil.getSongbooksDir(RuntimeEnvironment.getApplication()), name);
    }

    static void write(File file, String text) throws Exception {
        // Missing parent folders are made first; the text is written as UTF-8 and replaces any
        // existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
