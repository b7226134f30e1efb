/*
 * Fills slide-menu rows from a fixed array with the usual holder pattern. New rows are inflated
 * from the given layout and keep an ItemHolder as their tag. Recycled rows reuse that holder. Each
 * row shows the item's title with its icon drawn to the left.
 */
package com.lanlalio.app.android.components;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlalio.app.lanlalio.R;

public class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {
    Context context;
    int layoutResourceId;
    SlideMenuItem data[] = null;

    public SlideMenuAdapter(Context context, int layoutResourceId, SlideMenuItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        // A null convertView means nothing can be recycled; the context must be an Activity to get
        // the inflater.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ItemHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.menuItem);

            row.setTag(holder);
        }
        else
        {
            // Every row this adapter creates carries an ItemHolder tag, so the cast holds for rows
            // it recycles.
            holder = (ItemHolder)row.getTag();
        }

        // The item is read straight from the array by position, matching the order the array had
        // when it was passed in.
        SlideMenuItem item = data[position];
        holder.txtTitle.setText(item.getTitle());
        // Zero for the top, right and bottom sides means no drawable there, so only the left icon
        // is shown.
        holder.txtTitle.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);

        return row;
    }

    static class ItemHolder
    {
        TextView txtTitle;
    }
}
