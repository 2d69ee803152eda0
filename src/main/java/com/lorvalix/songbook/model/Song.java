/*
 * Models one song, built either from a PDF on disk, which counts as downloaded, or from catalog
 * data, which has no file yet but carries a server key, size and MP3 flag. Both paths derive the
 * song number and display name from the file stem, and songs sort by that number. A catalog song
 * can gain a local file later through setLocalPdfPath, which also marks it downloaded.
 */
package com.lorvalix.songbook.model;

import java.io.File;

public class Song implements Comparable<Song> {
    private File pdfFile;
    private File mp3File;
    private String bookName;
    private String fileName;
    private String displayName;
    /**
     * Up to four leading digits of the file name, or -1 when it has no leading digit, so
     * unnumbered songs sort ahead of numbered ones.
     */
    private int number;
    private boolean downloaded;
    private String serverKey;
    private long serverSize;
    private boolean serverHasMp3;
    
    public Song(File pdfFile, String bookName) {
        this.pdfFile = pdfFile;
        this.bookName = bookName;
        this.fileName = getFileNameWithoutExtension(pdfFile);
        this.downloaded = true;
        parseFileName();
    }
    
    /**
     * Catalog-only form with no PDF yet; the server fields stay unset unless the caller fills
     * them, as fromCatalog does.
     */
    private Song(String bookName, String fileName) {
        this.pdfFile = null;
        this.bookName = bookName;
        this.fileName = fileName;
        this.downloaded = false;
        parseFileName();
    }
    
    public static Song fromCatalog(String bookName, String fileName, String serverKey, long serverSize, boolean serverHasMp3) {
        Song song = new Song(bookName, fileName);
        song.serverKey = serverKey;
        song.serverSize = serverSize;
        song.serverHasMp3 = serverHasMp3;
        return song;
    }
    
    public static Song fromFile(File pdfFile, String bookName) {
        return new Song(pdfFile, bookName);
    }
    
    /**
     * A dot at index 0 is not taken as an extension separator, so ".hidden" stays whole while
     * "001.Fair.pdf" becomes "001.Fair".
     */
    private String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int lastDot = name.lastIndexOf('.');
        return lastDot > 0 ? name.substring(0, lastDot) : name;
    }
    
    private void parseFileName() {
        String name = fileName;
        
        StringBuilder numStr = new StringBuilder();
        // Reads at most four digits: "12345abc" gives number 1234 and leaves "5abc" as the display
        // name.
        for (int i = 0; i < name.length() && i < 4; i++) {
            char c = name.charAt(i);
            if (Character.isDigit(c)) {
                numStr.append(c);
            } else {
                break;
            }
        }
        
        if (numStr.length() > 0) {
            this.number = Integer.parseInt(numStr.toString());
            // Strips dots and spaces that follow the digits: "001.Scarborough_Fair" gives number 1
            // and display name "Scarborough_Fair".
            String remaining = name.substring(numStr.length()).trim();
            while (remaining.startsWith(".")) {
                remaining = remaining.substring(1).trim();
            }
            // A stem of digits only, such as "2024", keeps the whole stem as its display name
            // instead of an empty one.
            if (remaining.isEmpty()) {
                this.displayName = fileName;
            } else {
                this.displayName = remaining;
            }
        } else {
            this.number = -1;
            String display = fileName;
            while (display.startsWith(".")) {
                display = display.substring(1).trim();
            }
            this.displayName = display;
        }
    }
    
    public String getBookName() { return bookName; }
    public String getFileName() { return fileName; }
    public int getNumber() { return number; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public File getPdfFile() { return pdfFile; }
    public File getMp3File() { return mp3File; }
    public void setMp3File(File mp3File) { this.mp3File = mp3File; }
    /**
     * Checks the disk on each call, so an MP3 that was set but later deleted counts as absent.
     */
    public boolean hasMp3() { return mp3File != null && mp3File.exists(); }
    public boolean isServerHasMp3() { return serverHasMp3; }
    public void setServerHasMp3(boolean serverHasMp3) { this.serverHasMp3 = serverHasMp3; }
    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
    public String getServerKey() { return serverKey; }
    public void setServerKey(String serverKey) { this.serverKey = serverKey; }
    public long getServerSize() { return serverSize; }
    
    /**
     * A null path is ignored and leaves the download state as it was.
     */
    public void setLocalPdfPath(String path) {
        if (path != null) {
            this.pdfFile = new File(path);
            this.downloaded = true;
        }
    }
    
    @Override
    public int compareTo(Song other) {
        return Integer.compare(this.number, other.number);
    }
    
    @Override
    public String toString() {
        // Unnumbered songs print as "-1 name".
        return String.format("%d %s", number, displayName);
    }
}
