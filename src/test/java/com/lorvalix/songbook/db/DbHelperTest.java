/*
 * Robolectric tests of DbHelper against a real SQLite database in the test application, covering
 * favourites, collections, settings, the server catalog, per-song download status, and the upgrade
 * of a version 1 database. Each test gets a new DbHelper after the static instance is cleared.
 * songs() flattens query rows to book/file strings so results compare as lists.
 */
package com.lorvalix.songbook.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    private DbHelper db;

    @Before
    public void setUp() {
        // Clearing instance makes getInstance open the database for this test's application
        // instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        db = DbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static List<String> songs(List<String[]> rows) {
        List<String> names = new ArrayList<>();
        // Each row's first two values are taken as book and file, so {"本", "001.一"} becomes
        // 本/001.一.
        for (String[] row : rows) names.add(row[0] + "/" + row[1]);
        return names;
    }

    private static DbHelper.CatalogEntry entry(String book, String file) {
        DbHelper.CatalogEntry e = new DbHelper.CatalogEntry();
        e.bookName = book;
        e.serverDir = "book1";
        e.fileName = file;
        e.serverKey = "/book1/" + file + ".pdf";
        return e;
    }

    @Test
    public void favouritesAreAddedOnceAndRemoved() {
        db.addFavorite("本", "001.一");
        // The second add of the same book and file must not make a second row.
        db.addFavorite("本", "001.一");
        assertEquals(List.of("本/001.一"), songs(db.getAllFavorites()));
        assertTrue(db.isFavorite("本", "001.一"));
        db.removeFavorite("本", "001.一");
        assertFalse(db.isFavorite("本", "001.一"));
    }

    @Test
    public void collectionsFileFavouritesAndTheDefaultListsUntaggedAndItsOwn() {
        for (String s : new String[]{"a", "b", "c"}) db.addFavorite("本", s);
        int own = db.createCollection("毕业");
        // Creating a name that already exists returns the existing id; the default 未分类 lists
        // before user collections.
        assertEquals(own, db.createCollection("毕业"));
        assertEquals(List.of("未分类", "毕业"), List.of(db.getAllCollections().get(0).name, db.getAllCollections().get(1).name));

        // a gets no collections, b only its own, and c both; the default then lists a and c, so
        // untagged favourites fall under it.
        db.setSongCollections("本", "b", List.of(own));
        db.setSongCollections("本", "c", List.of(DbHelper.DEFAULT_COLLECTION_ID, own));
        assertEquals(List.of("本/a", "本/c"), songs(db.getFavoritesByCollection(DbHelper.DEFAULT_COLLECTION_ID)));
        assertEquals(List.of("本/b", "本/c"), songs(db.getFavoritesByCollection(own)));

        // Once c's collections are cleared, none are recorded for it, yet it still lists under the
        // default because it is now untagged.
        db.setSongCollections("本", "c", List.of());
        assertEquals(List.of(), db.getCollectionsForSong("本", "c"));
        assertEquals(List.of("本/a", "本/c"), songs(db.getFavoritesByCollection(DbHelper.DEFAULT_COLLECTION_ID)));
    }

    @Test
    public void settingsKeepTheLastValueAndFallBackOnlyWhenMissing() {
        assertEquals("默认", db.getSetting("app_name", "默认"));
        db.setSetting("app_name", "甲");
        db.setSetting("app_name", "乙");
        assertEquals("乙", db.getSetting("app_name", "默认"));
        // Storing null keeps the key present, so the fallback is not used and the result is null.
        db.setSetting("app_name", null);
        assertNull(db.getSetting("app_name", "默认"));
    }

    @Test
    public void catalogIsReplacedWholeAndListedByBook() {
        db.saveCatalogEntries(List.of(entry("歌本2", "001.一"), entry("歌本1", "002.二"), entry("歌本1", "001.一")));
        // Saving an entry that is already present adds no duplicate and keeps the others: 歌本2
        // remains, and 歌本1 holds two songs with 001.一 first, although 002.二 was saved before it.
        db.saveCatalogEntries(List.of(entry("歌本1", "001.一")));
        assertEquals(List.of("歌本1", "歌本2"), db.getAllCatalogBookNames());
        assertEquals("001.一", db.getCatalogForBook("歌本1").get(0).fileName);
        assertEquals(2, db.getCatalogForBook("歌本1").size());
        // Only clearCatalog removes earlier entries, so the save after it leaves just 歌本3.
        db.clearCatalog();
        db.saveCatalogEntries(List.of(entry("歌本3", "001.一")));
        assertEquals(List.of("歌本3"), db.getAllCatalogBookNames());
        assertEquals("/book1/001.一.pdf", db.getCatalogForBook("歌本3").get(0).serverKey);
    }

    @Test
    public void downloadStatusStartsAvailableAndKeepsTheLatest() {
        // A song that was never recorded reports available.
        assertEquals("available", db.getDownloadStatus("本", "a"));
        db.updateDownloadStatus("本", "a", "downloading", null);
        db.updateDownloadStatus("本", "a", "downloaded", "/x/a.pdf");
        assertEquals("downloaded", db.getDownloadStatus("本", "a"));
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedKeepingFavouritesAndSettings() {
        // The helper is closed and forgotten and its file deleted, so the next getInstance opens
        // the hand-built file below.
        db.close();
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        File file = RuntimeEnvironment.getApplication().getDatabasePath("songbook.db");
        RuntimeEnvironment.getApplication().deleteDatabase("songbook.db");
        file.getParentFile().mkdirs();
        // Builds the version 1 layout by hand, with only the favorites and settings tables, one
        // row in each, and user_version 1, so opening it through DbHelper runs the upgrade from
        // version 1.
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            v1.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, book_name TEXT NOT NULL, "
                    + "file_name TEXT NOT NULL, UNIQUE(book_name, file_name))");
            v1.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
            ContentValues fav = new ContentValues();
            fav.put("book_name", "本");
            fav.put("file_name", "a");
            v1.insert("favorites", null, fav);
            v1.execSQL("INSERT INTO settings VALUES ('app_name', '旧名')");
            v1.setVersion(1);
        }
        DbHelper upgraded = DbHelper.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(List.of("本/a"), songs(upgraded.getAllFavorites()));
        assertEquals("旧名", upgraded.getSetting("app_name", null));
        // The upgrade adds the default collection, and the old favourite, which has no collection,
        // lists under it; the catalog save shows the catalog table exists afterwards.
        assertEquals("未分类", upgraded.getAllCollections().get(0).name);
        assertEquals(List.of("本/a"), songs(upgraded.getFavoritesByCollection(DbHelper.DEFAULT_COLLECTION_ID)));
        upgraded.saveCatalogEntries(List.of(entry("歌本1", "001.一")));
        assertEquals(List.of("歌本1"), upgraded.getAllCatalogBookNames());
    }
}
