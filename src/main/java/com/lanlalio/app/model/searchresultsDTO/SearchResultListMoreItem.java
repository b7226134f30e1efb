package com.lanlalio.app.model.searchresultsDTO;

import com.lanlalio.app.lanlalio.R;

/**
 *
 * This is a Model for the last Position in the searchFragment
 */
public class SearchResultListMoreItem extends SearchResultListItem {

    /**
     * Last row of the search list, shown in place of the loading row.
     */
    @Override
    public int getlayoutResourceId() {
        return R.layout.search_result_menu_more;
    }
}
