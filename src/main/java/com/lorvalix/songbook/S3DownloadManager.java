/*
 * Fetches PDF songs from a WebDAV-style HTTP server into a local folder and turns the server
 * listing into catalog rows. listSongs first reads a mapping file of folder-to-book names, or uses
 * a fixed six-folder default. It then lists each folder with PROPFIND and falls back to parsing an
 * HTML index, producing SongInfo records whose key is a percent-encoded path relative to the
 * configured endpoint. syncCatalog stores that list in the catalog, while downloadSong,
 * downloadAllSongs and downloadFile save keys under the local songs folder at relativePath. Each
 * request that gets a 401 is repeated once with a Digest or Basic header chosen from
 * WWW-Authenticate; PROPFIND also sends Basic up front when credentials exist.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only the application context and the construction-time configuration error; endpoint,
 * credentials and User-Agent are read from S3Config again on every use, so later changes there
 * reach later requests.
 */
public class S3DownloadManager {
    private static final String TAG = "WebDAVManager";
    private static final String SONGS_DIR = "songs";

    private Context context;
    /**
     * Null means configured; it is set only by the constructor, when either credential is empty,
     * and is never cleared afterwards.
     */
    private String initError = null;

    /**
     * key is a server path relative to the endpoint, beginning with "/" and already
     * percent-encoded so it can be appended to the base URL. relativePath is bookName/fileName
     * under the local songs folder. The listing code here always sets size to 0.
     */
    public static class SongInfo {
        public String key;
        public String fileName;
        public String relativePath;
        public long size;
        public String bookName;
        public String serverDir;  // 服务器目录名（如 book1）
    }

    /**
     * Called from the worker thread that listSongs starts, except for the not-configured failure,
     * which is reported at once on the caller's thread.
     */
    public interface ListSongsCallback {
        void onSuccess(List<SongInfo> songs);
        void onFailure(String error);
    }

    public interface CatalogSyncCallback {
        void onSuccess(int totalSongs);
        void onFailure(String error);
    }

    /**
     * onProgress receives a percentage from 0 to 100, and only when the server reports a content
     * length.
     */
    public interface DownloadCallback {
        void onProgress(int progress);
        void onSuccess(String localPath);
        void onFailure(String error);
    }

    /**
     * current is 1-based and is reported before each item is fetched; onError is used only when
     * the manager is not configured.
     */
    public interface BatchDownloadCallback {
        void onProgress(int current, int total, String currentFile);
        void onComplete(int successCount, int failCount);
        void onError(String error);
    }

    public S3DownloadManager(Context context) {
        // The application context is kept so that the manager holds no reference to a
        // shorter-lived activity context.
        this.context = context.getApplicationContext();
        String accessKey = S3Config.getAccessKey(context);
        String secretKey = S3Config.getSecretKey(context);
        // Credentials are checked only here, so isConfigured reflects the configuration at
        // construction time.
        if (accessKey.isEmpty() || secretKey.isEmpty()) {
            initError = "WebDAV credentials not configured";
        }
    }

    public boolean isConfigured() {
        return initError == null;
    }

    public String getInitError() {
        return initError;
    }

    /**
     * 给 HttpURLConnection 设置当前 Source 的 User-Agent（若有）。
     */
    void applyUserAgent(HttpURLConnection conn) {
        // Any failure while reading the source is only logged, so a User-Agent problem never stops
        // the request; a null or empty value leaves the platform default agent in place.
        try {
            S3Config.Source s = S3Config.getCurrentSource(context);
            if (s != null && s.userAgent != null && !s.userAgent.isEmpty()) {
                conn.setRequestProperty("User-Agent", s.userAgent);
            }
        } catch (Exception e) {
            Log.w(TAG, "applyUserAgent error", e);
        }
    }

    public String getBaseUrl() {
        return S3Config.getEndpoint(context);
    }

    /**
     * The header is Base64 of "username:password" in UTF-8. NO_WRAP keeps it free of line breaks,
     * which would otherwise split the header. For example, user "a" and password "b" give "Basic
     * YTpi".
     */
    public String getBasicAuthHeader() {
        String username = S3Config.getAccessKey(context);
        String password = S3Config.getSecretKey(context);
        Log.d(TAG, "Using credentials - Username: " + username + ", Password length: " + password.length());
        String auth = username + ":" + password;
        String encodedAuth = Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "Basic " + encodedAuth;
    }

