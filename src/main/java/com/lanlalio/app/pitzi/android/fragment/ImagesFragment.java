/*
 * Fills an image gallery for the current quest once the view is created. onCreateView shows a
 * modal loading dialog and hands the manifest's image resources to LoadImagesTask. The task loads
 * and scales each image off the main thread. Then, on the main thread, it adds the resulting views
 * to imageContainer in resource order and dismisses the dialog. The dialog and container are
 * fields so the task can reach them after onCreateView returns.
 */
package com.lanlalio.app.pitzi.android.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.ImageHelper;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.UIHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.Resource;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ImagesFragment extends Fragment {

    ProgressDialog downloadProgressDialog;
    LinearLayout imageContainer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.game_details_images, container, false);

        final QuestManifest questManifest = LanlalioApp.CURRENT_QUEST.getManifest();

        downloadProgressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.loading), true);
        imageContainer = (LinearLayout) rootView.findViewById(R.id.imageContainer);
        LoadImagesTask loadImagesTask = new LoadImagesTask();
        // The list is copied into an array because execute takes Resource varargs.
        loadImagesTask.execute(questManifest.getImages().toArray(new Resource[questManifest.getImages().size()]));

        return rootView;
    }

    /**
     * An inner class, so it reads the fragment's dialog and container fields and calls getActivity
     * on the enclosing fragment.
     */
    private class LoadImagesTask extends AsyncTask<Resource, Integer, List<View>> {

        @Override
        protected List<View> doInBackground(Resource... params) {
            final List<View> imageViews = new LinkedList<View>();
            for (Resource imageResource : params) {
                // A failed image is logged and skipped so the others still appear. If none load,
                // the dialog is simply dismissed.
                // A screen left meanwhile has no activity to show the images in.
                final Activity activity = getActivity();
                if (activity == null) {
                    break;
                }
                try {
                    // The display width is read again for every image. Each drawable is passed
                    // with that width in pixels (size.x), e.g. 1080 on a 1080-pixel-wide display.
                    final WindowManager wm = activity.getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    final Drawable drawable = ImageHelper.stretchDrawableToScreenWidth(
                            ResourceHelper.getDrawableForResource(imageResource), size.x);
                    imageViews.add(UIHelper.createGalleryImageView(activity, drawable));
                } catch (IOException e) {
                    Log.w("LANLALIO ImagesFragment", "Error on downloading image", e);
                }
            }
            return imageViews;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            downloadProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(final List<View> imageViews) {

            // Runs on the main thread, so the views are attached here rather than in
            // doInBackground. Their order follows the resources that loaded.
            for (View imageView : imageViews) {
                imageContainer.addView(imageView);
            }

            // Dismissed even when the list is empty.
            downloadProgressDialog.dismiss();

        }
    }
}
