/*
 * Tests SearchResultActivity in the two modes chosen by its "mode" extra: "book" lists one book's
 * songs, and "search" ranks songs matching a query. The open helper waits for the background load
 * to replace the count text. The rows helper reads back what the RecyclerView shows, so each test
 * compares the screen with an expected list. Songs come from the seeded sample book or from empty
 * PDF files created in local book folders.
 */
package com.lorvalix.songbook;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    private static File book(String name) {
        File dir = TestSupport.localBook(name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Waits up to ten seconds until the count line holds a result, rather than being empty or
     * still showing 搜索中….
     */
    private static SearchResultActivity open(String mode, String key, String value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("mode", mode).putExtra(key, value);
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        TextView count = activity.findViewById(R.id.result_count);
        TestSupport.idleUntil(() -> count.getText().length() > 0 && !count.getText().toString().equals("搜索中…"), 10000);
        return activity;
    }

    /** The rows shown: a header's text, or a song row's "number name". */
    private static List<String> rows(SearchResultActivity activity) {
        RecyclerView list = activity.findViewById(R.id.result_list);
        // Measuring and laying out on a very tall area gives every item a child view, so
        // getChildCount covers all rows and not just the visible ones.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.result_name);
            // Group headers are plain TextViews with no result_name, so they give their own text;
            // song rows give the number, a space and the name.
            rows.add(name == null ? ((TextView) list.getChildAt(i)).getText().toString()
                    : ((TextView) list.getChildAt(i).findViewById(R.id.result_num)).getText() + " " + name.getText());
        }
        return rows;
    }

    @Test
    public void bookModeListsEveryBookSongFlat() throws Exception {
        SearchResultActivity activity = open("book", "book_name", "示例歌本");
        assertEquals("歌本《示例歌本》共 3 首歌曲", ((TextView) activity.findViewById(R.id.result_count)).getText().toString());
        // The sample book's three songs appear in number order with no group headers, as the book
        // has fewer than one hundred songs.
        assertEquals(List.of("1 Scarborough_Fair", "2 Greensleeves", "3 送别"), rows(activity));
    }

    @Test
    public void aTapOnASongOnlyOnTheServerReportsItsOwnFailureOnce() throws Exception {
        try (TestSupport.HeldServer server = new TestSupport.HeldServer()) {
            SearchResultActivity activity = open("book", "book_name", "歌本1");
            assertEquals(List.of("1 同名"), rows(activity));
            ((RecyclerView) activity.findViewById(R.id.result_list)).getChildAt(0).performClick();
            server.assertOnlyItsOwnFailureIsShown();
        }
    }

    @Test
    public void aBookAboveOneHundredSongsIsGroupedByHundredsAndGroupsExpandAndCollapse() throws Exception {
        File dir = book("大歌本");
        // Creates empty files 001 to 150, each named with its number and a matching title.
        for (int i = 1; i <= 150; i++) new File(dir, String.format("%03d.歌%d.pdf", i, i)).createNewFile();
        new File(dir, "无编号.pdf").createNewFile();
        SearchResultActivity activity = open("book", "book_name", "大歌本");
        assertEquals("歌本《大歌本》共 151 首歌曲（已分组）", ((TextView) activity.findViewById(R.id.result_count)).getText().toString());
        // Songs 1 to 99 fall in 0 - 99 and 100 to 150 in 100 - 199, while the file with no number
        // goes to 其他: 99 + 51 + 1 = 151.
        assertEquals(List.of("▶  0 - 99（99首）", "▶  100 - 199（51首）", "▶  其他（1首）"), rows(activity));

        RecyclerView list = activity.findViewById(R.id.result_list);
        list.getChildAt(1).performClick();
        List<String> expanded = rows(activity);
        // Expanding the second group inserts its 51 songs after its header: 3 headers + 51 = 54,
        // with the last header at index 53.
        assertEquals(54, list.getAdapter().getItemCount());
        assertEquals("▼  100 - 199（51首）", expanded.get(1));
        assertEquals("100 歌100", expanded.get(2));
        assertEquals("▶  其他（1首）", expanded.get(53));

        // Clicking the same header again collapses the group, leaving only the three headers.
        list.getChildAt(1).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void searchRanksAnExactTitleBeforeAPartialOneAndHighlightsTheQuery() throws Exception {
        File dir = book("本子");
        new File(dir, "001.长亭送别.pdf").createNewFile();
        // The sample book also holds 003.送别, so there are two exact matches and one partial match.
        new File(dir, "003.送别.pdf").createNewFile();
        SearchResultActivity activity = open("search", "query", "送别");
        // Both exact titles come before the partial title, even though the partial one has the
        // lower number.
        assertEquals(List.of("3 送别", "3 送别", "1 长亭送别"), rows(activity));
        assertEquals("找到 3 首匹配 \"送别\" 的歌曲", ((TextView) activity.findViewById(R.id.result_count)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.result_list);
        Spanned name = (Spanned) ((TextView) list.getChildAt(2).findViewById(R.id.result_name)).getText();
        BackgroundColorSpan span = name.getSpans(0, name.length(), BackgroundColorSpan.class)[0];
        // The highlight begins at index 2, where 送别 starts within 长亭送别.
        assertEquals(2, name.getSpanStart(span));
    }

    @Test
    public void searchMatchesNumberAndFileNameAndTheButtonsSearchAgainAndClear() throws Exception {
        SearchResultActivity activity = open("search", "query", "002");
        // The query 002 finds Greensleeves by its song number.
        assertEquals(List.of("2 Greensleeves"), rows(activity));

        EditText box = activity.findViewById(R.id.search_input);
        // A lower-case query still finds Scarborough_Fair, so file-name matching ignores case.
        box.setText("scarborough_fair");
        activity.findViewById(R.id.btn_search).performClick();
        TextView count = activity.findViewById(R.id.result_count);
        // The new search runs in the background, so the test waits for the count to change.
        TestSupport.idleUntil(() -> count.getText().toString().startsWith("找到 1"), 10000);
        assertEquals(List.of("1 Scarborough_Fair"), rows(activity));

        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", box.getText().toString());
        assertEquals("", count.getText().toString());
        // Clear empties the box, the count and the list together.
        assertEquals(List.of(), rows(activity));
    }

    @Test
    public void tappingALocalSongOpensIt() throws Exception {
        SearchResultActivity activity = open("book", "book_name", "示例歌本");
        RecyclerView list = activity.findViewById(R.id.result_list);
        rows(activity);
        // Child 2 is 003.送别, the sample book's third song.
        list.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), started.getComponent().getClassName());
        // file_name comes without the .pdf extension, and mp3_path points to the matching MP3 in
        // the same folder.
        assertEquals("003.送别", started.getStringExtra("file_name"));
        assertTrue(started.getStringExtra("mp3_path").endsWith("003.送别.mp3"));
    }
}
