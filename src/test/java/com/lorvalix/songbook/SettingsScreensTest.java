/*
 * Tests the settings, manual and manage screens with Robolectric, clicking their buttons and
 * checking which activity or service each click starts. The manage test keeps a MainActivity
 * stopped in the background, saves through ManageActivity, then restarts the main screen to check
 * that it shows the new texts. The manage screen's sync lines follow SyncState: the test changes
 * its fields, notifies, and idles the main looper before reading the text.
 */
package com.lorvalix.songbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalix.songbook.db.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowsTheVersionAndOpensManageAndManual() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("当前版本：v1.0.0 (build 1)", text(settings, R.id.tv_version));
        settings.findViewById(R.id.btn_manage).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees the activity
        // started by the click just before it.
        assertEquals(ManageActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.btn_manual).performClick();
        assertEquals(ManualActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.btn_back).performClick();
        // Back finishes the screen rather than starting another one.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void manualTellsHowToUseTheAppAndGoesBack() {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        String text = manual.getString(R.string.manual_text);
        // Each topic must appear in the manual text; the topic itself is the assertion message, so
        // a failure names the missing one.
        for (String topic : new String[]{"数字键盘", "搜索", "横屏", "连续播放", "单曲循环", "收藏夹", "分享", "管理", "服务器同步", "激活码"}) {
            assertTrue(topic, text.contains(topic));
        }
        manual.findViewById(R.id.btn_back).performClick();
        assertTrue(manual.isFinishing());
    }

    @Test
    public void manageSavesTheHomeTextsAndTheDownloadSourceAndTheMainScreenShowsThem() throws Exception {
        // The main screen is built and then stopped first, so the later restart and resume show
        // whether it reloads the saved texts.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        mainController.pause().stop();

        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        // A fresh install shows this placeholder endpoint.
        assertEquals("https://your-store-server.example.com", text(manage, R.id.edit_endpoint));
        ((EditText) manage.findViewById(R.id.edit_app_name)).setText("赞美诗");
        ((EditText) manage.findViewById(R.id.edit_home_banner)).setText("一起唱");
        ((EditText) manage.findViewById(R.id.edit_endpoint)).setText("http://127.0.0.1:9/dav/");
        ((EditText) manage.findViewById(R.id.edit_username)).setText("singer");
        ((EditText) manage.findViewById(R.id.edit_password)).setText("secret");
        manage.findViewById(R.id.btn_save).performClick();
        // The trailing slash typed into the field is removed on save.
        assertEquals("http://127.0.0.1:9/dav", S3Config.getEndpoint(manage));
        assertEquals("singer", S3Config.getAccessKey(manage));
        assertEquals("secret", S3Config.getSecretKey(manage));
        // A manager made after the save sees the endpoint and both keys.
        assertTrue(new S3DownloadManager(manage).isConfigured());

        manage.findViewById(R.id.btn_back).performClick();
        assertTrue(manage.isFinishing());
        // Resuming the stopped main screen must pick up the new name and banner.
        mainController.restart().resume();
        assertEquals("赞美诗", text(main, R.id.app_name_text));
        assertEquals("一起唱", text(main, R.id.banner_brand));
        // The app name is kept as a database setting, not only in the view.
        assertEquals("赞美诗", DbHelper.getInstance(main).getSetting("app_name", null));
    }

    @Test
    public void manageShowsEachBookSyncLineAndItsButtonStartsThatBookSync() throws Exception {
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        LinearLayout books = manage.findViewById(R.id.book_list);
        // Each book row is a LinearLayout with its status text first and its sync button second;
        // index 2 is the third book.
        TextView third = (TextView) ((LinearLayout) books.getChildAt(2)).getChildAt(0);
        // The counts load in the background, so the test waits until the third book shows 0 of its
        // 3 songs.
        TestSupport.idleUntil(() -> third.getText().toString().equals("歌本3：0/3"), 10000);

        // Sets book 3's progress to 3 done of 3.
        SyncState.get().setBookProgress(3, 3, 3);
        SyncState.get().statusText = "同步 歌本3：3/3";
        SyncState.get().notifyChanged();
        // Change listeners post their updates to the main thread, and idling runs them before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A book whose songs are all done gets the （已完成） suffix.
        assertEquals("歌本3：3/3（已完成）", third.getText().toString());
        assertEquals("同步 歌本3：3/3", text(manage, R.id.tv_sync_status));

        ((LinearLayout) books.getChildAt(2)).getChildAt(1).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.ACTION_DOWNLOAD_BOOK, service.getAction());
        // The row's button starts DownloadService for that book number only.
        assertEquals(3, service.getIntExtra(DownloadService.EXTRA_BOOK, 0));
    }

    @Test
    public void manageShowsTheLicenceAndOpensTheLicenceDialog() {
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        // A fresh install shows the free licence status.
        assertEquals("免费版（第一本歌本限50首）", text(manage, R.id.tv_license_status));
        manage.findViewById(R.id.btn_license).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("许可管理", shadowOf(dialog).getTitle().toString());
    }
}
