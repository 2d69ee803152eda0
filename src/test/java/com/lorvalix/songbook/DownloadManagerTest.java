/*
 * Robolectric tests of DownloadManager fetching a song that exists only in the server catalog.
 * They check that a truncated MP3 is not kept under the song's name and that a server error keeps
 * a partial PDF for resuming. They also check that a short download finishing does not mark the
 * manager idle while a batch is still running. Each test points S3Config at a local HTTP server,
 * either a raw socket or TestSupport.serve. download() turns the manager's listener callbacks into
 * a blocking call that returns the error text.
 */
package com.lorvalix.songbook;

import com.lorvalix.songbook.model.Song;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Downloads of songs that are on the server only, as opening one starts them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * A small body that starts with the PDF header, so it passes as a PDF file.
     */
    private static final byte[] PDF = "%PDF-1.4 song".getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;
    private DownloadManager manager;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private static Song serverSong() {
        // A catalog song from 歌本1 whose server key is /book1/001.pdf. It has no local file until a
        // download writes it.
        return Song.fromCatalog("歌本1", "001.一", "/book1/001.pdf", 0, true);
    }

    private static File local(String name) {
        // Downloads are expected to land in the local folder of 歌本1.
        return new File(TestSupport.localBook("歌本1"), name);
    }

    /** Starts a download and waits for its end: null on success, else the error. */
    private String download(Runnable start) throws InterruptedException {
        // "none" marks a result that neither callback has set. The listener is added before
        // start.run, so a download that ends at once still reports.
        String[] error = {"none"};
        CountDownLatch done = new CountDownLatch(1);
        manager.addListener(new DownloadManager.DownloadListener() {
            @Override public void onDownloadStarted(Song s) {}
            @Override public void onDownloadProgress(Song s, int progress) {}
            @Override public void onDownloadCompleted(Song s, File file) { error[0] = null; done.countDown(); }
            @Override public void onDownloadFailed(Song s, String e) { error[0] = e; done.countDown(); }
            @Override public void onBatchCompleted(int success, int fail) {}
        });
        start.run();
        // Fails the test if no completion or failure arrives within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return error[0];
    }

    @Test
    public void anMp3CutOffPartwayIsNotKeptAsTheSongsMp3() throws Exception {
        // The PDF comes whole; the MP3's chunked body stops after 10 of 1000 bytes, as when the
        // network drops.
        try (ServerSocket raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // A raw socket is used so the reply can advertise a chunk it never finishes. The loop
            // reads the request line, skips headers up to the blank line, and sends a full
            // response only for .pdf requests. Leaving the try-with-resources closes the socket
            // mid-chunk.
            new Thread(() -> {
                while (!raw.isClosed()) {
                    try (Socket socket = raw.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String request = in.readLine();
                        for (String line = request; line != null && !line.isEmpty(); ) line = in.readLine();
                        OutputStream out = socket.getOutputStream();
                        out.write((request.contains(".pdf ")
                                ? "HTTP/1.1 200 OK\r\nContent-Length: " + PDF.length + "\r\nConnection: close\r\n\r\n" + new String(PDF, StandardCharsets.US_ASCII)
                                : "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n0123456789").getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException closed) {
                        // accept() throws once the ServerSocket is closed at the end of the test,
                        // which ends this thread.
                        return;
                    }
                }
            }).start();
            // Points the download source at the raw server, with the test credentials.
            S3Config.save(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + raw.getLocalPort(),
                    TestSupport.USER, TestSupport.PASSWORD);
            // The song counts as a success even though its MP3 was cut off: the PDF alone
            // completes it.
            assertNull(download(() -> manager.downloadSong(serverSong())));
        }
        assertArrayEquals(PDF, Files.readAllBytes(local("001.一.pdf").toPath()));
        // The cut-off MP3 must not remain under the song's final MP3 name.
        assertFalse(local("001.一.mp3").exists());
    }

    @Test
    public void aResumedPdfThatMeetsAServerErrorKeepsItsPartialFile() throws Exception {
        // Every request gets HTTP 503 with an empty body.
        server = TestSupport.serve(exchange -> TestSupport.answer(exchange, 503, new byte[0]));
        File partial = local("001.一.pdf.tmp");
        partial.getParentFile().mkdirs();
        // A .tmp file already holds the start of the PDF, so the manager resumes from it. The
        // server error must leave those five bytes in place.
        Files.write(partial.toPath(), "%PDF-".getBytes(StandardCharsets.US_ASCII));
        assertEquals("HTTP 503", download(() -> manager.downloadSong(serverSong())));
        assertEquals("%PDF-", new String(Files.readAllBytes(partial.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void theManagerStaysBusyWhileABatchRunsPastAShortDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until release is counted down, so the batch's request stays in flight
        // for as long as the test needs.
        server = TestSupport.serve(exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            TestSupport.answer(exchange, 200, PDF);
        });
        manager.downloadBatch(List.of(serverSong()), true);
        // A song whose PDF and MP3 are here: its MP3 fetch ends at once.
        File sample = new File(TestSupport.localBook("示例歌本"), "003.送别.pdf");
        // This song's PDF and MP3 are already local, so its MP3-only download completes at once,
        // while the batch is still waiting.
        assertNull(download(() -> manager.downloadMp3Only(new Song(sample, "示例歌本"))));
        // For about half a second after the short download's completion, the manager must still
        // report busy because the batch is unfinished.
        for (int i = 0; i < 25; i++) {
            assertTrue(manager.isDownloading());
            Thread.sleep(20);
        }
        release.countDown();
        // Once the server answers, the batch finishes, the manager goes idle, and the PDF is in
        // the book folder.
        TestSupport.idleUntil(() -> !manager.isDownloading(), 20000);
        assertTrue(local("001.一.pdf").exists());
    }
}
