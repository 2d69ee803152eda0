/*
 * Holds one shared, lazily created snapshot of offline-sync progress: per-book done, total and
 * name arrays plus overall sums. recompute rebuilds it from the catalog index and a count of .pdf
 * files in each book folder, and setBookProgress updates a single book. Both re-add the overall
 * sums and then call notifyChanged, which posts to the main thread and passes this instance to
 * each registered listener.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvalix.songbook.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线同步状态（全局单例）
 * - 维护总进度 + 每本进度
 * - addListener/removeListener 供界面订阅（回调在主线程）
 * - recomputeAsync / recompute 用于本地统计兜底（在后台线程执行）
 */
public class SyncState {

    // ------- 单例 -------
    private static SyncState INST;
    /**
     * Synchronized so that two threads calling first cannot create two instances.
     */
    public static synchronized SyncState get() {
        if (INST == null) INST = new SyncState();
        return INST;
    }

    // ------- 常量/状态 -------
    public static final int[] ALL_BOOKS = {1, 2, 3, 4, 5, 6};

    public volatile boolean syncing = false;
    public volatile int overallDone = 0;
    public volatile int overallTotal = 0;
    public volatile String statusText = "";
    public volatile String lastError = "";

    /**
     * Sized 7 so book numbers index the arrays directly; slot 0 is never used.
     */
    public final int[] bookDone  = new int[7];  // index = 1..6
    public final int[] bookTotal = new int[7];
    public final String[] bookName = new String[7];

    // ------- 监听器 -------
    public interface Listener { void onChanged(SyncState st); }
    /**
     * Static and guarded by its own lock, since listeners may be added or removed from any thread
     * while notifications are posted.
     */
    private static final List<Listener> listeners = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void addListener(Listener l) {
        synchronized (listeners) { listeners.add(l); }
    }

    public static void removeListener(Listener l) {
        synchronized (listeners) { listeners.remove(l); }
    }

    // 通知所有监听器（发到主线程）
    public void notifyChanged() {
        main.post(() -> {
            List<Listener> copy;
            synchronized (listeners) {
                // Copying under the lock lets a listener add or remove listeners inside onChanged
                // without changing the list being iterated.
                copy = new ArrayList<>(listeners);
            }
            for (Listener l : copy) {
                l.onChanged(SyncState.this);
            }
        });
    }

    // ------- 统计/兜底（在后台线程） -------
    /** 异步重算（会创建独立线程），适合在 UI 线程调用 */
    public void recomputeAsync(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds a fresh CatalogIndex on the new thread for each run.
                recompute(app, new CatalogIndex(app));
            }
        }, "sync-recompute").start();
    }

    /** 同步重算（会读取本地目录，应在后台线程/工作线程调用） */
    public void recompute(Context ctx, CatalogIndex idx) {
        for (int b : ALL_BOOKS) {
            CatalogIndex.Book bb = safeBook(idx, b);
            bookName[b] = (bb != null && bb.name != null) ? bb.name : ("book" + b);
            bookTotal[b] = (bb != null) ? bb.count : 0;
        }
        overallTotal = 0; overallDone = 0;
        for (int b : ALL_BOOKS) {
            File dir = new File(FileUtil.getSongbooksDir(ctx), bookName[b]);
            int have = countPdf(dir);
            // Clamped so that extra PDFs in a folder cannot push done past the catalog count; with
            // no catalog the total is 0, so done is 0 too.
            bookDone[b] = Math.min(have, bookTotal[b]);
            overallTotal += bookTotal[b];
            overallDone += bookDone[b];
        }
        notifyChanged();
    }

    /** 更新某本进度，并重算总进度后触发通知 */
    public void setBookProgress(int book, int done, int total) {
        // Example: done 12 with total 10 stores 10; the overall sums are then rebuilt from all six
        // books rather than adjusted by a difference.
        bookDone[book] = Math.min(done, total);
        bookTotal[book] = total;
        overallTotal = 0; overallDone = 0;
        for (int b : ALL_BOOKS) {
            overallTotal += bookTotal[b];
            overallDone += bookDone[b];
        }
        notifyChanged();
    }

    // ------- 辅助函数 -------
    public boolean isBookDone(int book) {
        // A book whose total is 0 is never reported done, even though nothing is left to fetch.
        return bookTotal[book] > 0 && bookDone[book] >= bookTotal[book];
    }

    private CatalogIndex.Book safeBook(CatalogIndex idx, int book) {
        return (idx != null && idx.isLoaded()) ? idx.getBookByBookNumber(book) : null;
    }

    private int countPdf(File dir) {
        if (dir == null || !dir.isDirectory()) return 0;
        // Counts only direct entries whose name ends in .pdf in any letter case; listFiles returns
        // null on an I/O error, which is read as 0.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".pdf"));
        return (files == null) ? 0 : files.length;
    }
}
