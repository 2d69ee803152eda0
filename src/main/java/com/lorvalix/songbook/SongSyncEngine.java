/*
 * Downloads the songs a server listing reports into per-book local folders and reports progress
 * through a SyncListener. A sync first blocks until the listing arrives, groups its entries by the
 * book number parsed from their server directory, then handles books in ALL_BOOKS order. Each book
 * counts the files already on disk, downloads the rest on a four-thread pool and waits for all of
 * those tasks before the next book starts. Totals come from the catalog index, not from the
 * listing. Calls block the caller, listener callbacks arrive on worker threads, and cancel() works
 * through a volatile flag shared with the pool tasks.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台并发同步引擎
 *
 * 目的：在后台拉取云端需要同步的歌曲到本地目录，并通过回调报告进度。
 *
 * 使用方式：
 * 1) 在任意后台线程（非 UI 线程）调用：new SongSyncEngine(context).syncAll(listener);
 * 2) 界面上通过 listener 回调更新进度条（回调来自工作线程，需自行切到主线程）。
 *
 * 进度条建议：
 * - 总进度：listener.onFinished 时已包含 done/total，可用于百分比；中间进度可累计书级事件估算。
 * - 书级进度：listener.onBookProgress(book, done, total) 回调更新对应迷你条/文本。
 *
 * 注意：
 * - 若要同步某一本，可确保该本 catalog 有 count，否则 total=0（无条可刷）。
 * - 取消同步：调用 engine.cancel()（尚未开始的下载任务会直接跳过），稍后再 syncAll。
 */
public class SongSyncEngine {
    private static final String TAG = "SongSyncEngine";

    private final Context ctx;
    private final S3DownloadManager mgr;
    private final CatalogIndex idx;

    // 并发下载线程数（可按设备与网络调整）
    private static final int CONCURRENCY = 4;
    // 失败重试次数
    private static final int RETRY = 3;

    /**
     * Set by cancel() from any thread and read by the book loop and by each download task;
     * volatile so the change is seen without locking.
     */
    private volatile boolean cancelled = false;

    public interface SyncListener {
        void onStatus(String msg);
        void onBookProgress(int book, int done, int total);
        void onFinished(int done, int total);
        void onError(String msg);
    }

    public SongSyncEngine(Context ctx){
        // Only the application context is kept, so the engine does not hold a reference to the
        // caller's activity.
        this.ctx = ctx.getApplicationContext();
        this.mgr = new S3DownloadManager(this.ctx);
        this.idx = new CatalogIndex(this.ctx);
    }

    public void cancel(){ cancelled = true; }

    /** 同步所有书；阻塞方法（请在后台线程调用） */
    public void syncAll(SyncListener cb){
        sync(cb, null);
    }

    /** 同步某本；阻塞方法（请在后台线程调用） */
    public void syncBook(int book, SyncListener cb){
        // Accepts the same 1..6 range as SyncState.ALL_BOOKS; any other number reports an error
        // and starts nothing.
        if (book<1 || book>6){ cb.onError("非法本书号: "+book); return; }
        sync(cb, book);
    }

    private void sync(SyncListener cb, Integer onlyBook){
        // A cancel applies to the sync it stopped; a later sync runs again.
        cancelled = false;
        try{
            List<S3DownloadManager.SongInfo> all = listAll();
            // listAll turns a listing failure into an empty list, so a failed request and an empty
            // server both end here with onError and no onFinished.
            if (all==null || all.isEmpty()){
                cb.onError("服务器没有可同步的歌曲（请检查下载源 / 网络）");
                return;
            }

            // 按本分组（用服务器的目录序号）
            Map<Integer, List<S3DownloadManager.SongInfo>> map = new HashMap<>();
            for (S3DownloadManager.SongInfo s : all){
                int b = serverDirToBook(s.serverDir);
                // serverDirToBook returns -1 for names it cannot parse, and any number outside
                // 1..6 is dropped here, so such songs are never downloaded.
                if (b<1 || b>6) continue;
                map.computeIfAbsent(b, k->new ArrayList<>()).add(s);
            }

            // 总量（按 catalog 的 count 作为书总量；如果 catalog 没准备好，会是 0）
            int overallTotal = 0;
            // Totals come from the catalog, not from the server listing. If the catalog is not
            // loaded, every total is 0 and progress shows 0/0. A one-book sync counts that book.
            for (int b : SyncState.ALL_BOOKS) if (onlyBook == null || onlyBook == b) overallTotal += bookTotal(b);
            int overallDone = 0;

            for (int book : SyncState.ALL_BOOKS){
                // Cancel is checked only between books; a book already started waits for its
                // tasks, though tasks that have not begun return at once.
                if (cancelled) break;
                if (onlyBook!=null && onlyBook!=book) continue;

                List<S3DownloadManager.SongInfo> items = map.get(book);
                int total = bookTotal(book); // 该本总数（index 为准）
                int done = syncBookInternal(book, items, total, cb);
                overallDone += done;
            }
            // Also reached after a cancel, so onFinished then reports the partial done count
            // against the full total.
            cb.onFinished(overallDone, overallTotal);
        }catch (Exception e){
            Log.e(TAG, "sync error", e);
            cb.onError(e.getMessage()!=null? e.getMessage() : e.toString());
        }
    }