    /**
     * Only quoted name="value" pairs are captured. For the challenge Digest realm="r", nonce="n",
     * algorithm=MD5 the map is {realm=r, nonce=n}, so an unquoted algorithm falls back to the MD5
     * default in the builder. A repeated name keeps its last value.
     */
    public Map<String, String> parseDigestParams(String wwwAuthenticate) {
        Map<String, String> params = new HashMap<>();
        Pattern pattern = Pattern.compile("(\\w+)=\"([^\"]*)\"");
        Matcher matcher = pattern.matcher(wwwAuthenticate);
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2));
        }
        return params;
    }

    /**
     * Returns 32 lowercase hex digits. Formatter widens a negative Byte by adding 256, so every
     * byte prints as exactly two digits.
     */
    private String md5(String input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Computes the Digest response from the challenge fields and the stored credentials. The
     * request target used in HA2 and sent as uri is only the URL path, so a query string never
     * takes part. Hashing always uses md5; the algorithm value only decides whether an algorithm
     * field is appended to the header.
     */
    public String buildDigestAuthHeader(String method, String uri, Map<String, String> digestParams) throws Exception {
        String username = S3Config.getAccessKey(context);
        String password = S3Config.getSecretKey(context);

        String realm = digestParams.get("realm");
        String nonce = digestParams.get("nonce");
        String qop = digestParams.get("qop");
        // A challenge may offer a list such as "auth,auth-int"; the response answers with one
        // option, auth, which is what HA2 below is computed for.
        if (qop != null && qop.contains(",")) qop = "auth";
        // getOrDefault applies only when the key is absent, which, given parseDigestParams, covers
        // both an unquoted algorithm and no algorithm at all.
        String algorithm = digestParams.getOrDefault("algorithm", "MD5");

        // 提取 URL 的 path 部分
        String uriPath = new URL(uri).getPath();
        if (uriPath.isEmpty()) uriPath = "/";

        // HA1 = MD5(username:realm:password)
        String ha1Input = username + ":" + realm + ":" + password;
        String ha1 = md5(ha1Input);

        // HA2 = MD5(method:uriPath)
        String ha2Input = method + ":" + uriPath;
        String ha2 = md5(ha2Input);

        String responseHash;
        // With qop present, nc and cnonce join the hash and must be sent back with exactly the
        // same values, which is why they are fixed locals shared by the hash and the header below.
        if (qop != null && !qop.isEmpty()) {
            String nc = "00000001";
            String cnonce = "0a4f113b";

            // response = MD5(HA1:nonce:nc:cnonce:qop:HA2)
            String responseInput = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
            responseHash = md5(responseInput);

            StringBuilder header = new StringBuilder();
            header.append("Digest ");
            header.append("username=\"").append(username).append("\", ");
            header.append("realm=\"").append(realm).append("\", ");
            header.append("nonce=\"").append(nonce).append("\", ");
            header.append("uri=\"").append(uriPath).append("\", ");
            header.append("response=\"").append(responseHash).append("\"");

            if (qop != null && !qop.isEmpty()) {
                // qop and nc are written without quotes, while cnonce is quoted.
                header.append(", qop=").append(qop);
                header.append(", nc=").append(nc);
                header.append(", cnonce=\"").append(cnonce).append("\"");
            }
            if (!"MD5".equals(algorithm)) {
                header.append(", algorithm=").append(algorithm);
            }
            return header.toString();
        } else {
            // response = MD5(HA1:nonce:HA2)
            String responseInput = ha1 + ":" + nonce + ":" + ha2;
            responseHash = md5(responseInput);

            StringBuilder header = new StringBuilder();
            header.append("Digest ");
            header.append("username=\"").append(username).append("\", ");
            header.append("realm=\"").append(realm).append("\", ");
            header.append("nonce=\"").append(nonce).append("\", ");
            header.append("uri=\"").append(uriPath).append("\", ");
            header.append("response=\"").append(responseHash).append("\"");

            if (!"MD5".equals(algorithm)) {
                header.append(", algorithm=").append(algorithm);
            }
            return header.toString();
        }
    }

    /**
     * The whole scan runs on one new thread. Errors in the mapping download and in each folder are
     * caught in the helpers and only shrink the result, so onFailure here is reached only by
     * exceptions outside those helpers. Books are visited in HashMap order, so the order of songs
     * across books is not fixed.
     */
    public void listSongs(ListSongsCallback callback) {
        if (!isConfigured()) {
            callback.onFailure("WebDAV not configured: " + initError);
            return;
        }

        new Thread(() -> {
            try {
                String baseUrl = getBaseUrl();
                S3Config.Source curSrc = S3Config.getCurrentSource(context);
                Log.d(TAG, "listSongs: source=" + (curSrc != null ? curSrc.name : "?")
                        + " endpoint=" + baseUrl + " UA=" + (curSrc != null ? curSrc.userAgent : ""));

                // 1. 下载并解析 mapping.txt
                Log.d(TAG, "Downloading mapping.txt...");
                Map<String, String> bookNameMapping = downloadMappingFile(baseUrl);

                // 2. 如果 mapping.txt 不存在，使用默认目录
                if (bookNameMapping.isEmpty()) {
                    Log.w(TAG, "No book mapping found, using default directories");
                    bookNameMapping.put("book1", "歌本1");
                    bookNameMapping.put("book2", "歌本2");
                    bookNameMapping.put("book3", "歌本3");
                    bookNameMapping.put("book4", "歌本4");
                    bookNameMapping.put("book5", "歌本5");
                    bookNameMapping.put("book6", "歌本6");
                } else {
                    Log.d(TAG, "Loaded " + bookNameMapping.size() + " book mappings");
                }

                // 3. 遍历每个子目录获取歌曲列表
                List<SongInfo> allSongs = new ArrayList<>();
                for (Map.Entry<String, String> entry : bookNameMapping.entrySet()) {
                    String dirName = entry.getKey();    // book1, book2...
                    String bookName = entry.getValue(); // 歌本1, 歌本2...
                    Log.d(TAG, "Scanning directory: " + dirName + " -> " + bookName);

                    String subUrl = baseUrl.endsWith("/")
                            ? baseUrl + dirName + "/"
                            : baseUrl + "/" + dirName + "/";
                    List<SongInfo> dirSongs = fetchSubdirectorySongs(subUrl, bookName, dirName);
                    allSongs.addAll(dirSongs);
                }
                Log.d(TAG, "Total songs found: " + allSongs.size());
                callback.onSuccess(allSongs);

            } catch (Exception e) {
                Log.e(TAG, "Failed to list songs", e);
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    /**
     * The catalog is replaced only in onSuccess, which runs on the listSongs worker thread, so a
     * failed listing leaves the stored catalog untouched. A successful but empty listing still
     * clears it.
     */
    public void syncCatalog(CatalogSyncCallback callback) {
        listSongs(new ListSongsCallback() {
            @Override
            public void onSuccess(List<SongInfo> songs) {
                DbHelper db = DbHelper.getInstance(S3DownloadManager.this.context);

                List<DbHelper.CatalogEntry> entries = new ArrayList<>();
                for (SongInfo song : songs) {
                    DbHelper.CatalogEntry entry = new DbHelper.CatalogEntry();
                    entry.bookName = song.bookName;
                    entry.serverDir = song.serverDir;
                    // fileName 去掉 .pdf 后缀
                    String fileName = song.fileName;
                    // The suffix test ignores case, so "Song.PDF" is stored as "Song".
                    if (fileName != null && fileName.toLowerCase().endsWith(".pdf")) {
                        fileName = fileName.substring(0, fileName.length() - 4);
                    }
                    entry.fileName = fileName;
                    entry.serverKey = song.key;
                    entry.fileSize = song.size;
                    // Catalog rows start without an audio flag; the listing itself never looks for
                    // .mp3 files.
                    entry.hasMp3 = false;
                    entries.add(entry);
                }

                // Clearing first makes the saved entries the whole catalog, with no rows kept from
                // an earlier sync.
                db.clearCatalog();
                db.saveCatalogEntries(entries);
                // The merged book lists are rebuilt from the new catalog on their next load.
                FileUtil.invalidateCache();

                Log.d(TAG, "Catalog synced: " + entries.size() + " entries");
                callback.onSuccess(entries.size());
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * 下载并解析 mapping.txt 文件，建立目录名到显示名的映射
     */
    private Map<String, String> downloadMappingFile(String baseUrl) {
        // Maps server folder to display name. Each line reads "BookName:folder" and is split at
        // its first colon, so "Hymns: book1" maps book1 to Hymns. Blank lines, lines starting with
        // "#", and lines with no colon or a leading colon are skipped. A repeated folder keeps the
        // last name. Any error returns what was parsed so far, which is usually an empty map.
        Map<String, String> mapping = new HashMap<>();
        try {
            String mappingUrl = baseUrl.endsWith("/")
                    ? baseUrl + "mapping.txt"
                    : baseUrl + "/mapping.txt";
            URL url = new URL(mappingUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            applyUserAgent(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            int responseCode = conn.getResponseCode();

            // Only one authenticated retry is made; a second 401 falls into the non-200 branch
            // below and yields an empty map.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
                conn.disconnect();

                String authHeader = null;
                if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Digest")) {
                    Map<String, String> params = parseDigestParams(wwwAuthenticate);
                    authHeader = buildDigestAuthHeader("GET", mappingUrl, params);
                } else if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Basic")) {
                    authHeader = getBasicAuthHeader();
                }

                // An unknown or absent scheme leaves authHeader null, so the first 401 connection
                // stays in use and is reported as a failure below.
                if (authHeader != null) {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    applyUserAgent(conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("Authorization", authHeader);
                    responseCode = conn.getResponseCode();
                }
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(conn.getInputStream());
                conn.disconnect();

                Log.d(TAG, "mapping.txt content:\n" + response);

                // Splitting on "\n" and then trimming also removes the "\r" left by CRLF line
                // endings.
                String[] lines = response.split("\\n");
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;

                    int colonPos = line.indexOf(':');
                    if (colonPos > 0) {
                        String bookName = line.substring(0, colonPos).trim();
                        String dirName = line.substring(colonPos + 1).trim();
                        mapping.put(dirName, bookName);
                        Log.d(TAG, "Loaded mapping: " + dirName + " -> " + bookName);
                    }
                }
            } else {
                Log.w(TAG, "Failed to download mapping.txt, code: " + responseCode);
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error downloading mapping.txt", e);
        }
        return mapping;
    }

    /**
     * Downloads one song into localDir/relativePath through a ".tmp" sibling, reporting progress,
     * and skips the network when a local file of exactly song.size bytes already exists. Every
     * error, including an unsupported auth scheme or a non-200 reply, reaches onFailure on the
     * worker thread.
     */
    public void downloadSong(SongInfo song, DownloadCallback callback) {
        if (!isConfigured()) {
            callback.onFailure("WebDAV not configured");
            return;
        }

        new Thread(() -> {
            try {
                File localDir = getLocalSongsDir();
                File localFile = new File(localDir, song.relativePath);
                // This rejects relative paths that leave the songs folder after canonicalisation,
                // such as "../x.pdf", before anything is created or written.
                if (!isInsideDir(localDir, localFile)) {
                    throw new IOException("Invalid local path: " + song.relativePath);
                }
                File parentDir = localFile.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // The size comparison is the only check that the existing file is complete.
                if (localFile.exists() && localFile.length() == song.size) {
                    callback.onSuccess(localFile.getAbsolutePath());
                    return;
                }

                String baseUrl = getBaseUrl();
                // Listed keys start with "/", as in downloadSingleFile.
                String downloadUrl = baseUrl + song.key;
                Log.d(TAG, "Downloading: " + downloadUrl);

                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                applyUserAgent(conn);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                // Redirects are followed within the same protocol by HttpURLConnection, so a
                // redirected file is still read from this connection.
                conn.setInstanceFollowRedirects(true);

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
                    Log.d(TAG, "Download WWW-Authenticate: " + wwwAuthenticate);
                    conn.disconnect();

                    // Unlike downloadMappingFile, an unknown scheme throws here, so the failure
                    // names the challenge that was received.
                    String authHeader;
                    if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Digest")) {
                        Map<String, String> digestParams = parseDigestParams(wwwAuthenticate);
                        authHeader = buildDigestAuthHeader("GET", downloadUrl, digestParams);
                        Log.d(TAG, "Using Digest Auth for download");
                    } else if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Basic")) {
                        authHeader = getBasicAuthHeader();
                        Log.d(TAG, "Using Basic Auth for download");
                    } else {
                        throw new IOException("Unsupported auth type: " + wwwAuthenticate);
                    }

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    applyUserAgent(conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("Authorization", authHeader);
                    responseCode = conn.getResponseCode();
                    Log.d(TAG, "Download authenticated response code: " + responseCode);
                }

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // readStream returns "" for a null error stream, and the message keeps at most
                    // the first 300 characters of the body.
                    String errBody = readStream(conn.getErrorStream());
                    conn.disconnect();
                    throw new IOException("Download failed HTTP " + responseCode + ": " + errBody.substring(0, Math.min(300, errBody.length())));
                }

                // getContentLength is -1 when the length is unknown or exceeds an int, and in that
                // case no progress is reported.
                long contentLength = conn.getContentLength();
                Log.d(TAG, "Download size: " + contentLength + " bytes");

                // This temp file is truncated and written from the start here, unlike the resuming
                // path in downloadSingleFile.
                File tempFile = new File(localFile.getAbsolutePath() + ".tmp");
                try (InputStream input = conn.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    long totalBytesRead = 0;
                    int bytesRead;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        if (contentLength > 0) {
                            // The multiplication is done in long before dividing; for example,
                            // 4096 bytes read of 8192 gives 50.
                            int progress = (int) ((totalBytesRead * 100) / contentLength);
                            callback.onProgress(progress);
                        }
                    }
                } finally {
                    conn.disconnect();
                }

                // The file appears under its final name only after the stream has been fully
                // copied, so an interrupted copy never leaves a partial file at localFile.
                if (tempFile.exists()) {
                    tempFile.renameTo(localFile);
                }

                Log.d(TAG, "Download complete: " + localFile.getAbsolutePath());
                callback.onSuccess(localFile.getAbsolutePath());

            } catch (Exception e) {
                Log.e(TAG, "Download failed", e);
                callback.onFailure(e.getMessage());
            }
        }).start();
    }

    /**
     * Fetches songs one after another on a single thread. Only the PDF results are counted. After
     * each PDF, a same-named .mp3 is also tried, and its result is ignored.
     */
    public void downloadAllSongs(List<SongInfo> songs, BatchDownloadCallback callback) {
        if (!isConfigured()) {
            callback.onError("WebDAV not configured");
            return;
        }

        new Thread(() -> {
            int successCount = 0;
            int failCount = 0;
            int total = songs.size();

            for (int i = 0; i < total; i++) {
                SongInfo song = songs.get(i);
                String displayName = song.bookName + "/" + song.fileName;

                Log.d(TAG, "Downloading [" + (i + 1) + "/" + total + "] " + displayName);
                // Progress is reported before each fetch, so the last report, total of total,
                // arrives while that item is still downloading.
                callback.onProgress(i + 1, total, displayName);

                boolean success = downloadSingleFile(song.key, song.relativePath);
                if (success) {
                    successCount++;
                } else {
                    failCount++;
                }
                // 同时尝试下载同名 .mp3（不影响成功/失败统计）
                String mp3Key = song.key.replaceAll("(?i)\\.pdf$", ".mp3");
                String mp3Rel = song.relativePath.replaceAll("(?i)\\.pdf$", ".mp3");
                downloadSingleFile(mp3Key, mp3Rel);
            }

            Log.d(TAG, "Batch download complete: success=" + successCount + ", fail=" + failCount);
            callback.onComplete(successCount, failCount);
        }).start();
    }

    /**
     * Public synchronous entry point; it blocks on the network, so callers must run it off the
     * main thread.
     */
    public boolean downloadFile(String key, String relativePath) {
        return downloadSingleFile(key, relativePath);
    }

    /**
     * Synchronous download that returns true or false and never throws. It treats any existing
     * local file as done, whatever its size, and resumes an earlier partial download from its
     * ".tmp" file with a Range request.
     */
    private boolean downloadSingleFile(String key, String relativePath) {
        try {
            File localDir = getLocalSongsDir();
            File localFile = new File(localDir, relativePath);
            if (!isInsideDir(localDir, localFile)) {
                Log.w(TAG, "Invalid local path: " + relativePath);
                return false;
            }

            if (localFile.exists()) {
                Log.d(TAG, "File already exists, skip: " + relativePath);
                return true;
            }

            File parentDir = localFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            String baseUrl = getBaseUrl();
            String downloadUrl = baseUrl + key;
            Log.d(TAG, "Download file: " + downloadUrl);

            // 临时文件支持断点续传
            File tempFile = new File(localFile.getAbsolutePath() + ".tmp");
            // The length of an earlier partial file is where the resumed request starts.
            long existingBytes = tempFile.exists() ? tempFile.length() : 0;

            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            applyUserAgent(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            if (existingBytes > 0) {
                // With 1000 bytes already saved, this asks for "bytes=1000-", the rest of the
                // file.
                conn.setRequestProperty("Range", "bytes=" + existingBytes + "-");
            }

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
                conn.disconnect();

                String authHeader = null;
                if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Digest")) {
                    Map<String, String> digestParams = parseDigestParams(wwwAuthenticate);
                    authHeader = buildDigestAuthHeader("GET", downloadUrl, digestParams);
                } else if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Basic")) {
                    authHeader = getBasicAuthHeader();
                }

                if (authHeader != null) {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    applyUserAgent(conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(true);
                    // The retry uses a new connection, so the Range header must be set on it
                    // again.
                    if (existingBytes > 0) {
                        conn.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                    }
                    conn.setRequestProperty("Authorization", authHeader);
                    responseCode = conn.getResponseCode();
                }
            }

            // A 206 reply carries only the requested tail, so the output appends to the existing
            // partial file.
            boolean append = (responseCode == HttpURLConnection.HTTP_PARTIAL);
            // An error answer keeps the partial file for the next resume.
            if (!append && existingBytes > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                // A 200 reply to a Range request carries the whole file, so the old partial data
                // is discarded and the file is written from the start.
                tempFile.delete();
            }

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                Log.w(TAG, "Download failed: " + downloadUrl + " -> HTTP " + responseCode);
                conn.disconnect();
                return false;
            }

            try (InputStream input = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(tempFile, append)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                conn.disconnect();
            }

            // The final name is used only after the whole body has been written to the temp file.
            if (tempFile.exists()) {
                tempFile.renameTo(localFile);
            }

            Log.d(TAG, "Downloaded: " + relativePath);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Download file error: " + relativePath, e);
            return false;
        }
    }

    /**
     * 通过 PROPFIND（Depth:1）枚举子目录下 PDF，无结果则回退到 GET+HTML 目录列表解析。
     */
    private List<SongInfo> fetchSubdirectorySongs(String subUrl, String bookName, String serverDir) {
        // Any PROPFIND result that is empty, whether from an error or from a folder with no PDFs,
        // leads to the HTML fallback.
        List<SongInfo> songs = new ArrayList<>();
        try {
            Log.d(TAG, "Fetching subdir: " + subUrl);
            List<SongInfo> propfindSongs = fetchViaPropfind(subUrl, bookName, serverDir);
            if (!propfindSongs.isEmpty()) {
                Log.d(TAG, "  -> PROPFIND 命中 " + propfindSongs.size() + " 首 (" + bookName + ")");
                return propfindSongs;
            }
            Log.d(TAG, "PROPFIND 无结果，回退 GET+HTML: " + subUrl);
            List<SongInfo> htmlSongs = fetchViaHtml(subUrl, bookName, serverDir);
            Log.d(TAG, "  -> GET+HTML 命中 " + htmlSongs.size() + " 首 (" + bookName + ")");
            return htmlSongs;
        } catch (Exception e) {
            Log.e(TAG, "Fetch subdir error: " + subUrl, e);
        }
        return songs;
    }

    /**
     * GET+HTML 目录列表解析（作为 PROPFIND 的回退）。
     */
    private List<SongInfo> fetchViaHtml(String subUrl, String bookName, String serverDir) {
        // Each call fetches one index page, authenticates once on a 401, and follows folder links
        // that lie strictly below subUrl. Every level of recursion makes its own request and its
        // own authentication round. Errors are logged, and the songs collected so far are
        // returned.
        List<SongInfo> songs = new ArrayList<>();
        try {
            URL url = new URL(subUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            applyUserAgent(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
                conn.disconnect();

                String authHeader;
                if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Digest")) {
                    Map<String, String> digestParams = parseDigestParams(wwwAuthenticate);
                    authHeader = buildDigestAuthHeader("GET", subUrl, digestParams);
                } else if (wwwAuthenticate != null && wwwAuthenticate.startsWith("Basic")) {
                    authHeader = getBasicAuthHeader();
                } else {
                    throw new IOException("Unsupported auth type: " + wwwAuthenticate);
                }

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                applyUserAgent(conn);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Authorization", authHeader);
                responseCode = conn.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(conn.getInputStream());
                conn.disconnect();

                // Every double-quoted href attribute in the page is taken as a link, whatever
                // element it appears on.
                Pattern pattern = Pattern.compile("href=\"([^\"]+)\"");
                Matcher matcher = pattern.matcher(response);
                // basePath is the endpoint's own path, which processHref strips so that keys are
                // relative to the endpoint.
                String basePath = extractServerPath(getBaseUrl());

                while (matcher.find()) {
                    String href = matcher.group(1);
                    // Parent and self links, and query links such as column-sort links, are
                    // skipped before decoding.
                    if (href.equals("..") || href.equals(".") || href.startsWith("?")) continue;

                    // Decoding gives the readable name used for the suffix and folder tests; for
                    // example, "a%20b.pdf" becomes "a b.pdf".
                    String decodedName = URLDecoder.decode(href, "UTF-8");
                    String fileName;
                    if (decodedName.contains("/")) {
                        fileName = decodedName.substring(decodedName.lastIndexOf("/") + 1);
                    } else {
                        fileName = decodedName;
                    }

                    // The link is resolved against this listing, so relative and absolute hrefs
                    // name the same resource.
                    URL target = new URL(url, href);
                    if (fileName.toLowerCase().endsWith(".pdf")) {
                        // 构建 key：与 PROPFIND 相同，取编码后的路径并去掉下载源的路径前缀
                        processHref(target.getPath(), basePath, bookName, serverDir, songs);
                    } else if (decodedName.endsWith("/")) {
                        // Only folders below this one are followed; the parent links back here.
                        String sub = target.toString();
                        if (sub.startsWith(subUrl) && sub.length() > subUrl.length()) {
                            // Nested folders keep the same bookName and serverDir, and processHref
                            // builds relativePath from the file name alone, so PDFs at any depth
                            // are stored directly under this book's local folder.
                            songs.addAll(fetchViaHtml(sub, bookName, serverDir));
                        }
                    }
                }
            } else {
                Log.e(TAG, "Failed to fetch subdir(HTML): " + subUrl + ", code: " + responseCode);
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Fetch subdir(HTML) error: " + subUrl, e);
        }
        return songs;
    }

    /**
     * PROPFIND（Depth:1）枚举目录下所有条目（子目录 + 文件）。
     * 兼容 Digest Auth（复用 downloadMappingFile 的握手模式）：
     * 1) 首次 PROPFIND（已配置凭证时带 Basic Authorization）
     * 2) 收到 401 → 解析 WWW-Authenticate → 带凭证重试
     * 3) 解析 207/200 XML 中所有 href 条目
     */
    private List<SongInfo> fetchViaPropfind(String subUrl, String bookName, String serverDir) {
        // Returns an empty list on any failure, which tells fetchSubdirectorySongs to try the HTML
        // listing instead.
        List<SongInfo> songs = new ArrayList<>();
        try {
            String basePath = extractServerPath(getBaseUrl());
            URL url = new URL(subUrl);
            HttpURLConnection conn = openPropfind(url, null);
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
                conn.disconnect();
                // The Digest hash must name the PROPFIND method, because that is the method the
                // retried request uses.
                String authHeader = buildAuthHeader(wwwAuthenticate, "PROPFIND", subUrl);
                if (authHeader != null) {
                    conn = openPropfind(url, authHeader);
                    responseCode = conn.getResponseCode();
                }
            }

            // 207 Multi-Status has no constant in HttpURLConnection, so it is written as a
            // literal; a plain 200 is also accepted.
            if (responseCode == 207 || responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(conn.getInputStream());
                conn.disconnect();
                songs = parsePropfindXml(response, basePath, bookName, serverDir);
            } else {
                Log.w(TAG, "PROPFIND failed: " + subUrl + " -> " + responseCode);
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "PROPFIND error: " + subUrl, e);
        }
        return songs;
    }

    /**
     * 设置 HttpURLConnection 请求方法（如 PROPFIND 等非标准动词）。
     * 直设抛出 ProtocolException 时，改用反射写入实际连接对象（或其 delegate）的 method 字段。
     */
    private static void setRequestMethod(HttpURLConnection conn, String method) throws IOException {
        try {
            conn.setRequestMethod(method);
            return;
        } catch (ProtocolException pe) {
            Log.d(TAG, "setRequestMethod(" + method + ") 直设被拒，尝试反射绕过: " + conn.getClass().getName());
        }
        try {
            // 先找 delegate，再从具体类找 method 字段。
            HttpURLConnection delegate = conn;
            Class<?> t = conn.getClass();
            Field delegateField = null;
            // Both searches walk up the superclass chain, because getDeclaredField sees only the
            // fields declared by one class.
            while (t != null) {
                try {
                    delegateField = t.getDeclaredField("delegate");
                    break;
                } catch (NoSuchFieldException e) {
                    t = t.getSuperclass();
                }
            }
            if (delegateField != null) {
                delegateField.setAccessible(true);
                Object d = delegateField.get(conn);
                if (d instanceof HttpURLConnection) delegate = (HttpURLConnection) d;
            }
            t = delegate.getClass();
            Field f = null;
            while (t != null) {
                try {
                    f = t.getDeclaredField("method");
                    break;
                } catch (NoSuchFieldException e) {
                    t = t.getSuperclass();
                }
            }
            if (f == null) {
                throw new IOException("找不到 method 字段，无法发送 " + method);
            }
            f.setAccessible(true);
            f.set(delegate, method);
            Log.d(TAG, "反射设置 method=" + method + " 成功 (target=" + delegate.getClass().getName() + ")");
        } catch (Exception ex) {
            throw new IOException("反射设置 " + method + " 失败: " + ex, ex);
        }
    }

    /**
     * Request headers and the method must all be set before getOutputStream, because that call
     * opens the connection. Depth 1 limits the reply to the folder and its direct children. The
     * body asks only for the href property. Without an explicit header, Basic credentials are sent
     * up front whenever credentials are configured.
     */
    private HttpURLConnection openPropfind(URL url, String authHeader) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setRequestMethod(conn, "PROPFIND");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Depth", "1");
        conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
        applyUserAgent(conn);
        if (authHeader != null && !authHeader.isEmpty()) {
            conn.setRequestProperty("Authorization", authHeader);
        } else if (isConfigured()) {
            conn.setRequestProperty("Authorization", getBasicAuthHeader());
        }
        conn.setDoOutput(true);
        String propfindBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<propfind xmlns=\"DAV:\"><prop><href/></prop></propfind>";
        try (OutputStream os = conn.getOutputStream()) {
            os.write(propfindBody.getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    /**
     * Returns null for a missing or unknown scheme, which makes the caller keep the first reply.
     */
    private String buildAuthHeader(String wwwAuthenticate, String method, String url) throws Exception {
        if (wwwAuthenticate == null) return null;
        if (wwwAuthenticate.startsWith("Digest")) {
            return buildDigestAuthHeader(method, url, parseDigestParams(wwwAuthenticate));
        }
        if (wwwAuthenticate.startsWith("Basic")) {
            return getBasicAuthHeader();
        }
        return null;
    }

    /**
     * 从完整 URL 中提取服务器根路径前缀（用于把 PROPFIND 返回的绝对 href 裁成相对 key）。
     * 例：http://dav.example/songs → "/songs"；http://dav.example → ""
     */
    private String extractServerPath(String url) {
        int pathStart = url.indexOf("/", url.indexOf("://") + 3);
        return pathStart >= 0 ? url.substring(pathStart) : "";
    }

    /**
     * 解析 PROPFIND 207 Multi-Status XML，提取所有 PDF 资源条目。
     * 只识别含 &lt;href&gt; 的 response 块；目录（以 / 结尾）跳过。
     */
    private List<SongInfo> parsePropfindXml(String xml, String basePath, String bookName, String serverDir) {
        // Tag names are compared by lowercased suffix, so a bare name, a prefixed one such as
        // D:href, or a case variant all match. A parse error keeps the songs found before it.
        List<SongInfo> songs = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            String currentHref = null;

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag != null && tag.toLowerCase().endsWith("href")
                            && (currentHref == null || currentHref.isEmpty())) {
                        // nextText consumes through the closing tag. A response's first href names
                        // the resource; later ones, such as the href property that a server echoes
                        // back in a propstat, are skipped. It is handled when that response closes.
                        currentHref = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    // A response is handled only when it closes, so each response block yields at
                    // most one href. currentHref is then reset so that the next block can capture
                    // its own.
                    if (tag != null && tag.toLowerCase().endsWith("response")
                            && currentHref != null && !currentHref.isEmpty()) {
                        processHref(currentHref, basePath, bookName, serverDir, songs);
                        currentHref = null;
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parsePropfindXml error", e);
        }
        return songs;
    }

    /**
     * 处理单个 &lt;href&gt; 条目：判断是否 PDF 资源文件，生成 SongInfo。
     */
    private void processHref(String href, String basePath, String bookName, String serverDir, List<SongInfo> songs) {
        try {
            // 1. 绝对 URL → 提取 path
            String path = href;
            // The "http" prefix test also covers https; relative hrefs are already paths and are
            // used as they are.
            if (href.startsWith("http")) {
                path = new URL(href).getPath();
            }
            // 2. 跳过目录
            if (path.endsWith("/")) return;

            // 3. 提取文件名
            String fileName;
            if (path.contains("/")) {
                fileName = path.substring(path.lastIndexOf("/") + 1);
            } else {
                fileName = path;
            }
            // A name that cannot be decoded keeps its raw encoded form.
            try {
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (Exception ignored) {}

            if (!fileName.toLowerCase().endsWith(".pdf")) return;

            // 4. 剥离 basePath 得到相对 key（例：/songs/book1/a.pdf → /book1/a.pdf）
            String key;
            // The prefix is stripped only when the path starts with it; otherwise the full path
            // becomes the key.
            if (basePath != null && !basePath.isEmpty() && path.startsWith(basePath)) {
                key = path.substring(basePath.length());
            } else {
                key = path;
            }
            if (!key.startsWith("/")) key = "/" + key;

            // 5. 对 key 中非 ASCII 部分进行 URL 编码（href 不含 %，直接拼会 URL 非法）
            if (key.matches(".*[^\\x00-\\x7F].*") && !key.contains("%")) {
                String[] parts = key.split("/");
                StringBuilder encoded = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) encoded.append("/");
                    try {
                        encoded.append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
                    } catch (Exception e) {
                        encoded.append(parts[i]);
                    }
                }
                key = encoded.toString();
            } else {
                // Keys that are already encoded, or are plain ASCII, have only their spaces
                // escaped.
                key = key.replace(" ", "%20");
            }

            SongInfo song = new SongInfo();
            song.key = key;
            song.fileName = fileName;
            song.relativePath = bookName + "/" + fileName;
            song.size = 0; // PROPFIND 只请求了 href，不含文件大小
            song.bookName = bookName;
            song.serverDir = serverDir;
            songs.add(song);
            Log.d(TAG, "PROPFIND song: " + fileName + " | key=" + key);
        } catch (Exception e) {
            Log.e(TAG, "processHref error: " + href, e);
        }
    }

    /**
     * Reads the whole stream into memory, closes it, and decodes it. A declared GBK-family charset
     * selects GBK. Otherwise UTF-8 is used unless it produces replacement characters, in which
     * case GBK is used. A null stream or any error gives "".
     */
    private String readStream(InputStream is) {
        if (is == null) return "";
        try {
            // 1) 先读取原始字节到内存
            ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                bufOut.write(buf, 0, len);
            }
            is.close();
            byte[] raw = bufOut.toByteArray();

            // 2) 从原始字节中提取 charset 声明（用 ISO-8859-1 安全解码查找）
            String probe = new String(raw, "ISO-8859-1");
            // Only the first "charset=" anywhere in the body is used, quoted or not, up to a
            // quote, space or semicolon.
            Pattern cs = Pattern.compile("charset\\s*=\\s*[\"']?([^\"'\\s;]+)", Pattern.CASE_INSENSITIVE);
            Matcher m = cs.matcher(probe);
            String declared = null;
            if (m.find()) {
                declared = m.group(1).toLowerCase();
                Log.d(TAG, "Declared charset: " + declared);
            }

            // 3) 按声明或默认 UTF-8 解码，并校验
            String utf8 = new String(raw, StandardCharsets.UTF_8);
            // Substring tests accept names such as "gb2312" or "gb18030", and all of them are
            // decoded with the GBK charset.
            if (declared != null && (declared.contains("gbk") || declared.contains("gb2312") || declared.contains("gb18030"))) {
                Log.d(TAG, "Using GBK encoding based on charset declaration");
                return new String(raw, "GBK");
            }

            // 兜底：如果 UTF-8 解码有乱码替换字符，则尝试 GBK
            if (utf8.contains("\uFFFD")) {
                Log.d(TAG, "Invalid UTF-8, falling back to GBK");
                return new String(raw, "GBK");
            }

            return utf8;
        } catch (Exception e) {
            Log.e(TAG, "readStream error", e);
            return "";
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The appended
     * separator stops a sibling such as ".../PDF歌本2" from matching the base ".../PDF歌本". The
     * folder itself does not count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public File getLocalSongsDir() {
        // Songs are kept in a "PDF歌本" folder in the shared Documents directory, which is created
        // on first use and again whenever it is found missing.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "PDF歌本");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns true only when an active network exists, is connected, and is of the Wi-Fi type;
        // with no active network the result is false.
        return activeNetwork != null && activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
