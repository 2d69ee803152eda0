/*
 * Downloads songbook PDFs and their matching MP3 recordings into a per-book folder under the
 * shared Documents directory, records each song's state in the database and reports events to
 * registered listeners. One shared instance queues all work on a pool of three threads. Single and
 * batch downloads fetch the PDF with downloadFile and then the recording with downloadMp3, while
 * the MP3-only paths call downloadMp3 alone. Both fetchers join the base URL with the song's
 * server key, look the key up in the book's catalog by leading number when it is missing, and
 * retry once after a 401 when the server names Digest or Basic. Every task shares the running
 * counter and the stop flag; the flag is checked when a batch task starts and between buffers of a
 * PDF transfer.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 歌曲下载管理器
 * 
 * 功能：
 * - 单首下载
 * - 批量下载（整本/全部）
 * - 下载进度回调
 * - WiFi 网络检测
 * - 后台下载
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Created lazily under getInstance's lock and kept for the life of the process.
     */
    private static DownloadManager instance;
    
    /**
     * Always the application context, as set by getInstance, so the manager holds no Activity;
     * used for the database and the connectivity service.
     */
    private Context context;
    /**
     * Three worker threads; further tasks wait in the pool's queue and run in submission order as
     * threads free up.
     */
    private ExecutorService downloadExecutor;
    /**
     * Supplies the base URL, the Basic and Digest Authorization headers, the Digest challenge
     * parser and the User-Agent for both fetchers.
     */
    private S3DownloadManager s3Manager;
    
    /**
     * Counts the running single downloads and batches, so one that ends while another runs does
     * not report the manager idle. shouldStop is written and read from several pool threads, so
     * volatile keeps each write visible to the others.
     */
    private final AtomicInteger runningDownloads = new AtomicInteger();
    private volatile boolean shouldStop = false;
    
    // 监听器列表
    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    
    /**
     * 下载状态监听器
     */
    public interface DownloadListener {
        /**
         * Every callback runs on a download pool thread, so with three workers, calls for
         * different songs can arrive at the same time and off the main thread.
         */
        void onDownloadStarted(Song song);
        void onDownloadProgress(Song song, int progress); // 0-100
        void onDownloadCompleted(Song song, File file);
        void onDownloadFailed(Song song, String error);
        /**
         * Called once per batch, by whichever task finishes last; the two counts can add up to
         * less than the batch size when tasks were skipped after a stop.
         */
        void onBatchCompleted(int successCount, int failCount);
    }
    
    /**
     * Private, so getInstance is the only way to build the manager and its pool.
     */
    private DownloadManager(Context context) {
        this.context = context;
        this.s3Manager = new S3DownloadManager(context);
        // 下载线程池（最多 3 个并发）
        this.downloadExecutor = Executors.newFixedThreadPool(3);
    }
    
    /**
     * Only the first caller's context is used; later calls ignore their argument and return the
     * existing instance.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * 添加下载监听器
     */
    public void addListener(DownloadListener listener) {
        // The list allows duplicates, so a listener added twice is called twice, and one
        // removeListener call removes only one of its entries.
        listeners.add(listener);
    }
    
    /**
     * 移除下载监听器
     */
    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * 是否正在下载
     */
    public boolean isDownloading() {
        // A batch counts from the moment it is queued, but a single download counts only once a
        // pool thread has started it, so this can read false while such a task still waits in the
        // queue.
        return runningDownloads.get() > 0;
    }
    
    /**
     * 检查是否 WiFi 连接
     */
    public boolean isWiFiConnected() {
        // Returns false when there is no active network, and also when the active network is
        // connected but is not Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        
        return activeNetwork != null 
                && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    /**
     * 下载单首歌（同时下载 PDF 和 MP3）
     * @param song 要下载的歌曲
     */
    public void downloadSong(Song song) {
        // Skips a song already marked downloaded only if its PDF is still on disk; a marked song
        // whose file was deleted is fetched again. A skipped song gets no MP3 fill-in here;
        // downloadMp3Only does that.
        if (song == null || (song.isDownloaded() && song.getPdfFile() != null && song.getPdfFile().exists())) {
            return;
        }
        
        // Cleared when asked, as for a batch, so that a task starting later does not cancel a stop
        // that came in between.
        shouldStop = false;
        // The task increments the counter itself, so the count rises only when a thread picks the
        // task up, and the finally below always balances it.
        downloadExecutor.execute(() -> {
            // Runs on a pool thread.
            runningDownloads.incrementAndGet();
            
            // Listeners hear of the start before the database row turns to downloading.
            notifyStarted(song);
            
            // 标记为下载中
            DbHelper dbHelper = DbHelper.getInstance(context);
            // Rows are keyed by book name plus file name; the same pair is used for every later
            // status update of this song.
            dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                    "downloading", null);
            
            try {
                // 1. 下载 PDF
                File pdfFile = downloadFile(song);
                
                // downloadFile returns null when stopAll cut the transfer short, so a stopped
                // download ends in the failure branch with its partial .tmp left for a later
                // resume.
                if (pdfFile != null && pdfFile.exists()) {
                    song.setLocalPdfPath(pdfFile.getAbsolutePath());
                    song.setDownloaded(true);
                    
                    // 2. 自动下载 MP3（失败不影响整体结果）
                    downloadMp3(song);
                    
                    // 3. 更新数据库
                    dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                            "downloaded", pdfFile.getAbsolutePath());
                    
                    // 4. 使 FileUtil 缓存失效
                    FileUtil.invalidateCache();
                    
                    notifyCompleted(song, pdfFile);
                } else {
                    // Thrown here so a missing file is handled by the same catch, database update
                    // and failure event as a network or HTTP error.
                    throw new Exception("Download failed");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Download failed: " + song.getFileName(), e);
                
                // 标记为失败
                dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                        "failed", null);
                
                // The message is what downloadFile threw, for example "HTTP 404", the
                // no-server-path text, or "Download failed" from above.
                notifyFailed(song, e.getMessage());
            } finally {
                runningDownloads.decrementAndGet();
            }
        });
    }
    
    /**
     * 批量下载歌曲（同时下载 PDF 和 MP3）
     * @param songs 歌曲列表
     */
    public void downloadBatch(List<Song> songs, boolean userInitiated) {
        // A null or empty list returns before the counter rises, so no onBatchCompleted is sent
        // for it.
        if (songs == null || songs.isEmpty()) {
            return;
        }
        
        shouldStop = false;
        // One count for the whole batch, taken on the caller's thread before any task is queued;
        // only the task that brings remaining to zero releases it.
        runningDownloads.incrementAndGet();
        
        final int total = songs.size();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failCount = new AtomicInteger(0);
        // Starts at the list size and drops once per task in the finally, whether the song
        // succeeded, failed or was skipped. If stopAll runs before any task starts, every task
        // returns at the check and listeners receive onBatchCompleted(0, 0).
        final AtomicInteger remaining = new AtomicInteger(total);
        
        for (Song song : songs) {
            downloadExecutor.execute(() -> {
                try {
                    // Checked only as a task begins; a task already transferring a PDF sees the
                    // flag inside downloadFile, gets null and is counted as a failure.
                    if (shouldStop) {
                        Log.d(TAG, "Download batch stopped");
                        return;
                    }
                    
                    // PDF 已存在 → 只补下 MP3，跳过 PDF 下载
                    if (song.getPdfFile() != null && song.getPdfFile().exists()) {
                        // Both files present: counted as success with a completion event but no
                        // start event and no database write.
                        if (song.hasMp3()) {
                            // PDF 和 MP3 都有了
                            successCount.incrementAndGet();
                            notifyCompleted(song, song.getPdfFile());
                            return;
                        }
                        
                        // 缺 MP3 → 补下
                        notifyStarted(song);
                        DbHelper dbHelper = DbHelper.getInstance(context);
                        dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                "downloading", null);
                        try {
                            // downloadMp3 logs and swallows its own errors, so a missing recording
                            // still reaches the downloaded update; only the later steps of this
                            // block can reach the catch.
                            downloadMp3(song);
                            dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                    "downloaded", song.getPdfFile().getAbsolutePath());
                            FileUtil.invalidateCache();
                            notifyCompleted(song, song.getPdfFile());
                            successCount.incrementAndGet();
                        } catch (Exception e) {
                            Log.e(TAG, "Batch 补下 MP3 失败: " + song.getFileName(), e);
                            dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                    "failed", null);
                            notifyFailed(song, e.getMessage());
                            failCount.incrementAndGet();
                        }
                        // Leaves the task here so the full download below is not attempted; the
                        // finally still runs and decrements remaining.
                        return;
                    }
                    
                    // PDF 不存在 → 完整下载 PDF + MP3
                    notifyStarted(song);
                    DbHelper dbHelper = DbHelper.getInstance(context);
                    dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                            "downloading", null);
                    
                    try {
                        // downloadFile returns the existing .pdf at once when the cleaned file
                        // name is already on disk, so no request is made in that case.
                        File pdfFile = downloadFile(song);
                        
                        if (pdfFile != null && pdfFile.exists()) {
                            song.setLocalPdfPath(pdfFile.getAbsolutePath());
                            song.setDownloaded(true);
                            
                            // 自动下载 MP3（失败不影响整体结果）
                            downloadMp3(song);
                            
                            dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                    "downloaded", pdfFile.getAbsolutePath());
                            FileUtil.invalidateCache();
                            notifyCompleted(song, pdfFile);
                            successCount.incrementAndGet();
                        } else {
                            throw new Exception("Download failed");
                        }
                        
                    } catch (Exception e) {
                        Log.e(TAG, "Batch download failed: " + song.getFileName(), e);
                        dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                "failed", null);
                        notifyFailed(song, e.getMessage());
                        failCount.incrementAndGet();
                    }
                } finally {
                    // 无论成功失败或跳过，都要更新计数器
                    if (remaining.decrementAndGet() == 0) {
                        runningDownloads.decrementAndGet();
                        notifyBatchCompleted(successCount.get(), failCount.get());
                    }
                }
            });
        }
    }
    
    /**
     * 停止所有下载
     */
    public void stopAll() {
        // Only sets a flag. downloadFile checks it between buffers, but downloadMp3 never does.
        // The next call to downloadSong, downloadMp3Only or a batch clears it.
        shouldStop = true;
    }
    
    /**
     * 实际执行文件下载（支持 Basic/Digest 认证和断点续传）
     */
    private File downloadFile(Song song) throws Exception {
        // 确定保存路径
        File rootDir = getLocalSongsDir();
        // Each book gets its own folder, named by the book name, under the songs root.
        File bookDir = new File(rootDir, song.getBookName());
        if (!bookDir.exists()) {
            bookDir.mkdirs();
        }
        
        // 清理文件名：去掉 .pdf 后缀，避免重复
        String rawFileName = song.getFileName();
        // A trailing .pdf in any case is stripped so it is not doubled: "012 Grace.PDF" becomes
        // "012 Grace" and then "012 Grace.pdf". downloadMp3 uses the same rule for the .mp3 beside
        // it.
        if (rawFileName != null && rawFileName.toLowerCase().endsWith(".pdf")) {
            rawFileName = rawFileName.substring(0, rawFileName.length() - 4);
        }
        File outputFile = new File(bookDir, rawFileName + ".pdf");
        
        // 如果文件已存在，直接返回
        if (outputFile.exists()) {
            // Only the final renamed file short-circuits here; a leftover .tmp does not, and is
            // resumed below instead.
            return outputFile;
        }
        
        // 建立下载连接（使用 S3DownloadManager 的认证信息）
        String baseUrl = s3Manager.getBaseUrl();
        String serverPath = song.getServerKey();
        
        if (serverPath == null || serverPath.isEmpty()) {
            Log.d(TAG, "serverKey is null, trying to find from catalog");
            // 尝试从目录查询 serverKey
            DbHelper dbHelper = DbHelper.getInstance(context);
            // The first catalog entry whose leading number matches the song's wins, and the key is
            // written back onto the song so downloadMp3 and later calls skip this lookup.
            List<DbHelper.CatalogEntry> entries = dbHelper.getCatalogForBook(song.getBookName());
            for (DbHelper.CatalogEntry entry : entries) {
                // The regex keeps up to four leading digits: "0123 Hymn.pdf" gives "0123" and
                // "12345 x" gives "1234". A name without leading digits stays whole and must match
                // exactly, and because strings are compared, "0123" does not match "123".
                String entryNumber = entry.fileName.replaceAll("^([0-9]{1,4}).*", "$1");
                String songNumber = song.getFileName().replaceAll("^([0-9]{1,4}).*", "$1");
                if (entryNumber.equals(songNumber)) {
                    serverPath = entry.serverKey;
                    song.setServerKey(serverPath);
                    Log.d(TAG, "Found serverKey from catalog: " + serverPath);
                    break;
                }
            }
        }
        
        if (serverPath == null || serverPath.isEmpty()) {
            throw new Exception("无法找到歌曲的服务器路径: " + song.getBookName() + "/" + song.getFileName());
        }
        
        // The two parts are joined as they are, so the separating slash has to come from the base
        // URL or the key.
        String url = baseUrl + serverPath;
        
        // 支持断点续传：检查已有的临时文件
        File tempFile = new File(outputFile.getAbsolutePath() + ".tmp");
        // The length of a leftover .tmp is the byte offset to resume from: 40,000 bytes already
        // saved give the header "Range: bytes=40000-".
        long totalDownloaded = tempFile.exists() ? tempFile.length() : 0;
        
        URL downloadUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        s3Manager.applyUserAgent(connection);
        
        // 已配置时先用 Basic Auth，401 后按服务端要求重试
        if (s3Manager.isConfigured()) {
            // Sending Basic up front saves a round trip when the server accepts it; without
            // configured credentials the first request goes out bare and relies on the 401 branch.
            connection.setRequestProperty("Authorization", s3Manager.getBasicAuthHeader());
        }
        
        // 添加 Range 头支持断点续传
        if (totalDownloaded > 0) {
            connection.setRequestProperty("Range", "bytes=" + totalDownloaded + "-");
        }
        
        int responseCode = connection.getResponseCode();
        
        // 第一次 401：可能是 Digest Auth，读取 WWW-Authenticate 后重试
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The challenge is read before disconnecting. There is only one retry: a second 401,
            // or a challenge naming neither Digest nor Basic, leaves the 401 to be thrown as an
            // HTTP error below.
            String wwwAuth = connection.getHeaderField("WWW-Authenticate");
            connection.disconnect();
            
            String authHeader = null;
            if (wwwAuth != null && wwwAuth.startsWith("Digest")) {
                Map<String, String> digestParams = s3Manager.parseDigestParams(wwwAuth);
                // The Digest response is computed for this method and the full URL, using the
                // parameters of this challenge.
                authHeader = s3Manager.buildDigestAuthHeader("GET", url, digestParams);
            } else if (wwwAuth != null && wwwAuth.startsWith("Basic")) {
                authHeader = s3Manager.getBasicAuthHeader();
            }
            
            if (authHeader != null) {
                // A fresh connection is needed because the first has already returned its
                // response; every setting, including Range, is applied again so a resume still
                // works.
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                s3Manager.applyUserAgent(connection);
                if (totalDownloaded > 0) {
                    connection.setRequestProperty("Range", "bytes=" + totalDownloaded + "-");
                }
                connection.setRequestProperty("Authorization", authHeader);
                responseCode = connection.getResponseCode();
            }
        }
        
        // 206 means the server honoured Range. A 200 answer to a ranged request carries the whole
        // file, so the old .tmp is dropped, the offset resets to 0 and the stream below opens
        // without append.
        boolean isPartial = (responseCode == HttpURLConnection.HTTP_PARTIAL);
        
        // 检查服务端是否支持断点续传（错误答复保留临时文件，下次续传）
        if (!isPartial && totalDownloaded > 0 && responseCode == HttpURLConnection.HTTP_OK) {
            // 服务端不支持续传，删除旧临时文件重新下载
            tempFile.delete();
            totalDownloaded = 0;
        }
        
        // Any other status throws and leaves the .tmp as it was, so the next attempt sends the
        // same Range again.
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            throw new Exception("HTTP " + responseCode);
        }
        
        // 获取总大小
        long totalSize;
        if (isPartial) {
            // For 206 the content length counts only the remaining bytes, so the saved offset is
            // added: 40,000 saved plus 60,000 remaining gives 100,000. An unknown length (-1) adds
            // nothing.
            long remaining = connection.getContentLength();
            totalSize = (remaining > 0 ? remaining : 0) + totalDownloaded;
        } else {
            // getContentLength gives -1 when the length is unknown, which leaves totalSize
            // non-positive and suppresses progress events for the whole transfer.
            totalSize = connection.getContentLength();
        }
        
        // 下载文件
        // Appends only for a 206 response. A 200 response truncates the .tmp and writes from byte
        // 0. The streams and the connection are closed however the loop ends.
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(tempFile, isPartial)) {
            // The stop flag is read after each read and before its write, so the bytes of that
            // read are dropped and the .tmp holds only whole writes, whose length is the next
            // resume offset.
            byte[] buffer = new byte[8192];
            int bytesRead;
            
            while ((bytesRead = input.read(buffer)) != -1) {
                if (shouldStop) {
                    return null;
                }
                
                output.write(buffer, 0, bytesRead);
                totalDownloaded += bytesRead;
                
                // 更新进度
                if (totalSize > 0) {
                    // Long arithmetic keeps the product from overflowing int: 48,192 bytes of
                    // 100,000 gives 4,819,200 / 100,000 = 48. One event is sent per 8 KB buffer,
                    // even when the percentage has not changed.
                    int progress = (int) (totalDownloaded * 100 / totalSize);
                    notifyProgress(song, progress);
                }
            }
        } finally {
            connection.disconnect();
        }
        
        // 下载完成，重命名临时文件
        if (tempFile.exists()) {
            // Reached only after the stream ended normally; callers judge success by whether the
            // returned file exists.
            tempFile.renameTo(outputFile);
        }
        
        return outputFile;
    }
    
    /**
     * 仅下载录音（失败只记录日志）
     */
    public void downloadMp3Only(Song song) {
        // Clears the stop flag although downloadMp3 never reads it. This path writes no database
        // status and sends no start or failure event; completion is reported only if a recording
        // exists afterwards.
        shouldStop = false;
        downloadExecutor.execute(() -> {
            runningDownloads.incrementAndGet();
            try {
                downloadMp3(song);
                if (song.hasMp3()) {
                    FileUtil.invalidateCache();
                    notifyCompleted(song, song.getPdfFile());
                }
            } catch (Exception e) {
                Log.w(TAG, "MP3 only download failed", e);
            } finally {
                runningDownloads.decrementAndGet();
            }
        });
    }
    
    /**
     * 下载 MP3 文件（如果服务端存在对应 MP3，失败时不影响 PDF 结果）
     * MP3 路径规则：替换 .pdf 为 .mp3
     */
    private void downloadMp3(Song song) {
        // The whole body is wrapped so every error is logged and swallowed; callers learn the
        // outcome only by checking song.hasMp3() afterwards.
        try {
            File rootDir = getLocalSongsDir();
            File bookDir = new File(rootDir, song.getBookName());
            
            String rawFileName = song.getFileName();
            if (rawFileName != null && rawFileName.toLowerCase().endsWith(".pdf")) {
                rawFileName = rawFileName.substring(0, rawFileName.length() - 4);
            }
            File outputFile = new File(bookDir, rawFileName + ".mp3");
            
            // 文件已存在，直接更新引用
            if (outputFile.exists()) {
                // A recording already beside the PDF is reused without a request.
                song.setMp3File(outputFile);
                return;
            }
            
            // 构建 MP3 下载 URL（替换 server_path 中的 .pdf 为 .mp3）
            String baseUrl = s3Manager.getBaseUrl();
            String serverPath = song.getServerKey();
            
            // Same catalog fallback as downloadFile, including writing the found key back onto the
            // song.
            if (serverPath == null || serverPath.isEmpty()) {
                // 尝试从目录查询 serverKey
                DbHelper dbHelper = DbHelper.getInstance(context);
                List<DbHelper.CatalogEntry> entries = dbHelper.getCatalogForBook(song.getBookName());
                for (DbHelper.CatalogEntry entry : entries) {
                    String entryNumber = entry.fileName.replaceAll("^([0-9]{1,4}).*", "$1");
                    String songNumber = song.getFileName().replaceAll("^([0-9]{1,4}).*", "$1");
                    if (entryNumber.equals(songNumber)) {
                        serverPath = entry.serverKey;
                        song.setServerKey(serverPath);  // 回写 serverKey
                        Log.d(TAG, "Found serverKey from catalog for MP3: " + serverPath);
                        break;
                    }
                }
            }
            if (serverPath == null || serverPath.isEmpty()) {
                Log.w(TAG, "Cannot find server path for MP3: " + song.getFileName());
                return;
            }
            // 替换 .pdf 为 .mp3
            String mp3Path = serverPath.replaceAll("(?i)\\.pdf$", ".mp3");
            
            // mp3Path is the server key with a trailing .pdf replaced in any case: "book1/012
            // Grace.PDF" becomes "book1/012 Grace.mp3". A key that does not end in .pdf is used
            // unchanged.
            String url = baseUrl + mp3Path;
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod("GET");
            // Shorter timeouts than the PDF fetch, and no Range header, so every attempt starts
            // again from byte 0.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            s3Manager.applyUserAgent(connection);
            
            if (s3Manager.isConfigured()) {
                connection.setRequestProperty("Authorization", s3Manager.getBasicAuthHeader());
            }
            
            int responseCode = connection.getResponseCode();
            // Same single retry after a 401 as downloadFile: Digest or Basic per the challenge,
            // otherwise the 401 falls to the warning below.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String wwwAuth = connection.getHeaderField("WWW-Authenticate");
                connection.disconnect();
                String authHeader = null;
                if (wwwAuth != null && wwwAuth.startsWith("Digest")) {
                    Map<String, String> digestParams = s3Manager.parseDigestParams(wwwAuth);
                    authHeader = s3Manager.buildDigestAuthHeader("GET", url, digestParams);
                } else if (wwwAuth != null && wwwAuth.startsWith("Basic")) {
                    authHeader = s3Manager.getBasicAuthHeader();
                }
                if (authHeader != null) {
                    connection = (HttpURLConnection) downloadUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(15000);
                    s3Manager.applyUserAgent(connection);
                    connection.setRequestProperty("Authorization", authHeader);
                    responseCode = connection.getResponseCode();
                }
            }
            
            // Only 200 is accepted. MP3 downloads do not resume; the body goes to a .tmp file that
            // takes the final name only once it has been read to its end.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 下载成功
                File tempFile = new File(outputFile.getAbsolutePath() + ".tmp");
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                } finally {
                    connection.disconnect();
                }
                // Reached only after the body was read to its end; the song then points at the
                // final file.
                tempFile.renameTo(outputFile);
                song.setMp3File(outputFile);
                Log.d(TAG, "MP3 downloaded: " + song.getFileName() + ".mp3");
            } else {
                // MP3 不存在或下载失败，不需要阻断流程
                Log.w(TAG, "MP3 not found (HTTP " + responseCode + "): " + song.getFileName());
            }
            
            // Closes the connection on the non-200 path, which has no finally of its own.
            connection.disconnect();
        } catch (Exception e) {
            // Not rethrown, so the PDF result and any batch counts do not depend on the recording.
            Log.w(TAG, "MP3 download failed (ignored): " + song.getFileName(), e);
            // MP3 失败不影响 PDF 结果，静默失败
        }
    }
    
    private File getLocalSongsDir() {
        // A fixed folder in the public Documents directory, created on demand on each call if it
        // is missing.
        File docsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);
        File pdfDir = new File(docsDir, "PDF歌本");
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        return pdfDir;
    }
    
    /**
     * 批量补下载 MP3（不下载 PDF）
     * @param songs 歌曲列表
     */
    public void downloadMp3Batch(List<Song> songs, boolean userInitiated) {
        // A null or empty list returns before the counter rises, so no summary event is sent.
        if (songs == null || songs.isEmpty()) {
            return;
        }
        
        shouldStop = false;
        // Same counting scheme as downloadBatch: one count for the batch, released by the task
        // whose decrement brings remaining to zero.
        runningDownloads.incrementAndGet();
        
        final int total = songs.size();
        final AtomicInteger successCount = new AtomicInteger(0);
        final AtomicInteger failCount = new AtomicInteger(0);
        final AtomicInteger remaining = new AtomicInteger(total);
        
        for (Song song : songs) {
            downloadExecutor.execute(() -> {
                try {
                    // Checked only at task start; downloadMp3 itself never reads the flag.
                    if (shouldStop) {
                        Log.d(TAG, "MP3 batch stopped");
                        return;
                    }
                    
                    // 已有 MP3 → 直接标记成功
                    if (song.hasMp3()) {
                        successCount.incrementAndGet();
                        notifyCompleted(song, song.getPdfFile());
                        return;
                    }
                    
                    // 下载 MP3
                    notifyStarted(song);
                    DbHelper dbHelper = DbHelper.getInstance(context);
                    dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                            "downloading", null);
                    try {
                        downloadMp3(song);
                        // The PDF path is stored when there is one, otherwise null.
                        if (song.hasMp3()) {
                            dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                    "downloaded", song.getPdfFile() != null ? song.getPdfFile().getAbsolutePath() : null);
                            FileUtil.invalidateCache();
                            notifyCompleted(song, song.getPdfFile());
                            successCount.incrementAndGet();
                        } else {
                            // MP3 不存在，不标记为失败
                            dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                    "downloaded", null);
                            // An absent recording is still written as downloaded with a null path
                            // and counted as success, so failCount rises only when a database,
                            // cache or listener call throws.
                            notifyCompleted(song, song.getPdfFile());
                            successCount.incrementAndGet();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "MP3 批量补下失败: " + song.getFileName(), e);
                        dbHelper.updateDownloadStatus(song.getBookName(), song.getFileName(),
                                "failed", null);
                        notifyFailed(song, e.getMessage());
                        failCount.incrementAndGet();
                    }
                } finally {
                    // Fires the summary exactly once, from the pool thread that runs the last
                    // task.
                    if (remaining.decrementAndGet() == 0) {
                        runningDownloads.decrementAndGet();
                        notifyBatchCompleted(successCount.get(), failCount.get());
                    }
                }
            });
        }
    }
    
    // ===== 通知方法 =====
    
    private void notifyStarted(Song song) {
        // Listeners run synchronously on the calling pool thread. The copy-on-write list iterates
        // a snapshot, so adding or removing a listener during a callback does not disturb the
        // loop.
        for (DownloadListener listener : listeners) {
            listener.onDownloadStarted(song);
        }
    }
    
    /**
     * Called once per buffer read, so listeners can receive many events with the same percentage.
     */
    private void notifyProgress(Song song, int progress) {
        for (DownloadListener listener : listeners) {
            listener.onDownloadProgress(song, progress);
        }
    }
    
    /**
     * For MP3-only paths the file passed is song.getPdfFile(), which can be null when the song has
     * no PDF.
     */
    private void notifyCompleted(Song song, File file) {
        for (DownloadListener listener : listeners) {
            listener.onDownloadCompleted(song, file);
        }
    }
    
    /**
     * The error text is an exception message and may be null.
     */
    private void notifyFailed(Song song, String error) {
        for (DownloadListener listener : listeners) {
            listener.onDownloadFailed(song, error);
        }
    }
    
    /**
     * Receives the counts read after the last decrement, so all other tasks of the batch have
     * already added theirs.
     */
    private void notifyBatchCompleted(int success, int fail) {
        for (DownloadListener listener : listeners) {
            listener.onBatchCompleted(success, fail);
        }
    }
}
