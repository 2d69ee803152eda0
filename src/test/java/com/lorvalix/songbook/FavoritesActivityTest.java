/*
 * Robolectric tests of the favourites screen. They check that the collection spinner filters the
 * list, with uncollected songs shown under the default collection, and that tapping a row opens
 * the song. They also check that songs loaded before the spinner first reports a selection still
 * all appear. A last test covers a favourite that exists only on the server, whose failure is
 * reported once. names() forces a layout of the RecyclerView so its rows can be read as text.
 */
package com.lorvalix.songbook;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalix.songbook.db.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    private static List<String> names(FavoritesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.favorites_list);
        // A RecyclerView creates child rows only when measured and laid out. A 1000 × 10000 layout
        // leaves room for every row, and it is redone on each poll because the adapter's data
        // arrives asynchronously.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fav_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void favouritesAreFilteredByCollectionAndATapOpensTheSong() throws Exception {
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        // Three favourites: 002 goes into a new collection, 003 into the default one, and 001 into
        // none.
        for (String song : new String[]{"001.Scarborough_Fair", "002.Greensleeves", "003.送别"}) {
            db.addFavorite("示例歌本", song);
        }
        int own = db.createCollection("毕业");
        db.setSongCollections("示例歌本", "002.Greensleeves", List.of(own));
        db.setSongCollections("示例歌本", "003.送别", List.of(DbHelper.DEFAULT_COLLECTION_ID));

        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        TestSupport.idleUntil(() -> names(activity).size() == 3, 10000);
        // Rows show song names without the number prefix.
        assertEquals(List.of("Scarborough_Fair", "Greensleeves", "送别"), names(activity));

        Spinner spinner = activity.findViewById(R.id.collection_spinner);
        // Spinner position 1 is the default collection and position 2 the new one. Position 0
        // showed all three songs. 001, which has no collection, is listed with the default
        // collection's songs.
        assertEquals("未分类", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        TestSupport.idleUntil(() -> names(activity).size() == 2, 5000);
        assertEquals(List.of("Scarborough_Fair", "送别"), names(activity));
        spinner.setSelection(2);
        TestSupport.idleUntil(() -> names(activity).size() == 1, 5000);
        assertEquals(List.of("Greensleeves"), names(activity));

        RecyclerView list = activity.findViewById(R.id.favorites_list);
        // After filtering, row 0 is 002, and its intent carries the full file name, number
        // included.
        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("002.Greensleeves", started.getStringExtra("file_name"));
    }

    @Test
    public void songsThatLoadBeforeTheSpinnerFirstSelectsShowEveryFavourite() throws Exception {
        DbHelper db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.addFavorite("示例歌本", "002.Greensleeves");
        db.setSongCollections("示例歌本", "002.Greensleeves", List.of(db.createCollection("毕业")));
        // Not laid out yet, so the spinner has not called back.
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).create().start().resume().get();
        TestSupport.idleUntil(() -> names(activity).size() == 1, 10000);
    }

    @Test
    public void aTapOnAFavouriteOnlyOnTheServerReportsItsOwnFailureOnce() throws Exception {
        try (TestSupport.HeldServer server = new TestSupport.HeldServer()) {
            // The favourite belongs to 歌本1, which is not stored locally, so the tap has to start a
            // download against the held server.
            DbHelper.getInstance(RuntimeEnvironment.getApplication()).addFavorite("歌本1", "001.同名");
            FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
            TestSupport.idleUntil(() -> names(activity).size() == 1, 10000);
            ((RecyclerView) activity.findViewById(R.id.favorites_list)).getChildAt(0).performClick();
            server.assertOnlyItsOwnFailureIsShown();
        }
    }
}
