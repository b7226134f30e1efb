package com.lanlalio.app.parser;

import android.content.Context;
import android.util.Log;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.Downloader;
import com.lanlalio.app.android.helper.WebHelper;
import com.lanlalio.app.android.helper.WebhelperQueryCursorResult;
import com.lanlalio.app.model.LanguageString;
import com.lanlalio.app.model.Location;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestCharacteristic;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.QuestPackage;
import com.lanlalio.app.model.Resource;
import com.lanlalio.app.model.searchresultsDTO.SearchResultItem;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for all parsing actions needed to parse Lanlalio Server Responses
 */
public class Parser {

    private static String TAG_ICONUUID = "iconuuid";
    private static String TAG_AUTHOR = "author";
    private static String TAG_BANNER = "banner";
    private static String TAG_ICON = "icon";
    private static String TAG_IDENTIFIER = "identifier";
    private static String TAG_TYPE = "type";
    private static String QUEST_ICON_URL = LanlalioApp.getServerUrl() + "q/";
    private static String QUEST_ICON_URL_SCALE_PARAM = "?s=128";
    private static String TAG_QUEST = "quests";
    private static String TAG_URL = "url";
    private static String TAG_UUID = "uuid";

    private static String TAG_AVAILABLE_LANGUAGES = "available_languages";
    private static String TAG_DEFAULT_LANGUAGE = "default_language";
    private static String TAG_RATINGS = "ratings";
    private static String TAG_DIFFICULTY = "difficulty";
    private static String TAG_FUNFACTOR = "funfactor";

    private static String TAG_CHARACTERISTICS = "characteristics";
    private static String TAG_VALUE = "value";
    private static String TAG_UNIT = "unit";
    private static String TAG_LABEL = "label";

    private static String TAG_DIRECTIONS = "directions";
    private static String TAG_ENGINE = "engine";
    private static String TAG_FEATURES = "features";
    private static String TAG_IMAGES = "images";
    private static String TAG_LOCATION = "geocoordinate";
    private static String TAG_LAT = "latitude";
    private static String TAG_LON = "longitude";
    private static String TAG_LONG_DESC = "longdescription";
    private static String TAG_MRM = "mrm";
    private static String TAG_RESOURCES = "resources";
    private static String TAG_SHORT_DESC = "shortdescription";


    private static String TYPE_QUEST = "quest";
    private static String TYPE_PACKAGE = "package";
    private static String TAG_LANGUAGE = "language";
    private static String TAG_SIZE = "size";

    private static String TAG_TITLE = "title";

    /**
     * parses a search result string and returns a webhelper cursor result
     * @param result JSON string containing a search result
     * @param context current context
     * @return webhelper cursor result
     */
    public static WebhelperQueryCursorResult parseSearchResultString(String result, Context context) throws JSONException, ClientProtocolException, IOException {
        List<SearchResultItem> resultList = new LinkedList<>();
        JSONObject jsonobj = new JSONObject(result);
        JSONArray jsonResults = jsonobj.getJSONArray("results");

        // androidVersion is required: if it is missing, the whole search response is rejected
        // before any result is read.
        LanlalioApp.setAndroidVersion(jsonobj.getString("androidVersion"));

        SearchResultItem currentResultItem;
        JSONObject currentJSONObject;

        WebhelperQueryCursorResult tmpResult = new WebhelperQueryCursorResult();

        for (int i = 0; i < jsonResults.length(); i++) {
            currentJSONObject = jsonResults.getJSONObject(i);
            currentResultItem = null;

            // Entries whose type is neither quest nor package are skipped; an entry without a type
            // aborts the whole parse.
            if (currentJSONObject.getString(TAG_TYPE).equals(TYPE_QUEST)) {
                String questId = currentJSONObject.getString(TAG_IDENTIFIER);
                currentResultItem = new Quest(questId, parseSearchResultFieldsToManifest(currentJSONObject));

                resultList.add(currentResultItem);

                // downloading search relevant resources for quest
                Downloader.downloadSearchRelevantResForQuest((Quest) currentResultItem);
            }
            else
            if (jsonResults.getJSONObject(i).getString(TAG_TYPE).equals(TYPE_PACKAGE)) {
                // Fetches the full manifest of every quest in the package one after another, so a
                // single failed fetch aborts the whole search parse.
                currentResultItem = parseQuestPackage(jsonResults.getJSONObject(i), context);
                resultList.add(currentResultItem);

                // downloading search relevant resources for quest package
                Downloader.downloadSearchRelevantResForQuestPackage((QuestPackage) currentResultItem);
            }
        }

        // filling the result object
        tmpResult.setResults(resultList);

        // cursor and message are optional; if absent they are stored as null instead of failing
        // the parse.
        try {
            tmpResult.setCursor(jsonobj.getString("cursor"));
        } catch (JSONException e) {
            tmpResult.setCursor(null);
        }

        try {
            tmpResult.setMessage(jsonobj.getString("message"));
        } catch (JSONException e) {
            tmpResult.setMessage(null);
        }

        return tmpResult;
    }

