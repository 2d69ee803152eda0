/*
 * Locates the songbook root folder under public Documents, loads songbooks from it and keeps two
 * static caches valid for five minutes: one from folder scans and one merged from the catalog
 * database with local files. Loads read the generation counter first and store through
 * synchronized setters only if no invalidation happened meanwhile, so a load in progress cannot
 * refill a cleared cache. The async loaders run on a new thread and deliver results on the main
 * looper. Create, rename and delete helpers invalidate both caches when they succeed.
 */
package com.lorvalix.songbook.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtil {
    private static final String SONGBOOKS_DIR = "PDF歌本";
    private static List<SongBook> cachedSongBooks = null;
    private static List<SongBook> cachedMergedSongBooks = null;
    private static long cacheTimestamp = 0;
    private static long mergedCacheTimestamp = 0;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long CACHE_DURATION = 5 * 60 * 1000;
    /** Counts invalidations: a load that began before the last one does not fill the caches. */
    private static volatile int cacheGeneration = 0;
    
    public static synchronized void invalidateCache() {
        // Bumping the generation before clearing gives any load already running an older number,
        // so its store call is skipped.
        cacheGeneration++;
        cachedSongBooks = null;
        cachedMergedSongBooks = null;
        cacheTimestamp = 0;
        mergedCacheTimestamp = 0;
    }
    
    /** Fills the folder-scan cache, unless it was invalidated after the load began. */
    private static synchronized void storeSongBooks(int generation, List<SongBook> list, long timestamp) {
        if (generation == cacheGeneration) { cachedSongBooks = list; cacheTimestamp = timestamp; }
    }
    
    /** Fills the merged cache, unless it was invalidated after the load began. */
    private static synchronized void storeMergedSongBooks(int generation, List<SongBook> list) {
        if (generation == cacheGeneration) { cachedMergedSongBooks = list; mergedCacheTimestamp = System.currentTimeMillis(); }
    }
    
    public static File getSongbooksDir(Context context) {
        File dir = new File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), SONGBOOKS_DIR);
        // Creates the folder and any missing parents on first use.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
    
    public static List<SongBook> loadAllSongBooks(Context context) {
        long now = System.currentTimeMillis();
        // Serves the cached list while it is younger than CACHE_DURATION; a hit returns the same
        // shared list object.
        if (cachedSongBooks != null && (now - cacheTimestamp) < CACHE_DURATION) {
            return cachedSongBooks;
        }
        
        // Captured before scanning, so an invalidation during the scan keeps this result out of
        // the cache, though the caller still receives it.
        int generation = cacheGeneration;
        List<SongBook> list = new ArrayList<>();
        File songbooksDir = getSongbooksDir(context);
        
        // Only top-level subfolders become books; each SongBook scans its own tree recursively.
        File[] dirs = songbooksDir.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                list.add(new SongBook(dir));
            }
        }
        storeSongBooks(generation, list, now);
        return list;
    }
    
    public interface OnSongBooksLoadedListener {
        void onSongBooksLoaded(List<SongBook> songBooks);
    }
    
    public static void loadAllSongBooksAsync(Context context, OnSongBooksLoadedListener listener) {
        long now = System.currentTimeMillis();
        if (cachedSongBooks != null && (now - cacheTimestamp) < CACHE_DURATION) {
            // On a hit the listener runs at once on the calling thread, not through the main
            // looper.
            listener.onSongBooksLoaded(cachedSongBooks);
            return;
        }
        
        new Thread(() -> {
            int generation = cacheGeneration;
            List<SongBook> list = new ArrayList<>();
            File songbooksDir = getSongbooksDir(context.getApplicationContext());
            File[] dirs = songbooksDir.listFiles(File::isDirectory);
            if (dirs != null) {
                for (File dir : dirs) {
                    list.add(new SongBook(dir));
                }
            }
            storeSongBooks(generation, list, System.currentTimeMillis());
            // Posts to the main looper so that, after a fresh scan, the listener runs on the main
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> 
                listener.onSongBooksLoaded(list));
        }).start();
    }
    
    /**
     * Reads no cache itself: it rebuilds each catalog book from the database and disk on every
     * call.
     */
    public static List<SongBook> loadAllSongBooksMerged(Context context) {
        int generation = cacheGeneration;
        DbHelper dbHelper = DbHelper.getInstance(context);
        List<String> catalogBookNames = dbHelper.getAllCatalogBookNames();
        
        // With an empty catalog it falls back to the folder scan, whose result goes to the folder
        // cache and not the merged one.
        if (catalogBookNames.isEmpty()) {
            return loadAllSongBooks(context);
        }
        
        List<SongBook> result = new ArrayList<>();
        for (String bookName : catalogBookNames) {
            result.add(buildMergedSongBook(context, dbHelper, bookName));
        }
        storeMergedSongBooks(generation, result);
        return result;
    }
    
    public static void loadAllSongBooksMergedAsync(Context context, OnSongBooksLoadedListener listener) {
        long now = System.currentTimeMillis();
        if (cachedMergedSongBooks != null && (now - mergedCacheTimestamp) < CACHE_DURATION) {
            listener.onSongBooksLoaded(cachedMergedSongBooks);
            return;
        }
        
        new Thread(() -> {
            int generation = cacheGeneration;
            // When the catalog is empty this returns the folder-scan list, and the store below
            // still puts it in the merged cache if no invalidation intervened.
            List<SongBook> result = loadAllSongBooksMerged(context.getApplicationContext());
            storeMergedSongBooks(generation, result);
            new Handler(Looper.getMainLooper()).post(() -> 
                listener.onSongBooksLoaded(result));
        }).start();
    }
    
    /**
     * Lists every catalog entry for the book, as a local song when its PDF lies directly in the
     * book folder and as a catalog-only song otherwise, then adds PDFs found anywhere under the
     * folder that no catalog entry claimed, and sorts all by number.
     */
    private static SongBook buildMergedSongBook(Context context, DbHelper dbHelper, String bookName) {
        SongBook songBook = new SongBook(bookName);
        List<DbHelper.CatalogEntry> catalogEntries = dbHelper.getCatalogForBook(bookName);
        File localDir = new File(getSongbooksDir(context), bookName);
        
        Log.d("FileUtil", "buildMergedSongBook: bookName=" + bookName + ", localDir=" + localDir.getAbsolutePath() + ", exists=" + localDir.exists());
        
        // Lower-cased file name → the file where it lies.
        Map<String, File> localPdfFiles = new HashMap<>();
        if (localDir.exists()) {
            // Keyed by bare file name, so identically named PDFs in different subfolders
            // collapse into one entry.
            collectLocalPdfFiles(localDir, localPdfFiles);
            Log.d("FileUtil", "Local files count: " + localPdfFiles.size());
        }
        
        int notDownloadedCount = 0;
        int downloadedCount = 0;
        for (DbHelper.CatalogEntry entry : catalogEntries) {
            // Catalog names may lack the extension: "001.Fair" is looked up as "001.Fair.pdf", and
            // only in the book folder itself, not in its subfolders.
            File localPdf = new File(localDir, ensurePdf(entry.fileName));
            boolean isDownloaded = localPdf.exists();
            
            if (isDownloaded) {
                downloadedCount++;
                Song song = Song.fromFile(localPdf, bookName);
                song.setDownloaded(true);
                song.setServerKey(entry.serverKey);
                song.setServerHasMp3(entry.serverKey != null);
                
                // The MP3 must sit next to the PDF with the same stem: "001.Fair.pdf" pairs with
                // "001.Fair.mp3".
                File localMp3 = new File(localDir, ensurePdf(entry.fileName).replaceAll("(?i)\\.pdf$", ".mp3"));
                if (localMp3.exists()) {
                    song.setMp3File(localMp3);
                }
                
                songBook.addSong(song);
                // Removal ignores case, as the exists check above does on case-insensitive
                // storage, so a catalogued file is not listed a second time.
                localPdfFiles.remove(ensurePdf(entry.fileName).toLowerCase());
            } else {
                notDownloadedCount++;
                Song song = Song.fromCatalog(bookName, entry.fileName, entry.serverKey, entry.fileSize, entry.serverKey != null);
                song.setServerHasMp3(entry.serverKey != null);
                songBook.addSong(song);
                Log.d("FileUtil", "Not downloaded: " + entry.fileName + ", path=" + localPdf.getAbsolutePath());
            }
        }
        
        Log.d("FileUtil", "Book '" + bookName + "': downloaded=" + downloadedCount + ", notDownloaded=" + notDownloadedCount);
        
        // Local PDFs that are not listed in the catalog
        for (File localFile : localPdfFiles.values()) {
            Song song = Song.fromFile(localFile, bookName);
            song.setDownloaded(true);
            // Looks for the MP3 in the PDF's own folder, which may be a subfolder of the book.
            File localMp3 = new File(localFile.getParentFile(), localFile.getName().replaceAll("(?i)\\.pdf$", ".mp3"));
            if (localMp3.exists()) {
                song.setMp3File(localMp3);
            }
            songBook.addSong(song);
        }
        
        // Catalog songs and extra local songs were appended in two runs, so this sort interleaves
        // them by number.
        songBook.refreshSort();
        return songBook;
    }
    
    /**
     * Returns null for null, and appends .pdf unless the name already ends with it in any case:
     * "A.PDF" stays, "A" becomes "A.pdf".
     */
    private static String ensurePdf(String fileName) {
        if (fileName == null) return fileName;
        String lower = fileName.toLowerCase();
        return lower.endsWith(".pdf") ? fileName : fileName + ".pdf";
    }
    
    private static void collectLocalPdfFiles(File dir, Map<String, File> result) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                collectLocalPdfFiles(f, result);
            } else if (f.getName().toLowerCase().endsWith(".pdf")) {
                // A later file with the same lower-cased name replaces the earlier one, so which
                // one survives depends on listing order.
                result.put(f.getName().toLowerCase(), f);
            }
        }
    }
    
    public static boolean createSongBook(Context context, String bookName) {
        File songbooksDir = getSongbooksDir(context);
        File newBook = new File(songbooksDir, bookName);
        // mkdirs returns false when the folder already exists, so an existing name reports failure
        // and leaves the caches alone.
        boolean created = newBook.mkdirs();
        if (created) {
            invalidateCache();
        }
        return created;
    }
    
    public static boolean renameSongBook(File oldDir, String newName) {
        File newDir = new File(oldDir.getParentFile(), newName);
        boolean renamed = oldDir.renameTo(newDir);
        if (renamed) {
            invalidateCache();
        }
        return renamed;
    }
    
    public static boolean deleteSongBook(File bookDir) {
        // The result reflects only the top folder's own delete, which fails if any child could not
        // be removed first.
        boolean deleted = deleteRecursive(bookDir);
        if (deleted) {
            invalidateCache();
        }
        return deleted;
    }
    
    private static boolean deleteRecursive(File fileOrDirectory) {
        // Children go first because a directory must be empty before File.delete can remove it.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        return fileOrDirectory.delete();
    }
    
    public static void copyFile(File source, File dest) throws IOException {
        // Opening the output truncates an existing dest file, and both streams close even when a
        // read or write throws.
        try (FileInputStream is = new FileInputStream(source);
             FileOutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
    }
    
    /**
     * Keeps the source's file name and overwrites a file of that name in the book; the caches are
     * left as they are, so a cached list shows the file only after expiry or invalidation.
     */
    public static void importFileToSongBook(File sourceFile, File targetBookDir) throws IOException {
        File target = new File(targetBookDir, sourceFile.getName());
        copyFile(sourceFile, target);
    }
    
    public static boolean deleteSong(Song song) {
        // Only the PDF delete decides the result and the cache invalidation; the MP3 is removed
        // when present, and the outcome of that delete is ignored.
        boolean pdfDeleted = song.getPdfFile().delete();
        if (song.hasMp3()) {
            song.getMp3File().delete();
        }
        if (pdfDeleted) {
            invalidateCache();
        }
        return pdfDeleted;
    }
    
    public static void createSampleSongBooks(Context context) {
        File songbooksDir = getSongbooksDir(context);
        
        File book1 = new File(songbooksDir, "示例歌本一");
        File book2 = new File(songbooksDir, "示例歌本二");
        
        // Removes two older sample folders before setting up the single current one.
        if (book1.exists()) {
            deleteRecursive(book1);
        }
        if (book2.exists()) {
            deleteRecursive(book2);
        }
        
        File bookDir = new File(songbooksDir, "示例歌本");
        
        // Assets are copied only when the sample folder is missing, so an existing folder, even a
        // partly filled one, is left untouched.
        if (!bookDir.exists()) {
            bookDir.mkdirs();
            
            String[] files = {
                "001.Scarborough_Fair.pdf",
                "001.Scarborough_Fair.mp3",
                "002.Greensleeves.pdf",
                "002.Greensleeves.mp3",
                "003.送别.pdf",
                "003.送别.mp3"
            };
            
            for (String fileName : files) {
                File outFile = new File(bookDir, fileName);
                try (InputStream in = context.getAssets().open("示例歌本/" + fileName);
                     FileOutputStream out = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Same rule as in Song: "a.b.pdf" gives "a.b", and a leading-dot name such as ".mp3" is
     * returned whole.
     */
    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int lastDot = name.lastIndexOf('.');
        return lastDot > 0 ? name.substring(0, lastDot) : name;
    }
}
