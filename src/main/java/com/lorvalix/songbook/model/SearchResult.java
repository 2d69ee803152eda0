/*
 * Pairs a song with how a search term matched it and the text that matched, and orders results
 * best match first: every EXACT before any PREFIX before any CONTAINS, then by ascending song
 * number.
 */
package com.lorvalix.songbook.model;

public class SearchResult implements Comparable<SearchResult> {
    
    public enum MatchType {
        EXACT,
        PREFIX,
        CONTAINS
    }
    
    private Song song;
    private MatchType matchType;
    private String matchedText;
    
    public SearchResult(Song song, MatchType matchType, String matchedText) {
        this.song = song;
        this.matchType = matchType;
        this.matchedText = matchedText;
    }
    
    public Song getSong() { return song; }
    public MatchType getMatchType() { return matchType; }
    public String getMatchedText() { return matchedText; }
    
    @Override
    public int compareTo(SearchResult other) {
        if (this.matchType != other.matchType) {
            // Ordinals follow declaration order, so EXACT against CONTAINS gives 0 - 2 = -2 and
            // the exact match sorts first.
            return this.matchType.ordinal() - other.matchType.ordinal();
        }
        return Integer.compare(this.song.getNumber(), other.song.getNumber());
    }
}
