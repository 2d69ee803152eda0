/*
 * Host stand-in (stubs/): the song server. Debian's rclone serves a folder over WebDAV for real
 * (PROPFIND, GET with Range, HTML listings, Basic auth) on 127.0.0.1 and a free port. The folder
 * is laid out as the app expects: mapping.txt ("displayName:dirName" lines) and book1..book6 with
 * PDFs and the MP3s beside them.
 */
package com.lorvalix.songbook.host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Picks a free loopback port, starts rclone on it, and returns once the port accepts connections;
 * if the process dies or 20 seconds pass, it destroys rclone and throws.
 */
public final class SongServer implements AutoCloseable {
    /** The address to save as the app's download source (S3Config). */
    public final String endpoint;
    private final Process process;

    public SongServer(File root, String user, String password) throws IOException, InterruptedException {
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder("rclone", "serve", "webdav", root.getAbsolutePath(),
                "--addr", "127.0.0.1:" + port, "--user", user, "--pass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        endpoint = "http://127.0.0.1:" + port;
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IOException("rclone serve webdav did not start", notYet);
                }
                Thread.sleep(50);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
