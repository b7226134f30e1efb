/*
 * Mutable holder filled through its setters and read through its getters. Every field stays null
 * until set, so a reader must cope with a missing list, cursor or message.
 */
package com.lanlalio.app.android.helper;

import com.lanlalio.app.model.searchresultsDTO.SearchResultItem;

import java.util.List;

/**
 * One page of search results, with the cursor of the next page and the server's message.
 */
public class WebhelperQueryCursorResult {
    private List<SearchResultItem> results;
    /**
     * Opaque here: stored as given and returned unchanged.
     */
    private String cursor;
    private String message;

    public List<SearchResultItem> getResults() {
        return results;
    }

    public void setResults(List<SearchResultItem> results) {
        this.results = results;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
