/*
 * Fetches quest data, search results and upload targets from the app server with Apache
 * HttpClient, and uploads local files as multipart POSTs. Most reads go through
 * requestStringFromServer. It builds a fresh client configured by setHttpClientParams, adds bearer
 * and language headers, follows redirects and returns the body as a string, which callers pass to
 * Parser. The server manifest methods call LanlalioApp.checkHotelLoginDetect before requesting.
 * saveManifestToDevice stores the manifest as quest_<id>.json, the same name
 * getQuestManifestFromDevice reads back. No state is shared between requests, since each one
 * creates its own client.
 */
package com.lanlalio.app.android.helper;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.searchresultsDTO.SearchResultItem;
import com.lanlalio.app.parser.Parser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class WebHelper {

	private static void setHttpClientParams(HttpClient httpclient) {
		// Stamps a user agent ending in the short app version on the client passed in; every
		// request in this class builds a new client and calls this first.
		httpclient.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.USER_AGENT, "ApacheHTTPClient/LanlalioAndroid" + LanlalioApp.getVersionNumberShort());		
	    // register the default (verifying) SSL socket factory for https
	    SchemeRegistry registry = httpclient.getConnectionManager().getSchemeRegistry();
	    SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();	   
	    // Port 443 is bound to the https scheme, so https URLs, including redirect targets,
	    // connect through this factory.
	    registry.register(new Scheme("https", socketFactory, 443));

	}

	/**
	 * The query argument is used as the request URL itself, and the response body is parsed
	 * together with the context.
	 */
	public static WebhelperQueryCursorResult search(String queryjson, Context context) throws ClientProtocolException, IOException, JSONException {		
		return Parser.parseSearchResultString(requestStringFromServer(queryjson), context);
	}

	/**
	 * Parses the manifest at once, where fetchManifestStringForQuestId returns the raw text; the
	 * quest id is appended after "?" without encoding, so it must already be URL-safe.
	 */
	@Deprecated()
	public static QuestManifest fetchManifestForQuestId(String questid, Context context) throws ClientProtocolException, IOException, JSONException {
		LanlalioApp.checkHotelLoginDetect(context);
		return Parser.parseManifestString(questid, requestStringFromServer(LanlalioApp.getServerUrl() + "q/fetch?" + questid));
	}

	public static String fetchManifestStringForQuestId(String questid, Context context) throws ClientProtocolException, IOException, JSONException {		
		LanlalioApp.checkHotelLoginDetect(context);
		return requestStringFromServer(LanlalioApp.getServerUrl() + "q/fetch?" + questid);
	}

	/**
	 * Reads only the local copy written by saveManifestToDevice and makes no network call.
	 */
	public static QuestManifest getQuestManifestFromDevice( String questid) throws JSONException, IOException{		
		return Parser.parseManifestString(questid, ResourceHelper.getFileContentString("quest_" + questid + ".json"));
	}

	public static void saveManifestToDevice(String questId, Context context) throws IOException{
		LanlalioApp.checkHotelLoginDetect(context);
		Downloader.downloadFromUrl(LanlalioApp.getServerUrl() + "q/fetch?" + questId, "quest_" + questId + ".json", true);
	}
	
	/**
	 * Asks the server for quantity upload URLs: for quantity 3 the request is ressource +
	 * "?quantity=3", sent with the token as bearer, and Parser turns the reply into the array.
	 */
	public static String[] getUploadUrls(String ressource, String token, int quantity) throws IOException, JSONException{		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2); 
		parameters.add(new BasicNameValuePair("quantity",""+quantity));
		return Parser.parseUploadUrls(requestStringFromServer(ressource + "?" + URLEncodedUtils.format(parameters, "utf-8"), token));		
	}

	/**
	 * Pairs urls[i] with the i-th key of the map, so urls must be built in the map's key order; a
	 * length mismatch returns false before anything is sent. Files go one by one, so a later
	 * failure leaves earlier files already uploaded and deleted.
	 */
	public static boolean uploadFiles( String[] urls, Map<String, File> filelist, String token ) throws ClientProtocolException, IOException{		
		if(urls.length != filelist.size())return false;

		for(int i=0; i<urls.length; i++){					
			// The key array is rebuilt on every pass, which relies on the map yielding its keys in
			// the same order each time.
			String[] filenames = filelist.keySet().toArray(new String[filelist.size()]);
			Log.d("LANLALIO WebHelper", "uploading " + filelist.get(filenames[i]).getName() + " AS " + filenames[i]);

			HttpClient httpclient = new DefaultHttpClient();
			setHttpClientParams(httpclient);
			HttpPost httppost = new HttpPost(urls[i]);
			httppost.addHeader("Authorization", "Bearer " + token + " ");
			// With a German default locale this sends "de, en;q=0.5", asking for the user's
			// language with English as fallback.
			httppost.addHeader("Accept-Language", String.format("%s, en;q=0.5", Locale.getDefault().getLanguage()));
			MultipartEntity reqEntity = new MultipartEntity();

			String mimetype = getMimeType(filelist.get(filenames[i]).getAbsolutePath());
			// MimeTypeMap gives null for extensions it does not know; only .json and .jpg get a
			// fallback, and any other unknown type reaches FileBody as null.
			if(mimetype == null && filelist.get(filenames[i]).getAbsolutePath().endsWith(".json"))mimetype = "application/json";
			else
			if(mimetype == null && filelist.get(filenames[i]).getAbsolutePath().endsWith(".jpg"))mimetype = "image/jpeg";
			
			// The map key, not the local file name, becomes the file name sent to the server.
			FileBody filebody = new FileBody(filelist.get(filenames[i]), filenames[i], mimetype, "utf-8");
			reqEntity.addPart("file", filebody);
			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);
			StatusLine status = response.getStatusLine();
			if(status.getStatusCode() == 200){
				Log.d("LANLALIO WebHelper", "OK!");
				Log.d("LANLALIO WebHelper", "deleting " + filelist.get(filenames[i]).getName());
				// After a 200 the sidecar file at the same path plus ".id" and the file itself are
				// removed, so a later sync will not send them again.
				new File(filelist.get(filenames[i]).getAbsolutePath() + ".id").delete();
				filelist.get(filenames[i]).delete();
			}else if(status.getStatusCode() >= 400 && status.getStatusCode() < 500){
				Log.w("LANLALIO WebHelper", "FAILED (" + status.getStatusCode() + ")");
				// A client error, such as an expired token, keeps the file and its id for the next
				// sync, and the upload reports failure.
				response.getEntity().getContent().close();
				return false;
			}else{
				Log.w("LANLALIO WebHelper", "FAILED (" + status.getStatusCode() + ")");
				// Closing the content stream releases the connection before the exception leaves
				// the method.
				response.getEntity().getContent().close();
				// Server errors and any other non-200 code, redirects included, end the whole
				// batch with an exception carrying the reason phrase.
				throw new IOException(status.getReasonPhrase());
			}
		}
		return true;
	}

	private static String getMimeType(String url) {
		String type = MimeTypeMap.getFileExtensionFromUrl(url);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
		return mime;
	}

	/**
	 * No Authorization header is sent, because the token passed on is null.
	 */
	public static String requestStringFromServer( String ressource) throws IOException{
		return requestStringFromServer(ressource, null);
	}

	public static String requestStringFromServer( String ressource, String token) throws IOException{			
		return requestStringFromServer(ressource, 0, token);		
	}	

	/**
	 * run counts redirects already followed and starts at 0; each 301 or 302 recurses with run+1
	 * on the Location header. Redirects at run 0 to 4 are followed, and a redirect received at run
	 * 5 throws, so five redirects are allowed.
	 */
	public static String requestStringFromServer( String ressource, int run, String token) throws IOException {			
		// Surrounding whitespace is trimmed before the string is parsed as a URL.
		String url = ressource.trim();		
		HttpClient httpclient = new DefaultHttpClient();
		setHttpClientParams(httpclient);
		HttpGet get = new HttpGet(url);
		if(token != null)get.addHeader("Authorization", "Bearer " + token + " ");
		get.addHeader("Accept-Language", String.format("%s, en;q=0.5", Locale.getDefault().getLanguage()));
		//DEBUG
		Log.d("LANLALIO", "get: " + get.toString());

		HttpResponse response = httpclient.execute(get);		

		StatusLine status = response.getStatusLine();
		if(status.getStatusCode()==301 || status.getStatusCode()==302){
			if(run >= 5){
				throw new IOException("To many redirects!");
			}else{
				// The same token is sent to the redirect target as well.
				return requestStringFromServer(response.getFirstHeader("Location").getValue(), run+1, token);
			}
		}else if(status.getStatusCode() == 200){
			ByteArrayOutputStream out = new ByteArrayOutputStream();  
			response.getEntity().writeTo(out);
			out.close();
			// The bytes are decoded with the platform default charset.
			return out.toString();
		}else{
			// Any other status, 4xx included, throws here, unlike uploadFiles, which returns false
			// on 4xx.
			Log.w("LANLALIO WebHelper", "WebRequest - STATUS: FAILED (" + status.getStatusCode() + ")");
			response.getEntity().getContent().close();
			throw new IOException(status.getReasonPhrase());
		}
	}

	/**
	 * Fetches each manifest in turn through the deprecated parsing method, keeping the order of
	 * packageids; one failing id throws and discards the whole list.
	 */
	public static List<SearchResultItem> getPackageContent(String[] packageids, Context context) throws ClientProtocolException, IOException, JSONException{
		List<SearchResultItem> quests = new LinkedList<SearchResultItem>();
		for(String package_id : packageids)
			quests.add(new Quest(package_id, fetchManifestForQuestId(package_id, context)));
		return quests;
	}

}
