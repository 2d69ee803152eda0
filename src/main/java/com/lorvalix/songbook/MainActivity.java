/*
 * Drives the home screen of a songbook app. It gains storage access, loads the song books
 * asynchronously, draws one button per book, and turns keypad digits or typed text into either
 * opening a song directly or a search screen. Keypad digits collect in numberInput, and each
 * change runs updateMatchDisplay. That method rewrites the search box as the selected book plus
 * the digits and looks up a single matching song through a cached number index. Confirming opens
 * that song (downloading it first if needed) or hands the text to SearchResultActivity, while two
 * server buttons start background syncs through DownloadService.
 */
package com.lorvalix.songbook;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;
import com.lorvalix.songbook.util.FileUtil;
import com.lorvalix.songbook.util.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面
 * - 歌本按钮列表（可选歌本）
 * - 搜索框：歌名搜索 / 数字编号搜索
 * - 手动数字键盘
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Settings key under which the last tapped book name is stored, so it can be selected again
     * after the books load.
     */
    private static final String KEY_LAST_BOOK = "last_songbook";
    /**
     * Settings keys read for the title and the home banner; unlike KEY_LAST_BOOK they are visible
     * to the whole package.
     */
    static final String KEY_APP_NAME = "app_name";
    static final String KEY_HOME_BANNER = "home_banner_text";
    /** 默认口号 */
    private static final String DEFAULT_SLOGAN = "自由添加你的 PDF 乐谱与 MP3 音频";
    private DbHelper dbHelper;

    private EditText searchInput;
    private TextView bannerBrandText;
    private TextView matchedNameText;
    private TextView appNameText;
    private LinearLayout songbookContainer;
    private LinearLayout bottomContainer;

    private List<SongBook> songBooks = new ArrayList<>();
    /**
     * Name of the book whose button is highlighted and to which number lookups are limited; null
     * means every loaded book is searched.
     */
    private String selectedBookName = null;

    /**
     * Digits entered on the on-screen keypad, kept to six characters or fewer, so parseInt stays
     * within int range (at most 999999).
     */
    private StringBuilder numberInput = new StringBuilder();
    // 当前匹配到的歌曲
    private Song currentMatchedSong = null;

    // 数字索引缓存（按 songNumber → Song），避免每次按键线性扫描
    private Map<Integer, Song> numberIndex = null;
    /**
     * Book name the cached numberIndex was built for; it is compared with selectedBookName to
     * decide whether the cache can be reused.
     */
    private String numberIndexBook = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dbHelper = DbHelper.getInstance(this);
        initViews();
        // Views are bound before the permission check because a granted permission starts loading
        // at once, and the load callback writes into those views.
        checkStoragePermission();
    }

    /**
     * Request code that ties onRequestPermissionsResult to the runtime request made below Android
     * 11.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    /** The user is asked once per screen; onResume then only loads the books once access is granted. */
    private boolean permissionAsked = false;

    /**
     * Loads the books only once storage access is present. Otherwise it prompts at most once per
     * activity instance, since permissionAsked is set after the first prompt and is never cleared
     * here. Android 11 and up check all-files access; older versions check the read and write
     * runtime permissions.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要管理所有文件权限
            if (!android.os.Environment.isExternalStorageManager()) {
                // 引导用户去设置页面开启权限
                if (!permissionAsked) requestManageStoragePermission();
                // Set even when the dialog was already shown, so onResume calls after returning
                // from settings do not reopen it while access is still off.
                permissionAsked = true;
            } else {
                loadSongBooks();
            }
        } else {
            // Android 10 及以下使用传统权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                loadSongBooks();
            } else {
                // Both permissions are requested together, and the answer arrives in
                // onRequestPermissionsResult.
                if (!permissionAsked) ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSIONS);
                permissionAsked = true;
            }
        }
    }

    /**
     * Non-cancelable dialog. The positive button opens the system all-files-access screen; its
     * outcome is picked up when onResume rechecks while no books are loaded. The negative button
     * only shows a toast.
     */
    private void requestManageStoragePermission() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("需要存储权限")
                .setMessage("PDF歌本需要访问外部存储来读取和保存歌本文件。\n\n请在设置中开启“所有文件访问”权限。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    Toast.makeText(this, "没有存储权限，无法加载歌本", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's request code is handled. A single denied entry is enough to skip
        // loading, and an empty result array leaves allGranted true.
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                loadSongBooks();
            } else {
                Toast.makeText(this, "没有存储权限，无法加载歌本", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新检查权限状态
        if (songBooks.isEmpty()) {
            checkStoragePermission();
        }
        // 从设置页返回时刷新标题（名称 + 首页 slogan）
        updateAppName();
        updateBanner();
    }

    /** 首页顶部品牌文案：优先 home_banner_text，否则 app_name，再否则默认口号 */
    private void updateBanner() {
        // Returns quietly when called before initViews binds the view.
        if (bannerBrandText == null) return;
        // Fallback chain: a blank or missing banner uses the app name setting, and a blank app
        // name falls back to the default slogan. For example, banner "" with app name "Choir"
        // shows "Choir".
        String banner = dbHelper.getSetting(KEY_HOME_BANNER, "");
        if (banner == null || banner.trim().isEmpty()) {
            banner = dbHelper.getSetting(KEY_APP_NAME, DEFAULT_SLOGAN);
        }
        if (banner == null || banner.trim().isEmpty()) {
            banner = DEFAULT_SLOGAN;
        }
        bannerBrandText.setText(banner);
    }

    private void initViews() {
        searchInput = findViewById(R.id.search_input);
        matchedNameText = findViewById(R.id.matched_name);
        appNameText = findViewById(R.id.app_name_text);

        // 动态计算标题最大宽度
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // The title may use the full screen width minus 24dp; for example, 1080px minus 72px at
        // density 3 gives 1008px.
        int maxWidth = screenWidth - dpToPx(24); // 24dp 左右边距
        appNameText.setMaxWidth(maxWidth);

        songbookContainer = findViewById(R.id.songbook_container);
        bottomContainer = findViewById(R.id.bottom_container);
        bannerBrandText = findViewById(R.id.banner_brand);

        // Banner and title are filled here once and again in every onResume, so changes made in
        // settings appear on return.
        updateBanner();
        updateAppName();

        // 搜索框：点击时清空内容并弹出键盘
        searchInput.setOnClickListener(v -> {
            // Clearing removes the book prefix that updateMatchDisplay wrote. numberInput keeps
            // its digits, so the next keypad press rewrites the box from them.
            searchInput.setText("");
            searchInput.requestFocus();
            showKeyboard(searchInput);
        });

        // 输入框回车触发搜索
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is consumed; other actions return false so their
            // default handling continues.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onConfirm();
                return true;
            }
            return false;
        });


        // 收藏
        findViewById(R.id.btn_favorites).setOnClickListener(v ->
                startActivity(new Intent(this, FavoritesActivity.class)));

        // 设置
        findViewById(R.id.btn_settings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));

        // 服务器：下载全部歌本 / 同步目录后批量下载
        findViewById(R.id.btn_download_books).setOnClickListener(v -> showS3DownloadDialog());
        // Unlike the download button above, which asks first, this one syncs the server catalog
        // directly and starts the batch download only if that succeeds.
        findViewById(R.id.btn_sync_catalog).setOnClickListener(v -> doSyncAndBatch());

        setupNumpad();
    }

    private void setupNumpad() {
        // Each digit listener appends its button's own label, so the array order does not matter;
        // presses beyond six digits are ignored.
        int[] btnIds = {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5,
                R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_0};
        for (int i = 0; i < btnIds.length; i++) {
            findViewById(btnIds[i]).setOnClickListener(v -> {
                if (numberInput.length() < 6) {
                    Button b = (Button) v;
                    numberInput.append(b.getText().toString());
                    updateMatchDisplay();
                }
            });
        }

        // Backspace on empty input does nothing; otherwise the display and the match are
        // recomputed.
        findViewById(R.id.btn_backspace).setOnClickListener(v -> {
                    if (numberInput.length() > 0) {
                        numberInput.deleteCharAt(numberInput.length() - 1);
                        updateMatchDisplay();
                    }
                }
        );

        findViewById(R.id.btn_ok).setOnClickListener(v ->
                onConfirm()
        );
    }

    /**
     * Launches SearchResultActivity with the text from the search box. Text equal to a loaded
     * book's name (exact, case-sensitive) opens that book's listing as mode "book". Anything else
     * is sent as a free query in mode "search". Empty text only shows a toast.
     */
    private void doSearch() {
        String searchText = searchInput.getText().toString().trim();

        if (searchText.isEmpty()) {
            Toast.makeText(this, "请输入歌名、编号或PDF文件名", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, SearchResultActivity.class);

        // 优先判断：是否为歌本
        SongBook matchedBook = findSongBookByName(searchText);
        if (matchedBook != null) {
            intent.putExtra("mode", "book");
            intent.putExtra("book_name", matchedBook.getName());
        } else {
            // 非歌本：进入歌名/编号/文件名搜索
            intent.putExtra("mode", "search");
            intent.putExtra("query", searchText);
        }

        startActivity(intent);
        // After launching, the box and the digits are reset; updateMatchDisplay then rewrites the
        // box to the selected book name followed by a space.
        searchInput.setText("");
        numberInput.setLength(0);
        updateMatchDisplay();
    }

    /**
     * Handles the OK key and the keyboard search action, checking three cases in order. A current
     * single match opens directly, pending digits become the search text, and otherwise a "book
     * name + space" prefix is stripped. Every case except the first ends in doSearch.
     */
    private void onConfirm() {
        // 情况1：已有精确匹配的数字编号 → 打开精确结果
        if (currentMatchedSong != null) {
            // Kept before updateMatchDisplay, which clears currentMatchedSong.
            Song matched = currentMatchedSong;
            searchInput.setText("");
            numberInput.setLength(0);
            updateMatchDisplay();
            openSongOrDownload(matched);
            return;
        }
        
        // 情况2：有数字输入但无精确匹配 → 走多结果展示
        if (numberInput.length() > 0) {
            String query = numberInput.toString();
            // Digits without a unique match are searched as text; for example, "12" with several
            // songs starting with 12 sends query "12" to the result screen.
            searchInput.setText(query);
        // 情况3：没有数字输入，但有歌本
        } else if (selectedBookName != null) {
            // 输入以“歌本名 + 空格”开头时：取后半段作为搜索关键词
            String input = searchInput.getText().toString().trim();
            // Example with book "Hymns" selected: "Hymns love" becomes "love" and is searched as a
            // query. "Hymns" alone, with its trailing space trimmed, matches the book name in
            // doSearch and opens the book listing.
            String prefix = selectedBookName + " ";
            if (input.startsWith(prefix)) {
                input = input.substring(prefix.length()).trim();
                searchInput.setText(input);
            }
        }
        doSearch();
    }
    
    /**
     * 打开歌曲，如果未下载则自动下载
     */
    private void openSongOrDownload(Song song) {
        // A song opens directly only when it has a PDF file object and the downloaded flag is set;
        // in every other case it is fetched through DownloadManager first.
        if (song.getPdfFile() != null && song.isDownloaded()) {
            // 已下载，直接打开
            openSong(song);
        } else {
            // 未下载，自动下载
            Toast.makeText(this, "正在下载 " + song.getDisplayName() + "...", Toast.LENGTH_SHORT).show();
            DownloadManager dm = DownloadManager.getInstance(this);
            // Each callback receives a Song argument, so it compares that song with the requested
            // one by file name and book name and ignores the rest.
            dm.addListener(new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadStarted(Song s) {}
                
                @Override
                public void onDownloadProgress(Song s, int progress) {}
                
                @Override
                public void onDownloadCompleted(Song s, java.io.File file) {
                    // The listener acts only on the song that matches by both file name and book
                    // name, and leaves once that song's download has ended.
                    if (s.getFileName().equals(song.getFileName()) 
                        && s.getBookName().equals(song.getBookName())) {
                        dm.removeListener(this);
                        // 下载完成后更新 Song 并打开
                        song.setLocalPdfPath(file.getAbsolutePath());
                        // openSong is posted with runOnUiThread, as is the failure toast below, so
                        // neither depends on the thread the callback runs on.
                        runOnUiThread(() -> openSong(song));
                    }
                }
                
                @Override
                public void onDownloadFailed(Song s, String reason) {
                    if (s.getFileName().equals(song.getFileName())
                        && s.getBookName().equals(song.getBookName())) {
                        dm.removeListener(this);
                        runOnUiThread(() -> 
                            Toast.makeText(MainActivity.this, "下载失败: " + reason, Toast.LENGTH_SHORT).show()
                        );
                    }
                }
                
                @Override
                public void onBatchCompleted(int success, int failed) {}
            });
            dm.downloadSong(song);
        }
    }

    /**
     * Loads all books asynchronously. In the callback, the number index is dropped because it
     * describes the old list. The last selected book is restored from settings only if none is
     * selected yet, and a blank stored name counts as none. The buttons and the match display are
     * then redrawn.
     */
    private void loadSongBooks() {
        FileUtil.loadAllSongBooksMergedAsync(this, books -> {
            songBooks = books;
            numberIndex = null;
            numberIndexBook = null;
            if (selectedBookName == null) {
                selectedBookName = dbHelper.getSetting(KEY_LAST_BOOK, null);
                if (selectedBookName != null && selectedBookName.trim().isEmpty()) selectedBookName = null;
            }
            updateSongbookButtons();
            updateMatchDisplay();
        });
    }

    // ========== 歌本按钮（智能排列） ==========

    private void updateSongbookButtons() {
        // Rebuilds every row from scratch, so it is also called after a tap just to move the
        // highlight.
        songbookContainer.removeAllViews();
        int bookCount = songBooks.size();
        if (bookCount == 0) return;

        // Row sizes come from getRowConfig, and bookIndex walks songBooks in order across the
        // rows. The row sizes must therefore add up to the book count.
        int[] rows = getRowConfig(bookCount);
        int bookIndex = 0;
        int btnHeight = dpToPx(44);

        for (int r = 0; r < rows.length; r++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Rows after the first get 6dp of top spacing. A single row is centered both ways;
            // several rows are centered only horizontally.
            if (r > 0) rowLayout.setPadding(0, dpToPx(6), 0, 0);
            if (rows.length == 1) rowLayout.setGravity(Gravity.CENTER);
            else rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int c = 0; c < rows[r]; c++) {
                SongBook book = songBooks.get(bookIndex);
                final Button btn = new Button(this);
                btn.setText(book.getName());
                btn.setAllCaps(false);
                btn.setTextSize(13);

                // Zero width with weight 1 makes the buttons in a row share its width equally.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, btnHeight, 1f);
                p.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
                btn.setLayoutParams(p);

                // The highlight compares names by equality, so a selected name that is no longer
                // among the books highlights nothing.
                if (book.getName().equals(selectedBookName)) {
                    btn.setBackgroundResource(R.drawable.bg_songbook_btn_active);
                    btn.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    btn.setBackgroundResource(R.drawable.bg_songbook_btn);
                    btn.setTextColor(getResources().getColor(R.color.text_primary));
                }

                // A tap selects the book, saves it as the last book, drops pending digits and
                // redraws. updateMatchDisplay then replaces the text set here with the book name
                // plus a trailing space.
                btn.setOnClickListener(v -> {
                    selectedBookName = book.getName();
                    dbHelper.setSetting(KEY_LAST_BOOK, selectedBookName);

                    searchInput.setText(book.getName());
                    searchInput.setSelection(searchInput.getText().length());
                    numberInput.setLength(0);
                    updateSongbookButtons();
                    updateMatchDisplay();
                });

                rowLayout.addView(btn);
                bookIndex++;
            }
            songbookContainer.addView(rowLayout);
        }
    }

    /**
     * Maps a book count to buttons per row. Up to three fit in one row, and four to eight use
     * fixed two-row layouts. Above eight, the count is split with the larger half first; for
     * example, 11 gives {6, 5}. Zero falls through to {0}, which updateSongbookButtons never
     * reaches.
     */
    private int[] getRowConfig(int count) {
        switch (count) {
            case 1: return new int[]{1};
            case 2: return new int[]{2};
            case 3: return new int[]{3};
            case 4: return new int[]{2, 2};
            case 5: return new int[]{2, 3};
            case 6: return new int[]{3, 3};
            case 7: return new int[]{4, 3};
            case 8: return new int[]{4, 4};
            default:
                if (count > 8) {
                    int half = (count + 1) / 2;
                    return new int[]{half, count - half};
                }
                return new int[]{count};
        }
    }

    // ========== 数字索引（按编号 → 歌曲 O(1) 查找） ==========

    /** 当歌本变更或数据重载时构建/刷新数字索引 */
    private void ensureNumberIndex() {
        // Without books the index is cleared, which makes updateMatchDisplay use SearchUtil
        // instead.
        if (songBooks == null || songBooks.isEmpty()) {
            numberIndex = null;
            numberIndexBook = null;
            return;
        }
        // The cache is reused only while it was built for the same non-null book name. With no
        // book selected, numberIndexBook stays null, so the index over all books is rebuilt on
        // each call.
        if (numberIndex != null && numberIndexBook != null && numberIndexBook.equals(selectedBookName)) {
            return; // 已缓存
        }
        numberIndexBook = selectedBookName;
        numberIndex = new HashMap<>();
        for (SongBook book : songBooks) {
            if (selectedBookName != null && !selectedBookName.equals(book.getName())) continue;
            for (Song song : book.getSongs()) {
                // putIfAbsent keeps the first song found for a number. When all books are
                // searched, a number shared by several books maps to the song from the earliest
                // book in the list.
                numberIndex.putIfAbsent(song.getNumber(), song);
            }
        }
    }

    // ========== 数字匹配显示（快速返回） ==========

    private void updateMatchDisplay() {
        // Cleared first, so no early return leaves a stale match for onConfirm.
        currentMatchedSong = null;

        // 构建输入框显示文本
        String bookPrefix = selectedBookName != null ? selectedBookName : "";
        // Examples: book "Hymns" with digits "12" gives "Hymns 12"; no book gives "12"; no digits
        // give "Hymns " with a trailing space, which onConfirm trims.
        String displayText = bookPrefix.isEmpty() ? numberInput.toString() : bookPrefix + " " + numberInput.toString();
        searchInput.setText(displayText);
        searchInput.setSelection(searchInput.getText().length());

        // 空输入：清空显示，直接返回
        if (numberInput.length() == 0) {
            matchedNameText.setText("");
            return;
        }

        // Leading zeros vanish here, so "007" looks up number 7.
        int num = Integer.parseInt(numberInput.toString());

        ensureNumberIndex();

        // 快路径：O(1) 精确匹配（数字索引）
        final Song exactMatch = numberIndex != null
                ? numberIndex.get(num)
                : SearchUtil.findExactNumber(songBooks, num, selectedBookName);
        if (exactMatch != null) {
            // Shows the number directly followed by the display name; for example, 12 and "Amazing
            // Grace" give "12Amazing Grace".
            matchedNameText.setText(exactMatch.getNumber() + exactMatch.getDisplayName());
            currentMatchedSong = exactMatch;
            return;
        }

        // 慢路径：前缀匹配，仅唯一结果时显示
        final List<Song> prefixMatches = SearchUtil.findByNumberPrefix(songBooks, num, selectedBookName);
        if (prefixMatches.isEmpty()) {
            matchedNameText.setText("");
        } else if (prefixMatches.size() == 1) {
            Song s = prefixMatches.get(0);
            matchedNameText.setText(s.getNumber() + s.getDisplayName());
            currentMatchedSong = s;
        } else {
            matchedNameText.setText("");
        }
    }

    // ========== 工具方法 ==========


    private SongBook findSongBookByName(String name) {
        // Compares exactly and case-sensitively against the loaded book names; a null name or no
        // match returns null.
        if (name == null) return null;
        for (SongBook book : songBooks) {
            if (name.equals(book.getName())) return book;
        }
        return null;
    }

    private void updateAppName() {
        // Guards against calls before onCreate sets the helper and binds the view; a blank stored
        // name falls back to the default title.
        if (appNameText == null || dbHelper == null) return;
        String appName = dbHelper.getSetting(KEY_APP_NAME, "歌本");
        if (appName == null || appName.trim().isEmpty()) {
            appName = "歌本";
        }
        appNameText.setText(appName);
    }

    /**
     * Requires song.getPdfFile() to be non-null. The MP3 path is added only when that file exists
     * locally, while server_has_mp3 is passed in every case.
     */
    private void openSong(Song song) {

        Intent intent = new Intent(this, DisplayActivity.class);
        intent.putExtra("book_name", song.getBookName());
        intent.putExtra("file_name", song.getFileName());
        intent.putExtra("pdf_path", song.getPdfFile().getAbsolutePath());
        if (song.getMp3File() != null && song.getMp3File().exists()) {
            intent.putExtra("mp3_path", song.getMp3File().getAbsolutePath());
        }
        intent.putExtra("server_has_mp3", song.isServerHasMp3());
        startActivity(intent);
    }

    private void showKeyboard(View view) {
        // showSoftInput acts on the view that has focus, so focus is requested first.
        view.requestFocus();
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; for example, 44dp at
     * density 2.75 gives 121px.
     */
    private int dpToPx(int dp) {
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    /** 确认是否从服务器同步全部歌本的对话框 */
    private void showS3DownloadDialog() {
        // The positive button leads to startS3Download; cancel only closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("从服务器下载歌本")
                .setMessage("是否同步全部 6 本歌本？\n\n" +
                        "• 内容：PDF + 伴奏 MP3，约 2205 首\n" +
                        "• 方式：逐首从服务器拉取，断点续传（中断/离开 WiFi 不丢进度）\n" +
                        "• 已下载的自动跳过，无需解压\n" +
                        "• 建议连接 WiFi 后同步（非 WiFi 会二次确认）")
                .setPositiveButton("开始下载", (dialog, which) -> startS3Download())
                .setNegativeButton("取消", null)
                .show();
    }

    /** 点击“开始下载”后的流程：非 WiFi 时先确认，再启动逐首同步 */
    private void startS3Download() {
        // Without WiFi, a second dialog must confirm mobile data before the service starts. That
        // choice reaches DownloadService as EXTRA_MOBILE_DATA_CONFIRMED.
        if (!isWiFiConnected()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("非 WiFi 环境")
                    .setMessage("逐首同步约 2205 首（PDF + 伴奏 MP3）。\n" +
                            "当前不是 WiFi，使用移动数据可能产生高额流量。\n\n" +
                            "是否仍要使用移动数据同步？")
                    .setPositiveButton("仍要下载", (d, w) -> startPackageDownload(true))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        startPackageDownload(false);
    }

    /** 从服务器同步歌曲目录，成功后启动批量下载 */
    private void doSyncAndBatch() {
        Toast.makeText(this, "正在连接服务器同步目录…", Toast.LENGTH_SHORT).show();
        S3DownloadManager sdm = new S3DownloadManager(this);
        // Stops before any network call if the download manager reports no configuration.
        if (!sdm.isConfigured()) {
            Toast.makeText(this, "下载配置错误，请检查设置", Toast.LENGTH_LONG).show();
            return;
        }
        S3Config.Source src = S3Config.getCurrentSource(this);
        // The source name and endpoint are kept for the message shown when the server lists no
        // songs.
        final String srcInfo = src != null ? src.name + "（" + src.endpoint + "）" : "未知";
        sdm.syncCatalog(new S3DownloadManager.CatalogSyncCallback() {
            @Override
            public void onSuccess(int totalSongs) {
                // Callback results are posted to the UI thread before any toast or view is
                // touched.
                runOnUiThread(() -> {
                    if (totalSongs == 0) {
                        Toast.makeText(MainActivity.this,
                                "服务器上暂无歌曲\n当前源：" + srcInfo, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(MainActivity.this,
                            "已同步 " + totalSongs + " 首，开始下载…", Toast.LENGTH_SHORT).show();
                    // 歌本按钮改为显示目录中的歌本
                    loadSongBooks();
                    // loadSongBooks returns before its callback runs, so the batch download starts
                    // without waiting for the book buttons to refresh.
                    startBatchDownload();
                });
            }

            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "同步失败: " + message, Toast.LENGTH_LONG).show());
            }
        });
    }

    /** 当前是否连接 WiFi（用于判断是否提示移动数据流量） */
    private boolean isWiFiConnected() {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as not WiFi, which leads to the
        // mobile-data confirmation.
        if (cm == null) return false;
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** 启动前台下载服务进行批量下载 */
    private void startBatchDownload() {
        Toast.makeText(this, "已启动后台下载（约 5GB），可在顶部状态栏查看实时进度", Toast.LENGTH_LONG).show();
        Intent svc = new Intent(this, DownloadService.class)
                .setAction(DownloadService.ACTION_START);
        // From Android 8 on, the service is started as a foreground service; on earlier versions
        // it is started as a plain service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
    }

    /** 启动前台下载服务进行逐首同步；mobileDataConfirmed 为用户已确认使用移动数据 */
    private void startPackageDownload(boolean mobileDataConfirmed) {
        Toast.makeText(this,
                "已启动后台同步（逐首，断点续传），可在顶部状态栏查看进度",
                Toast.LENGTH_LONG).show();
        // Starts the same service as the batch download, but with the package action and the
        // user's mobile-data choice as an extra.
        Intent svc = new Intent(this, DownloadService.class)
                .setAction(DownloadService.ACTION_DOWNLOAD_PACKAGES)
                .putExtra(DownloadService.EXTRA_MOBILE_DATA_CONFIRMED, mobileDataConfirmed);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
    }
}
