/*
 * Lets the user edit the home screen's name and banner, the download source's address and
 * credentials, and the license, and shows how far each book has synced. The name and banner are
 * stored as DbHelper settings and the source goes through S3Config, and the save button writes all
 * five fields in one go. Sync progress comes from the shared SyncState. onCreate paints its
 * current figures once and asks it to recompute in the background. Later changes reach the screen
 * only through the listener, which is registered between onStart and onStop. Each book's sync
 * button starts DownloadService for that one book.
 */
package com.lorvalix.songbook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.util.LicenseDialog;
import com.lorvalix.songbook.util.LicenseManager;

/**
 * 管理页：首页名称与口号、下载源（WebDAV 地址与凭证）、逐本同步进度与同步按钮、许可状态。
 */
public class ManageActivity extends AppCompatActivity {

    private DbHelper dbHelper;
    private EditText appNameInput, bannerInput, endpointInput, usernameInput, passwordInput;
    private TextView syncStatusText;
    /**
     * Indexed by the book number itself, not by its position in ALL_BOOKS. Every value there must
     * therefore lie between 0 and ALL_BOOKS.length, or onCreate and showSyncState throw
     * ArrayIndexOutOfBoundsException.
     */
    private final TextView[] bookTexts = new TextView[SyncState.ALL_BOOKS.length + 1];
    /**
     * Kept in a field so that onStart and onStop add and remove the very same object. Writing
     * this::showSyncState at each call would create two distinct listener objects.
     */
    private final SyncState.Listener syncListener = this::showSyncState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        dbHelper = DbHelper.getInstance(this);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        appNameInput = findViewById(R.id.edit_app_name);
        bannerInput = findViewById(R.id.edit_home_banner);
        endpointInput = findViewById(R.id.edit_endpoint);
        usernameInput = findViewById(R.id.edit_username);
        passwordInput = findViewById(R.id.edit_password);
        // An empty default means a name that was never saved shows as an empty field rather than
        // null.
        appNameInput.setText(dbHelper.getSetting(MainActivity.KEY_APP_NAME, ""));
        bannerInput.setText(dbHelper.getSetting(MainActivity.KEY_HOME_BANNER, ""));
        // Shows getEndpoint's normalised value. An unset address therefore appears as the build
        // default, and trailing slashes are already stripped.
        endpointInput.setText(S3Config.getEndpoint(this));
        usernameInput.setText(S3Config.getAccessKey(this));
        passwordInput.setText(S3Config.getSecretKey(this));
        findViewById(R.id.btn_save).setOnClickListener(v -> save());

        syncStatusText = findViewById(R.id.tv_sync_status);
        LinearLayout bookList = findViewById(R.id.book_list);
        // Builds one row per book: the text takes all the width left over (weight 1, width 0), and
        // the button sits at the end. The lambda captures that row's book number.
        for (int book : SyncState.ALL_BOOKS) {
            LinearLayout row = new LinearLayout(this);
            TextView text = new TextView(this);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button syncBtn = new Button(this);
            syncBtn.setText("同步");
            syncBtn.setOnClickListener(v -> startBookSync(book));
            row.addView(syncBtn);
            bookList.addView(row);
            // Kept so showSyncState can rewrite this row later without searching the layout.
            bookTexts[book] = text;
        }
        // Shows whatever SyncState already holds right away. The recompute runs asynchronously and
        // only reaches the screen through the listener added in onStart.
        showSyncState(SyncState.get());
        SyncState.get().recomputeAsync(this);

        LicenseManager licenseManager = new LicenseManager(this);
        ((TextView) findViewById(R.id.tv_license_status)).setText(licenseManager.getStatusText());
        findViewById(R.id.btn_license).setOnClickListener(v -> LicenseDialog.show(this, licenseManager));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the screen is visible, so updates from a sync running in the
        // background do not touch views that are stopped.
        SyncState.addListener(syncListener);
    }

    @Override
    protected void onStop() {
        SyncState.removeListener(syncListener);
        super.onStop();
    }

    private void save() {
        // The name and banner are trimmed here. The endpoint and username are trimmed inside
        // S3Config.save, while the password is stored exactly as typed, spaces included.
        dbHelper.setSetting(MainActivity.KEY_APP_NAME, appNameInput.getText().toString().trim());
        dbHelper.setSetting(MainActivity.KEY_HOME_BANNER, bannerInput.getText().toString().trim());
        S3Config.save(this, endpointInput.getText().toString(), usernameInput.getText().toString(),
                passwordInput.getText().toString());
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
    }

    private void showSyncState(SyncState state) {
        syncStatusText.setText(state.statusText);
        for (int book : SyncState.ALL_BOOKS) {
            // A book with no known name yet falls back to "book" plus its number. For example,
            // book 2 with 3 of 10 songs done reads "book2：3/10". The completed suffix depends on
            // isBookDone, not on comparing the two counts here.
            String name = state.bookName[book] != null ? state.bookName[book] : "book" + book;
            bookTexts[book].setText(name + "：" + state.bookDone[book] + "/" + state.bookTotal[book]
                    + (state.isBookDone(book) ? "（已完成）" : ""));
        }
    }

    /** 与 MainActivity 启动服务的方式相同 */
    private void startBookSync(int book) {
        // The action tells DownloadService to sync a single book, and the book number travels as
        // an extra.
        Intent svc = new Intent(this, DownloadService.class)
                .setAction(DownloadService.ACTION_DOWNLOAD_BOOK)
                .putExtra(DownloadService.EXTRA_BOOK, book);
        // From API 26 the service is started with startForegroundService, which obliges it to call
        // startForeground shortly after starting. Older releases use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
    }
}
