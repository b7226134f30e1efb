/*
 * Shows the current quest's logbook page in a WebView, preferring a fresh copy from the server and
 * otherwise a copy saved earlier. onCreateView shows a loading dialog and starts LoadLogbookTask
 * with the quest's applog URL and a local file name. The task downloads to that file and reads it
 * back, returning null on any IOException. onPostExecute then closes the dialog and renders either
 * the downloaded HTML or, when null, whatever the same file already holds.
 */
package com.lanlalio.app.pitzi.android.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.Downloader;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;

import java.io.IOException;

public class LogbookFragment extends Fragment {

    ProgressDialog downloadProgressDialog;
    Quest quest;
    String filename;
    View view;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(
                R.layout.game_details_logbook, container, false);

        downloadProgressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.loading), true);
        quest = LanlalioApp.CURRENT_QUEST;

        // The local copy is named per quest, e.g. identifier abc gives questLog_abc.loc. The same
        // name serves as both the download target and the offline fallback.
        filename = String.format("questLog_%s.loc", quest.getIdentifier());
        LoadLogbookTask loadLogbookTask = new LoadLogbookTask();
        LanlalioApp.checkHotelLoginDetect(getActivity());
        // Arguments are the URL then the file name, e.g. the server URL plus q/abc/applog.
        // doInBackground reads them as args[0] and args[1].
        loadLogbookTask.execute(LanlalioApp.getServerUrl() + String.format("q/%s/applog", quest.getIdentifier()), filename);

        return view;
    }

    private class LoadLogbookTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                // The page is written to the file first and the returned string is read back from
                // it, so a successful download also refreshes the offline copy.
                Downloader.downloadFromUrl(args[0], args[1], "");
                return ResourceHelper.getFileContentString(args[1]);
            } catch (IOException e) {
                Log.w("LANLALIO LogbookScreenA", "Could not load Logbook, probably offline. Loading offline version!", e);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            downloadProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(final String logbookString) {

            // Dismissed before rendering in both branches.
            downloadProgressDialog.dismiss();

            if (logbookString != null) {
                final WebView logbookWebView = (WebView) view.findViewById(R.id.quest_logbook_webview);
                LanlalioApp.checkHotelLoginDetect(getActivity());
                // The applog address is used as the base URL so relative links and resources in
                // the HTML resolve against it. JavaScript and DOM storage are enabled only on this
                // online path.
                String url = LanlalioApp.getServerUrl() + String.format("q/%s/applog", quest.getIdentifier());
                logbookWebView.getSettings().setJavaScriptEnabled(true);
                logbookWebView.getSettings().setDomStorageEnabled(true);
                logbookWebView.loadDataWithBaseURL(url, logbookString, "text/html", "utf-8", null);
            } else {
                WebView logbookWebView = (WebView) view.findViewById(R.id.quest_logbook_webview);
                try {
                    // The offline branch passes no base URL and leaves the WebView settings
                    // untouched. If the file was never saved, the view stays empty and only a
                    // warning is logged.
                    logbookWebView.loadDataWithBaseURL(null, ResourceHelper.getFileContentString(filename), "text/html", "utf-8", null);
                } catch (IOException e) {
                    Log.w("LANLALIO LogbookScreenA", "Could not find offline Logbook!");
                }
            }

        }
    }
}
