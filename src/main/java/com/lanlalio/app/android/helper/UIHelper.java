/*
 * Builds small Android views for rating icons, gallery images and quest characteristic rows. Each
 * static method takes a Context and returns a newly created view with its image, text, layout
 * params or visibility already set. No state is shared between the methods, so they can be called
 * in any order.
 */
package com.lanlalio.app.android.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.QuestCharacteristic;

/**
 * Helper class which manages specific UI interactions
 */
public class UIHelper {
    /**
     * Each constant is mapped to exactly one drawable by the switch in createRatingView.
     */
    public enum RatingType { STAR, SMILEY, SEPERATOR, ATOM }

	/**
	 * Creates aspect-, type patterns
	 * 
	 * @param context Context
	 * @param type RatingType
	 * @return ImageView
	 */
    public static ImageView createRatingView(Context context, RatingType type) {
        // Every RatingType constant has a case below, so each returned view shows an image.
        ImageView imageview = new ImageView(context);

        // set pictures
        switch (type) {
            case STAR:
                imageview.setImageResource(R.drawable.star);
                break;
            case SMILEY:
                imageview.setImageResource(R.drawable.smiley);
                break;
            case SEPERATOR:
                imageview.setImageResource(R.drawable.seperator_small);
                break;
            case ATOM:
                imageview.setImageResource(R.drawable.atom);
                break;
        }
        
        // formatting the elements
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(	
                                                        LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a 2 pixel right margin is set, which spaces icons placed side by side in a row.
        params.setMargins(0, 0, 2, 0);
        imageview.setLayoutParams(params);
        
        return imageview;
    }
    
    /**
     * Creates an ImageView showing the given drawable
     * 
     * @param context Context
     * @param drawable Drawable
     * @return ImageView
     */
    public static ImageView createGalleryImageView(Context context, Drawable drawable) {
        ImageView imageview = new ImageView(context);
        imageview.setImageDrawable(drawable);
        // The cast requires a BitmapDrawable; any other Drawable subclass throws
        // ClassCastException here.
        Bitmap image = ((BitmapDrawable) drawable).getBitmap();
        // The width is the bitmap width minus 20 to make room for the 10 pixel left and right
        // margins, so a 300 pixel wide bitmap gets a 280 pixel view that spans 300 pixels with its
        // margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                        image.getWidth()-20,
                                                        image.getHeight());
        
        params.setMargins(10, 10, 10, 10);
        imageview.setLayoutParams(params); 
        
        return imageview;
    }
    
    /**
     * Creates a table row displaying a Characteristics instance
     * 
     * @param context Context
     * @param c QuestCharacteristic
     * @return View
     */
    public static View createCharacteristicsTableRow(Context context, QuestCharacteristic c) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent; the caller must add it to a table.
        TableRow tableRow = (TableRow) inflater.inflate(R.layout.characteristics_row, null);
        
        // write the text
        TextView labelTxt = (TextView) tableRow.findViewById(R.id.characteristic_label);
        // The label is upper-cased with the default locale.
        labelTxt.setText(c.getLabel().getLocalizedString().toUpperCase());

        // Write out the value including unit
        if (c.getUnit().getLocalizedString() != null 
            && c.getUnit().getLocalizedString().length() != 0){
            // With a unit such as "km", value 5 is shown as "5 km".
            TextView valueTxt = (TextView) tableRow.findViewById(R.id.characteristic_value);
            valueTxt.setText(c.getValue() + " " + c.getUnit().getLocalizedString());
            
        } else {
            // Without a unit the value itself is hidden too, and GONE leaves no empty space for
            // it.
            TextView valueTxt = (TextView) tableRow.findViewById(R.id.characteristic_value);
            valueTxt.setVisibility(View.GONE);
        }
        
        return tableRow;
    }
}
