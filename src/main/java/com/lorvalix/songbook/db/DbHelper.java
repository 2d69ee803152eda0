/*
 * Keeps the songbook's local state in one SQLite database: favorite songs, key/value settings, a
 * cached server catalog, per-file download status, and named collections that favorites can be
 * tagged into. Callers share one helper from getInstance. Each public method opens the readable or
 * writable database itself, runs a query or a transaction, and closes its cursor before returning.
 * The favorites, catalog and download tables identify a song by its book name and file name, made
 * UNIQUE, so their conflict-mode inserts act as upserts or no-ops. Collection tags instead
 * identify a song by the joined string from songKey, and getFavoritesByCollection rebuilds that
 * string in SQL to match tags back to favorites.
 */
package com.lorvalix.songbook.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "songbook.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new step
     * must be added there behind its own oldVersion check.
     */
    private static final int DB_VERSION = 3;
    /**
     * The single shared helper; it is only created and read inside the synchronized getInstance,
     * so concurrent first calls still build just one.
     */
    private static DbHelper instance;

    private static final String TABLE_FAVORITES = "favorites";
    private static final String COL_BOOK_NAME = "book_name";
    private static final String COL_FILE_NAME = "file_name";

    private static final String TABLE_SETTINGS = "settings";
    private static final String COL_KEY = "key";
    private static final String COL_VALUE = "value";

    private static final String TABLE_CATALOG = "server_catalog";
    private static final String COL_SERVER_DIR = "server_dir";
    private static final String COL_SERVER_KEY = "server_key";
    private static final String COL_FILE_SIZE = "file_size";
    private static final String COL_HAS_MP3 = "has_mp3";
    private static final String COL_SYNCED_AT = "synced_at";

    private static final String TABLE_DOWNLOAD = "download_status";
    private static final String COL_STATUS = "status";
    private static final String COL_LOCAL_PATH = "local_path";
    private static final String COL_UPDATED_AT = "updated_at";

    private static final String TABLE_COLLECTIONS = "collections";
    private static final String COL_COLLECTION_ID = "id";
    private static final String COL_COLLECTION_NAME = "name";

    private static final String TABLE_FAVORITE_TAGS = "favorite_tags";
    private static final String COL_SONG_KEY = "song_key";

    /**
     * Name and fixed id of the collection that createV3Tables always seeds;
     * getFavoritesByCollection gives id 1 extra meaning by also listing untagged favorites under
     * it.
     */
    public static final String DEFAULT_COLLECTION_NAME = "未分类";
    public static final int DEFAULT_COLLECTION_ID = 1;

    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // Activity or other short-lived Context.
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds the version 1 tables here and then runs the same v2 and v3 steps
        // as an upgrade, so both paths end with the same schema.
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_BOOK_NAME + " TEXT NOT NULL, "
                + COL_FILE_NAME + " TEXT NOT NULL, "
                + "UNIQUE(" + COL_BOOK_NAME + ", " + COL_FILE_NAME + "))");

        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " ("
                + COL_KEY + " TEXT PRIMARY KEY, "
                + COL_VALUE + " TEXT)");

        createV2Tables(db);
        createV3Tables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks are cumulative, not exclusive. Upgrading from version 1 runs both steps, from
        // version 2 only the v3 step. IF NOT EXISTS in those steps makes a repeated run harmless.
        if (oldVersion < 2) {
            createV2Tables(db);
        }
        if (oldVersion < 3) {
            createV3Tables(db);
        }
    }

    private void createV2Tables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CATALOG + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_BOOK_NAME + " TEXT NOT NULL, "
                + COL_SERVER_DIR + " TEXT NOT NULL, "
                + COL_FILE_NAME + " TEXT NOT NULL, "
                + COL_SERVER_KEY + " TEXT NOT NULL, "
                + COL_FILE_SIZE + " INTEGER DEFAULT 0, "
                + COL_HAS_MP3 + " INTEGER DEFAULT 0, "
                + COL_SYNCED_AT + " INTEGER NOT NULL, "
                + "UNIQUE(" + COL_BOOK_NAME + ", " + COL_FILE_NAME + "))");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_BOOK_NAME + " TEXT NOT NULL, "
                + COL_FILE_NAME + " TEXT NOT NULL, "
                + COL_STATUS + " TEXT DEFAULT 'available', "
                + COL_LOCAL_PATH + " TEXT, "
                + COL_UPDATED_AT + " INTEGER NOT NULL, "
                + "UNIQUE(" + COL_BOOK_NAME + ", " + COL_FILE_NAME + "))");
    }

    private void createV3Tables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COLLECTIONS + " ("
                + COL_COLLECTION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_COLLECTION_NAME + " TEXT NOT NULL UNIQUE)");

        // The composite primary key allows each song at most once per collection. The song is not
        // a foreign key to favorites, so a tag row can exist for a song that is not a favorite.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITE_TAGS + " ("
                + COL_SONG_KEY + " TEXT NOT NULL, "
                + COL_COLLECTION_ID + " INTEGER NOT NULL, "
                + "PRIMARY KEY(" + COL_SONG_KEY + ", " + COL_COLLECTION_ID + "))");

        // The default collection is inserted with its id set explicitly. CONFLICT_IGNORE leaves an
        // existing row untouched, so rerunning this step does not fail or rename it.
        ContentValues defaultValues = new ContentValues();
        defaultValues.put(COL_COLLECTION_ID, DEFAULT_COLLECTION_ID);
        defaultValues.put(COL_COLLECTION_NAME, DEFAULT_COLLECTION_NAME);
        db.insertWithOnConflict(TABLE_COLLECTIONS, null, defaultValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // ========== Favorites ==========

    public void addFavorite(String bookName, String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOK_NAME, bookName);
        cv.put(COL_FILE_NAME, fileName);
        // Because book and file name are UNIQUE together, adding a song that is already a favorite
        // silently does nothing.
        db.insertWithOnConflict(TABLE_FAVORITES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(String bookName, String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the favorites row is removed. Any favorite_tags rows for the song stay and take
        // effect again if it is re-added.
        db.delete(TABLE_FAVORITES, COL_BOOK_NAME + "=? AND " + COL_FILE_NAME + "=?",
                new String[]{bookName, fileName});
    }

    public boolean isFavorite(String bookName, String fileName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_FAVORITES, null,
                COL_BOOK_NAME + "=? AND " + COL_FILE_NAME + "=?",
                new String[]{bookName, fileName}, null, null, null);
        // Presence is decided by the row count alone. The UNIQUE pair means it can only be 0 or 1.
        boolean result = c.getCount() > 0;
        c.close();
        return result;
    }

    public List<String[]> getAllFavorites() {
        List<String[]> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_FAVORITES, new String[]{COL_BOOK_NAME, COL_FILE_NAME},
                null, null, null, null, null);
        while (c.moveToNext()) {
            list.add(new String[]{c.getString(0), c.getString(1)});
        }
        c.close();
        return list;
    }

    // ========== Collections ==========

    public static class CollectionItem {
        public int id;
        public String name;

        public CollectionItem(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Builds the song identity used in favorite_tags. For example, book "Hymns" and file "a.txt"
     * give "Hymns|a.txt". The SQL in getFavoritesByCollection concatenates the same way, so the
     * two must stay in step.
     */
    private static String songKey(String bookName, String fileName) {
        return bookName + "|" + fileName;
    }

    public List<CollectionItem> getAllCollections() {
        List<CollectionItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The list is sorted by ascending id, so the default collection (id 1) comes before any
        // collection created later with an autoincremented id.
        Cursor c = db.query(TABLE_COLLECTIONS, new String[]{COL_COLLECTION_ID, COL_COLLECTION_NAME},
                null, null, null, null, COL_COLLECTION_ID);
        while (c.moveToNext()) {
            list.add(new CollectionItem(c.getInt(0), c.getString(1)));
        }
        c.close();
        return list;
    }

    /**
     * Finds a collection by name and returns its id, or creates one if the name is new. Calling it
     * twice with the same name returns the same id instead of hitting the UNIQUE constraint.
     */
    public int createCollection(String name) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_COLLECTIONS, new String[]{COL_COLLECTION_ID},
                COL_COLLECTION_NAME + "=?", new String[]{name}, null, null, null);
        if (c.moveToFirst()) {
            int id = c.getInt(0);
            c.close();
            return id;
        }
        c.close();
        ContentValues cv = new ContentValues();
        cv.put(COL_COLLECTION_NAME, name);
        // db.insert returns the new row id, or -1 if the insert fails. The long is narrowed to int
        // to match CollectionItem.id.
        return (int) db.insert(TABLE_COLLECTIONS, null, cv);
    }

    public List<Integer> getCollectionsForSong(String bookName, String fileName) {
        List<Integer> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_FAVORITE_TAGS, new String[]{COL_COLLECTION_ID},
                COL_SONG_KEY + "=?", new String[]{songKey(bookName, fileName)}, null, null, null);
        while (c.moveToNext()) {
            list.add(c.getInt(0));
        }
        c.close();
        return list;
    }

    /**
     * Replaces all of a song's collection tags with the given ids. An empty list removes every
     * tag, which makes the song show up as untagged under the default collection.
     */
    public void setSongCollections(String bookName, String fileName, List<Integer> collectionIds) {
        String key = songKey(bookName, fileName);
        SQLiteDatabase db = getWritableDatabase();
        // Deleting and re-inserting inside one transaction means other readers never see the song
        // half-retagged. If anything throws, endTransaction runs without setTransactionSuccessful
        // and everything rolls back.
        db.beginTransaction();
        try {
            db.delete(TABLE_FAVORITE_TAGS, COL_SONG_KEY + "=?", new String[]{key});
            for (int collId : collectionIds) {
                ContentValues cv = new ContentValues();
                cv.put(COL_SONG_KEY, key);
                cv.put(COL_COLLECTION_ID, collId);
                // A duplicate id in collectionIds breaks the primary key. db.insert reports that
                // by returning -1 rather than throwing, so the repeat is just skipped.
                db.insert(TABLE_FAVORITE_TAGS, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<String[]> getFavoritesByCollection(int collectionId) {
        List<String[]> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The default collection lists the favorites that have no tag row at all, and then, like
        // every collection, the favorites filed under it.
        if (collectionId == DEFAULT_COLLECTION_ID) {
            // LEFT JOIN plus IS NULL keeps only favorites with no tag row in any collection. This
            // is the untagged part that comes first for the default collection.
            String sql = "SELECT f." + COL_BOOK_NAME + ", f." + COL_FILE_NAME
                    + " FROM " + TABLE_FAVORITES + " f"
                    + " LEFT JOIN " + TABLE_FAVORITE_TAGS + " t ON t." + COL_SONG_KEY + " = f." + COL_BOOK_NAME + "||'|'||f." + COL_FILE_NAME
                    + " WHERE t." + COL_COLLECTION_ID + " IS NULL";
            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                list.add(new String[]{c.getString(0), c.getString(1)});
            }
            c.close();
        }
        // This join starts from favorites, so tag rows for songs that are no longer favorites
        // never appear. The id is bound as text, and the column's INTEGER affinity converts it for
        // the comparison.
        String sql = "SELECT f." + COL_BOOK_NAME + ", f." + COL_FILE_NAME
                + " FROM " + TABLE_FAVORITES + " f"
                + " INNER JOIN " + TABLE_FAVORITE_TAGS + " t ON t." + COL_SONG_KEY + " = f." + COL_BOOK_NAME + "||'|'||f." + COL_FILE_NAME
                + " AND t." + COL_COLLECTION_ID + "=?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(collectionId)});
        while (c.moveToNext()) {
            list.add(new String[]{c.getString(0), c.getString(1)});
        }
        c.close();
        return list;
    }

    // ========== Settings ==========

    public void setSetting(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_KEY, key);
        cv.put(COL_VALUE, value);
        // settings.key is the primary key, so CONFLICT_REPLACE overwrites an existing value for
        // the same key rather than failing.
        db.insertWithOnConflict(TABLE_SETTINGS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getSetting(String key, String defaultValue) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_SETTINGS, new String[]{COL_VALUE},
                COL_KEY + "=?", new String[]{key}, null, null, null);
        // defaultValue is returned only when no row exists. A key stored with a null value returns
        // null instead.
        String result = defaultValue;
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    // ========== Server Catalog ==========

    public static class CatalogEntry {
        public String bookName;
        public String serverDir;
        public String fileName;
        public String serverKey;
        public long fileSize;
        public boolean hasMp3;
    }

    /**
     * Writes the catalog in one transaction, so all rows from one call share the same synced_at.
     * CONFLICT_REPLACE keeps one row per book and file, replacing the older data. Songs not in the
     * list are left alone; clearCatalog empties the table.
     */
    public void saveCatalogEntries(List<CatalogEntry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (CatalogEntry e : entries) {
                ContentValues cv = new ContentValues();
                cv.put(COL_BOOK_NAME, e.bookName);
                cv.put(COL_SERVER_DIR, e.serverDir);
                cv.put(COL_FILE_NAME, e.fileName);
                cv.put(COL_SERVER_KEY, e.serverKey);
                cv.put(COL_FILE_SIZE, e.fileSize);
                cv.put(COL_HAS_MP3, e.hasMp3 ? 1 : 0);
                cv.put(COL_SYNCED_AT, now);
                db.insertWithOnConflict(TABLE_CATALOG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<CatalogEntry> getCatalogForBook(String bookName) {
        List<CatalogEntry> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_CATALOG, new String[]{COL_SERVER_DIR, COL_FILE_NAME, COL_SERVER_KEY, COL_FILE_SIZE, COL_HAS_MP3},
                COL_BOOK_NAME + "=?", new String[]{bookName}, null, null, COL_FILE_NAME);
        while (c.moveToNext()) {
            CatalogEntry e = new CatalogEntry();
            e.bookName = bookName;
            e.serverDir = c.getString(0);
            e.fileName = c.getString(1);
            e.serverKey = c.getString(2);
            e.fileSize = c.getLong(3);
            // hasMp3 is stored as 0 or 1 (see saveCatalogEntries), so only 1 reads back as true.
            e.hasMp3 = c.getInt(4) == 1;
            list.add(e);
        }
        c.close();
        return list;
    }

    public List<String> getAllCatalogBookNames() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // DISTINCT collapses the one row per file into one entry per book, listed alphabetically.
        Cursor c = db.rawQuery("SELECT DISTINCT " + COL_BOOK_NAME + " FROM " + TABLE_CATALOG + " ORDER BY " + COL_BOOK_NAME, null);
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        return list;
    }

    public void clearCatalog() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CATALOG, null, null);
    }

    // ========== Download Status ==========

    public void updateDownloadStatus(String bookName, String fileName, String status, String localPath) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOK_NAME, bookName);
        cv.put(COL_FILE_NAME, fileName);
        cv.put(COL_STATUS, status);
        cv.put(COL_LOCAL_PATH, localPath);
        cv.put(COL_UPDATED_AT, System.currentTimeMillis());
        // CONFLICT_REPLACE on the book and file pair rewrites the whole row. Passing a null
        // localPath therefore clears any path stored before.
        db.insertWithOnConflict(TABLE_DOWNLOAD, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getDownloadStatus(String bookName, String fileName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_DOWNLOAD, new String[]{COL_STATUS},
                COL_BOOK_NAME + "=? AND " + COL_FILE_NAME + "=?",
                new String[]{bookName, fileName}, null, null, null);
        // A song with no row reports "available", the same value as the column default, so it
        // reads as if it had been stored.
        String result = "available";
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }
}
