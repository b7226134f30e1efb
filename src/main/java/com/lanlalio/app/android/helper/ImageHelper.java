/*
 * Bitmap utilities for making a JPEG thumbnail of an image stored in ".lanlalio", and for scaling
 * bitmaps or drawables to a given size or to a screen width with the aspect ratio kept. The
 * drawable variants unwrap the BitmapDrawable, scale its bitmap and wrap the result in a new
 * drawable. createThumbFromCordova decodes the file, scales it to the fixed thumbnail size from
 * LanlalioApp, and writes it through saveBitmap.
 */
package com.lanlalio.app.android.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.lanlalio.app.android.LanlalioApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * Uses only the last path segment, so the image must already be in ".lanlalio". The thumbnail
     * is always 130x108, ignoring aspect ratio, and is saved as "thumb_" plus the name.
     */
    public static String createThumbFromCordova(String filepath) throws IOException {
        String filename = filepath.substring(filepath.lastIndexOf("/")+1);
        String imagePath = Environment.getExternalStorageDirectory()+ File.separator + ".lanlalio" + File.separator+filename;
        String thumbpath = Environment.getExternalStorageDirectory()+ File.separator + ".lanlalio" + File.separator+"thumb_"+filename;
        // decodeFile returns null when the file is missing or cannot be decoded; that case becomes
        // an IOException.
        Bitmap originalImage = BitmapFactory.decodeFile(imagePath);
        if (originalImage == null) {
            throw new IOException("Cannot read image " + imagePath);
        }
        Bitmap resizedImage =  Bitmap.createScaledBitmap(originalImage, LanlalioApp.THUMB_WIDTH, LanlalioApp.THUMB_HEIGHT, true);
        saveBitmap(resizedImage, thumbpath);
        return thumbpath;
    }

    public static Drawable stretchDrawableToScreenWidth(Drawable drawable, int screenWidth){
        if(drawable == null){
            return null;
        }else {
            // The cast throws ClassCastException for a drawable that is not a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return new BitmapDrawable(stretchBitmapToScreenWidth(bitmap, screenWidth));
        }
    }

    public static Bitmap stretchBitmapToScreenWidth(Bitmap bitmap, int screenWidth){
        if(bitmap == null) {
            return null;
        }else {
            float imageWidth = bitmap.getWidth();
            float imageHeight = bitmap.getHeight();
            // Example: a 400x300 bitmap for width 1080 gives factor 2.7 and height 810; the int
            // cast drops any fraction.
            float scaleFactor = (float) screenWidth / imageWidth;

            int newHeight = (int) (imageHeight * scaleFactor);
            int newWidth =  screenWidth;

            return scaleBitmap(bitmap, newWidth, newHeight);
        }
    }

    /**
     * Unlike stretchDrawableToScreenWidth this has no null check, so a null drawable throws
     * NullPointerException.
     */
    public static Drawable scaleDrawable (Drawable drawable, int widthInPx, int heightInPx){
        return new BitmapDrawable(Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(),widthInPx,heightInPx, true));
    }

    public static Bitmap scaleBitmap (Bitmap bitmap, int widthInPx, int heightInPx){
        // Passing true as the filter argument applies bilinear filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap,widthInPx, heightInPx, true);
    }

    private static void saveBitmap(Bitmap bitmap, String imagePath) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole JPEG is built in memory before any file is touched; THUMB_QUALITY is the 0 to
        // 100 JPEG quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, LanlalioApp.THUMB_QUALITY, bytes);
        File f = new File(imagePath);
        // createNewFile does nothing for an existing file, and FileOutputStream then truncates it,
        // so an older thumbnail is overwritten.
        f.createNewFile();
        FileOutputStream fo = new FileOutputStream(f);
        try {
            fo.write(bytes.toByteArray());
        } finally {
            fo.close();
        }
    }
}