    /**
     * parses relevant search result item fields to a quest manifest that contains not all fields of
     * a quest, but all the fields we need to display a search result item to the user
     * @param currentJSONObject search result item
     * @return incomplete quest manifest
     * @throws JSONException
     */
    private static QuestManifest parseSearchResultFieldsToManifest(JSONObject currentJSONObject) throws JSONException {
        QuestManifest currentManifest = new QuestManifest();
        // Marked incomplete because only the fields needed for a search row are filled;
        // characteristics, images and resources stay unset.
        currentManifest.setComplete(false);
        String questId = currentJSONObject.getString(TAG_IDENTIFIER);
        currentManifest.setIdentifier(questId);
        currentManifest.setComplete(false);

        currentManifest.setAuthor(currentJSONObject.getString(TAG_AUTHOR));
        try {
            // A missing iconuuid throws here and falls back to the fixed embedded icon resource
            // below.
            currentManifest.setIcon(buildresource(currentJSONObject.getString(TAG_ICONUUID), questId));
        }catch(JSONException e){
            //If icon cant be found use the fallback icon
            Log.e("LANLALIO ICON not found", e.getMessage());
           currentManifest.setIcon(parseResource(new JSONObject("{ \"keyid\": \"sab-147c7b67-f8e5-4f5c-95f4-76620398bdb9\", \"uuid\": \"r.7194fc24c8ac85f9a08bde0ff82ac06a.png\", \"language\": \"all\", \"url\": \"http://lh3.ggpht.com/foUVWmcDlzyPx1eO1QhpZxwo9Go52RPENtK4yoMj2PY6ViMGLUmnq375P6AbqQ9q3HZHLa9ZzUQ5Gz_oenmh7P5ewrt9=s360-c\", \"size\": 14118 }")));
        }
        // Search results carry one text per field, always stored under "de" with "de" as default
        // language.
        LanguageString tmpString = new LanguageString("de");
        tmpString.addLocalizedString("de", currentJSONObject.getString(TAG_TITLE));
        currentManifest.setTitle(tmpString);
        tmpString = new LanguageString("de");
        tmpString.addLocalizedString("de", currentJSONObject.getString(TAG_LONG_DESC));
        currentManifest.setLongDescription(tmpString);
        tmpString = new LanguageString("de");
        tmpString.addLocalizedString("de", currentJSONObject.getString(TAG_SHORT_DESC));
        currentManifest.setShortDescription(tmpString);

        try {
            // Here the location is a two-element array read as [latitude, longitude], e.g. [47.2,
            // 11.4], unlike the geocoordinate object of the full manifest. A missing or too short
            // array leaves the manifest without a location.
            currentManifest.setLocation(new Location(currentJSONObject.getJSONArray("location").getDouble(0),currentJSONObject.getJSONArray("location").getDouble(1)));
        }catch (JSONException e) {
            // a missing location is not critical, the manifest stays without one
            Log.d("LANLALIO Location", "No Location Parameter given");
        }

        // Both ratings are top-level numbers here but nested under ratings in the full manifest;
        // if either is missing, the whole search parse fails.
        currentManifest.setDifficultRating((float)currentJSONObject.getDouble(TAG_DIFFICULTY));
        currentManifest.setFunRating((float)currentJSONObject.getDouble(TAG_FUNFACTOR));

        return currentManifest;
    }

