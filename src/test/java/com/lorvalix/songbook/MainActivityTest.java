/*
 * Robolectric tests of the home screen. They cover picking a book (highlight, search box text, and
 * remembering it for the next start) and the number pad. On the pad a unique prefix match shows
 * the song, ambiguous input shows nothing, and input stops at six digits. They also check that
 * search goes to search or book mode, that an empty search is rejected, and that the favourites
 * and settings buttons open their screens. The remaining tests cover the all-files-access dialog
 * and a server-only song that fails once. Most tests start from TestSupport.freshApp and
 * TestSupport.startMain with the sample book.
 */
package com.lorvalix.songbook;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.host.HostSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    private static void press(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pickingABookHighlightsItFillsTheBoxAndIsRememberedForTheNextStart() throws Exception {
        MainActivity activity = TestSupport.startMain();
        // Button 0 is the sample book. Picking it puts its name plus a trailing space in the
        // search box and stores it under the last_songbook setting.
        TestSupport.bookButton(activity, 0).performClick();
        assertEquals("示例歌本 ", text(activity, R.id.search_input));
        assertEquals("示例歌本", DbHelper.getInstance(activity).getSetting("last_songbook", null));

        MainActivity next = TestSupport.startMain();
        Button button = TestSupport.bookButton(next, 0);
        // On the next start the remembered book is preselected, which the test checks as white
        // button text.
        assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
        assertEquals("示例歌本 ", text(next, R.id.search_input));
    }

    @Test
    public void numberPadShowsTheMatchedSongAndOkOpensIt() throws Exception {
        MainActivity activity = TestSupport.startMain();
        TestSupport.bookButton(activity, 0).performClick();
        press(activity, R.id.btn_2);
        // The digit 2 matches 002. The number is shown without leading zeros, followed by the name
        // without its dot. Typing 20 matches nothing and clears the label, and backspace brings
        // the match back.
        assertEquals("2Greensleeves", text(activity, R.id.matched_name));
        press(activity, R.id.btn_0);
        assertEquals("", text(activity, R.id.matched_name));
        press(activity, R.id.btn_backspace);
        assertEquals("2Greensleeves", text(activity, R.id.matched_name));
        press(activity, R.id.btn_ok);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), started.getComponent().getClassName());
        // OK opens the matched song with both the PDF path and the MP3 path from the selected
        // book's folder.
        assertTrue(started.getStringExtra("pdf_path").endsWith("示例歌本/002.Greensleeves.pdf"));
        assertTrue(started.getStringExtra("mp3_path").endsWith("示例歌本/002.Greensleeves.mp3"));
    }

    @Test
    public void numberPadShowsAUniquePrefixMatchButNotOneOfSeveral() throws Exception {
        // The extra book 本 holds songs 12, 15 and 45. The loop clicks whichever of the first two
        // buttons carries its name.
        File dir = TestSupport.localBook("本");
        for (String name : new String[]{"12.十二.pdf", "15.十五.pdf", "45.四十五.pdf"}) {
            TestSupport.write(new File(dir, name), "");
        }
        MainActivity activity = TestSupport.startMain();
        for (int i = 0; i < 2; i++) {
            if (TestSupport.bookButton(activity, i).getText().toString().equals("本")) {
                TestSupport.bookButton(activity, i).performClick();
            }
        }
        // 4 is a prefix of 45 alone, so that song is shown. 1 is a prefix of both 12 and 15, so
        // nothing is shown, and OK falls back to a search for "1".
        press(activity, R.id.btn_4);
        assertEquals("45四十五", text(activity, R.id.matched_name));
        press(activity, R.id.btn_backspace);
        press(activity, R.id.btn_1);
        assertEquals("", text(activity, R.id.matched_name));
        press(activity, R.id.btn_ok);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1", search.getStringExtra("query"));
    }

    @Test
    public void numberPadTakesAtMostSixDigits() throws Exception {
        MainActivity activity = TestSupport.startMain();
        // Eight presses leave only six digits, so presses beyond the sixth are ignored.
        for (int i = 0; i < 8; i++) press(activity, R.id.btn_1);
        assertEquals("111111", text(activity, R.id.search_input));
    }

    @Test
    public void searchOpensSearchModeForTextAndBookModeForABookName() throws Exception {
        MainActivity activity = TestSupport.startMain();
        EditText box = activity.findViewById(R.id.search_input);
        box.setText("送别");
        // Plain text sent through the keyboard's search action opens search mode. Text that equals
        // a book name opens that book in book mode instead.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("search", search.getStringExtra("mode"));
        assertEquals("送别", search.getStringExtra("query"));

        box.setText("示例歌本");
        press(activity, R.id.btn_ok);
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals("book", book.getStringExtra("mode"));
        assertEquals("示例歌本", book.getStringExtra("book_name"));
    }

    @Test
    public void anEmptySearchAsksForText() throws Exception {
        MainActivity activity = TestSupport.startMain();
        // An empty box starts nothing and only shows a toast.
        press(activity, R.id.btn_ok);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("请输入歌名、编号或PDF文件名", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesAndSettingsButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = TestSupport.startMain();
        press(activity, R.id.btn_favorites);
        assertEquals(FavoritesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        press(activity, R.id.btn_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAllFilesAccessTheDialogLeadsToTheSystemSettings() {
        // Uses device storage with the all-files-access app op left at MODE_DEFAULT, meaning the
        // user has not granted it.
        TestSupport.freshSingletons();
        // The device's storage, with the all-files access op as it is before the user grants it.
        HostSetup.deviceStorage();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Exactly one dialog is shown at start, and its positive button opens the system screen
        // for granting all-files access.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the system settings without the grant: the screen does not ask again.
        controller.pause().resume();
        // Coming back without the grant leaves the dialog count at one, so resuming does not ask
        // again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void okOnASongOnlyOnTheServerReportsItsOwnFailureOnce() throws Exception {
        try (TestSupport.HeldServer server = new TestSupport.HeldServer()) {
            MainActivity activity = TestSupport.startMain();
            // With the held server running, button 0 is the server book 歌本1. Pad 1 then matches
            // its song, which has to be downloaded when opened.
            assertEquals("歌本1", TestSupport.bookButton(activity, 0).getText().toString());
            TestSupport.bookButton(activity, 0).performClick();
            press(activity, R.id.btn_1);
            press(activity, R.id.btn_ok);
            server.assertOnlyItsOwnFailureIsShown();
        }
    }
}
