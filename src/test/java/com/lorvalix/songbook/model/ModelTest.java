/*
 * Plain JUnit tests of how Song takes a number and display name from a file name, how SongBook
 * scans a folder tree into a numbered song list, and how SearchUtil matches typed numbers and
 * text. book() builds a small tree in a temporary folder, with mixed-case extensions, a subfolder
 * and a non-song file, and both the scanning and the number-pad tests read it.
 */
package com.lorvalix.songbook.model;

import com.lorvalix.songbook.util.SearchUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** File-name parsing, book scanning, and the search rules of the number pad and SearchUtil. */
public class ModelTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static String parsed(String fileName) {
        // The book name b plays no part in the result, which joins the number and the display name
        // with |.
        Song song = new Song(new File(fileName), "b");
        return song.getNumber() + "|" + song.getDisplayName();
    }

    @Test
    public void fileNamesGiveNumberAndDisplayName() {
        // Leading digits give the number, and the dots and spaces after them are dropped, so 012.
        // . Greensleeves gives 12 and Greensleeves. At most four digits are taken, so 12345x gives
        // 1234 and 5x. With no title, the digits themselves are the name. A name without leading
        // digits gets -1 and loses only its leading dots, and only the extension is cut, so
        // Song.v2 keeps its inner dot.
        assertEquals("12|Greensleeves", parsed("012.Greensleeves.pdf"));
        assertEquals("12|Greensleeves", parsed("012. . Greensleeves.pdf"));
        assertEquals("1234|5x", parsed("12345x.pdf"));
        assertEquals("3|003", parsed("003.pdf"));
        assertEquals("12|Song.v2", parsed("12.Song.v2.pdf"));
        assertEquals("-1|Amazing Grace", parsed("Amazing Grace.pdf"));
        assertEquals("-1|hidden", parsed("..hidden.pdf"));
    }

    private File book() throws Exception {
        File dir = temp.newFolder("本");
        // These cover upper-case .PDF and .MP3, a song in sub/, and notes.txt, which is no song.
        for (String name : new String[]{"010.十.pdf", "010.十.mp3", "002.二.PDF", "notes.txt", "sub/001.一.pdf", "sub/001.一.mp3", "004.四.pdf", "004.四.MP3"}) {
            File f = new File(dir, name);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        return dir;
    }

    @Test
    public void aBookScansSubfoldersSortsByNumberAndPairsMp3sBesideTheirPdf() throws Exception {
        SongBook book = new SongBook(book());
        List<String> songs = new ArrayList<>();
        for (Song s : book.getSongs()) songs.add(s.getNumber() + (s.hasMp3() ? "+mp3" : ""));
        // Four songs, sorted by number: notes.txt is skipped, each MP3 pairs with the PDF of the
        // same name instead of counting as a song, and 002.二.PDF has no MP3.
        assertEquals(List.of("1+mp3", "2", "4+mp3", "10+mp3"), songs);
        assertEquals("本", book.getSongs().get(0).getBookName());
        assertEquals(10, book.findExactNumber(10).getNumber());
        // There is no song 3, so exact lookup returns null, while number 1 matches both 1 and 10.
        assertNull(book.findExactNumber(3));
        assertEquals(2, book.findByNumber(1).size());
    }

    @Test
    public void numberPadMatchingFindsExactUniquePrefixAndSeveral() throws Exception {
        List<SongBook> books = List.of(new SongBook(book()));
        // A book name that matches no book gives null, and null spans all books; prefix 2 finds
        // only 2, prefix 1 finds 1 and 10, and 5 finds nothing.
        assertEquals(10, SearchUtil.findExactNumber(books, 10, "本").getNumber());
        assertNull(SearchUtil.findExactNumber(books, 10, "别的本"));
        assertEquals(1, SearchUtil.findByNumberPrefix(books, 2, null).size());
        assertEquals(2, SearchUtil.findByNumberPrefix(books, 1, "本").size());
        assertTrue(SearchUtil.findByNumberPrefix(books, 5, null).isEmpty());
    }

    @Test
    public void searchUtilRanksExactThenPrefixThenContainsAndIgnoresBlank() throws Exception {
        File dir = temp.newFolder("歌");
        for (String name : new String[]{"001.长亭送别.pdf", "002.送别.pdf", "003.送别离.pdf", "020.其他.pdf"}) {
            new File(dir, name).createNewFile();
        }
        SongBook book = new SongBook(dir);
        List<String> hits = new ArrayList<>();
        // The query is trimmed. A title equal to 送别 still ranks PREFIX, ahead of 送别离, then comes
        // 长亭送别 as CONTAINS, and 其他 is left out.
        for (SearchResult r : SearchUtil.searchAll(List.of(book), " 送别 ")) {
            hits.add(r.getMatchType() + ":" + r.getSong().getDisplayName());
        }
        assertEquals(List.of("PREFIX:送别", "PREFIX:送别离", "CONTAINS:长亭送别"), hits);
        // EXACT comes from the whole base name 002.送别 or from the number 20 of song 020; for 2,
        // only 002 and 020 contain a 2, and both are found.
        assertEquals(SearchResult.MatchType.EXACT, SearchUtil.searchInBook(book, "002.送别").get(0).getMatchType());
        assertEquals(SearchResult.MatchType.EXACT, SearchUtil.searchInBook(book, "20").get(0).getMatchType());
        assertEquals(2, SearchUtil.searchInBook(book, "2").size());
        // A query that is blank after trimming, and a null book, both give empty lists rather than
        // failing.
        assertTrue(SearchUtil.searchAll(List.of(book), "  ").isEmpty());
        assertTrue(SearchUtil.searchInBook(null, "送别").isEmpty());
    }
}
