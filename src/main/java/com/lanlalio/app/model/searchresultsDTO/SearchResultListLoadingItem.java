package com.lanlalio.app.model.searchresultsDTO;

import com.lanlalio.app.lanlalio.R;

/**
 * This is a Model for the last Position in the searchFragment,
 * shown while further results are loading
 */
public class SearchResultListLoadingItem extends SearchResultListItem {

    /**
     * Last row of the search list, shown while further results are still loading.
     */
    @Override
    public int getlayoutResourceId() {
        return R.layout.search_result_menu_loading;
    }
}
