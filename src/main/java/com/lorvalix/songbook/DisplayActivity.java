/*
 * Shows one song's PDF sheet music and can play its MP3, in two modes. Portrait mode is a
 * scrolling column with every page rendered at screen width; landscape mode shows one page at a
 * time under a toolbar that appears on touch. A single background executor opens the PdfRenderer
 * and renders pages. Each task records renderGeneration when it is submitted and discards its
 * result once the counter has moved, which happens when another PDF is opened or the activity is
 * destroyed. Song navigation swaps the files, player and button states in place, while the
 * MediaPlayer, the audio-focus listener and the autoPlay/singleLoop flags decide whether playback
 * pauses, resumes, repeats or moves on.
 */
package com.lorvalix.songbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;
import com.lorvalix.songbook.util.FileUtil;
import com.lorvalix.songbook.util.LicenseDialog;
import com.lorvalix.songbook.util.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DisplayActivity extends AppCompatActivity {

    /**
     * How long the landscape toolbar stays visible after the last touch. Every show or touch-up
     * cancels the pending hide and starts this 3-second countdown again.
     */
    private static final long TOOLBAR_AUTO_HIDE_MS = 3000;

    // 进入横屏前的系统 UI 可见性标志，退出横屏时恢复
    private int originalSystemUiVisibility = 0;

    private DbHelper dbHelper;
    private MediaPlayer mediaPlayer;
    /**
     * True only while this activity has started the player and not yet paused or stopped it.
     * togglePlay, the focus listener, the completion listener and navigateSong all keep it in step
     * with the play icons.
     */
    private boolean isPlaying = false;
    /**
     * autoPlay and singleLoop are kept mutually exclusive: every toggle that turns one on also
     * clears the other, so at most one of them drives the completion listener.
     */
    private boolean autoPlay = false;

    private String fileName, bookName;
    /**
     * mp3File can be null or point to a file that does not exist, so every playback path checks
     * exists() before using it.
     */
    private File pdfFile, mp3File;

    private LinearLayout portraitLayout;
    private FrameLayout landscapeContainer;
    private ScrollView scrollView;
    private LinearLayout pdfContainer;
    private ImageButton playBtn, autoPlayBtn, loopBtn;
    /**
     * When set, the completion listener replays the same MP3 and never advances to the next song.
     */
    private boolean singleLoop = false;

    private TextView portraitTitleText, landscapeTitleText;
    private LandscapePdfView landscapePdfView;
    private LinearLayout landscapeToolbar;
    private ImageButton landscapePlayBtn, landscapeAutoPlayBtn, landscapeLoopBtn, landscapeFavBtn, landscapePrevBtn, landscapeNextBtn;
    private ImageButton favBtn;
    private ImageButton prevBtn, nextBtn;
    private LicenseManager licenseManager;
    private GestureDetector gestureDetector;
    // 单线程串行渲染，任务按提交顺序执行
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread t = new Thread(task, "pdf-render");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Incremented by openPdfFileAsync and onDestroy. Render tasks capture the value when they are
     * queued, skip their work if it has changed, and recycle any bitmap produced for a stale
     * generation instead of showing it.
     */
    private final AtomicInteger renderGeneration = new AtomicInteger(0);
    /**
     * Written only by the open task and closePdfRenderer; kept so the descriptor can be closed
     * together with the renderer that reads from it.
     */
    private volatile ParcelFileDescriptor fileDescriptor;
    private AudioManager audioManager;
    /**
     * Created once in onCreate and passed to every requestAudioFocus call, so abandonAudioFocus in
     * onDestroy releases the same registration.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    // 标记因音频焦点丢失导致的暂停，用户手动暂停不会在焦点恢复时自动播放
    private boolean pausedByFocusLoss = false;

    private Song currentSong;
    private SongBook currentBook;
    /**
     * Stays -1 until setupSongNavigation finds the current file in its book. While it is -1,
     * navigateSong does nothing and both prev/next buttons are disabled.
     */
    private int currentIndex = -1;
    private Handler toolbarHideHandler;
    private Runnable toolbarHideRunnable;

    // PdfRenderer 相关变量在主线程和渲染线程之间共享，使用 volatile 保证可见性
    private volatile PdfRenderer pdfRenderer;
    private volatile int pageCount = 0;
    private volatile boolean isLandscape = false;
    /**
     * Zero-based page shown in landscape. It is reset to 0 on entering landscape and on switching
     * songs; turnPage keeps it within 0..pageCount-1.
     */
    private int landscapePage = 0;

    private long lastLandscapeTap = 0;
    // 横屏顶部工具栏高度
    private int landscapeTopBarHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display);

        // Keeps the screen awake while the sheet is open; onDestroy clears the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dbHelper = DbHelper.getInstance(this);
        licenseManager = new LicenseManager(this);
        toolbarHideHandler = new Handler(Looper.getMainLooper());
        // Bound once so that removeCallbacks in scheduleHideLandscapeToolbar and exitLandscape
        // matches the exact Runnable instance that was posted.
        toolbarHideRunnable = this::hideLandscapeToolbar;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A transient loss pauses playback and marks it as paused by focus. A regained focus
        // resumes only playback marked that way. A permanent loss pauses and clears the mark, so a
        // later gain will not restart it.
        audioFocusChangeListener = focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                if (isPlaying && mediaPlayer != null) {
                    mediaPlayer.pause();
                    isPlaying = false;
                    // 标记由焦点丢失导致的暂停
                    pausedByFocusLoss = true;
                    updatePlayIcons();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // 只有由焦点丢失导致的暂停才自动恢复
                if (pausedByFocusLoss && mediaPlayer != null) {
                    // Any exception from start() is swallowed, and the flags, icons and
                    // keep-screen-on flag are updated in either case.
                    try {
                        mediaPlayer.start();
                    } catch (Exception ignored) {
                    }
                    isPlaying = true;
                    pausedByFocusLoss = false;
                    updatePlayIcons();
                    // 恢复播放时保持屏幕常亮
                    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // 焦点永久丢失，暂停播放且不自动恢复
                if (isPlaying && mediaPlayer != null) {
                    mediaPlayer.pause();
                    isPlaying = false;
                    pausedByFocusLoss = false;
                    updatePlayIcons();
                }
            }
        };

        // These extras seed the mutable song state (bookName, fileName, pdfFile, mp3File), which
        // navigateSong later overwrites.
        bookName = getIntent().getStringExtra("book_name");
        fileName = getIntent().getStringExtra("file_name");
        String pdfPath = getIntent().getStringExtra("pdf_path");
        String mp3Path = getIntent().getStringExtra("mp3_path");
        autoPlay = getIntent().getBooleanExtra("auto_play", false);

        // pdf_path must be present: new File(null) throws NullPointerException.
        pdfFile = new File(pdfPath);
        if (mp3Path != null) mp3File = new File(mp3Path);
        // When the MP3 path is absent or its file is missing, this looks for an MP3 with the same
        // base name next to the PDF.
        resolveLocalMp3IfNeeded();

        // 授权校验：检查歌曲是否免费/已授权
        Song checkSong = new Song(pdfFile, bookName);
        if (!licenseManager.isSongFree(this, bookName, checkSong)) {
            LicenseDialog.showNeedLicense(this, licenseManager);
            finish();
            return;
        }

        // Must come before loadCurrentSong, openPdfFileAsync and setupSongNavigation, because all
        // three read the view fields bound here.
        initViews();

        // 本地缺 MP3 且服务器有：补下载
        if (getIntent().getBooleanExtra("server_has_mp3", false)
                && (mp3File == null || !mp3File.exists())
                && pdfFile != null && pdfFile.exists()) {
            // Runs only when the caller reports a server copy, neither the passed MP3 nor its
            // sibling exists, and the PDF itself is on disk.
            autoFetchMp3();
        }

        loadCurrentSong();
        openPdfFileAsync();
        setupSongNavigation();

        // 当前已是横屏时直接进入横屏模式
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The activity can start in landscape. Once isLandscape is set here, the open task
            // queued just before sees it and fills the landscape view instead of building portrait
            // pages.
            enterLandscape();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order matters here: stop the player, unregister listeners, invalidate the
        // generation, free the portrait bitmaps on the main thread, then close the renderer on the
        // render thread.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // 反注册下载监听器，避免 Activity 被 DownloadManager 单例持有
        DownloadManager.getInstance(this).removeListener(mp3AutoListener);
        if (audioManager != null && audioFocusChangeListener != null) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        // 使 generation 失效，后续任务会被跳过
        renderGeneration.incrementAndGet();
        // 先回收主线程持有的 ImageView bitmap，再将 closePdfRenderer 投递到渲染线程
        recyclePortraitPages();
        // 渲染线程排队执行 close，确保排在所有待渲染任务之后
        try {
            // Queued behind any pending render tasks so the renderer is not closed while one of
            // them is still using it.
            renderExecutor.execute(this::closePdfRenderer);
        } catch (RuntimeException ignored) {
            // executor 已拒绝新任务，就地释放
            closePdfRenderer();
        }
        // shutdown() still runs the queued tasks, including the close, but refuses new ones; the
        // try in requestRender absorbs that rejection.
        renderExecutor.shutdown();
    }

    /** MP3 补下载完成后，若仍是当前歌曲则在 UI 线程显示播放控制；完成或失败后自行反注册 */
    private DownloadManager.DownloadListener mp3AutoListener = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloadStarted(Song song) {}
        @Override
        public void onDownloadProgress(Song song, int progress) {}
        @Override
        public void onDownloadCompleted(Song song, File file) {
            if (bookName != null && fileName != null
                    && song.getBookName().equals(bookName)
                    && song.getFileName().equals(fileName)
                    && song.getMp3File() != null && song.getMp3File().exists()) {
                // The field and the buttons are updated on the UI thread, and mp3File is
                // reassigned only if the downloaded song is still the one displayed.
                runOnUiThread(() -> {
                    mp3File = song.getMp3File();
                    updateMp3PlayControls();
                });
            }
            DownloadManager.getInstance(DisplayActivity.this).removeListener(this);
        }
        @Override
        public void onDownloadFailed(Song song, String error) {
            DownloadManager.getInstance(DisplayActivity.this).removeListener(this);
        }
        @Override
        public void onBatchCompleted(int successCount, int failCount) {}
    };

    /** 自动下载缺失的 MP3 */
    private void autoFetchMp3() {
        // The Song is built from the PDF path and book name, the same way as in the license check,
        // so the download targets the sheet that is open.
        Song song = new Song(pdfFile, bookName);
        DownloadManager.getInstance(DisplayActivity.this).addListener(mp3AutoListener);
        DownloadManager.getInstance(DisplayActivity.this).downloadMp3Only(song);
    }

    /** 有 MP3 时显示播放控制按钮 */
    private void updateMp3PlayControls() {
        // No-op while the MP3 is missing. Besides setting visibility, it installs the play and
        // auto-play click listeners, which initViews skips when a song opens without an MP3.
        if (mp3File == null || !mp3File.exists()) return;

        playBtn.setVisibility(View.VISIBLE);
        playBtn.setOnClickListener(v -> togglePlay());

        autoPlayBtn.setVisibility(View.VISIBLE);
        loopBtn.setVisibility(View.VISIBLE);
        updateAutoPlayBtn();
        updateLoopBtn();

        // Turning auto-play on clears single-loop, and both buttons are refreshed because their
        // alphas change together.
        autoPlayBtn.setOnClickListener(v -> {
            autoPlay = !autoPlay;
            if (autoPlay) singleLoop = false;
            updateAutoPlayBtn();
            updateLoopBtn();
        });

        // The landscape buttons are null until enterLandscape builds them, and null again after
        // exitLandscape, so each one is checked first.
        if (landscapePlayBtn != null) landscapePlayBtn.setVisibility(View.VISIBLE);
        if (landscapeAutoPlayBtn != null) landscapeAutoPlayBtn.setVisibility(View.VISIBLE);
        if (landscapeLoopBtn != null) landscapeLoopBtn.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        portraitLayout = findViewById(R.id.portrait_layout);
        scrollView = findViewById(R.id.scroll_view);
        pdfContainer = findViewById(R.id.pdf_container);
        playBtn = findViewById(R.id.btn_play);
        autoPlayBtn = findViewById(R.id.btn_auto_play);
        favBtn = findViewById(R.id.btn_favorite);
        prevBtn = findViewById(R.id.btn_prev);
        nextBtn = findViewById(R.id.btn_next);
        loopBtn = findViewById(R.id.btn_loop);
        landscapeContainer = findViewById(R.id.landscape_container);
        portraitTitleText = findViewById(R.id.txt_breadcrumb);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Playback controls and their listeners are wired only if the MP3 exists at open time;
        // otherwise they stay hidden until updateMp3PlayControls runs.
        if (mp3File != null && mp3File.exists()) {
            playBtn.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(v -> togglePlay());
            autoPlayBtn.setVisibility(View.VISIBLE);
            loopBtn.setVisibility(View.VISIBLE);
            updateAutoPlayBtn();
            updateLoopBtn();
            autoPlayBtn.setOnClickListener(v -> {
                autoPlay = !autoPlay;
                if (autoPlay) singleLoop = false;
                updateAutoPlayBtn();
                updateLoopBtn();
            });
        } else {
            playBtn.setVisibility(View.GONE);
            autoPlayBtn.setVisibility(View.GONE);
            loopBtn.setVisibility(View.GONE);
        }
        // 单曲循环按钮始终设置点击监听
        loopBtn.setOnClickListener(v -> {
            singleLoop = !singleLoop;
            if (singleLoop) autoPlay = false;
            updateLoopBtn();
            updateAutoPlayBtn();
        });
        updateFavoriteButton();
        favBtn.setOnClickListener(v -> toggleFavorite());
        // A long press opens the collection picker, which also adds the song to favourites if
        // needed.
        favBtn.setOnLongClickListener(v -> {
            showCollectionDialog();
            return true;
        });
        findViewById(R.id.btn_share).setOnClickListener(v -> sharePdf());
        prevBtn.setOnClickListener(v -> navigateSong(-1));
        nextBtn.setOnClickListener(v -> navigateSong(1));

        // A double tap on the portrait sheet switches to landscape mode.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                enterLandscape();
                return true;
            }
        });

        // Returning false lets the ScrollView go on handling the same events, so scrolling still
        // works alongside double-tap detection.
        scrollView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // GestureDetector 已在 scrollView.setOnTouchListener 中处理
        return super.dispatchTouchEvent(ev);
    }

    private void resolveLocalMp3IfNeeded() {
        // Nothing changes when a usable MP3 is already set or when the PDF is missing.
        if (mp3File != null && mp3File.exists()) return;
        if (pdfFile == null || !pdfFile.exists()) return;

        File parent = pdfFile.getParentFile();
        if (parent == null) return;

        // The case-insensitive pattern only replaces an extension at the end of the name: for
        // example "/books/Hymns/Grace.PDF" becomes "/books/Hymns/Grace.mp3".
        File localMp3 = new File(parent, pdfFile.getName().replaceAll("(?i)\\.pdf$", ".mp3"));
        if (localMp3.exists()) {
            mp3File = localMp3;
        }
    }

    /** 更新当前歌曲的面包屑标题 */
    private void loadCurrentSong() {
        // Sets the title in both modes; the landscape title is null outside landscape mode.
        String breadcrumb = buildBreadcrumb(bookName, pdfFile.getName());
        if (portraitTitleText != null) portraitTitleText.setText(breadcrumb);
        if (landscapeTitleText != null) landscapeTitleText.setText(breadcrumb);
    }

    /** 异步加载并渲染竖屏 PDF */
    private void openPdfFileAsync() {
        // generation 自增，前一轮未完成的渲染任务通过比对感知失效
        final int generation = renderGeneration.incrementAndGet();
        final File targetFile = pdfFile;
        // Read on the main thread at call time; each portrait bitmap is this many pixels wide.
        final int displayWidth = getResources().getDisplayMetrics().widthPixels;

        // 先同步回收 UI 上的旧图，再由后台重建 renderer
        recyclePortraitPages();

        // generation 变化 → 当前任务是旧的，退出
        renderExecutor.execute(() -> {
            // 无条件关闭并重建 renderer
            closePdfRenderer();
            try {
                fileDescriptor = ParcelFileDescriptor.open(targetFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);
                pageCount = pdfRenderer.getPageCount();
            } catch (Exception e) {
                // On failure pdfRenderer stays null and the user sees a toast; pageCount is not
                // reset here.
                e.printStackTrace();
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed())
                        Toast.makeText(DisplayActivity.this, "无法打开PDF文件", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // If another open was requested while this file was opening, this task stops and
            // leaves the page work to the newer task.
            if (generation != renderGeneration.get()) return;

            // In landscape no portrait bitmaps are made; the landscape view drops its cache and
            // renders landscapePage from the new renderer instead.
            if (isLandscape) {
                runOnUiThread(() -> {
                    if (generation != renderGeneration.get()) return;
                    if (landscapePdfView != null) {
                        landscapePdfView.clearCache();
                        landscapePdfView.scrollToCurrentPage();
                    }
                });
                return;
            }

            for (int i = 0; i < pageCount; i++) {
                // Checked before each page, so a newer open or onDestroy stops the loop within one
                // page.
                if (generation != renderGeneration.get()) return;

                Bitmap bitmap = renderPortraitPage(i, displayWidth);
                // A page that fails to render is skipped and leaves no placeholder, so later pages
                // move up.
                if (bitmap == null) continue;

                final boolean isFirstPage = (i == 0);
                runOnUiThread(() -> {
                    // A bitmap from a stale generation or for a closing activity is recycled here,
                    // because no view will ever take ownership of it.
                    if (generation != renderGeneration.get()
                            || pdfContainer == null || isFinishing() || isDestroyed()) {
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        return;
                    }

                    ImageView imageView = new ImageView(DisplayActivity.this);
                    imageView.setImageBitmap(bitmap);
                    pdfContainer.addView(imageView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    // When a new song loads, the view returns to the top instead of keeping the
                    // previous song's scroll offset; post() waits until the first page has been
                    // laid out.
                    if (isFirstPage && scrollView != null) {
                        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_UP));
                    }
                });
            }
        });
    }

    /** 在工作线程渲染竖屏的一页，返回 bitmap（宽度撑满屏幕，高度按比例缩放） */
    private Bitmap renderPortraitPage(int pageIndex, int displayWidth) {
        try {
            // The volatile field is read once, so the null check and every later use refer to the
            // same renderer object.
            PdfRenderer renderer = pdfRenderer;
            if (renderer == null) return null;
            PdfRenderer.Page page = renderer.openPage(pageIndex);
            float scale = (float) displayWidth / page.getWidth();
            int bitmapHeight = Math.max(1, (int) (page.getHeight() * scale));

            Bitmap bitmap = Bitmap.createBitmap(
                    displayWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must run on the UI thread. Each drawable is detached before its bitmap is recycled so no
     * ImageView is left drawing a recycled bitmap; then all children are removed.
     */
    private void recyclePortraitPages() {
        if (pdfContainer == null) return;

        for (int i = 0; i < pdfContainer.getChildCount(); i++) {
            View child = pdfContainer.getChildAt(i);
            if (!(child instanceof ImageView)) continue;

            ImageView imageView = (ImageView) child;
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);

            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        pdfContainer.removeAllViews();
    }
    private void enterLandscape() {
        // Set first so that an open task already queued renders into the landscape view, and so
        // that the next onConfigurationChanged does not call this again.
        isLandscape = true;
        landscapePage = 0;
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 进入横屏时隐藏系统状态栏和导航栏
        enterLandscapeSystemUi();

        // 工具栏高度取状态栏高度与 44dp 中的较大值
        landscapeTopBarHeight = Math.max(getStatusBarHeight(), dpToPx(TOOLBAR_HEIGHT_DP));

        portraitLayout.setVisibility(View.GONE);
        landscapeContainer.setVisibility(View.VISIBLE);
        // Clears any view tree left by an earlier entry before the new root is added.
        landscapeContainer.removeAllViews();

        // 横屏容器：PDF 占满，工具栏悬浮其上
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF2C3340);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // PDF 视图：占满全屏
        landscapePdfView = new LandscapePdfView(this);
        FrameLayout.LayoutParams pdfLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pdfLp.topMargin = 0;  // PDF 占满全屏，工具栏悬浮在上方
        landscapePdfView.setLayoutParams(pdfLp);
        root.addView(landscapePdfView);

        // 悬浮顶部工具栏（覆盖在 PDF 上方）
        landscapeToolbar = new LinearLayout(this);
        landscapeToolbar.setOrientation(LinearLayout.HORIZONTAL);
        landscapeToolbar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        landscapeToolbar.setBackgroundColor(0xBF000000);
        landscapeToolbar.setPadding(dpToPx(8), 0, dpToPx(8), 0);

        FrameLayout.LayoutParams toolbarLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, landscapeTopBarHeight);
        toolbarLp.gravity = Gravity.TOP;
        root.addView(landscapeToolbar, toolbarLp);

        // 返回按钮（退出横屏）
        ImageButton exitBtn = new ImageButton(this);
        exitBtn.setImageResource(R.drawable.ic_arrow_back);
        exitBtn.setBackgroundColor(0x00000000);
        exitBtn.setContentDescription("返回");
        setIconBtnSize(exitBtn);
        exitBtn.setOnClickListener(v -> exitLandscape());
        landscapeToolbar.addView(exitBtn);

        // 标题（可收缩）
        landscapeTitleText = new TextView(this);
        landscapeTitleText.setText(buildBreadcrumb(bookName, pdfFile.getName()));
        landscapeTitleText.setTextSize(14);
        landscapeTitleText.setTextColor(0xFFFFFFFF);
        landscapeTitleText.setMaxLines(1);
        landscapeTitleText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleLp.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        landscapeToolbar.addView(landscapeTitleText, titleLp);

        // 上一首
        landscapePrevBtn = new ImageButton(this);
        landscapePrevBtn.setImageResource(R.drawable.ic_skip_previous);
        landscapePrevBtn.setBackgroundColor(0x00000000);
        landscapePrevBtn.setContentDescription("上一首");
        setIconBtnSize(landscapePrevBtn);
        landscapePrevBtn.setOnClickListener(v -> navigateSong(-1));
        landscapeToolbar.addView(landscapePrevBtn);

        landscapePlayBtn = new ImageButton(this);
        landscapePlayBtn.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        landscapePlayBtn.setBackgroundColor(0x00000000);
        landscapePlayBtn.setContentDescription("播放");
        setIconBtnSize(landscapePlayBtn);
        landscapePlayBtn.setOnClickListener(v -> togglePlay());
        landscapeToolbar.addView(landscapePlayBtn);

        // 下一首
        landscapeNextBtn = new ImageButton(this);
        landscapeNextBtn.setImageResource(R.drawable.ic_skip_next);
        landscapeNextBtn.setBackgroundColor(0x00000000);
        landscapeNextBtn.setContentDescription("下一首");
        setIconBtnSize(landscapeNextBtn);
        landscapeNextBtn.setOnClickListener(v -> navigateSong(1));
        landscapeToolbar.addView(landscapeNextBtn);

        landscapeFavBtn = new ImageButton(this);
        // The star reflects the stored favourite state; the click handler reads it again after
        // toggling.
        landscapeFavBtn.setImageResource(dbHelper.isFavorite(bookName, fileName)
                ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
        landscapeFavBtn.setBackgroundColor(0x00000000);
        landscapeFavBtn.setContentDescription("收藏");
        setIconBtnSize(landscapeFavBtn);
        landscapeFavBtn.setOnClickListener(v -> {
            toggleFavorite();
            landscapeFavBtn.setImageResource(dbHelper.isFavorite(bookName, fileName)
                    ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
        });
        landscapeFavBtn.setOnLongClickListener(v -> {
            showCollectionDialog();
            return true;
        });
        landscapeToolbar.addView(landscapeFavBtn);

        ImageButton shareBtn = new ImageButton(this);
        shareBtn.setImageResource(R.drawable.ic_share);
        shareBtn.setBackgroundColor(0x00000000);
        shareBtn.setContentDescription("分享");
        setIconBtnSize(shareBtn);
        shareBtn.setOnClickListener(v -> sharePdf());
        landscapeToolbar.addView(shareBtn);

        // 续播按钮
        landscapeAutoPlayBtn = new ImageButton(this);
        landscapeAutoPlayBtn.setImageResource(R.drawable.ic_fast_forward);
        landscapeAutoPlayBtn.setBackgroundColor(0x00000000);
        landscapeAutoPlayBtn.setContentDescription("连续播放");
        // An enabled mode is drawn fully opaque and a disabled one at 40% alpha, matching the
        // portrait buttons.
        landscapeAutoPlayBtn.setAlpha(autoPlay ? 1f : 0.4f);
        setIconBtnSize(landscapeAutoPlayBtn);
        landscapeAutoPlayBtn.setOnClickListener(v -> {
            autoPlay = !autoPlay;
            if (autoPlay) singleLoop = false;
            updateAutoPlayBtn();
            updateLoopBtn();
        });
        landscapeToolbar.addView(landscapeAutoPlayBtn);

        // 单曲循环按钮
        landscapeLoopBtn = new ImageButton(this);
        landscapeLoopBtn.setImageResource(R.drawable.ic_repeat);
        landscapeLoopBtn.setBackgroundColor(0x00000000);
        landscapeLoopBtn.setContentDescription("单曲循环");
        landscapeLoopBtn.setAlpha(singleLoop ? 1f : 0.4f);
        setIconBtnSize(landscapeLoopBtn);
        landscapeLoopBtn.setOnClickListener(v -> {
            singleLoop = !singleLoop;
            if (singleLoop) autoPlay = false;
            updateLoopBtn();
            updateAutoPlayBtn();
        });
        landscapeToolbar.addView(landscapeLoopBtn);

        // 仅在有 MP3 时显示播放相关按钮
        boolean hasMp3 = mp3File != null && mp3File.exists();
        landscapePlayBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        landscapeAutoPlayBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        landscapeLoopBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        // 所有按钮图标着浅灰色
        for (int i = 0; i < landscapeToolbar.getChildCount(); i++) {
            View child = landscapeToolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                ((ImageButton) child).setColorFilter(0xFFEDEDED);
            }
        }

        // 工具栏按下时显示，抬起或取消后延迟隐藏
        landscapeToolbar.setVisibility(View.GONE);
        // Only watches for down, up and cancel to show the toolbar and restart the hide timer.
        // Returning false leaves each button's own click handling intact.
        landscapeToolbar.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showLandscapeToolbar();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                scheduleHideLandscapeToolbar();
            }
            return false; // 不拦截 touch，让事件继续传递到按钮
        });


        landscapeContainer.addView(root);

        // 如果 renderer 已就绪，直接填充
        if (pdfRenderer != null) {
            landscapePdfView.clearCache();
            landscapePdfView.scrollToCurrentPage();
        }

        // 更新前后导航按钮状态（歌首/歌尾）
        updateLandscapeNavButtons();
    }

    private static final int TOOLBAR_HEIGHT_DP = 44;

    /** 横屏工具栏图标统一参数：方形像素尺寸 + 外边距 */
    private void setIconBtnSize(ImageButton btn) {
        int maxSize = dpToPx(40);
        int minSize = dpToPx(28);
        int h = landscapeTopBarHeight > 0 ? landscapeTopBarHeight - dpToPx(6) : maxSize;
        int iconPx = Math.max(minSize, Math.min(maxSize, h));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iconPx, iconPx);
        p.setMargins(dpToPx(2), 0, dpToPx(2), 0);
        btn.setLayoutParams(p);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * The cast truncates, so fractional results are rounded down.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    // 进入横屏时隐藏系统状态栏和导航栏，实现沉浸式阅读
    private void enterLandscapeSystemUi() {
        View decorView = getWindow().getDecorView();
        // The current flags are saved before the immersive flags are added, so restoreSystemUi can
        // write back exactly what was there.
        originalSystemUiVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(
                originalSystemUiVisibility
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // 退出横屏时恢复原始系统 UI 可见性标志
    private void restoreSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
    }

    /** 读取系统状态栏实际高度，读不到时用 44dp */
    private int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension. If the lookup fails it returns 44
        // dp, which makes the max() in enterLandscape return 44 dp as well.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : dpToPx(TOOLBAR_HEIGHT_DP);
    }

    private void updateLandscapeNavButtons() {
        // Does nothing outside landscape, where the buttons are null.
        if (landscapePrevBtn == null || landscapeNextBtn == null) return;
        if (currentBook == null || currentIndex < 0) {
            landscapePrevBtn.setEnabled(false);
            landscapeNextBtn.setEnabled(false);
            landscapePrevBtn.setAlpha(0.4f);
            landscapeNextBtn.setAlpha(0.4f);
            return;
        }
        List<Song> songs = currentBook.getSongs();
        // With 5 songs at index 4, previous is enabled and next is disabled and dimmed.
        landscapePrevBtn.setEnabled(currentIndex > 0);
        landscapePrevBtn.setAlpha(currentIndex > 0 ? 1f : 0.4f);
        landscapeNextBtn.setEnabled(currentIndex < songs.size() - 1);
        landscapeNextBtn.setAlpha(currentIndex < songs.size() - 1 ? 1f : 0.4f);
    }

    private void showLandscapeToolbar() {
        // Ignored outside landscape, so a late touch callback cannot reveal a toolbar after exit.
        if (isLandscape && landscapeToolbar != null) {
            landscapeToolbar.setVisibility(View.VISIBLE);
            scheduleHideLandscapeToolbar();
        }
    }

    private void scheduleHideLandscapeToolbar() {
        if (toolbarHideHandler != null) {
            // Cancelling first ensures at most one hide is pending, so the countdown always runs
            // from the latest touch.
            toolbarHideHandler.removeCallbacks(toolbarHideRunnable);
            toolbarHideHandler.postDelayed(toolbarHideRunnable, TOOLBAR_AUTO_HIDE_MS);
        }
    }

    private void hideLandscapeToolbar() {
        if (landscapeToolbar != null) {
            landscapeToolbar.setVisibility(View.GONE);
        }
    }

    private void exitLandscape() {
        isLandscape = false;
        // Cancels any pending hide, because the toolbar it refers to is about to be discarded.
        if (toolbarHideHandler != null) toolbarHideHandler.removeCallbacks(toolbarHideRunnable);

        // 退出横屏时恢复系统 UI
        restoreSystemUi();
        // 重置横屏工具栏高度，下次进入时重新计算
        landscapeTopBarHeight = 0;

        // 切回竖屏
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        portraitLayout.setVisibility(View.VISIBLE);
        landscapeContainer.setVisibility(View.GONE);

        // 清理横屏缓存并销毁横屏视图
        if (landscapePdfView != null) {
            landscapePdfView.clearCache();
        }
        if (landscapeContainer != null) {
            landscapeContainer.removeAllViews();
        }
        landscapePdfView = null;
        landscapeToolbar = null;
        landscapePlayBtn = null;
        landscapeAutoPlayBtn = null;
        landscapeLoopBtn = null;
        landscapeFavBtn = null;
        landscapePrevBtn = null;
        landscapeNextBtn = null;

        // 重新打开 PDF 并渲染竖屏页面
        openPdfFileAsync();
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back returns to portrait instead of leaving the activity.
        if (isLandscape) exitLandscape();
        else super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean nowLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Each mode change happens only on an actual transition, so a configuration change that
        // keeps the orientation does nothing.
        if (nowLandscape && !isLandscape) enterLandscape();
        else if (!nowLandscape && isLandscape) exitLandscape();
    }

    // 关闭 renderer 与文件描述符，正常情况下在渲染线程上调用
    private void closePdfRenderer() {
        // Null checks make a second call harmless, which matters because both onDestroy and each
        // open task call it.
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try { fileDescriptor.close(); } catch (IOException e) { e.printStackTrace(); }
            fileDescriptor = null;
        }
    }

    // ===== 歌曲导航 =====

    private void setupSongNavigation() {
        // The first call disables both buttons, because the book is not known until the
        // asynchronous load finishes.
        updateNavButtons();

        FileUtil.loadAllSongBooksAsync(this, books -> {
            if (isFinishing() || isDestroyed()) return;

            // 按书名查找当前歌本
            currentBook = null;
            if (books != null) {
                for (SongBook b : books) {
                    if (b.getName().equals(bookName)) {
                        currentBook = b;
                        break;
                    }
                }
            }
            if (currentBook != null) {
                List<Song> songs = currentBook.getSongs();
                for (int i = 0; i < songs.size(); i++) {
                    if (songs.get(i).getFileName().equals(fileName)) {
                        currentIndex = i;
                        currentSong = songs.get(i);
                        break;
                    }
                }
            }
            updateNavButtons();
            updateLandscapeNavButtons();
        });
    }

    private void updateNavButtons() {
        if (currentBook == null || currentIndex < 0) {
            prevBtn.setEnabled(false);
            nextBtn.setEnabled(false);
            prevBtn.setAlpha(0.4f);
            nextBtn.setAlpha(0.4f);
            return;
        }
        List<Song> songs = currentBook.getSongs();
        // For index 0 previous is disabled; for the last index next is disabled; a one-song book
        // disables both.
        if (currentIndex <= 0) {
            prevBtn.setEnabled(false);
            prevBtn.setAlpha(0.4f);
        } else {
            prevBtn.setEnabled(true);
            prevBtn.setAlpha(1f);
        }
        if (currentIndex >= songs.size() - 1) {
            nextBtn.setEnabled(false);
            nextBtn.setAlpha(0.4f);
        } else {
            nextBtn.setEnabled(true);
            nextBtn.setAlpha(1f);
        }
    }

    private void navigateSong(int direction) {
        // Steps by direction (-1 or +1) and ignores moves past either end of the book.
        if (currentBook == null || currentIndex < 0) return;
        List<Song> songs = currentBook.getSongs();
        int newIndex = currentIndex + direction;
        if (newIndex < 0 || newIndex >= songs.size()) return;

        Song newSong = songs.get(newIndex);

        // 检查新歌的权限
        if (!licenseManager.isSongFree(this, newSong.getBookName(), newSong)) {
            LicenseDialog.showNeedLicense(this, licenseManager);
            return;
        }

        // 停止并释放当前播放器
        if (mediaPlayer != null) {
            // stop() is called only while playing, but the player is always released so the next
            // song starts with a fresh one.
            if (isPlaying) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
            playBtn.setImageResource(R.drawable.ic_play);
            if (landscapePlayBtn != null) landscapePlayBtn.setImageResource(R.drawable.ic_play);
        }

        // 更新当前歌曲信息
        currentIndex = newIndex;
        currentSong = newSong;
        fileName = newSong.getFileName();
        bookName = newSong.getBookName();
        pdfFile = newSong.getPdfFile();
        // Takes the song's own MP3 if it reports one, then falls back to a same-named file next to
        // the new PDF.
        mp3File = newSong.hasMp3() ? newSong.getMp3File() : null;
        resolveLocalMp3IfNeeded();

        // 更新 UI
        loadCurrentSong();
        updateFavoriteButton();
        updateNavButtons();

        // 按是否有 MP3 更新竖屏和横屏播放按钮的可见性
        boolean hasMp3 = mp3File != null && mp3File.exists();
        playBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        autoPlayBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        loopBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        if (landscapePlayBtn != null) landscapePlayBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        if (landscapeAutoPlayBtn != null) landscapeAutoPlayBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        if (landscapeLoopBtn != null) landscapeLoopBtn.setVisibility(hasMp3 ? View.VISIBLE : View.GONE);
        // The controls get their click listeners too, which a song opened without an MP3 lacks.
        if (hasMp3) updateMp3PlayControls();
        updateLandscapeNavButtons();

        if (landscapeFavBtn != null) {
            landscapeFavBtn.setImageResource(dbHelper.isFavorite(bookName, fileName)
                    ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
        }
        if (landscapeTitleText != null) {
            landscapeTitleText.setText(buildBreadcrumb(bookName, pdfFile.getName()));
        }

        // 重新打开 PDF
        landscapePage = 0;
        openPdfFileAsync();
        // 连续播放时自动播放新歌 MP3
        if (autoPlay && mp3File != null && mp3File.exists()) {
            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mp3File));
            if (mediaPlayer != null) {
                setupCompletionListener();
                requestPlaybackFocus();
                mediaPlayer.start();
                isPlaying = true;
                playBtn.setImageResource(R.drawable.ic_pause);
                if (landscapePlayBtn != null) landscapePlayBtn.setImageResource(R.drawable.ic_pause);
                // 自动播放时保持屏幕常亮
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    // ===== MP3 播放 =====

    private void togglePlay() {
        // The player is created lazily from the MP3 file. If MediaPlayer.create fails and returns
        // null, the tap does nothing.
        if (mp3File == null || !mp3File.exists()) return;

        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mp3File));
            if (mediaPlayer == null) return;
            setupCompletionListener();
        }

        if (isPlaying) {
            mediaPlayer.pause();
            // 用户手动暂停，清除焦点恢复标志
            pausedByFocusLoss = false;
            playBtn.setImageResource(R.drawable.ic_play);
        } else {
            // 请求音频焦点
            requestPlaybackFocus();
            mediaPlayer.start();
            playBtn.setImageResource(R.drawable.ic_pause);
        }
        // The flag is flipped only after pause() or start() has run, so it describes the new state
        // when the landscape icon is set.
        isPlaying = !isPlaying;
        if (landscapePlayBtn != null) {
            landscapePlayBtn.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    private void requestPlaybackFocus() {
        // The result of the focus request is not checked; playback starts either way.
        if (audioManager == null) return;
        audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /** 同步竖屏与横屏的播放/暂停图标 */
    private void updatePlayIcons() {
        int icon = isPlaying ? R.drawable.ic_pause : R.drawable.ic_play;
        playBtn.setImageResource(icon);
        if (landscapePlayBtn != null) landscapePlayBtn.setImageResource(icon);
    }

    private void updateAutoPlayBtn() {
        autoPlayBtn.setAlpha(autoPlay ? 1f : 0.4f);
        if (landscapeAutoPlayBtn != null) landscapeAutoPlayBtn.setAlpha(autoPlay ? 1f : 0.4f);
    }

    private void updateLoopBtn() {
        loopBtn.setAlpha(singleLoop ? 1f : 0.4f);
        if (landscapeLoopBtn != null) landscapeLoopBtn.setAlpha(singleLoop ? 1f : 0.4f);
    }

    private void setupCompletionListener() {
        // The listener is attached to whichever player is current. The loop branch below calls
        // this method again on each new player, so every repeat keeps the handler.
        if (mediaPlayer == null) return;

        mediaPlayer.setOnCompletionListener(mp -> {
            isPlaying = false;
            playBtn.setImageResource(R.drawable.ic_play);
            if (landscapePlayBtn != null) landscapePlayBtn.setImageResource(R.drawable.ic_play);

            // 单曲循环：自动重播同一首
            if (singleLoop) {
                runOnUiThread(() -> {
                    // 释放播放完毕的旧播放器后再创建新的
                    if (mediaPlayer != null) mediaPlayer.release();
                    // A new player is made from mp3File instead of restarting the finished one; it
                    // is released first so only one player is alive.
                    mediaPlayer = MediaPlayer.create(DisplayActivity.this, Uri.fromFile(mp3File));
                    if (mediaPlayer != null) {
                        setupCompletionListener();
                        requestPlaybackFocus();
                        mediaPlayer.start();
                        isPlaying = true;
                        playBtn.setImageResource(R.drawable.ic_pause);
                        if (landscapePlayBtn != null) landscapePlayBtn.setImageResource(R.drawable.ic_pause);
                        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                return;
            }

            // 自动播放下一首
            if (autoPlay && currentBook != null && currentIndex >= 0) {
                List<Song> songs = currentBook.getSongs();
                // At the last song of the book playback stops and the player is kept.
                if (currentIndex + 1 < songs.size()) {
                    runOnUiThread(() -> navigateSong(1));
                }
            }
        });
    }

    // ===== 收藏 =====

    private void toggleFavorite() {
        // Reads the stored state each time instead of caching it, so portrait and landscape clicks
        // stay in agreement.
        if (dbHelper.isFavorite(bookName, fileName)) {
            dbHelper.removeFavorite(bookName, fileName);
            Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
        } else {
            dbHelper.addFavorite(bookName, fileName);
            Toast.makeText(this, "已添加到收藏", Toast.LENGTH_SHORT).show();
        }
        updateFavoriteButton();
    }

    private void updateFavoriteButton() {
        favBtn.setImageResource(dbHelper.isFavorite(bookName, fileName) ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
        if (landscapeFavBtn != null) {
            landscapeFavBtn.setImageResource(dbHelper.isFavorite(bookName, fileName) ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
        }
    }

    // ===== 收藏夹选择 =====

    private void showCollectionDialog() {
        // 确保歌曲先在收藏表里
        if (!dbHelper.isFavorite(bookName, fileName)) {
            dbHelper.addFavorite(bookName, fileName);
            updateFavoriteButton();
        }
        List<DbHelper.CollectionItem> collections = dbHelper.getAllCollections();
        // ids, names and checked are parallel arrays indexed by dialog row: row i shows names[i]
        // and maps back to ids.get(i) on confirm.
        List<Integer> ids = new ArrayList<>();
        String[] names = new String[collections.size()];
        boolean[] checked = new boolean[collections.size()];
        List<Integer> current = dbHelper.getCollectionsForSong(bookName, fileName);
        for (int i = 0; i < collections.size(); i++) {
            ids.add(collections.get(i).id);
            names[i] = collections.get(i).name;
            checked[i] = current.contains(collections.get(i).id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择收藏夹（可多选）");
        // The dialog changes the checked array in place; the OK handler reads it back to build the
        // selection.
        builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> {
            checked[which] = isChecked;
        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            List<Integer> selected = new ArrayList<>();
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) selected.add(ids.get(i));
            }
            if (selected.isEmpty()) {
                // An empty choice files the song under the default collection (未分类), so it
                // stays listed in at least one collection.
                selected.add(DbHelper.DEFAULT_COLLECTION_ID); // 默认收藏
            }
            // Replaces the song's whole collection set with the chosen ids.
            dbHelper.setSongCollections(bookName, fileName, selected);
            Toast.makeText(this, "已更新收藏夹", Toast.LENGTH_SHORT).show();
        });
        builder.setNeutralButton("新建", (dialog, which) -> showCreateCollectionDialog());
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showCreateCollectionDialog() {
        EditText input = new EditText(this);
        input.setHint("收藏夹名称");
        new AlertDialog.Builder(this)
                .setTitle("新建收藏夹")
                .setView(input)
                .setPositiveButton("创建", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (!name.isEmpty()) {
                        // Adds the new collection to whatever the song already belongs to, then
                        // reopens the picker so it shows the new entry. A blank name only reopens
                        // the picker.
                        int newId = dbHelper.createCollection(name);
                        List<Integer> selected = dbHelper.getCollectionsForSong(bookName, fileName);
                        if (!selected.contains(newId)) selected.add(newId);
                        dbHelper.setSongCollections(bookName, fileName, selected);
                    }
                    showCollectionDialog();
                })
                .setNegativeButton("取消", (dialog, which) -> showCollectionDialog())
                .show();
    }

    // ===== 分享 =====

    private void sharePdf() {
        // FileProvider throws IllegalArgumentException when the file is not under a path
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", pdfFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "分享PDF"));
    }

    // ===== 工具方法 =====

    private String buildBreadcrumb(String bookName, String fileName) {
        // Removes a trailing ".pdf" in any case: "Hymns" and "Grace.PDF" give "Hymns · Grace".
        return bookName + " · " + fileName.replaceAll("(?i)\\.pdf$", "");
    }

    // ===== 横屏 PDF 视图 =====

    private class LandscapePdfView extends FrameLayout {
        /**
         * Maps page index to bitmap. After trimming it holds only the current page and its
         * immediate neighbours.
         */
        private final SparseArray<Bitmap> pageCache = new SparseArray<>();
        private ImageView pageView;
        private GestureDetector gestureDetector;

        public LandscapePdfView(Context context) {
            super(context);
            setBackgroundColor(0xFF2C3340);

            pageView = new ImageView(context);
            pageView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // FIT_XY 使页面铺满视图
            pageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(pageView);

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // 单击：显示工具栏
                    showLandscapeToolbar();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // 双击：退出横屏
                    exitLandscape();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // e1 can be null when the down event was not delivered to the detector; such
                    // flings are ignored.
                    if (e1 == null || e2 == null) return false;
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();

                    // The larger displacement picks the axis. For example, dx=−300, dy=50 and
                    // velocityX=−1200 is a horizontal swipe to the left faster than 800 px/s, so
                    // the next page is shown.
                    boolean mostlyVertical = Math.abs(dy) > Math.abs(dx);

                    // 最小翻页滑动速度（px/s）
                    final float MIN_FLING_VELOCITY = 800f;

                    if (mostlyVertical && Math.abs(velocityY) > MIN_FLING_VELOCITY) {
                        turnPage(dy < 0 ? 1 : -1);
                        return true;
                    } else if (!mostlyVertical && Math.abs(velocityX) > MIN_FLING_VELOCITY) {
                        turnPage(dx < 0 ? 1 : -1);
                        return true;
                    }
                    // 速度不足时不翻页
                    return false;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            // Returning true claims the whole gesture, so the detector receives every move and up
            // event it needs.
            return true;
        }

        public void showPage(int i) {
            // 越界检查
            if (i < 0 || pageCount <= 0 || i >= pageCount) return;

            // 显示当前页
            Bitmap bm = pageCache.get(i);
            if (bm != null && !bm.isRecycled()) {
                pageView.setImageBitmap(bm);
                // A cache hit is shown at once, and pages farther than one away from it are freed.
                trimCache(i);
            } else {
                requestRender(i, true);
            }
            // 预加载前后页
            requestRender(i - 1, false);
            requestRender(i + 1, false);
        }

        private void requestRender(int page, boolean showImmediately) {
            if (page < 0 || pageCount <= 0 || page >= pageCount) return;
            Bitmap existing = pageCache.get(page);
            // Pages already cached are skipped, so browsing back and forth inside the window
            // renders nothing new.
            if (existing != null && !existing.isRecycled()) return;

            // The generation is recorded when the request is made, so a page requested before a
            // new PDF opened is dropped.
            final int generation = renderGeneration.get();
            final int targetPage = page;
            // Read on the UI thread while in landscape; each page bitmap is this many pixels wide.
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // Catches the rejection thrown once onDestroy has shut the executor down; the request
            // is simply dropped.
            try {
                renderExecutor.execute(() -> {
                    if (generation != renderGeneration.get()) return;
                    Bitmap bm = renderPageBitmap(targetPage, screenWidth);
                    if (bm == null) return;

                    runOnUiThread(() -> {
                        // The bitmap is recycled if it is stale, the activity is closing, or this
                        // view has been replaced or discarded by exitLandscape.
                        if (generation != renderGeneration.get()
                                || isFinishing() || isDestroyed()
                                || landscapePdfView != this) {
                            if (!bm.isRecycled()) {
                                bm.recycle();
                            }
                            return;
                        }

                        // Two requests for the same page can both render; the later copy is
                        // recycled and the cached one kept.
                        Bitmap cached = pageCache.get(targetPage);
                        if (cached != null && !cached.isRecycled()) {
                            // 已有有效缓存，回收新渲染的 bitmap
                            bm.recycle();
                        } else {
                            pageCache.put(targetPage, bm);
                        }

                        // Shows the page only if the user is still on it; a preloaded neighbour is
                        // cached without being displayed.
                        if (showImmediately && landscapePage == targetPage) {
                            Bitmap shown = pageCache.get(targetPage);
                            if (shown != null && !shown.isRecycled()) {
                                pageView.setImageBitmap(shown);
                            }
                        }
                        // Trims around landscapePage instead of targetPage, so a bitmap that
                        // arrives after the user has moved on is dropped if it is no longer
                        // adjacent.
                        trimCache(landscapePage);
                    });
                });
            } catch (RuntimeException ignored) {
            }
        }

        private void trimCache(int current) {
            // Iterates backwards because removeAt shifts later indices. With current=5, pages 4, 5
            // and 6 stay and every other cached page is recycled.
            for (int i = pageCache.size() - 1; i >= 0; i--) {
                int key = pageCache.keyAt(i);
                if (Math.abs(key - current) > 1) {
                    Bitmap bm = pageCache.valueAt(i);
                    if (bm != null && !bm.isRecycled()) bm.recycle();
                    pageCache.removeAt(i);
                }
            }
        }

        /** 按传入的屏幕宽度渲染一页，高度按比例缩放 */
        private Bitmap renderPageBitmap(int pageIndex, int displayWidth) {
            try {
                PdfRenderer renderer = pdfRenderer;
                if (renderer == null) return null;
                PdfRenderer.Page page = renderer.openPage(pageIndex);
                float scale = (float) displayWidth / page.getWidth();
                int bh = Math.max(1, (int) (page.getHeight() * scale));
                Bitmap bm = Bitmap.createBitmap(displayWidth, bh, Bitmap.Config.ARGB_8888);
                page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                return bm;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public void scrollToCurrentPage() {
            showPage(landscapePage);
        }

        public void turnPage(int direction) {
            if (pdfRenderer == null || pageCount <= 0) return;
            // Clamped to the valid range: on page 0 a backward fling stays at 0 and returns early,
            // so nothing re-renders.
            int newPage = Math.max(0, Math.min(pageCount - 1, landscapePage + direction));
            if (newPage == landscapePage) return;
            landscapePage = newPage;
            showPage(landscapePage);
        }

        public void clearCache() {
            // Every cached bitmap is recycled and the ImageView is cleared, so nothing keeps
            // drawing a freed bitmap; showPage refills the cache afterwards.
            for (int i = 0; i < pageCache.size(); i++) {
                Bitmap bm = pageCache.valueAt(i);
                if (bm != null && !bm.isRecycled()) bm.recycle();
            }
            pageCache.clear();
            pageView.setImageBitmap(null);
        }
    }
}