    /**
     * builds an icon resource for the quest and uses the placeholder icon if the given uuid is not set
     *
     * @param iconUuid
     * @param questId
     */

    private static Resource buildresource(String iconUuid, String questId) {
        // A null uuid, the placeholder name or the literal text "null" all lead to the placeholder
        // URL, which has no scale parameter. Example: quest "abc" with uuid "i.png" gives server
        // URL + "q/abc/i.png?s=128". Size is always 64000, never taken from the response.
        if (iconUuid != null && !iconUuid.equals("g.placeholdericon.png") && !iconUuid.equals("null")  ) {
            return new Resource(questId, QUEST_ICON_URL + questId + "/" + iconUuid + QUEST_ICON_URL_SCALE_PARAM, "all", 64000);
        } else {
            return new Resource(questId, QUEST_ICON_URL + questId + "/" + "g.placeholdericon.png", "all", 64000);// default
        }
    }

    /**
     * gets the manifest of a quest and parses it from JSON to QuestManifest class
     * @param questId Quest Id to get the manifest
     * @param context current context
     * @return QuestManifest
     * @throws ClientProtocolException
     * @throws IOException
     * @throws JSONException
     */
    public static QuestManifest getQuestManifest(String questId, Context context) throws ClientProtocolException, IOException, JSONException {
        String result;

        result = WebHelper.fetchManifestStringForQuestId(questId, context);

        return parseManifestString(questId, result);
    }

    /**
     * The response is an object keyed by quest id; the manifest is read from the entry matching
     * questId and fails if that key is absent.
     */
    public static QuestManifest parseManifestString(String questId, String result) throws JSONException {
        QuestManifest manifest = new QuestManifest();
        manifest.setComplete(true);

        JSONObject jsonobj = new JSONObject(result);
        jsonobj = jsonobj.getJSONObject(questId);

        // Default and available languages must be set first, since all localized fields below are
        // read with them.
        manifest.setDefaultLanguage(jsonobj.getString(TAG_DEFAULT_LANGUAGE));
        manifest.setAuthor(jsonobj.getString(TAG_AUTHOR));
        manifest.setAvailableLanguages(paresStringArray(jsonobj.getJSONArray(TAG_AVAILABLE_LANGUAGES)));

        // An empty language list gets the default language added through the getter, so every
        // language string below is read for at least one key. This must stay before the first
        // parseLanguageString call.
        if (manifest.getAvailableLanguages().size() == 0) {
            manifest.getAvailableLanguages().add(manifest.getDefaultLanguage());
        }

        manifest.setCharacteristics(parseCharacteristics(manifest.getDefaultLanguage(), manifest.getAvailableLanguages(), jsonobj.getJSONArray(TAG_CHARACTERISTICS)));
        manifest.setDifficultRating((float) jsonobj.getJSONObject(TAG_RATINGS).getDouble(TAG_DIFFICULTY));
        manifest.setDirections(parseLanguageString(manifest.getDefaultLanguage(), manifest.getAvailableLanguages(), jsonobj.getJSONObject(TAG_DIRECTIONS)));
        manifest.setEngine(parseResource(jsonobj.getJSONObject(TAG_ENGINE)));
        manifest.setFeatures(paresStringArray(jsonobj.getJSONArray(TAG_FEATURES)));
        manifest.setFunRating((float) jsonobj.getJSONObject(TAG_RATINGS).getDouble(TAG_FUNFACTOR));

        // The icon is optional; if it is missing or lacks size, url or uuid, the placeholder icon
        // with size 0 is used.
        try {
            JSONObject tmpIcon = jsonobj.getJSONObject(TAG_ICON);
            if (tmpIcon == null) {
                // if icon is not set in manifest, set placeholder icon
                manifest.setIcon(setStandardIcon());
            } else {
                manifest.setIcon(parseResource(tmpIcon));
            }
        } catch (Exception e) {
            manifest.setIcon(setStandardIcon());
        }

        manifest.setIdentifier(questId);
        // Every remaining key is required; any missing one throws and no manifest is returned.
        manifest.setImages(parseResourcesArray(jsonobj.getJSONArray(TAG_IMAGES)));
        manifest.setLocation(parseLocation(jsonobj.getJSONObject(TAG_LOCATION)));
        manifest.setLongDescription(parseLanguageString(manifest.getDefaultLanguage(), manifest.getAvailableLanguages(), jsonobj.getJSONObject(TAG_LONG_DESC)));
        manifest.setMrm(parseResource(jsonobj.getJSONObject(TAG_MRM)));
        manifest.setResources(parseResourcesArray(jsonobj.getJSONArray(TAG_RESOURCES)));
        manifest.setShortDescription(parseLanguageString(manifest.getDefaultLanguage(), manifest.getAvailableLanguages(), jsonobj.getJSONObject(TAG_SHORT_DESC)));
        manifest.setSize(jsonobj.getInt(TAG_SIZE));
        manifest.setTitle(parseLanguageString(manifest.getDefaultLanguage(), manifest.getAvailableLanguages(), jsonobj.getJSONObject(TAG_TITLE)));

        return manifest;
    }

