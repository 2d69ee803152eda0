/*
 * Tests S3DownloadManager against local HTTP servers on the loopback address. It covers song
 * listing through a mapping file and PROPFIND, or through HTML directory pages, plus single and
 * resumed downloads, Basic and Digest headers, and the wrong-password and no-credentials paths.
 * Each test saves the download source first, through TestSupport or S3Config.save, and only then
 * makes a manager. Listing is asynchronous, so the list helper blocks on a latch until one of its
 * callbacks runs. downloadFile is called directly and returns whether the file arrived.
 */
package com.lorvalix.songbook;

import com.lorvalix.songbook.host.SongServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class S3DownloadManagerTest {
    /**
     * Gives each test its own folder for server files, removed when the test ends.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    /** Made after the download source is saved: the manager reads the credentials when made. */
    private static S3DownloadManager manager() {
        return new S3DownloadManager(RuntimeEnvironment.getApplication());
    }

    /** "bookName serverDir key fileName" for each listed song, sorted. */
    private List<String> list() throws Exception {
        List<String> rows = new ArrayList<>();
        // A one-element array lets the anonymous callback, which can only capture effectively
        // final locals, hand the error back to the test thread.
        String[] failure = {null};
        // The count is one, so whichever callback runs first releases the waiting test thread.
        CountDownLatch done = new CountDownLatch(1);
        manager().listSongs(new S3DownloadManager.ListSongsCallback() {
            @Override public void onSuccess(List<S3DownloadManager.SongInfo> songs) {
                for (S3DownloadManager.SongInfo s : songs) rows.add(s.bookName + " " + s.serverDir + " " + s.key + " " + s.fileName);
                done.countDown();
            }
            @Override public void onFailure(String error) {
                failure[0] = error;
                done.countDown();
            }
        });
        // Fails the test instead of hanging if neither callback runs within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // A failure becomes a row rather than an assertion error, so tests compare it like any
        // listing; a success with no songs leaves the list empty.
        if (failure[0] != null) rows.add("failure: " + failure[0]);
        // Sorting makes the comparison independent of the order in which folders and files were
        // listed.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void mappingNamesTheBooksAndPropfindListsTheirPdfs() throws Exception {
        File root = TestSupport.serverFolder(temp.newFolder("songs"));
        // The mapping has a comment line, CRLF line ends, a blank line, book 赞美诗 for folder book2,
        // and a line with an empty book name for book3; only book2's songs are expected, so all
        // the other lines yield nothing.
        TestSupport.write(new File(root, "mapping.txt"), "# 注释\r\n\r\n赞美诗:book2\r\n:book3\r\n");
        // A subfolder of book2 that holds no PDF adds no rows.
        new File(root, "book2/更多").mkdirs();
        try (SongServer server = new SongServer(root, TestSupport.USER, TestSupport.PASSWORD)) {
            TestSupport.useServer(server, TestSupport.PASSWORD);
            // Each row is bookName, serverDir, key, fileName: the key keeps the server's
            // percent-encoded UTF-8 path, while fileName is the decoded name.
            assertEquals(List.of(
                    "赞美诗 book2 /book2/001.%E7%AC%AC%E4%B8%80%E9%A6%96.pdf 001.第一首.pdf",
                    "赞美诗 book2 /book2/002.%E7%AC%AC%E4%BA%8C%E9%A6%96.pdf 002.第二首.pdf",
                    "赞美诗 book2 /book2/003.%E7%AC%AC%E4%B8%89%E9%A6%96.pdf 003.第三首.pdf"), list());
        }
    }

    @Test
    public void withoutMappingAndPropfindTheHtmlListingOfTheDefaultFoldersIsRead() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A server under a path prefix whose listings link their parent, which links back.
        server.createContext("/dav/", exchange -> {
            // normalize resolves "../" so the parent link leads to /dav/, and getPath decodes
            // escapes, so a request for 002%20two.pdf arrives as "002 two.pdf".
            String path = exchange.getRequestURI().normalize().getPath();
            // Book1's page mixes a sort-query link, a PDF, an MP3 that must be left out and a
            // subfolder; the subfolder's PDF is linked by an absolute path that includes the /dav
            // prefix.
            String html = path.equals("/dav/") ? "<a href=\"book1/\">book1</a>"
                    : path.equals("/dav/book1/") ? "<a href=\"../\">..</a><a href=\"?C=N\">sort</a>"
                    + "<a href=\"001.%E4%B8%80.pdf\">一</a><a href=\"001.%E4%B8%80.mp3\">mp3</a><a href=\"sub/\">sub</a>"
                    : path.equals("/dav/book1/sub/") ? "<a href=\"/dav/book1/sub/002%20two.pdf\">two</a>" : null;
            if (exchange.getRequestMethod().equals("GET") && html != null) {
                TestSupport.answer(exchange, 200, html.getBytes(StandardCharsets.UTF_8));
            } else if (exchange.getRequestMethod().equals("GET") && path.endsWith(".pdf")) {
                // Any other PDF GET answers with its own decoded request path, so the downloaded
                // bytes show which URL was asked for.
                TestSupport.answer(exchange, 200, path.getBytes(StandardCharsets.UTF_8));
            } else {
                // PROPFIND is refused with 405 and every other request, including one for a
                // mapping file, gets 404, which forces the HTML-listing fallback.
                TestSupport.answer(exchange, exchange.getRequestMethod().equals("PROPFIND") ? 405 : 404, new byte[0]);
            }
        });
        server.start();
        try {
            // The endpoint carries the /dav prefix with no trailing slash; listed keys are
            // relative to it.
            S3Config.save(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort() + "/dav",
                    TestSupport.USER, TestSupport.PASSWORD);
            // Without a mapping, folder book1 is listed as 歌本1; the listing must end despite the
            // parent loop, skip the MP3 and query links, and strip /dav from the absolute href.
            assertEquals(List.of("歌本1 book1 /book1/001.%E4%B8%80.pdf 001.一.pdf", "歌本1 book1 /book1/sub/002%20two.pdf 002 two.pdf"),
                    list());
            // The second argument is a path under the local books root: the book folder, then the
            // file name.
            assertTrue(manager().downloadFile("/book1/sub/002%20two.pdf", "歌本1/002 two.pdf"));
        } finally {
            server.stop(0);
        }
        // The body is the path the server saw: the endpoint prefix plus the key, with %20 turned
        // into a space by the server's getPath.
        assertEquals("/dav/book1/sub/002 two.pdf",
                new String(Files.readAllBytes(new File(TestSupport.localBook("歌本1"), "002 two.pdf").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aSingleSongDownloadAsksForTheListedKey() throws Exception {
        // Only the song's key answers 200; every other path gets 404.
        HttpServer server = TestSupport.serve(exchange -> TestSupport.answer(exchange,
                exchange.getRequestURI().getPath().equals("/book1/a.pdf") ? 200 : 404, "%PDF-a".getBytes(StandardCharsets.US_ASCII)));
        S3DownloadManager.SongInfo song = new S3DownloadManager.SongInfo();
        song.key = "/book1/a.pdf";
        song.relativePath = "歌本1/a.pdf";
        // The size is given as -1 rather than a real length, and the download must still complete.
        song.size = -1;
        String[] result = {null};
        CountDownLatch done = new CountDownLatch(1);
        try {
            manager().downloadSong(song, new S3DownloadManager.DownloadCallback() {
                @Override public void onProgress(int progress) {}
                @Override public void onSuccess(String localPath) { result[0] = localPath; done.countDown(); }
                @Override public void onFailure(String error) { result[0] = "failure: " + error; done.countDown(); }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
        File local = new File(TestSupport.localBook("歌本1"), "a.pdf");
        // onSuccess reports the absolute path of the file in the local book folder named by
        // relativePath.
        assertEquals(local.getAbsolutePath(), result[0]);
        assertEquals("%PDF-a", new String(Files.readAllBytes(local.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void basicAndDigestHeadersFollowTheirRfcs() throws Exception {
        S3Config.save(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9", "singer", "secret");
        // A Basic header is "Basic " followed by the Base64 of the username, a colon and the
        // password.
        assertEquals("Basic c2luZ2VyOnNlY3JldA==", manager().getBasicAuthHeader());

        // RFC 2617, section 3.5: the challenge offers two options, and the answer takes auth.
        S3Config.save(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9", "Mufasa", "Circle Of Life");
        S3DownloadManager manager = manager();
        // A full URL is passed, but the header's uri must hold only its path; of the offered auth
        // and auth-int, the header answers with auth.
        String header = manager.buildDigestAuthHeader("GET", "http://www.nowhere.org/dir/index.html",
                manager.parseDigestParams("Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
                        + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
        // The response is MD5 of MD5(user:realm:password), nonce, nc, cnonce, qop and
        // MD5(method:uri) joined by colons, so it matches only with nc 00000001 and cnonce
        // 0a4f113b; startsWith lets further fields such as opaque follow.
        assertTrue(header, header.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\", "
                + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", uri=\"/dir/index.html\", "
                + "response=\"6629fae49393a05397450978507c4ef1\", qop=auth, nc=00000001, cnonce=\"0a4f113b\""));
    }

    @Test
    public void aPartialDownloadResumesWithRangeWhenTheServerAnswers206() throws Exception {
        File root = TestSupport.serverFolder(temp.newFolder("songs"));
        byte[] whole = Files.readAllBytes(new File(root, "book1/001.第一首.pdf").toPath());
        File local = new File(TestSupport.localBook("歌本1"), "001.第一首.pdf");
        local.getParentFile().mkdirs();
        // The .tmp file beside the target holds ten bytes that differ from the real start of the
        // file.
        byte[] held = "XXXXXXXXXX".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(local.getPath() + ".tmp").toPath(), held);
        try (SongServer server = new SongServer(root, TestSupport.USER, TestSupport.PASSWORD)) {
            TestSupport.useServer(server, TestSupport.PASSWORD);
            assertTrue(manager().downloadFile("/book1/001.%E7%AC%AC%E4%B8%80%E9%A6%96.pdf", "歌本1/001.第一首.pdf"));
        }
        // Resuming from byte 10 with a Range request keeps the ten X bytes and takes the rest from
        // the server, whereas a fresh full fetch would give the original bytes.
        byte[] expected = whole.clone();
        System.arraycopy(held, 0, expected, 0, held.length);
        assertArrayEquals(expected, Files.readAllBytes(local.toPath()));
        // Once the finished file is in place, the .tmp file is gone.
        assertFalse(new File(local.getPath() + ".tmp").exists());
    }

    @Test
    public void aServerThatIgnoresRangeGetsTheWholeFileRewritten() throws Exception {
        byte[] whole = "%PDF-whole file".getBytes(StandardCharsets.US_ASCII);
        // This server answers every request with 200 and the whole body, ignoring any Range
        // header.
        HttpServer server = TestSupport.serve(exchange -> TestSupport.answer(exchange, 200, whole));
        File local = new File(TestSupport.localBook("歌本1"), "a.pdf");
        local.getParentFile().mkdirs();
        // Appending the 200 body to these five held bytes would give "%PDF-%PDF-whole file".
        Files.write(new File(local.getPath() + ".tmp").toPath(), "%PDF-".getBytes(StandardCharsets.US_ASCII));
        try {
            assertTrue(manager().downloadFile("/book1/a.pdf", "歌本1/a.pdf"));
        } finally {
            server.stop(0);
        }
        // The result equals the body exactly, so the held bytes were dropped because the answer
        // was 200 rather than 206.
        assertArrayEquals(whole, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aWrongPasswordDownloadsAndListsNothing() throws Exception {
        try (SongServer server = new SongServer(TestSupport.serverFolder(temp.newFolder("songs")),
                TestSupport.USER, TestSupport.PASSWORD)) {
            // The saved password is one the server rejects.
            TestSupport.useServer(server, "wrong");
            assertFalse(manager().downloadFile("/book1/001.%E7%AC%AC%E4%B8%80%E9%A6%96.pdf", "歌本1/001.第一首.pdf"));
            // A rejected listing arrives as a success with no songs, not as a failure row.
            assertEquals(List.of(), list());
        }
        assertFalse(new File(TestSupport.localBook("歌本1"), "001.第一首.pdf").exists());
        // Neither the file nor a leftover .tmp remains; calling list() on the folder also requires
        // that the folder exists.
        assertFalse(Arrays.asList(TestSupport.localBook("歌本1").list()).contains("001.第一首.pdf.tmp"));
    }

    @Test
    public void withoutCredentialsNothingIsAskedAndTheCatalogSyncSaysSo() throws Exception {
        // With nothing saved, listing fails with this message.
        assertEquals(List.of("failure: WebDAV not configured: WebDAV credentials not configured"), list());
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.btn_sync_catalog).performClick();
        // The catalog sync button reports the missing setup in a toast.
        assertEquals("下载配置错误，请检查设置", ShadowToast.getTextOfLatestToast());
    }
}
