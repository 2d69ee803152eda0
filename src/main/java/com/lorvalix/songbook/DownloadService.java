/*
 * Runs song synchronisation as an Android foreground service that either syncs one book or syncs
 * everything, depending on the start intent. When the network check fails, it marks the shared
 * SyncState as syncing and shows a waiting notification. It also sets waitingForWifi, so the
 * connectivity receiver registered in onCreate can later call maybeResumeOnNetwork, which starts
 * runSync once the network is acceptable. runSync guards itself with syncRunning and runs
 * SongSyncEngine on a worker thread, whose listener writes progress and status into SyncState and
 * the notification. A finish or error posts a delayed stop, which the next start request cancels.
 */
package com.lorvalix.songbook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 后台同步服务（前台服务 + 通知栏）。
 *
 * <p>Intent 动作：
 * <ul>
 *   <li>{@link #ACTION_START} —— 同步全部 6 本</li>
 *   <li>{@link #ACTION_DOWNLOAD_BOOK}（带 {@link #EXTRA_BOOK}）—— 只同步某一本</li>
 * </ul>
 *
 * <p>核心逻辑在 {@link SongSyncEngine}，本类仅负责生命周期 / 网络检查 /
 * 通知更新 / 同步状态更新。
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    public static final String ACTION_START = "com.lorvalix.songbook.action.START_DOWNLOAD";
    public static final String ACTION_DOWNLOAD_PACKAGES = "com.lorvalix.songbook.action.START_PACKAGES";

    /** 只同步指定的一本（Extra: int {@link #EXTRA_BOOK}） */
    public static final String ACTION_DOWNLOAD_BOOK = "com.lorvalix.songbook.action.DOWNLOAD_BOOK";

    /** 传入 book 下标（默认 1） */
    public static final String EXTRA_BOOK   = "book";

    /** 用户已在“非 WiFi 环境”对话框中确认使用移动数据（boolean） */
    public static final String EXTRA_MOBILE_DATA_CONFIRMED = "mobile_data_confirmed";

    /**
     * One notification id is shared by startForeground and every nm.notify call, so the waiting,
     * progress and final messages all replace the same entry.
     */
    static final int    NOTIF_ID   = 1001;
    static final String CHANNEL_ID = "songbook_download";

    private NotificationManager nm;
    /** 当前是否有 sync（防重复开始） */
    private volatile boolean     syncRunning  = false;
    /** 当前是否因无网络在等待 WiFi */
    private volatile boolean     waitingForWifi = false;
    /** 等待 WiFi 时要同步的目标；-1 = 全部 */
    private volatile int         pendingBook    = -1;
    /** 本次启动已确认可用移动数据同步 */
    private volatile boolean     mobileDataConfirmed = false;
    /**
     * Set in onCreate and nulled in onDestroy after unregistering, so a repeated onDestroy does
     * not try to unregister it again.
     */
    private BroadcastReceiver    connReceiver;
    /** 同步结束后延迟停止服务；新的启动请求会取消它 */
    private final Handler        stopHandler = new Handler(Looper.getMainLooper());

    @Override public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createChannel();
        // The receiver stays registered for the whole service lifetime, but maybeResumeOnNetwork
        // ignores broadcasts unless waitingForWifi is set.
        connReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { maybeResumeOnNetwork(); }
        };
        registerReceiver(connReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void createChannel() {
        // Notification channels exist only from API 26 (O), so creation is skipped on older
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "歌本同步", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("后台同步歌曲的进度通知");
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service; in that case
        // nothing is started and the service asks not to be restarted again.
        if (intent == null) return START_NOT_STICKY;
        // A stop still pending from the last sync must not end the one that starts now.
        stopHandler.removeCallbacksAndMessages(null);
        // The flag is overwritten on every start, so a later start without the extra withdraws
        // mobile-data permission from canDownloadNow, including for a sync still waiting to
        // resume.
        mobileDataConfirmed = intent.getBooleanExtra(EXTRA_MOBILE_DATA_CONFIRMED, false);
        if (ACTION_DOWNLOAD_BOOK.equals(intent.getAction())) {
            // Without the extra, book index 1 is synced.
            int book = intent.getIntExtra(EXTRA_BOOK, 1);
            startSyncBook(book);
        } else {
            startSyncAll();
        }
        return START_STICKY;   // 系统杀后尝试重启
    }

    // ===== 启动同步 =====

    private void startSyncAll() {
        // A start that arrives while a sync runs is dropped. While only waiting, syncRunning is
        // false, so a new start replaces the pending target.
        if (syncRunning) return;
        if (!canDownloadNow()) {
            // pendingBook -1 tells maybeResumeOnNetwork to resume with a full sync, which it does
            // by passing null to runSync.
            waitingForWifi = true;
            pendingBook    = -1;
            SyncState s = SyncState.get();
            s.syncing = true;
            s.statusText = "等待 WiFi 后开始同步…";
            s.notifyChanged();
            startForeground(NOTIF_ID, buildNotif("等待 WiFi 后同步…", 0, 0, true));
            // 主动触发一次 catalog diff，让 UI 显示待同步数（即使还没开始下载）
            s.recomputeAsync(this);
            return;
        }
        runSync(null);
    }

    private void startSyncBook(int book) {
        if (syncRunning) return;
        if (!canDownloadNow()) {
            waitingForWifi = true;
            pendingBook    = book;
            SyncState s = SyncState.get();
            s.syncing = true;
            // Falls back to "book" plus the index when SyncState has no name for that book yet,
            // for example "book3".
            String bn = (s.bookName[book] != null) ? s.bookName[book] : "book" + book;
            s.statusText = bn + "：等待 WiFi 后继续同步…";
            s.notifyChanged();
            startForeground(NOTIF_ID, buildNotif(bn + "：等待 WiFi…", 0, 0, true));
            s.recomputeAsync(this);
            return;
        }
        runSync(book);
    }

    /**
     * 真正执行同步。book=null 表示同步全部，否则只同步该 index 的本。
     */
    private void runSync(final Integer book) {
        // Both start requests and maybeResumeOnNetwork reach here. Setting syncRunning before the
        // thread starts makes later calls return early until onFinished or onError clears the
        // flag.
        if (syncRunning) return;
        syncRunning   = true;
        // Clearing waitingForWifi stops later connectivity broadcasts from launching a second
        // sync.
        waitingForWifi = false;
        final SyncState state = SyncState.get();
        state.syncing = true;

        String label  = (book == null) ? "全部 6 本" : (state.bookName[book] != null ? state.bookName[book] : "book" + book);
        startForeground(NOTIF_ID, buildNotif("准备同步 " + label + "…", 0, 0, true));

        // 同步任务放后台线程，不要在主线程
        new Thread(() -> {
            // 先做一次 catalog diff，让 UI 立即知道"待同步"数
            CatalogIndex catNow = new CatalogIndex(this);
            // Runs on the worker thread with a fresh CatalogIndex, before the engine starts, so
            // the pending counts are current.
            state.recompute(this, catNow);

            SongSyncEngine engine = new SongSyncEngine(this);
            SongSyncEngine.SyncListener listener = new SongSyncEngine.SyncListener() {
                @Override public void onBookProgress(int book, int done, int total) {
                    state.setBookProgress(book, done, total);
                    String msg = "同步 " + state.bookName[book] + "：" + done + "/" + total;
                    // The text shows per-book counts, while the progress bar uses the overall
                    // counters that setBookProgress has just updated.
                    updateProgress(msg, state.overallDone, state.overallTotal);
                }
                @Override public void onStatus(String text) {
                    state.statusText = text;
                    state.notifyChanged();
                }
                @Override public void onFinished(int done, int total) {
                    // Clearing syncRunning here lets the next start request or network resume
                    // begin a new sync.
                    syncRunning = false;
                    state.syncing = false;
                    String msg = "同步完成：" + done + "/" + total + " 首";
                    state.statusText = msg;
                    state.notifyChanged();
                    showFinal(msg);
                }
                @Override public void onError(String msg) {
                    syncRunning = false;
                    state.syncing = false;
                    state.lastError = msg;
                    state.statusText = "同步出错：" + msg;
                    state.notifyChanged();
                    showFinal("同步出错：" + msg);
                }
            };
            // book is unboxed to its index here; null selects syncAll.
            if (book != null) engine.syncBook(book, listener);
            else              engine.syncAll(listener);
        }, "SongSync").start();
    }

    private void maybeResumeOnNetwork() {
        if (!waitingForWifi) return;
        if (canDownloadNow()) {
            Log.d(TAG, "网络恢复，自动开始同步" + (pendingBook >= 0 ? " book"+pendingBook : " 全部"));
            // pendingBook of 0 or more maps to that single book; -1 maps to null, which runSync
            // treats as all books.
            Integer b = (pendingBook >= 0) ? pendingBook : null;
            runSync(b);
        }
    }

    // ===== 工具 =====

    private boolean canDownloadNow() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected WiFi network counts, and so does any connected network once the user has
        // confirmed mobile data for this start.
        if (info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || mobileDataConfirmed)) {
            // A connected mobile network without confirmation does not return here and falls
            // through to isEmulator.
            return true;
        }
        // When no qualifying network is found, the result depends only on isEmulator, so a
        // matching build allows downloads regardless of connectivity.
        return isEmulator();
    }

    private boolean isEmulator() {
        // Substring checks on Build fields; a single match is enough to return true.
        return Build.PRODUCT.contains("sdk")
                || Build.FINGERPRINT.contains("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    // ===== 通知 =====

    private void updateProgress(String text, int done, int total) {
        // Reposts under the same id without calling startForeground again, replacing the current
        // notification.
        nm.notify(NOTIF_ID, buildNotif(text, done, total, true));
    }

    private void showFinal(String msg) {
        // sticky=false makes the final notification dismissable.
        nm.notify(NOTIF_ID, buildNotif(msg, 0, 0, false));
        stopHandler.postDelayed(() -> {
            // After 4000 ms the service leaves the foreground but keeps the final notification
            // (false), then stops itself, unless onStartCommand removed this callback first.
            stopForeground(false);
            stopSelf();
        }, 4000);
    }

    private Notification buildNotif(String text, int done, int total, boolean sticky) {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent that opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("歌本同步")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setOngoing(sticky);
        // The bar appears only when total is positive, and done is clamped to total; for example,
        // done 12 with total 10 shows a full bar.
        if (total > 0) b.setProgress(total, Math.min(done, total), false);
        return b.build();
    }

    @Override public void onDestroy() {
        if (connReceiver != null) {
            // Exceptions from unregistering are swallowed, so onDestroy always reaches the state
            // reset.
            try { unregisterReceiver(connReceiver); } catch (Exception ignored) {}
            connReceiver = null;
        }
        // Resets syncing so SyncState does not keep reporting a sync once the service is gone.
        SyncState.get().syncing = false;
        super.onDestroy();
    }

    /**
     * Only started, never bound, so binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