    /**
     * takes the JSONObject and the context to fetch the manifest
     * for all quests included in the package
     * @param packageObject package JSON object
     * @param context current context
     * @return the parsed quest package
     * @throws JSONException
     * @throws ClientProtocolException
     * @throws IOException
     */
    private static QuestPackage parseQuestPackage(JSONObject packageObject, Context context) throws JSONException, ClientProtocolException, IOException {
        QuestPackage tmpPackage = new QuestPackage();
        tmpPackage.setAuthor(packageObject.getString(TAG_AUTHOR));
        tmpPackage.setBanner(parseResource(packageObject.getJSONObject(TAG_BANNER)));
        tmpPackage.setIcon(parseResource(packageObject.getJSONObject(TAG_ICON)));
        tmpPackage.setIdentifier(packageObject.getString(TAG_IDENTIFIER));
        // Quest ids are appended in response order to the list returned by the getter, and
        // manifests are fetched in that same order.
        tmpPackage.getQuestIDs().addAll(paresStringArray(packageObject.getJSONArray(TAG_QUEST)));

        tmpPackage.setTitle(packageObject.getString(TAG_TITLE));

        for (String tmpQuestID : tmpPackage.getQuestIDs()) {
            tmpPackage.getQuests().add(new Quest(tmpQuestID, getQuestManifest(tmpQuestID, context)));
        }
        return tmpPackage;
    }

    /**
     * parse a Resource JSONObject to the resource class
     * @param jsonobj JSONObject
     * @return JSONObject as Resource
     * @throws JSONException
     */
    private static Resource parseResource(JSONObject jsonobj) throws JSONException {
        Resource resource = new Resource();

        // language is optional and left unset when absent; size, url and uuid are required.
        if (jsonobj.has(TAG_LANGUAGE)) {
            resource.setLanguage(jsonobj.getString(TAG_LANGUAGE));
        }

        resource.setSize(jsonobj.getInt(TAG_SIZE));
        resource.setUrl(jsonobj.getString(TAG_URL));
        resource.setUuid(jsonobj.getString(TAG_UUID));

        return resource;
    }

