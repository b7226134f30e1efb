/*
 * Row model for a quest or package result: it adds the identifier to the base list item and
 * answers the row layout resource, which QuestPackage inherits unchanged.
 */
package com.lanlalio.app.model.searchresultsDTO;

import com.lanlalio.app.lanlalio.R;

/**
 * A quest or package in the search list, known by its identifier.
 */
public class SearchResultItem extends SearchResultListItem {
    private String identifier;

    public SearchResultItem() {
    }

    public SearchResultItem(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public int getlayoutResourceId() {
        return R.layout.search_result_menu_item;
    }
}
