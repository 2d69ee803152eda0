/*
 * Matches songs against a typed query and ranks them. searchAll and searchInBook trim and
 * lowercase the query, run matchSong on each song, drop songs that do not match, and sort the rest
 * by SearchResult's natural ordering. matchSong assigns the first tier that fits: exact number or
 * file name, then a number or display-name prefix, then a substring of the file or display name.
 * findByNumberPrefix and findExactNumber work on integer song numbers, and a non-null book name
 * limits them to the book with that exact name.
 */
package com.lorvalix.songbook.util;

import com.lorvalix.songbook.model.SearchResult;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 搜索工具类 - 在歌本上执行匹配搜索
 */
public class SearchUtil {

    /**
     * 在所有歌本中搜索
     * @param songBooks 歌本列表
     * @param query 搜索词（数字或文件名）
     * @return 按优先级排序的搜索结果
     */
    public static List<SearchResult> searchAll(List<SongBook> songBooks, String query) {
        List<SearchResult> results = new ArrayList<>();
        // A null or blank query returns the empty list without touching any book.
        if (query == null || query.trim().isEmpty()) return results;
        // The query is lowercased once here because matchSong lowercases only the song fields.
        query = query.trim().toLowerCase();

        for (SongBook book : songBooks) {
            for (Song song : book.getSongs()) {
                SearchResult result = matchSong(song, query);
                if (result != null) {
                    results.add(result);
                }
            }
        }

        // 按优先级排序
        Collections.sort(results);
        return results;
    }

    /**
     * 在指定歌本中搜索
     */
    public static List<SearchResult> searchInBook(SongBook songBook, String query) {
        List<SearchResult> results = new ArrayList<>();
        // A null book is also answered with an empty list.
        if (query == null || query.trim().isEmpty() || songBook == null) return results;
        query = query.trim().toLowerCase();

        for (Song song : songBook.getSongs()) {
            SearchResult result = matchSong(song, query);
            if (result != null) {
                results.add(result);
            }
        }

        Collections.sort(results);
        return results;
    }

    /**
     * 判断歌曲是否匹配搜索词
     */
    private static SearchResult matchSong(Song song, String query) {
        String fileName = song.getFileName().toLowerCase();
        String displayName = song.getDisplayName().toLowerCase();
        // The number is compared as a decimal string with no leading zeros, so the query "012"
        // never matches the number exactly.
        String numberStr = String.valueOf(song.getNumber());

        // 精确数字匹配
        if (numberStr.equals(query)) {
            return new SearchResult(song, SearchResult.MatchType.EXACT, query);
        }

        // 精确文件名匹配
        if (fileName.equals(query)) {
            return new SearchResult(song, SearchResult.MatchType.EXACT, query);
        }

        // 数字前缀匹配
        if (numberStr.startsWith(query)) {
            return new SearchResult(song, SearchResult.MatchType.PREFIX, query);
        }

        // 显示名前缀匹配
        if (displayName.startsWith(query)) {
            return new SearchResult(song, SearchResult.MatchType.PREFIX, query);
        }

        // 包含匹配
        if (fileName.contains(query) || displayName.contains(query)) {
            return new SearchResult(song, SearchResult.MatchType.CONTAINS, query);
        }

        return null;
    }

    /**
     * 获取编号以指定数字开头的歌曲列表
     * @param prefix 编号前缀
     * @param currentBookName 限定的歌本名，为 null 时搜索全部歌本
     * @return 匹配的歌曲列表
     */
    public static List<Song> findByNumberPrefix(List<SongBook> songBooks, int prefix, String currentBookName) {
        List<Song> results = new ArrayList<>();
        String prefixStr = String.valueOf(prefix);

        for (SongBook book : songBooks) {
            if (currentBookName != null && !currentBookName.equals(book.getName())) continue;
            for (Song song : book.getSongs()) {
                String numStr = String.valueOf(song.getNumber());
                if (numStr.startsWith(prefixStr)) {
                    results.add(song);
                }
            }
        }
        return results;
    }

    /**
     * 查找精确数字匹配的歌曲
     */
    public static Song findExactNumber(List<SongBook> songBooks, int number, String currentBookName) {
        for (SongBook book : songBooks) {
            if (currentBookName != null && !currentBookName.equals(book.getName())) continue;
            Song song = book.findExactNumber(number);
            if (song != null) return song;
        }
        return null;
    }
}
