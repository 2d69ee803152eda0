/*
 * Loads a song catalog from a JSON asset with Gson into one process-wide cache shared by every
 * instance, and answers book lookups and substring searches over it. prewarm can start the load on
 * a background thread, and the constructor calls the same double-checked loader, so whichever call
 * comes first parses the asset and later ones reuse the result. Lowercase copies of titles and
 * lyrics are filled in once after parsing, so search need not lowercase every song on each query.
 * Static helpers turn a book code and sequence into PDF or MP3 URLs through the code-to-folder
 * table.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogIndex {
    private static final String TAG = "CatalogIndex";
    private static final String ASSET_FILE = "songbook_catalog.json";

    // Bảng ánh xạ mã quyển -> tên thư mục
    private static final Map<String, String> CODE_TO_DIR = new HashMap<>();
    static {
        // getBookByBookNumber and buildPdfUrl both read this table, so a code missing here makes
        // both return null.
        CODE_TO_DIR.put("D", "book1");
        CODE_TO_DIR.put("B", "book2");
        CODE_TO_DIR.put("C", "book3");
        CODE_TO_DIR.put("E", "book4");
        CODE_TO_DIR.put("Q", "book5");
        CODE_TO_DIR.put("X", "book6");
    }

    // ── Bộ nhớ cache tĩnh dùng chung, có thể nạp trước bằng prewarm ───────────────
    private static volatile Catalog sCachedCatalog = null;
    /**
     * Guards the parse so two threads that both find the cache empty do not both read the asset.
     */
    private static final Object LOAD_LOCK = new Object();

    /**
     * Null when the asset could not be read or parsed; every accessor checks for that.
     */
    private final Catalog catalog;

    /**
     * If prewarm is still loading, this waits on LOAD_LOCK and then receives that load's result.
     */
    public CatalogIndex(Context context) {
        this.catalog = loadCatalog(context);
    }

    /**
     * Khởi chạy nạp catalog ngầm trong nền (background thread).
     */
    public static void prewarm(Context context) {
        // Returns early only after a successful load; a failed load leaves the cache null, so a
        // later call retries.
        if (sCachedCatalog != null) return;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadCatalog(app);
                } catch (Throwable t) {
                    Log.e(TAG, "prewarm failed", t);
                }
            }
        }, "catalog-prewarm").start();
    }

    /**
     * Kiểm tra xem dữ liệu catalog đã được tải lên RAM chưa.
     */
    public static boolean isPrewarmed() {
        return sCachedCatalog != null;
    }

    // ── Lưu trữ cache đệm tối ưu (thread-safe, load & inject lowercase cache 1 lần duy nhất) ──
    private static Catalog loadCatalog(Context context) {
        // Lock-free fast path: the volatile field is assigned only after buildLowerCache finishes,
        // so a non-null read sees the lowercase copies.
        Catalog c = sCachedCatalog;
        if (c != null) return c;
        synchronized (LOAD_LOCK) {
            // Re-check under the lock, so a thread that waited while another loaded returns that
            // result instead of parsing again.
            if (sCachedCatalog != null) return sCachedCatalog;
            Catalog loaded = loadFromAssets(context);
            // A failed load is not cached; null is returned now and the next call tries again.
            if (loaded != null) {
                buildLowerCache(loaded);
                sCachedCatalog = loaded;
            }
            return loaded;
        }
    }

    /**
     * Tạo sẵn giá trị in thường cho từng bài hát, giúp search không cần allocate String mỗi lần gõ.
     */
    private static void buildLowerCache(Catalog cat) {
        if (cat == null || cat.books == null) return;
        for (Book b : cat.books) {
            if (b.songs == null) continue;
            for (SongEntry s : b.songs) {
                s.titleLower = s.title == null ? null : s.title.toLowerCase();
                s.lyricLower = s.lyric == null ? null : s.lyric.toLowerCase();
            }
        }
    }

    private static Catalog loadFromAssets(Context context) {
        try {
            InputStream is = context.getAssets().open(ASSET_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            is.close();
            Gson gson = new Gson();
            return gson.fromJson(sb.toString(), Catalog.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load catalog from assets", e);
            return null;
        }
    }

    public boolean isLoaded() {
        return catalog != null && catalog.books != null;
    }

    public List<Book> getBooks() {
        if (catalog == null) return null;
        return catalog.books;
    }

    /**
     * Maps the number to a code by scanning CODE_TO_DIR's values: 3 gives "book3", whose key is
     * "C", then the first book with code "C" is returned. A number with no matching folder gives
     * null.
     */
    public Book getBookByBookNumber(int bookNumber) {
        if (catalog == null || catalog.books == null) return null;
        // Tạo code từ bookNumber (ví dụ: 1 -> "book1" -> mã D)
        String dirName = "book" + bookNumber;
        String code = null;
        for (Map.Entry<String, String> e : CODE_TO_DIR.entrySet()) {
            if (dirName.equals(e.getValue())) {
                code = e.getKey();
                break;
            }
        }
        if (code == null) return null;
        for (Book b : catalog.books) {
            if (code.equals(b.code)) return b;
        }
        return null;
    }

    // Search
    public static class Hit {
        public final String bookCode;
        public final String bookName;
        public final String seq;
        public final String title;
        public final int realNum;

        public Hit(String bookCode, String bookName, String seq, String title, int realNum) {
            this.bookCode = bookCode;
            this.bookName = bookName;
            this.seq = seq;
            this.title = title;
            this.realNum = realNum;
        }

        public String display() {
            return seq + " · " + bookName + " · " + (title == null ? "" : title);
        }
    }

    public List<Hit> search(String query) {
        List<Hit> hits = new ArrayList<>();
        if (catalog == null || catalog.books == null || query == null) return hits;
        // The query is trimmed and lowercased once; a blank query yields an empty list rather than
        // every song.
        String needle = query.trim().toLowerCase();
        if (needle.isEmpty()) return hits;

        for (Book b : catalog.books) {
            if (b.songs == null) continue;
            for (SongEntry s : b.songs) {
                // Sử dụng cache in thường đã inject ở loadCatalog (chống allocation String liên tục)
                String titleL = s.titleLower != null ? s.titleLower : (s.title == null ? null : s.title.toLowerCase());
                String lyricL = s.lyricLower != null ? s.lyricLower : (s.lyric == null ? null : s.lyric.toLowerCase());
                boolean hitTitle = titleL != null && titleL.contains(needle);
                boolean hitLyric = lyricL != null && lyricL.contains(needle);
                // A song matching in both title and lyric is added once; hits keep catalog order,
                // book by book.
                if (hitTitle || hitLyric) {
                    hits.add(new Hit(b.code, b.name, s.seq, s.title, s.realNum));
                }
            }
        }
        return hits;
    }

    public static String buildPdfUrl(String baseUrl, String bookCode, String seq) {
        String dirName = CODE_TO_DIR.get(bookCode);
        if (dirName == null || baseUrl == null || seq == null) return null;
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        return baseUrl + dirName + "/" + seq + ".pdf";
    }

    public static String buildMp3Url(String baseUrl, String bookCode, String seq) {
        String pdfUrl = buildPdfUrl(baseUrl, bookCode, seq);
        if (pdfUrl == null) return null;
        // Swaps the trailing ".pdf" from buildPdfUrl, case-insensitively, so the example becomes
        // ".../book2/7.mp3".
        return pdfUrl.replaceAll("(?i)\\.pdf$", ".mp3");
    }

    // ---- Data classes ----

    public static class SongEntry {
        @SerializedName("seq") public String seq;
        @SerializedName("realNum") public int realNum;
        @SerializedName("title") public String title;
        @SerializedName("lyric") public String lyric;
        // Transient lowercase cache
        transient String titleLower;
        /**
         * Both lowercase fields are transient, so Gson skips them and they stay null until
         * buildLowerCache fills them.
         */
        transient String lyricLower;
    }

    public static class Book {
        @SerializedName("code") public String code;
        @SerializedName("name") public String name;
        /**
         * Taken from the JSON as is; nothing here checks it against the size of songs.
         */
        @SerializedName("count") public int count;
        @SerializedName("songs") public List<SongEntry> songs;
    }

    /**
     * Root JSON object; a missing "books" key leaves books null, which isLoaded reports as not
     * loaded.
     */
    public static class Catalog {
        @SerializedName("books") public List<Book> books;
    }
}