    /**
     * set an not existing resource to placeholder resource
     * @return the placeholder resource
     */
    private static Resource setStandardIcon() {
        Resource resource = new Resource();
        resource.setLanguage("all");
        resource.setSize(0);
        resource.setUrl(LanlalioApp.getServerUrl() + "static/plugin-resources/g.placeholdericon.png");
        resource.setUuid("g.placeholdericon.png");

        return resource;
    }

    /**
     * Keeps element order; an empty array yields an empty list.
     */
    private static List<String> paresStringArray(JSONArray jsonobj) throws JSONException {
        List<String> stringList = new LinkedList<>();
        for (int i = 0; i < jsonobj.length(); i++) {
            stringList.add(jsonobj.getString(i));
        }

        return stringList;
    }

    /**
     * parses language string from JSONObject unsing two lists of strings
     * the default language and the available languages for the callee
     * @param defLang default language as string
     * @param languages Available languages as List
     * @param jsonobj JSONObject
     * @return the parsed language string
     * @throws JSONException
     */
    private static LanguageString parseLanguageString(String defLang, List<String> languages, JSONObject jsonobj) throws JSONException {
        LanguageString languageString = new LanguageString(defLang);
        for (String language : languages) {
            // Each listed language must exist as a key, or a JSONException is thrown; keys for
            // languages not in the list are ignored.
            languageString.addLocalizedString(language, jsonobj.getString(language));
        }

        return languageString;
    }

    /**
     * parses a resources array JSONArray to a Linked List containing the resources
     * @param jsonobj JSONArray
     * @return Resources array as linked list
     * @throws JSONException
     */
    private static List<Resource> parseResourcesArray(JSONArray jsonobj) throws JSONException {
        List<Resource> resources = new LinkedList<>();
        for (int i = 0; i < jsonobj.length(); i++) {
            resources.add(parseResource(jsonobj.getJSONObject(i)));
        }

        return resources;
    }

    /**
     * parse the location of a quest from a JSONObject
     * @param jsonobj JSONObject with latitude and longitude
     * @return the quest location
     * @throws JSONException
     */

    private static Location parseLocation(JSONObject jsonobj) throws JSONException {
        Location tmpLocation = new Location(jsonobj.getDouble(TAG_LAT),jsonobj.getDouble(TAG_LON));
        return tmpLocation;
    }

    /**
     * parse a given quest characteristic array from a JSONArray and returns
     * a Linked List containing the characteristics
     * @param defaultLanguage
     * @param availableLanguages
     * @param jsonobj
     * @return characteristics as linked list
     * @throws JSONException
     */
    private static List<QuestCharacteristic> parseCharacteristics(String defaultLanguage, List<String> availableLanguages, JSONArray jsonobj) throws JSONException {
        List<QuestCharacteristic> characteristics = new LinkedList<>();
        QuestCharacteristic tmpElement;
        // Each element needs label and unit objects holding every available language, plus a value
        // read as text.
        for (int i = 0; i < jsonobj.length(); i++) {
            tmpElement = new QuestCharacteristic();
            tmpElement.setLabel(parseLanguageString(defaultLanguage, availableLanguages, jsonobj.getJSONObject(i).getJSONObject(TAG_LABEL)));
            tmpElement.setUnit(parseLanguageString(defaultLanguage, availableLanguages, jsonobj.getJSONObject(i).getJSONObject(TAG_UNIT)));
            tmpElement.setValue(jsonobj.getJSONObject(i).getString(TAG_VALUE));
            characteristics.add(tmpElement);
        }
        return characteristics;
    }

    /**
     * The response is a bare JSON array; the result keeps its order and length, so an empty array
     * gives an empty result.
     */
    public static String[] parseUploadUrls(String response) throws JSONException {
        JSONArray urlsArray = new JSONArray(response);
        String urlsList[] = new String[urlsArray.length()];
        for (int i = 0; i < urlsArray.length(); i++) {
            urlsList[i] = urlsArray.getString(i);
        }
        return urlsList;
    }
}
