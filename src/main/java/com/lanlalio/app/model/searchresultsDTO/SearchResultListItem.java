package com.lanlalio.app.model.searchresultsDTO;

/**
 *
 * Abstract Class for a listing for results, more or loading item for the list in the search results fragment
 */
public abstract class SearchResultListItem {
    /**
     * Each subclass returns the layout resource used to render its row in the search list.
     */
    public abstract int getlayoutResourceId();
}
