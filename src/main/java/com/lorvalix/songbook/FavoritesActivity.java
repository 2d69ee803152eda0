/*
 * Lists the user's favourite songs, optionally filtered by a collection picked in a spinner, and
 * opens a song or downloads it when tapped. Song books are loaded once on a background thread into
 * songBooks. Each favourite row (book name, file name) from DbHelper must be matched to a Song by
 * findSong, so the list stays empty until that load finishes. loadFavorites runs from onResume,
 * after the background load, and on each spinner selection, each time rebuilding the shared
 * favorites list that FavoriteAdapter reads by position. Tapping a song that is not yet downloaded
 * registers a DownloadManager listener that reopens the song when its download completes.
 */
package com.lorvalix.songbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalix.songbook.db.DbHelper;
import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;
import com.lorvalix.songbook.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity {
    
    private RecyclerView favoritesRecyclerView;
    private TextView emptyText;
    private Spinner collectionSpinner;
    private DbHelper dbHelper;
    private FavoriteAdapter adapter;
    /**
     * Cleared and refilled in place by loadFavorites on the UI thread, then announced with
     * notifyDataSetChanged, since the adapter indexes it directly.
     */
    private List<FavoriteItem> favorites = new ArrayList<>();
    private int currentCollectionId = -1; // -1 = 全部
    /**
     * Written from the loader thread and read on the UI thread; null until the load completes.
     */
    private List<SongBook> songBooks; // 缓存歌曲数据，避免每次重新加载
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        
        dbHelper = DbHelper.getInstance(this);
        
        initViews();
        setupSpinner();
        // The spinner and onResume can both call loadFavorites before this load ends; those calls
        // show the empty state until the load's own callback rebuilds the list.
        loadSongBooksInBackground();  // 在后台线程加载歌曲数据
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 仅加载收藏列表（使用已缓存的歌曲数据）
        loadFavorites();
    }
    
    /**
     * 在后台线程加载歌曲数据，然后在完成后更新UI
     */
    private void loadSongBooksInBackground() {
        new Thread(() -> {
            // Once the load finishes, runOnUiThread rebuilds the list now that songs can be looked
            // up.
            songBooks = FileUtil.loadAllSongBooksMerged(this);
            runOnUiThread(() -> {
                // 数据加载完成后，更新UI
                loadFavorites();
            });
        }).start();
    }
    
    private void initViews() {
        favoritesRecyclerView = findViewById(R.id.favorites_list);
        emptyText = findViewById(R.id.empty_text);
        collectionSpinner = findViewById(R.id.collection_spinner);
        
        favoritesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FavoriteAdapter();
        favoritesRecyclerView.setAdapter(adapter);
        
        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
    
    private void setupSpinner() {
        List<DbHelper.CollectionItem> collections = dbHelper.getAllCollections();
        List<String> names = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        
        // Position 0 pairs "全部" with id -1, keeping names and ids index-aligned, so position n
        // above 0 maps to collections.get(n - 1).
        names.add("全部");
        ids.add(-1);
        
        for (DbHelper.CollectionItem item : collections) {
            names.add(item.name);
            ids.add(item.id);
        }
        
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collectionSpinner.setAdapter(spinnerAdapter);
        
        collectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 2 selects the id of the second collection returned by
                // getAllCollections.
                currentCollectionId = ids.get(position);
                loadFavorites();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    
    private void loadFavorites() {
        favorites.clear();
        
        // 获取收藏的歌曲文件名（按收藏夹过滤）
        Iterable<String[]> favoriteFiles;
        if (currentCollectionId == -1) {
            favoriteFiles = dbHelper.getAllFavorites();  // 获取所有收藏
        } else {
            favoriteFiles = dbHelper.getFavoritesByCollection(currentCollectionId);  // 获取特定收藏夹
        }
        
        // 在歌本中找到对应的Song对象
        for (String[] info : favoriteFiles) {
            // Each row carries the book name at index 0 and the file name at index 1, the two keys
            // findSong matches on.
            String bookName = info[0];
            String fileName = info[1];
            
            // Rows are skipped while songBooks is null, and rows with no matching Song are
            // dropped, so the list can be shorter than the database result.
            if (songBooks != null) {  // 已加载歌曲数据才能查找
                Song song = findSong(bookName, fileName);
                if (song != null) {
                    favorites.add(new FavoriteItem(song));
                }
            }
        }
        
        // Full refresh, because the list was rebuilt from scratch.
        adapter.notifyDataSetChanged();
        
        // 显示/隐藏空状态
        if (favorites.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }
    
    private Song findSong(String bookName, String fileName) {
        // Linear scan that compares the book name first, then the file name, both exactly; the
        // first match wins and null means not found.
        for (SongBook book : songBooks) {
            if (book.getName().equals(bookName)) {
                for (Song song : book.getSongs()) {
                    if (song.getFileName().equals(fileName)) {
                        return song;
                    }
                }
            }
        }
        return null;
    }
    
    private void openSong(Song song) {
        // 如果已下载，直接显示
        if (song.isDownloaded() && song.getPdfFile() != null) {
            Intent intent = new Intent(this, DisplayActivity.class);
            intent.putExtra("book_name", song.getBookName());
            intent.putExtra("file_name", song.getFileName());
            intent.putExtra("pdf_path", song.getPdfFile().getAbsolutePath());
            // The mp3 path is added only when the song has one.
            if (song.hasMp3()) {
                intent.putExtra("mp3_path", song.getMp3File().getAbsolutePath());
            }
            startActivity(intent);
            return;
        }
        
        // 未下载，开始下载并设置监听器
        Toast.makeText(this, "正在下载 " + song.getDisplayName() + "...", Toast.LENGTH_SHORT).show();
        
        // The listener is registered before downloadSong so that no callback for this song is
        // missed.
        DownloadManager downloadManager = DownloadManager.getInstance(this);
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadStarted(Song s) {
                // 已在Toast中显示
            }
            
            @Override
            public void onDownloadProgress(Song s, int progress) {
            }
            
            @Override
            public void onDownloadCompleted(Song s, File pdfFile) {
                // 下载完成时，触发打开
                if (s.getFileName().equals(song.getFileName()) && s.getBookName().equals(song.getBookName())) {
                    downloadManager.removeListener(this);
                    runOnUiThread(() -> {
                        // Records the downloaded path on the Song object taken from songBooks,
                        // then calls openSong again on the UI thread.
                        song.setLocalPdfPath(pdfFile.getAbsolutePath());
                        openSong(song);  // 递归调用，现在已下载应该能打开了
                    });
                }
            }
            
            @Override
            public void onDownloadFailed(Song s, String error) {
                // A failure only shows a toast and removes the listener; no retry is made.
                if (s.getFileName().equals(song.getFileName()) && s.getBookName().equals(song.getBookName())) {
                    downloadManager.removeListener(this);
                    runOnUiThread(() -> {
                        Toast.makeText(FavoritesActivity.this, "下载失败: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            }
            
            @Override
            public void onBatchCompleted(int downloaded, int failed) {
                // 批次完成，不需要特殊处理
            }
        };
        
        downloadManager.addListener(listener);
        downloadManager.downloadSong(song);
    }
    
    // 适配器
    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {
        
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView bookText, numText, nameText;
            View mp3Indicator;
            
            ViewHolder(View view) {
                super(view);
                bookText = view.findViewById(R.id.fav_book);
                numText = view.findViewById(R.id.fav_num);
                nameText = view.findViewById(R.id.fav_name);
                mp3Indicator = view.findViewById(R.id.fav_mp3);
            }
        }
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_favorite, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position indexes favorites directly, which is why the list must change only on the
            // UI thread.
            FavoriteItem item = favorites.get(position);
            Song song = item.song;
            
            holder.bookText.setText(song.getBookName());
            // The song number is shown as decimal text.
            holder.numText.setText(String.valueOf(song.getNumber()));
            holder.nameText.setText(song.getDisplayName());
            holder.mp3Indicator.setVisibility(song.hasMp3() ? View.VISIBLE : View.GONE);
            
            // 点击打开歌曲
            holder.itemView.setOnClickListener(v -> openSong(song));
        }
        
        @Override
        public int getItemCount() {
            return favorites.size();
        }
    }
    
    // 数据类
    private static class FavoriteItem {
        /**
         * Wraps the single Song resolved by findSong.
         */
        Song song;
        
        FavoriteItem(Song song) {
            this.song = song;
        }
    }
}
