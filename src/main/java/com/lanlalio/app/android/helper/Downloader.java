/*
 * Fetches remote files over HTTP into a ".lanlalio" folder on external storage. The resource-level
 * methods skip files that already validate locally; otherwise they call downloadFromUrl, which
 * streams the body into a ".part" file and renames it to the target name. getHttpUrlConnection
 * opens each connection, adds Accept-Language and an optional extra header, and follows 301 and
 * 302 by hand. fileInFolder keeps every target path inside the folder. The token overload instead
 * fetches text through WebHelper and writes it with writeToFilesystem.
 */
package com.lanlalio.app.android.helper;

import android.os.Environment;
import android.util.Log;

import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestPackage;
import com.lanlalio.app.model.Resource;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Downloader {

    /**
     * Short-circuits, so the icon is only fetched once the banner succeeds; an IOException from
     * either one propagates to the caller.
     */
    public static boolean downloadSearchRelevantResForQuestPackage(QuestPackage questPackage) throws IOException {
        if(downloadResource(questPackage.getBanner()) && downloadResource(questPackage.getIcon())){
            return true;
        }else{
            return false;
        }
    }

    public static boolean downloadSearchRelevantResForQuest(Quest quest) throws IOException{
        if(downloadResource(quest.getManifest().getIcon())){
            return true;
        }else{
            return false;
        }
    }

    public static boolean downloadResource(Resource resource) throws IOException{
        // draft files are always force downloaded; other resources only if the local file does not validate
        if(!resource.getUuid().contains(".draft.")
                && ResourceHelper.validateResourceFile(resource.getUuid(), resource.getSize())){
            return true;
        }

        // Past the validation check, force is true, so an existing file of the same name is
        // downloaded again and replaced.
        return downloadFromUrl(resource.getUrl(), resource.getUuid(), true);
    }

    /**
     * Without force, an existing file of that name counts as success with no network access,
     * whatever its content.
     */
    public static boolean downloadFromUrl(String address, String filename) throws IOException {
        return downloadFromUrl(address, filename, false);
    }

    public static boolean downloadFromUrl(String address, String filename, boolean forceDownload ) throws IOException  {
        // All downloads land in the ".lanlalio" folder on external storage.
        File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".lanlalio");

        // create .lanlalio folder if is not existent
        if (!sd.exists()) {
            // If the folder cannot be created, opening the part file below throws
            // FileNotFoundException, which is an IOException.
            sd.mkdirs();
        }

        // Parsed before the existence check, so a malformed address throws MalformedURLException
        // even when the file is already present.
        URL url = new URL(address);
        File file = fileInFolder(sd, filename);
        if (forceDownload || !file.exists()) {
            long startTime = System.currentTimeMillis();
            Log.d("LANLALIO Downloader", "download begining");
            Log.d("LANLALIO Downloader", "download url: " + url);
            Log.d("LANLALIO Downloader", "downloading file name: " + filename);

            // The flag reaches the server as the header value "true" or "false".
            HttpURLConnection urlConnection = getHttpUrlConnection(url, 0, "ForceDownload",Boolean.toString(forceDownload));
            // getContentLength gives -1 when the server sends no length; the size comparison below
            // then always passes.
            long size = urlConnection.getContentLength();
            Log.d("LANLALIO Downloader", "expected file size: " + size);

            // For a 4xx or 5xx response getInputStream throws, so no part file is created.
            InputStream inputStream = urlConnection.getInputStream();
            BufferedInputStream input=new BufferedInputStream(inputStream);

            // The final name only appears after the whole body is written; a transfer that throws
            // leaves just the ".part" file, because the rename below is never reached.
            File partFile = fileInFolder(sd, filename+".part");               //Write to file with part extension
            FileOutputStream partFileOut = new FileOutputStream(partFile);            //Write to temp PART file


            // 128 * 1000 is 128,000 bytes per read.
            byte[] buffer = new byte[128 * 1000];                              //128 KB buffer
            int bufferLength = 0;

            // read returns -1 at end of stream. The streams and the connection are closed even
            // when reading or writing fails.
            try {
                while ((bufferLength = input.read(buffer, 0, buffer.length)) >= 0) {
                    partFileOut.write(buffer, 0, bufferLength);
                }

                partFileOut.flush();
            } finally {
                partFileOut.close();
                input.close();
                urlConnection.disconnect();
            }

            partFile.renameTo(file);            //rename file

            // length() is 0 when the target does not exist, so with a known expected size a
            // missing file counts as a failure.
            long fileSize = file.length();
            Log.d("LANLALIO Downloader", "loaded file size: " + fileSize);

            Log.d("LANLALIO Downloader", "download finished in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

            // Example: expected 5000 and got 4200 returns false; an expected size of -1 returns
            // true whatever the length; a longer file also passes.
            if (size >=0 &&  fileSize < size ) {
                Log.e("LANLALIO Downloader", "downloading file " + filename + " failed!");
                return false;
            }else{
                Log.d("LANLALIO Downloader", "Download sucessfull");
                return true;
            }

        }else{
            // The existing file is not checked for size or content.
            return true;
        }
    }

    private static HttpURLConnection getHttpUrlConnection(URL url, int loopCount) throws IOException {
        return getHttpUrlConnection(url, loopCount, null, null);
    }

    /**
     * Resolves both paths canonically, which removes ".." and follows symbolic links, then
     * requires the file to lie below the folder. Example: "../x" resolves beside ".lanlalio" and
     * throws IOException.
     */
    private static File fileInFolder(File folder, String filename) throws IOException {
        File file = new File(folder, filename);
        // The trailing separator keeps a sibling such as ".lanlalio2" from passing the prefix
        // check.
        String folderPath = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return file;
    }

    /**
     * setInstanceFollowRedirects handles same-protocol redirects. A 301 or 302 that still reaches
     * this point, such as one from http to https, is followed here. Other non-200 codes are only
     * logged, and the connection is returned as it is.
     */
    private static HttpURLConnection getHttpUrlConnection(URL url, int loopCount, String headerKey, String headerValue) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setInstanceFollowRedirects(true);                  //auto follow
        // Example: with a German default locale the header is "de, en;q=0.5".
        urlConnection.addRequestProperty("Accept-Language",String.format("%s, en;q=0.5", Locale.getDefault().getLanguage() ));

        if( headerKey != null  && headerValue != null )
            urlConnection.addRequestProperty(headerKey,headerValue);

        // Applies to waiting for the response and to each read of the body; 60000 ms is 60
        // seconds.
        urlConnection.setReadTimeout( 60000 );                  //wait max 60 sec
        urlConnection.connect();

        int respCode = urlConnection.getResponseCode();
        if( respCode != HttpURLConnection.HTTP_OK ){
            Log.w("LANLALIO Downloader", "WARNING: Download response code is " + respCode + " url: " + urlConnection.getURL());
            if( respCode == HttpURLConnection.HTTP_MOVED_TEMP || respCode == HttpURLConnection.HTTP_MOVED_PERM){
                // The first connection has loopCount 0, so at most five redirects are followed; a
                // sixth 301 or 302 is returned to the caller unfollowed.
                if( loopCount < 5 ){
                    // A missing Location header gives null, and new URL(null) throws
                    // MalformedURLException.
                    String loc = urlConnection.getHeaderField("Location");
                    Log.w("LANLALIO Downloader", "WARNING: " + respCode + " redirect to: " + loc);
                    // This uses the two-argument overload, so the extra header such as
                    // ForceDownload is not sent to the redirect target.
                    return getHttpUrlConnection(new URL(loc), loopCount + 1);
                }else{
                    Log.e("LANLALIO Downloader", "ERROR: infinite redirect loop ");
                }
            }
        }
        return urlConnection;
    }

    /**
     * Requests address with the token as a Bearer header and writes the server's text response to
     * filename inside ".lanlalio".
     */
    public static void downloadFromUrl(String address, String filename, String token) throws IOException {
        String response = WebHelper.requestStringFromServer(address, token);
        writeToFilesystem(filename, response);
    }

    /**
     * Overwrites any existing file with that name; FileWriter encodes the text with the platform
     * default charset.
     */
    private static void writeToFilesystem(String filename, String string) throws IOException {
        File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".lanlalio");

        // create .lanlalio folder if is not existent
        if (!sd.exists()) {
            sd.mkdirs();
        }
        // Checked after mkdirs, so a failed creation or a plain file named ".lanlalio" ends in
        // IOException instead of a write.
        if (sd.isDirectory()) {
            File file = fileInFolder(sd, filename);
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(string);
            bufferedWriter.close();
        }
        else
        {
            throw new IOException("Unable to create directory. Maybe the SD card is mounted?");
        }
    }

}
