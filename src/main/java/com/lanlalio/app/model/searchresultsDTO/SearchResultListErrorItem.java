/*
 * The message stays null until setMsg is called. The layout id makes the list draw this row with
 * the error layout rather than the normal result row.
 */
package com.lanlalio.app.model.searchresultsDTO;

import com.lanlalio.app.lanlalio.R;

/**
 * This is a Model for a row in the searchFragment that shows an error message
 */
public class SearchResultListErrorItem extends SearchResultListItem {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public int getlayoutResourceId() {
        return R.layout.search_result_menu_error;
    }
}
