/*
 * Shows a quest's directions text and offers two buttons that hand the quest location to external
 * apps: one for turn-by-turn navigation and one for a map view with a labelled pin. Quest data
 * comes from the static LanlalioApp.CURRENT_QUEST when the view is created. The manifest and
 * location are kept in fields that the click listeners read later. A missing location does not
 * stop the screen from showing; each button then only logs a warning.
 */
package com.lanlalio.app.pitzi.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Location;
import com.lanlalio.app.model.QuestManifest;

public class DirectionsFragment extends Fragment {

    QuestManifest questManifest;
    /**
     * May be null; both click handlers check it before building a URI.
     */
    Location location;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.game_details_directions, container, false);

        // LanlalioApp.CURRENT_QUEST must be set before this fragment is created.
        questManifest = LanlalioApp.CURRENT_QUEST.getManifest();

        location = questManifest.getLocation();

        final TextView directionsView = (TextView) rootView.findViewById(R.id.directions);

        // getDirections must return a non-null value here, otherwise view creation fails before
        // either button is wired.
        directionsView.setText(questManifest.getDirections().getLocalizedString());

        final Button navigationButton = (Button) rootView.findViewById(R.id.btn_navigation);
        navigationButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View view) {
                                                    // Builds a google.navigation URI of the form
                                                    // q=latitude,longitude, e.g.
                                                    // google.navigation:q=48.2,16.37, which a navigation
                                                    // app registered for that scheme can open. If no
                                                    // installed app handles it, startActivity throws
                                                    // ActivityNotFoundException.
                                                    if (location != null) {
                                                        Intent intent = new Intent(
                                                                android.content.Intent.ACTION_VIEW,
                                                                Uri.parse("google.navigation:q="
                                                                        + location.getLatitude() + ","
                                                                        + location.getLongitude()));
                                                        startActivity(intent);
                                                    } else {
                                                        // Without a location the tap only writes to the log;
                                                        // the user sees no feedback.
                                                        Log.w("LANLALIO DirectionsFragment", "Location == null");
                                                    }
                                                }
                                            }
        );

        final Button mapButton = (Button) rootView.findViewById(R.id.btn_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View view) {
                                                    if (location != null) {
                                                        // The coordinates appear twice. After "geo:" they
                                                        // center the map, and in q they place a pin labelled
                                                        // with the quest title, encoded but for its spaces, in
                                                        // parentheses. z=11 sets the
                                                        // zoom, e.g. "geo:48.2,16.37?q=48.2,16.37(Old
                                                        // Town)&z=11".
                                                        final String url = "geo:" + location.getLatitude() + "," +
                                                                location.getLongitude() + "?q=" + location.getLatitude() + "," + location.getLongitude() + "(" +
                                                                Uri.encode(questManifest.getTitle().getLocalizedString(), " ") + ")&z=11";
                                                        Log.i("RGC MAP", "String: " + url);
                                                        // Started through the fragment's host activity. As
                                                        // with the navigation button, this throws
                                                        // ActivityNotFoundException when no app handles geo
                                                        // URIs.
                                                        startActivity(new Intent(
                                                                android.content.Intent.ACTION_VIEW,
                                                                Uri.parse(url)));
                                                    } else {
                                                        // Same outcome as the navigation button: nothing
                                                        // opens and only a warning is logged.
                                                        Log.w("LANLALIO DirectionsFragment", "Location == null");
                                                    }
                                                }
                                            }
        );

        return rootView;

    }
}
