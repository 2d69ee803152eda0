/*
 * Robolectric tests of FileUtil.loadAllSongBooksMerged, which builds the book list from the
 * songbooks folder and, once a catalog is stored, merges the catalog's server-only songs with
 * local files. setUp clears DbHelper's instance and FileUtil's cache, so each test sees only its
 * own catalog and files.
 */
package com.lorvalix.songbook.util;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(DbHelper.class, "instance", null);
        FileUtil.invalidateCache();
    }

    private static String describe(Song s) {
        // Gives the number, local or server, +mp3 when an MP3 is paired, then the server key if
        // there is one, so a downloaded catalog song with an MP3 reads 1 local+mp3
        // /book1/001.一.pdf.
        return s.getNumber() + (s.isDownloaded() ? " local" : " server") + (s.hasMp3() ? "+mp3" : "")
                + (s.getServerKey() != null ? " " + s.getServerKey() : "");
    }

    @Test
    public void withoutACatalogTheBooksAreTheLocalFolders() {
        // The new storage holds only the sample book 示例歌本 with three songs.
        List<SongBook> books = FileUtil.loadAllSongBooksMerged(RuntimeEnvironment.getApplication());
        assertEquals(1, books.size());
        assertEquals("示例歌本", books.get(0).getName());
        assertEquals(3, books.get(0).getSongs().size());
    }

    @Test
    public void theCatalogJoinsServerOnlySongsLocalOnesAndLocalFilesItDoesNotList() throws Exception {
        // 歌本1 is built locally with 001.一 and a subfolder song 009.本地 that the catalog does not
        // list, while the catalog lists 001.一 and the server-only 002.二.
        File dir = new File(FileUtil.getSongbooksDir(RuntimeEnvironment.getApplication()), "歌本1");
        dir.mkdirs();
        new File(dir, "sub").mkdirs();
        for (String name : new String[]{"001.一.pdf", "001.一.mp3", "sub/009.本地.pdf", "sub/009.本地.mp3"}) new File(dir, name).createNewFile();
        List<DbHelper.CatalogEntry> entries = new ArrayList<>();
        for (String name : new String[]{"002.二", "001.一"}) {
            DbHelper.CatalogEntry e = new DbHelper.CatalogEntry();
            e.bookName = "歌本1";
            e.serverDir = "book1";
            e.fileName = name;
            e.serverKey = "/book1/" + name + ".pdf";
            entries.add(e);
        }
        DbHelper.getInstance(RuntimeEnvironment.getApplication()).saveCatalogEntries(entries);

        // With a catalog there is one book, 歌本1, and the sample folder, which the catalog does not
        // name, is left out.
        List<SongBook> books = FileUtil.loadAllSongBooksMerged(RuntimeEnvironment.getApplication());
        assertEquals(1, books.size());
        List<String> songs = new ArrayList<>();
        for (Song s : books.get(0).getSongs()) songs.add(describe(s));
        // Songs merge by file name and sort by number: 001.一 is local and keeps its key, 002.二 has
        // only a key and no PDF, and 009.本地 from the subfolder is local with no key.
        assertEquals(List.of("1 local+mp3 /book1/001.一.pdf", "2 server /book1/002.二.pdf", "9 local+mp3"), songs);
        assertNull(books.get(0).getSongs().get(1).getPdfFile());
        assertTrue(books.get(0).getSongs().get(2).getPdfFile().exists());
    }
}
