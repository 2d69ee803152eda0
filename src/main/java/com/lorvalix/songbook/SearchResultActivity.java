/*
 * Shows songs from the song books that FileUtil loads, in one RecyclerView, either as one book's
 * full list or as ranked search results. onCreate and the search button load the merged books and
 * then call showBookList or performSearch. Each of these sets allSongs and rebuilds displayItems,
 * the list the inner adapter reads. A book with more than GROUP_SIZE songs is shown as collapsed
 * headers for number ranges, kept in songGroups; toggleGroup splices a group's songs into
 * displayItems, and expandedGroups records which groups are open. Searching matches on a worker
 * thread and applies results on the UI thread, and tapping a song opens it or downloads it first.
 */
package com.lorvalix.songbook;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;
import com.lorvalix.songbook.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SearchResultActivity extends AppCompatActivity {

    private static final String MODE_BOOK = "book";

    private EditText searchInput;
    private RecyclerView resultRecyclerView;
    private TextView resultCountText;
    private SearchResultAdapter adapter;

    private List<Song> allSongs = new ArrayList<>();
    /**
     * Read by the adapter during binding: true hides the match badge and the query highlight.
     */
    private boolean bookListMode = false; // true = 歌本列表模式, false = 搜索结果模式
    /**
     * Set in performSearch with the same trim and Locale.ROOT lowercasing that matchSong applies,
     * so the adapter highlights the text that actually matched.
     */
    private String currentQueryLower = "";
    /**
     * Both the song count above which a book list is grouped and the width of each numbered range;
     * for example, 101 songs numbered 0 to 150 give the groups 0-99 and 100-199.
     */
    private static final int GROUP_SIZE = 100;
    private List<SongGroup> songGroups = new ArrayList<>();
    /**
     * Rows the adapter renders, headers and songs mixed; every rebuild is followed by
     * notifyDataSetChanged, either in the caller or in toggleGroup.
     */
    private List<DisplayItem> displayItems = new ArrayList<>();
    /**
     * Indices into songGroups of the groups currently shown open; buildGroups clears it, so a new
     * book list starts with all groups collapsed.
     */
    private Set<Integer> expandedGroups = new HashSet<>();

    /**
     * computeSearchResults sorts by subtracting sortOrder, so a lower value ranks earlier: exact
     * matches come before prefix matches, which come before substring matches.
     */
    private enum MatchType {
        EXACT(0),
        PREFIX(1),
        CONTAIN(2),
        BOOK(3);

        final int sortOrder;
        MatchType(int sortOrder) {
            this.sortOrder = sortOrder;
        }
    }

    /**
     * Pairs a song with the tier matchSong found, so the search can be sorted by tier before the
     * tiers are dropped.
     */
    private static class ResultItem {
        final Song song;
        final MatchType matchType;
        ResultItem(Song song, MatchType matchType) {
            this.song = song;
            this.matchType = matchType;
        }
    }

    /**
     * A numbered range startNum..endNum, such as 100..199, or -1..-1 for the group of songs
     * without a number, which the header renders as "其他".
     */
    private static class SongGroup {
        int startNum;
        int endNum;
        List<Song> songs;
    }

    /**
     * One row: headers use groupIndex to find their SongGroup, while song rows carry song;
     * toggleGroup sets groupIndex on song rows so collapsing can find them again, and rows from
     * buildFlatDisplay keep the default 0.
     */
    private static class DisplayItem {
        int type; // 0=分组标题, 1=歌曲
        int groupIndex;
        Song song;

        static DisplayItem header(int groupIndex) {
            DisplayItem item = new DisplayItem();
            item.type = TYPE_HEADER;
            item.groupIndex = groupIndex;
            return item;
        }

        static DisplayItem song(Song song) {
            DisplayItem item = new DisplayItem();
            item.type = TYPE_SONG;
            item.song = song;
            return item;
        }
    }

    /**
     * header() and song() store these in type, and getItemViewType returns that field directly.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SONG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        // initViews must run before the load callback, because that callback writes to
        // searchInput, resultCountText and the adapter.
        initViews();

        Intent intent = getIntent();
        String mode = intent.getStringExtra("mode");
        String bookName = intent.getStringExtra("book_name");
        String keyword = intent.getStringExtra("query");

        // 异步加载所有歌本
        FileUtil.loadAllSongBooksMergedAsync(this, bookList -> {
            // Mode "book" uses only book_name, and any other mode uses only query; if the extra it
            // needs is missing or empty, the screen stays empty.
            if (MODE_BOOK.equals(mode)) {
                if (bookName != null && !bookName.isEmpty()) {
                    searchInput.setText(bookName);
                    showBookList(bookName, bookList);
                }
            } else {
                // 默认搜索模式
                if (keyword != null && !keyword.isEmpty()) {
                    searchInput.setText(keyword);
                    performSearch(keyword, bookList);
                }
            }
        });
    }

    private void initViews() {
        searchInput = findViewById(R.id.search_input);
        resultRecyclerView = findViewById(R.id.result_list);
        resultCountText = findViewById(R.id.result_count);

        resultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchResultAdapter();
        resultRecyclerView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // The trimmed text is first compared with book names exactly: typing a full book name
        // shows that book, while a partial name falls through to a song search, and blank input
        // does nothing.
        findViewById(R.id.btn_search).setOnClickListener(v -> {
            String q = searchInput.getText().toString().trim();
            if (!q.isEmpty()) {
                // 异步加载所有歌本
                FileUtil.loadAllSongBooksMergedAsync(this, bookList -> {
                    // 优先检查是否是歌本名称
                    SongBook matchedBook = findSongBookByName(q, bookList);
                    if (matchedBook != null) {
                        showBookList(matchedBook.getName(), bookList);
                    } else {
                        performSearch(q, bookList);
                    }
                });
            }
        });
        // Empties every list the adapter reads before notifying it, so no row refers to a song or
        // group index that no longer exists.
        findViewById(R.id.btn_clear).setOnClickListener(v -> {
            searchInput.setText("");
            allSongs.clear();
            songGroups.clear();
            displayItems.clear();
            expandedGroups.clear();
            adapter.notifyDataSetChanged();
            resultCountText.setText("");
            bookListMode = false;
        });
    }

    /**
     * 展示歌本内所有歌曲的列表
     * 每次调用都重新创建 allSongs，不会多次累积
     */
    private void showBookList(String bookName, List<SongBook> bookList) {
        bookListMode = true;

        // 获取该歌本的歌曲列表
        allSongs = new ArrayList<>();
        // An unknown book name leaves allSongs empty, which gives a count of 0 and an empty list.
        SongBook book = findSongBookByName(bookName, bookList);
        if (book != null) {
            List<Song> songs = getSongsFromBook(book);
            allSongs.addAll(songs);
        }

        // 按编号前三位、编号、歌名排序
        Collections.sort(allSongs, (a, b) -> compareSongByFirst3Number(a, b));

        // 如果歌曲超过100首，分组显示；否则平铺显示
        if (allSongs.size() > GROUP_SIZE) {
            // Exactly 100 songs are still shown flat; 101 or more switch to collapsed groups.
            buildGroups(allSongs);
            resultCountText.setText(String.format(Locale.getDefault(),
                    "歌本《%s》共 %d 首歌曲（已分组）", bookName, allSongs.size()));
        } else {
            // Clearing the old groups makes toggleGroup's bounds check reject indices left over
            // from an earlier grouped list.
            songGroups.clear();
            buildFlatDisplay(allSongs);
            resultCountText.setText(String.format(Locale.getDefault(),
                    "歌本《%s》共 %d 首歌曲", bookName, allSongs.size()));
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 执行搜索
     * 耗时操作在子线程处理，完成后在主线程更新 UI（页面已结束或销毁时跳过）
     */
    private void performSearch(String query, List<SongBook> bookList) {
        bookListMode = false;
        currentQueryLower = query.trim().toLowerCase(Locale.ROOT);

        // 显示搜索中状态
        resultCountText.setText("搜索中…");

        // Only computeSearchResults runs on this thread, and it reads nothing but query and
        // bookList; all activity fields are written on the UI thread inside runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 收集所有匹配歌曲
                final List<Song> results = computeSearchResults(query, bookList);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if the activity is finishing or destroyed when the
                        // UI thread gets it, so the views of a closed screen are not touched.
                        if (isFinishing() || isDestroyed()) return;

                        // 更新 allSongs 并重建显示数据
                        allSongs = results;
                        songGroups.clear();
                        // Search results are always shown flat, never grouped, however many songs
                        // match.
                        buildFlatDisplay(allSongs);

                        adapter.notifyDataSetChanged();

                        resultCountText.setText(String.format(Locale.getDefault(),
                                "找到 %d 首匹配 \"%s\" 的歌曲", allSongs.size(), query));
                    }
                });
            }
        }, "song-search").start();
    }

    /**
     * 子线程中计算搜索结果（遍历所有歌曲做文本匹配，可能耗时）
     */
    private List<Song> computeSearchResults(String query, List<SongBook> bookList) {
        // Every song of every book is tested, so the cost grows with the total number of songs.
        // For the query "12", song 12 is EXACT, song 125 is PREFIX, and a song whose only match is
        // "12" inside its title is CONTAIN, so they sort in that order.
        List<ResultItem> results = new ArrayList<>();

        for (SongBook book : bookList) {
            List<Song> songs = getSongsFromBook(book);
            for (Song song : songs) {
                ResultItem item = matchSong(song, query);
                if (item != null) {
                    results.add(item);
                }
            }
        }

        // 先按匹配层级（EXACT、PREFIX、CONTAIN），再按编号前三位、编号、歌名排序
        Collections.sort(results, (a, b) -> a.matchType.sortOrder != b.matchType.sortOrder
                ? a.matchType.sortOrder - b.matchType.sortOrder
                : compareSongByFirst3Number(a.song, b.song));
        // Ties within a tier are ordered by compareSongByFirst3Number; the tiers are then
        // discarded and only the songs are returned, in that order.
        List<Song> searchResults = new ArrayList<>();
        for (ResultItem ri : results) {
            searchResults.add(ri.song);
        }

        return searchResults;
    }

    /**
     * 将歌曲按编号 100 一组分组
     */
    private void buildGroups(List<Song> songs) {
        // Resets groups, rows and open state together; the caller notifies the adapter afterwards.
        songGroups.clear();
        displayItems.clear();
        expandedGroups.clear();

        // 先分离有编号的歌曲和无编号的歌曲
        List<Song> withNumber = new ArrayList<>();
        List<Song> withoutNumber = new ArrayList<>();
        int minNum = Integer.MAX_VALUE;
        int maxNum = Integer.MIN_VALUE;
        for (Song s : songs) {
            int num = s.getNumber();
            // Negative numbers count as unnumbered and go to the trailing "other" group.
            if (num >= 0) {
                withNumber.add(s);
                if (num < minNum) minNum = num;
                if (num > maxNum) maxNum = num;
            } else {
                withoutNumber.add(s);
            }
        }

        // With no numbered songs, songGroups stays empty and every song is shown flat, so no
        // header rows exist.
        if (withNumber.isEmpty()) {
            buildFlatDisplay(songs);
            return;
        }

        // 按范围分组
        int groupStart = (minNum / GROUP_SIZE) * GROUP_SIZE;
        // Both bounds snap to whole blocks of GROUP_SIZE: with numbers 37 to 245, groupStart is 0
        // and groupEnd is 299, giving the ranges 0-99, 100-199 and 200-299.
        int groupEnd = ((maxNum / GROUP_SIZE) + 1) * GROUP_SIZE - 1;

        // Each range rescans all numbered songs, so songs keep the order they were sorted in; a
        // range with no songs gets no group, so group indices stay contiguous.
        for (int gs = groupStart; gs <= groupEnd; gs += GROUP_SIZE) {
            int ge = gs + GROUP_SIZE - 1;
            List<Song> groupSongs = new ArrayList<>();
            for (Song s : withNumber) {
                int num = s.getNumber();
                if (num >= gs && num <= ge) {
                    groupSongs.add(s);
                }
            }
            if (!groupSongs.isEmpty()) {
                SongGroup g = new SongGroup();
                g.startNum = gs;
                g.endNum = ge;
                g.songs = groupSongs;
                songGroups.add(g);
            }
        }

        // 无编号的单独一组
        if (!withoutNumber.isEmpty()) {
            // Unnumbered songs always form the last group.
            SongGroup g = new SongGroup();
            g.startNum = -1;
            g.endNum = -1;
            g.songs = withoutNumber;
            songGroups.add(g);
        }

        // 构建 displayItems（所有分组折叠）
        for (int i = 0; i < songGroups.size(); i++) {
            // Only headers are added, so every group starts collapsed, and each header's
            // groupIndex is its position in songGroups.
            displayItems.add(DisplayItem.header(i));
        }
    }

    /**
     * 构建平铺的 displayItems（不需要分组）
     */
    private void buildFlatDisplay(List<Song> songs) {
        displayItems.clear();
        for (Song s : songs) {
            displayItems.add(DisplayItem.song(s));
        }
    }

    /**
     * 展开/收起指定分组
     */
    private void toggleGroup(int groupIndex) {
        // Indices outside songGroups are ignored.
        if (groupIndex < 0 || groupIndex >= songGroups.size()) return;

        if (expandedGroups.contains(groupIndex)) {
            // Set has only remove(Object), so the int is boxed and removed by value, not by
            // position.
            expandedGroups.remove(groupIndex);
            // 移除该分组的歌曲项
            List<DisplayItem> newItems = new ArrayList<>();
            for (DisplayItem item : displayItems) {
                // Collapsing drops only the song rows tagged with this groupIndex; headers and
                // other open groups stay.
                if (item.type == TYPE_SONG && item.groupIndex == groupIndex) continue;
                newItems.add(item);
            }
            displayItems = newItems;
        } else {
            expandedGroups.add(groupIndex);
            // 在 header 后插入该分组的歌曲项
            List<DisplayItem> newItems = new ArrayList<>();
            for (DisplayItem item : displayItems) {
                newItems.add(item);
                // Expanding inserts the group's songs right after its header, tagged with the
                // index so a later collapse can remove them.
                if (item.type == TYPE_HEADER && item.groupIndex == groupIndex) {
                    SongGroup g = songGroups.get(groupIndex);
                    for (Song s : g.songs) {
                        DisplayItem songItem = DisplayItem.song(s);
                        songItem.groupIndex = groupIndex;
                        newItems.add(songItem);
                    }
                }
            }
            displayItems = newItems;
        }

        // Both branches build a new list and replace displayItems before redrawing everything,
        // which also refreshes the header arrow from expandedGroups.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the best tier the song reaches, or null when nothing matches or the query is blank.
     * The exact and prefix tests cover the title, plain number, zero-padded number, first three
     * digits, file name and PDF file name. For example, song 1234 has numberText and paddedNumber
     * "1234" and first3Text "123", so the query "123" is EXACT for it.
     */
    private ResultItem matchSong(Song song, String query) {
        String q = safe(query).trim().toLowerCase(Locale.ROOT);

        if (q.isEmpty()) return null;

        String displayName = safe(song.getDisplayName()).toLowerCase(Locale.ROOT);
        String numberText = String.valueOf(song.getNumber());
        String paddedNumber = String.format(Locale.ROOT, "%03d", song.getNumber());
        String first3Text = getFirst3NumberText(song);
        String fileName = safe(song.getFileName()).toLowerCase(Locale.ROOT);
        String pdfName = song.getPdfFile() == null
                ? ""
                : safe(song.getPdfFile().getName()).toLowerCase(Locale.ROOT);

        // 精确匹配优先
        if (displayName.equals(q)
                || numberText.equals(q)
                || paddedNumber.equals(q)
                || first3Text.equals(q)
                || fileName.equals(q)
                || pdfName.equals(q)) {
            return new ResultItem(song, MatchType.EXACT);
        }

        // 开头匹配
        if (displayName.startsWith(q)
                || numberText.startsWith(q)
                || paddedNumber.startsWith(q)
                || first3Text.startsWith(q)
                || fileName.startsWith(q)
                || pdfName.startsWith(q)) {
            return new ResultItem(song, MatchType.PREFIX);
        }

        // 包含匹配
        if (displayName.contains(q)
                || fileName.contains(q)
                || pdfName.contains(q)) {
            // The substring test checks only the text fields, not the numbers, so "23" finds song
            // 1234 only through its title or file names.
            return new ResultItem(song, MatchType.CONTAIN);
        }

        return null;
    }

    // ==================== 工具方法 ====================

    private SongBook findSongBookByName(String bookName, List<SongBook> bookList) {
        // The first book whose name equals bookName exactly is returned.
        if (bookName == null) return null;
        for (SongBook book : bookList) {
            if (bookName.equals(book.getName())) {
                return book;
            }
        }
        return null;
    }

    /**
     * A null book or a null song list becomes an empty list, so callers can loop and call addAll
     * without null checks; otherwise whatever getSongs returned is passed on, and callers here
     * only read it.
     */
    private List<Song> getSongsFromBook(SongBook book) {
        if (book == null) return new ArrayList<>();
        List<Song> songs = book.getSongs();
        if (songs == null) return new ArrayList<>();
        return songs;
    }

    /**
     * Orders by the first three digits, then the full number, then the title with null treated as
     * empty. For example, 1234 sorts before 125 because 123 < 125, and 123 sorts before 1234
     * because the first digits are equal and 123 is the smaller number.
     */
    private int compareSongByFirst3Number(Song a, Song b) {
        int firstA = getFirst3NumberValue(a);
        int firstB = getFirst3NumberValue(b);
        if (firstA != firstB) return firstA - firstB;

        int numCompare = a.getNumber() - b.getNumber();
        if (numCompare != 0) return numCompare;

        return safe(a.getDisplayName()).compareTo(safe(b.getDisplayName()));
    }

    /**
     * Numbers with three or more digits give the first three digits of their absolute value, so
     * 45678 gives "456"; shorter numbers are zero-padded, so 7 gives "007".
     */
    private String getFirst3NumberText(Song song) {
        int num = song.getNumber();
        String text = String.valueOf(Math.abs(num));
        if (text.length() >= 3) {
            return text.substring(0, 3);
        }
        return String.format(Locale.ROOT, "%03d", num);
    }

    private int getFirst3NumberValue(Song song) {
        try {
            return Integer.parseInt(getFirst3NumberText(song));
        } catch (NumberFormatException e) {
            // Falls back to the raw number if the text does not parse.
            return song.getNumber();
        }
    }

    /**
     * A downloaded song with a PDF opens DisplayActivity directly; otherwise the song is
     * downloaded and this method runs again on success.
     */
    private void openSong(Song song) {
        if (song.isDownloaded() && song.getPdfFile() != null) {
            Intent intent = new Intent(this, DisplayActivity.class);
            intent.putExtra("book_name", song.getBookName());
            intent.putExtra("file_name", song.getFileName());
            intent.putExtra("pdf_path", song.getPdfFile().getAbsolutePath());
            // The MP3 path is passed only when that file exists, while server_has_mp3 is always
            // passed.
            if (song.getMp3File() != null && song.getMp3File().exists()) {
                intent.putExtra("mp3_path", song.getMp3File().getAbsolutePath());
            }
            intent.putExtra("server_has_mp3", song.isServerHasMp3());
            startActivity(intent);
        } else {
            Toast.makeText(this, "正在下载 " + song.getDisplayName() + "...", Toast.LENGTH_SHORT).show();
            DownloadManager dm = DownloadManager.getInstance(this);
            // The listener is registered before downloadSong starts, so the completion is not
            // missed; it ignores events for other songs, which it tells apart by file name and
            // book name.
            dm.addListener(new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadStarted(Song s) {
                }

                @Override
                public void onDownloadProgress(Song s, int p) {
                }

                @Override
                public void onDownloadCompleted(Song s, File file) {
                    if (s.getFileName().equals(song.getFileName())
                            && s.getBookName().equals(song.getBookName())) {
                        // Removing itself on completion or failure keeps the listener from
                        // reacting to later downloads and from staying registered.
                        dm.removeListener(this);
                        runOnUiThread(() -> {
                            // The local PDF path is set before the retry so that openSong can see
                            // the downloaded file.
                            song.setLocalPdfPath(file.getAbsolutePath());
                            openSong(song);
                        });
                    }
                }

                @Override
                public void onDownloadFailed(Song s, String error) {
                    if (s.getFileName().equals(song.getFileName())
                            && s.getBookName().equals(song.getBookName())) {
                        dm.removeListener(this);
                        runOnUiThread(() ->
                                Toast.makeText(SearchResultActivity.this, "下载失败: " + error, Toast.LENGTH_SHORT).show());
                    }
                }

                @Override
                public void onBatchCompleted(int success, int fail) {
                }
            });
            dm.downloadSong(song);
        }
    }

    /**
     * Maps null to an empty string, so the lowercasing and comparisons here never operate on a
     * null.
     */
    private String safe(String s) {
        return s == null ? "" : s;
    }

    // ==================== Adapter ====================

    private class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The row type comes straight from the DisplayItem, so it always equals TYPE_HEADER or
            // TYPE_SONG as expected by onCreateViewHolder.
            return displayItems.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                // Header rows are built in code rather than inflated; the padding values are in
                // pixels and the text size is in sp.
                TextView tv = new TextView(parent.getContext());
                tv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setPadding(48, 28, 48, 28);
                tv.setTextSize(14);
                tv.setTextColor(0xFF1976D2);
                tv.setBackgroundColor(0xFFF5F5F5);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                return new HeaderViewHolder(tv);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_search_result, parent, false);
                return new SongViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DisplayItem item = displayItems.get(position);

            // The holder class follows the view type, so only header rows reach this branch, and
            // their groupIndex points into songGroups.
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                SongGroup g = songGroups.get(item.groupIndex);
                String arrow = expandedGroups.contains(item.groupIndex) ? "▼" : "▶";
                String title;
                // A negative startNum marks the unnumbered group.
                if (g.startNum < 0) {
                    title = String.format(Locale.getDefault(), "%s  其他（%d首）", arrow, g.songs.size());
                } else {
                    title = String.format(Locale.getDefault(), "%s  %d - %d（%d首）",
                            arrow, g.startNum, g.endNum, g.songs.size());
                }
                headerHolder.textView.setText(title);
                // Click listeners are set on every bind, because a recycled holder would otherwise
                // keep the action of a previous row.
                headerHolder.itemView.setOnClickListener(v -> toggleGroup(item.groupIndex));
            } else {
                SongViewHolder songHolder = (SongViewHolder) holder;
                Song song = item.song;

                // 编号
                if (song.getNumber() >= 0) {
                    // A negative number hides the number view entirely.
                    songHolder.numText.setText(String.valueOf(song.getNumber()));
                    songHolder.numText.setVisibility(View.VISIBLE);
                } else {
                    songHolder.numText.setVisibility(View.GONE);
                }

                // 歌名 + 搜索关键字高亮（歌本模式下不高亮）
                String nameStr = safe(song.getDisplayName());
                SpannableString spannable = new SpannableString(nameStr);
                if (!bookListMode && !currentQueryLower.isEmpty()) {
                    // Only the first case-insensitive occurrence of the query in the title is
                    // highlighted; a match found only in the number or file names gives no
                    // highlight.
                    int start = nameStr.toLowerCase(Locale.ROOT).indexOf(currentQueryLower);
                    if (start >= 0) {
                        int end = start + currentQueryLower.length();
                        spannable.setSpan(new BackgroundColorSpan(0xFFFFF3A0),
                                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new ForegroundColorSpan(0xFF1A1A1A),
                                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                songHolder.nameText.setText(spannable);

                // 歌本名
                songHolder.bookText.setText(song.getBookName());

                // MP3 标记
                songHolder.mp3Indicator.setVisibility(song.hasMp3() ? View.VISIBLE : View.GONE);

                // 匹配徽章（歌本模式下隐藏）
                if (bookListMode) {
                    // In search mode the badge shows the same text for every tier, since the tier
                    // is not kept in displayItems.
                    songHolder.matchBadge.setVisibility(View.GONE);
                } else {
                    songHolder.matchBadge.setVisibility(View.VISIBLE);
                    songHolder.matchBadge.setText("匹配");
                    songHolder.matchBadge.setTextColor(0xFF6A4CB0);
                    songHolder.matchBadge.setBackgroundResource(R.drawable.bg_badge_contain);
                }

                songHolder.itemView.setOnClickListener(v -> openSong(song));
            }
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }
    }

    /**
     * Looks up the child views of item_search_result once per holder, so binding avoids repeated
     * lookups.
     */
    static class SongViewHolder extends RecyclerView.ViewHolder {
        TextView numText;
        TextView nameText;
        TextView bookText;
        TextView matchBadge;
        View mp3Indicator;

        SongViewHolder(View itemView) {
            super(itemView);
            numText = itemView.findViewById(R.id.result_num);
            nameText = itemView.findViewById(R.id.result_name);
            bookText = itemView.findViewById(R.id.result_book);
            matchBadge = itemView.findViewById(R.id.match_badge);
            mp3Indicator = itemView.findViewById(R.id.mp3_indicator);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder passes a bare TextView for header rows.
            this.textView = (TextView) itemView;
        }
    }
}
