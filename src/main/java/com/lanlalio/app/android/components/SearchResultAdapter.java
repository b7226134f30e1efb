/*
 * Binds a mixed list of search results (quests, quest packages and error entries) to rows, each
 * using the layout id that the item itself supplies. getView first picks a reusable row or
 * inflates a new one. It then attaches the holder that matches the item's type and fills the views
 * for that type. Holders register themselves as the row's tag in their constructors, which is how
 * later calls find them again.
 */
package com.lanlalio.app.android.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.UIHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.QuestPackage;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListErrorItem;
import com.lanlalio.app.model.searchresultsDTO.SearchResultListItem;

import java.util.List;

/**
 * The same list is passed to ArrayAdapter and kept here, so counts and lookups agree on the same
 * data.
 */
public class SearchResultAdapter extends ArrayAdapter<SearchResultListItem> {
    Context context;
    List<SearchResultListItem> results = null;

    public SearchResultAdapter(Context context, List<SearchResultListItem> results) {
        super(context, R.layout.search_result_menu_item, results);
        this.context = context;
        this.results = results;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        // A recycled row is kept only when its tag holds a holder whose layoutResourceId equals
        // this item's layout id; in every other case a new row is inflated.
        if(row != null && row.getTag() != null && results.get(position).getlayoutResourceId() == ((ItemHolder) row.getTag()).layoutResourceId){
            holder = (ItemHolder)row.getTag();
        }
        else {
            // Inflating needs the Activity's inflater, so the context must be an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(results.get(position).getlayoutResourceId(), parent, false);

            Object listItem = results.get(position);
            // An item of any other type gets no holder, and none of the binding branches below
            // touch it.
            if(listItem instanceof Quest || listItem instanceof QuestPackage)
                holder = new SearchResultAdapter.QuestItemHolder(row);
            else if(listItem instanceof SearchResultListErrorItem)
                holder = new SearchResultAdapter.ErrorItemHolder(row);
        }

        if(results.get(position) instanceof Quest){
            Quest quest = (Quest) results.get(position);
            QuestManifest manifest = quest.getManifest();
            // A quest without a manifest is returned without being bound.
            if(manifest != null) {
                QuestItemHolder qholder = (QuestItemHolder)holder;
                qholder.imgBanner.setVisibility(View.GONE);
                qholder.imgIcon.setImageDrawable(ResourceHelper.getDrawableForFilename(manifest.getIcon().getUuid()));

                qholder.llRatingContainer.setVisibility(View.VISIBLE);
                // Clearing is required because a reused row still holds the rating views of its
                // previous item.
                qholder.llRatingContainer.removeAllViews();

                if (manifest.getDifficultRating() > 0.0f) {
                    // The loop compares an int with the rating value, so a rating of 2.5 runs i =
                    // 0, 1 and 2 and adds three icons.
                    for (int i = 0; i < manifest.getDifficultRating(); i++) {
                        qholder.llRatingContainer.addView(UIHelper.createRatingView(context, UIHelper.RatingType.ATOM));
                    }
                }

                // The separator appears only between two non-empty groups. For difficulty 2 and
                // fun 3 the row gets two atoms, one separator and three smileys, which is six
                // views.
                if (manifest.getDifficultRating() > 0.0f && manifest.getFunRating() > 0.0f) {
                    qholder.llRatingContainer.addView(UIHelper.createRatingView(context, UIHelper.RatingType.SEPERATOR));
                }

                if (manifest.getFunRating() > 0.0f) {
                    for (int i = 0; i < manifest.getFunRating(); i++) {
                        qholder.llRatingContainer.addView(UIHelper.createRatingView(context, UIHelper.RatingType.SMILEY));
                    }
                }

                // The quest title is localized, while the package title below is used as returned.
                qholder.txtTitle.setText(manifest.getTitle().getLocalizedString());
                qholder.txtAuthor.setText(manifest.getAuthor());
            }
        } else if(results.get(position) instanceof QuestPackage){
            QuestPackage qPack = (QuestPackage) results.get(position);
            QuestItemHolder qholder = (QuestItemHolder) holder;

            // Packages show their banner and hide the rating row, reversing what the quest branch
            // sets on the same holder type.
            qholder.imgBanner.setImageDrawable(ResourceHelper.getDrawableForFilename(qPack.getBanner().getUuid()));
            qholder.imgBanner.setVisibility(View.VISIBLE);
            qholder.imgIcon.setImageDrawable(ResourceHelper.getDrawableForFilename(qPack.getIcon().getUuid()));
            qholder.llRatingContainer.setVisibility(View.GONE);
            qholder.txtTitle.setText(qPack.getTitle());
            qholder.txtAuthor.setText(qPack.getAuthor());
        } else if(results.get(position) instanceof SearchResultListErrorItem){
            SearchResultListErrorItem item = (SearchResultListErrorItem) results.get(position);
            // This cast holds because error items always get an ErrorItemHolder when a new row is
            // built.
            ErrorItemHolder eholder = (ErrorItemHolder)holder;
            eholder.errorMsg.setText(item.getMsg());
        }



        // For types that match no branch, the row is returned as inflated.
        return row;
    }

    private abstract class ItemHolder {
        /**
         * Read by getView to decide whether a recycled row fits the item's layout.
         */
        int layoutResourceId;
    }

    private class ErrorItemHolder extends ItemHolder {
        TextView errorMsg;

        public ErrorItemHolder(View item) {
            super();
            errorMsg = (TextView)item.findViewById(R.id.errormsg);
            // Storing the holder as the tag lets getView find it later without calling
            // findViewById again.
            item.setTag(this);
        }
    }

    /**
     * Shared by quests and packages, so one layout must contain all five views.
     */
    private class QuestItemHolder extends ItemHolder {
        public QuestItemHolder(View item) {
            super();
            imgBanner = (ImageView) item.findViewById(R.id.banner);
            imgIcon = (ImageView) item.findViewById(R.id.icon);
            llRatingContainer = (LinearLayout) item.findViewById(R.id.ratingContainer);
            txtTitle = (TextView) item.findViewById(R.id.title);
            txtAuthor = (TextView) item.findViewById(R.id.author);
            item.setTag(this);
        }

        ImageView imgBanner, imgIcon;
        LinearLayout llRatingContainer;
        TextView txtTitle, txtAuthor;
    }
}
