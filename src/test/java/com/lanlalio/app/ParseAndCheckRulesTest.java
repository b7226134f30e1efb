/*
 * Pins down the rules the search, details and install steps rely on, calling the parser, file
 * checker, downloader and version check directly rather than through screens. The search reply
 * parser is fed JSON strings, and the manifest parser gets oldtown's manifest from the serverData
 * folder, edited key by key. Files are written into the .lanlalio folder on external storage,
 * which is where ResourceHelper resolves bare names and where the parser stores a row's icon. The
 * version warning is driven by the static version set on LanlalioApp.
 */
package com.lanlalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.helper.Downloader;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.WebhelperQueryCursorResult;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that search, details and install rest on: parsing, file checks, version warning. */
@RunWith(RobolectricTestRunner.class)
public class ParseAndCheckRulesTest {
    private Context app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        // Created in setUp because ResourceHelper and the parser read and write under this folder
        // by bare file name.
        folder = new File(Environment.getExternalStorageDirectory(), ".lanlalio");
        folder.mkdirs();
    }

    private void write(String name, byte[] bytes) throws IOException {
        Files.write(new File(folder, name).toPath(), bytes);
    }

    @Test
    public void searchReplyRulesForVersionTypesCursorAndIcon() throws Exception {
        // A reply without androidVersion is rejected as a whole, even with an empty results list.
        assertThrows(JSONException.class, () -> Parser.parseSearchResultString("{\"results\": []}", app));

        // The event row is dropped, so only the quest is counted. The literal string "null" as
        // iconuuid makes the parser fall back to the placeholder icon.
        String reply = "{\"androidVersion\": \"1.60\", \"results\": [{\"type\": \"event\"}, {\"type\": \"quest\", \"identifier\": \"harbour\","
                + " \"author\": \"A\", \"iconuuid\": \"null\", \"title\": \"T\", \"shortdescription\": \"S\", \"longdescription\": \"L\","
                + " \"difficulty\": 1.5, \"funfactor\": 0}]}";
        WebhelperQueryCursorResult result = Parser.parseSearchResultString(reply, app);
        assertEquals(1, result.getResults().size());
        assertNull(result.getCursor());
        assertNull(result.getMessage());
        QuestManifest manifest = ((Quest) result.getResults().get(0)).getManifest();
        // A search row carries no engine or resources, so its manifest is incomplete and has no
        // location.
        assertFalse(manifest.isComplete());
        assertNull(manifest.getLocation());
        assertTrue(manifest.getIcon().getUrl().endsWith("q/harbour/g.placeholdericon.png"));
        assertTrue(new File(folder, "harbour").isFile()); // the row's icon, under the quest id
    }

    @Test
    public void manifestRulesForLanguagesIconAndRequiredKeys() throws Exception {
        // The file's path comes from the serverData system property.
        JSONObject m = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("serverData"), "quests/oldtown/manifest.json").toPath()), StandardCharsets.UTF_8));
        // Each of the three objects gets a url and a size. The top-level icon is then removed, so
        // the fallback for a missing icon is tested.
        for (String key : new String[] {"engine", "mrm", "icon"}) {
            m.getJSONObject(key).put("url", "u").put("size", 1);
        }
        m.put("size", 10).put("available_languages", new org.json.JSONArray());
        m.remove("icon");
        m.getJSONArray("images").getJSONObject(0).put("url", "u").put("size", 1);
        m.getJSONArray("resources").getJSONObject(0).put("url", "u").put("size", 1);
        QuestManifest parsed = Parser.parseManifestString("oldtown", new JSONObject().put("oldtown", m).toString());
        // With an empty available_languages array, the parsed manifest still lists one language,
        // and the title's German text is read.
        assertEquals(1, parsed.getAvailableLanguages().size());
        assertEquals("Altstadt-Rallye", parsed.getTitle().getLocalizedStringForLanguageCode("de"));
        // Without an icon key the manifest gets the placeholder icon with size 0.
        assertEquals("g.placeholdericon.png", parsed.getIcon().getUuid());
        assertEquals(0, parsed.getIcon().getSize());

        // Without mrm parsing fails. It also fails when the requested id is not a key of the outer
        // object.
        m.remove("mrm");
        assertThrows(JSONException.class, () -> Parser.parseManifestString("oldtown", new JSONObject().put("oldtown", m).toString()));
        assertThrows(JSONException.class, () -> Parser.parseManifestString("harbour", new JSONObject().put("oldtown", m).toString()));
    }

    @Test
    public void fileChecksForPresenceSizeAndSignature() throws Exception {
        byte[] png = Files.readAllBytes(new File(System.getProperty("serverData"), "quests/oldtown/oldtown.icon.png").toPath());
        write("a.png", png);
        write("b.json", "{\"a\": 1234567}".getBytes(StandardCharsets.UTF_8));
        write("c.png", "<html>not a png</html>".getBytes(StandardCharsets.UTF_8));
        // A file that does not exist is invalid whatever size is given.
        assertFalse(ResourceHelper.validateResourceFile("missing.png", 10));
        assertTrue(ResourceHelper.validateResourceFile("a.png", png.length + 5)); // size is checked for mp3 and json only
        // The JSON written above is 14 bytes long: 99 fails the size check and 14 passes it.
        assertFalse(ResourceHelper.validateResourceFile("b.json", 99));
        assertTrue(ResourceHelper.validateResourceFile("b.json", 14));
        // An HTML body named .png fails the content check, even though its size is not checked.
        assertFalse(ResourceHelper.validateResourceFile("c.png", 0));
        String served = LanlalioApp.getServerUrl() + "q/oldtown/oldtown.icon.png";
        // A target name with ".." that climbs out of the folder makes the download throw. Neither
        // the file nor its .part partial is left in the parent folder.
        assertThrows(IOException.class, () -> Downloader.downloadFromUrl(served, "../outside.png", true));
        assertFalse(new File(folder.getParentFile(), "outside.png").exists());
        assertFalse(new File(folder.getParentFile(), "outside.png.part").exists());
    }

    @Test
    public void versionWarningOnlyForANewerMajorOrMinor() {
        // setAndroidVersion changes static state that showVersionWarning reads. The cases fix the
        // boundary: 2.0 and 1.61 warn, while 1.59 and the three-part 1.61.1 do not.
        LanlalioApp.setAndroidVersion("2.0");
        assertTrue(LanlalioApp.showVersionWarning(app));
        LanlalioApp.setAndroidVersion("1.61");
        assertTrue(LanlalioApp.showVersionWarning(app));
        LanlalioApp.setAndroidVersion("1.59");
        assertFalse(LanlalioApp.showVersionWarning(app));
        LanlalioApp.setAndroidVersion("1.61.1");
        assertFalse(LanlalioApp.showVersionWarning(app));
    }
}
