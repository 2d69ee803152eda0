/*
 * Holds a named, sorted list of songs, either scanned from a folder tree at construction or, for a
 * name-only book, filled through addSong and then ordered by refreshSort. The scan pairs each PDF
 * with an MP3 of the same stem in the same folder, ignoring case, then sorts all songs by number.
 */
package com.lorvalix.songbook.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongBook {
    private String name;
    private File directory;
    private List<Song> songs;
    
    public SongBook(File directory) {
        this.directory = directory;
        this.name = directory.getName();
        this.songs = new ArrayList<>();
        loadSongs();
    }
    
    public SongBook(String name) {
        this.name = name;
        this.directory = null;
        this.songs = new ArrayList<>();
    }
    
    private void loadSongs() {
        songs.clear();
        scanDirectory(directory);
        // Collections.sort is stable, so songs with equal numbers keep scan order: a folder's own
        // PDFs come before those of its subfolders.
        Collections.sort(songs);
    }
    
    private void scanDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        
        List<File> subDirs = new ArrayList<>();
        List<File> pdfFiles = new ArrayList<>();
        // Lower-cased name → the name on disk, so a pairing found case-insensitively keeps the
        // file's real name.
        Map<String, String> fileNames = new HashMap<>(files.length * 2);
        
        for (File file : files) {
            if (file.isDirectory()) {
                subDirs.add(file);
            } else {
                String lowerName = file.getName().toLowerCase();
                fileNames.put(lowerName, file.getName());
                if (lowerName.endsWith(".pdf")) {
                    pdfFiles.add(file);
                }
            }
        }
        
        for (File pdf : pdfFiles) {
            Song song = new Song(pdf, name);
            String pdfName = pdf.getName();
            // Swaps only a trailing .pdf in any case, so "01.Fair.PDF" is looked up as
            // "01.fair.mp3" in the map and the MP3 is attached under its real on-disk name.
            String mp3Name = pdfName.replaceAll("(?i)\\.pdf$", ".mp3");
            if (fileNames.containsKey(mp3Name.toLowerCase())) {
                song.setMp3File(new File(pdf.getParent(), fileNames.get(mp3Name.toLowerCase())));
            }
            songs.add(song);
        }
        
        for (File subDir : subDirs) {
            scanDirectory(subDir);
        }
    }
    
    public void refresh() {
        loadSongs();
    }
    
    public String getName() { return name; }
    public File getDirectory() { return directory; }
    /**
     * Returns the live list, so changes made through it change this book.
     */
    public List<Song> getSongs() { return songs; }
    
    public void addSong(Song song) { songs.add(song); }
    
    public void refreshSort() { Collections.sort(songs); }
    
    /**
     * Matches by decimal prefix: 1 finds songs 1, 10, 12 and 105, but not -1 or 21.
     */
    public List<Song> findByNumber(int number) {
        List<Song> result = new ArrayList<>();
        String targetStr = String.valueOf(number);
        for (Song song : songs) {
            String songNumStr = String.valueOf(song.getNumber());
            if (songNumStr.startsWith(targetStr)) {
                result.add(song);
            }
        }
        return result;
    }
    
    /**
     * Returns the first song with that number in list order, or null when none has it.
     */
    public Song findExactNumber(int number) {
        for (Song song : songs) {
            if (song.getNumber() == number) {
                return song;
            }
        }
        return null;
    }
    
    @Override
    public String toString() { return name; }
}