    /**
     * Returns the book's done count clamped to total; a null list (no server entries for this
     * book) is treated as empty and gives 0.
     */
    private int syncBookInternal(int book, List<S3DownloadManager.SongInfo> list, int total, SyncListener cb){
        String bookName = bookName(book);
        if (list==null) list = new ArrayList<>();

        // 先把路径/本名补齐，并统计已存在
        int already = 0;
        // Fills in bookName and relativePath on each SongInfo in place; localExists and the
        // downloads both depend on relativePath, so this must run first.
        for (S3DownloadManager.SongInfo s : list){
            s.bookName = bookName;
            s.relativePath = bookName + "/" + s.fileName;
            if (localExists(s)) already++;
        }
        AtomicInteger done = new AtomicInteger(already);
        // Example: catalog total 10 and 12 listed files, 11 of them on disk; done starts at 11 but
        // is shown as 10/10 because every report is clamped to total.
        cb.onBookProgress(book, Math.min(done.get(), total), total);
        cb.onStatus("同步 " + bookName + "：" + Math.min(done.get(), total) + "/" + total);

        // 需要下载的队列
        List<S3DownloadManager.SongInfo> need = new ArrayList<>();
        for (S3DownloadManager.SongInfo s : list){
            if (!localExists(s)) need.add(s);
        }

        // 执行并发下载
        if (need.isEmpty()){
            cb.onBookProgress(book, Math.min(done.get(), total), total);
            return Math.min(done.get(), total);
        }

        // A new pool is made for each book; its four workers call the listener concurrently, so
        // progress and status callbacks can interleave.
        ExecutorService es = Executors.newFixedThreadPool(CONCURRENCY);
        // Counted down in finally for every task, including cancelled, failing or throwing ones,
        // so await returns once each queued song has been handled.
        CountDownLatch latch = new CountDownLatch(need.size());
        for (S3DownloadManager.SongInfo s : need){
            es.execute(() -> {
                try{
                    if (cancelled) return;
                    boolean ok = false;
                    // Up to RETRY attempts, with a 500 ms pause between attempts and none after
                    // the last.
                    for (int i=1; i<=RETRY && !ok; i++){
                        ok = mgr.downloadFile(s.key, s.relativePath);
                        if (!ok && i<RETRY) Thread.sleep(500);
                    }
                    // 下载同名 MP3（如有）
                    String mp3Key = s.key.replaceAll("(?i)\\.pdf$", ".mp3");
                    String mp3Rel = s.relativePath.replaceAll("(?i)\\.pdf$", ".mp3");
                    for (int i=1; i<=RETRY; i++){
                        if (mgr.downloadFile(mp3Key, mp3Rel)) break;
                        if (i<RETRY) Thread.sleep(300);
                    }
                    // A song counts only if the PDF download reported success and the file is now
                    // on disk; the counter is atomic because several workers increment it.
                    if (ok && localExists(s)){
                        int d = Math.min(done.incrementAndGet(), total);
                        cb.onBookProgress(book, d, total);
                        cb.onStatus("同步 " + bookName + "：" + d + "/" + total);
                    }
                }catch (Exception e){
                    // InterruptedException from the sleeps and any other exception end up here;
                    // the song is skipped and not counted.
                    Log.w(TAG, "skip one file: " + s.relativePath);
                }finally {
                    latch.countDown();
                }
            });
        }
        // An interrupt ends the wait early but restores the thread's flag; shutdown still lets
        // queued tasks run while this method returns the count so far.
        try { latch.await(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        es.shutdown();

        int finalDone = Math.min(done.get(), total);
        cb.onBookProgress(book, finalDone, total);
        return finalDone;
    }

    // 本地是否存在（用我们的相对路径）
    private boolean localExists(S3DownloadManager.SongInfo s){
        File f = new File(mgr.getLocalSongsDir(), s.relativePath);
        return f.exists();
    }

    // ==== 下面是几个辅助（与 SyncState 保持一致）====
    private List<S3DownloadManager.SongInfo> listAll() throws Exception{
        // A one-element array lets the anonymous callback hand back its result, and the latch
        // makes this method wait for onSuccess or onFailure.
        final List<S3DownloadManager.SongInfo>[] box = new List[]{null};
        final CountDownLatch latch = new CountDownLatch(1);
        mgr.listSongs(new S3DownloadManager.ListSongsCallback() {
            @Override
            public void onSuccess(List<S3DownloadManager.SongInfo> songs) {
                box[0] = songs; latch.countDown();
            }
            @Override
            public void onFailure(String error) {
                Log.e(TAG, "listSongs failed: " + error);
                box[0] = new ArrayList<>();
                latch.countDown();
            }
        });
        latch.await();
        return box[0];
    }

    private int bookTotal(int book){
        CatalogIndex.Book b = safeBook(book);
        return b != null ? b.count : 0;
    }

    private String bookName(int book){
        CatalogIndex.Book b = safeBook(book);
        // Without a loaded catalog or a name, files go under a folder such as "book3/".
        return (b != null && b.name != null) ? b.name : ("book"+book);
    }

    private CatalogIndex.Book safeBook(int book){
        return (idx != null && idx.isLoaded()) ? idx.getBookByBookNumber(book) : null;
    }

    private int serverDirToBook(String serverDir){
        if (serverDir==null) return -1;
        // Keeps only the digits: "book03" gives 3, while "v2-book1" gives 21 and is dropped later;
        // a name with no digits makes parseInt throw and yields -1.
        String digits = serverDir.replaceAll("\\D", "");
        try{ return Integer.parseInt(digits); }catch (Exception e){ return -1; }
    }
}
