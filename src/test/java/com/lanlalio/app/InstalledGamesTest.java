/*
 * Covers the start screen's list of installed quests, built from the ids in the installed_games
 * preference and the manifests saved on external storage. installed() fakes an install by saving
 * each manifest and its icon and writing the ids, each preceded by ';', into the preference.
 * start() then builds StartScreenActivity and drains the main looper so the list and any dialog
 * are in place. The tests cover row clicks, uninstall by long click, dropping ids that have no
 * readable manifest, the prompt to resume the last game, the storage permission on first start,
 * and the sign-in prompt for waiting uploads.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.GamePlayActivity;
import com.lanlalio.app.android.activity.SignInActivity;
import com.lanlalio.app.android.helper.Downloader;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.WebHelper;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.pitzi.android.activity.GameDetailsScreenActivity;
import com.lanlalio.app.pitzi.android.activity.StartScreenActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The installed games on the start screen. */
@RunWith(RobolectricTestRunner.class)
public class InstalledGamesTest {
    private Context app;
    private SharedPreferences preferences;
    private File folder;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        LanlalioApp.LANGUAGE_CODE = "en";
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
        // The folder where saved manifests and icons live, as quest_<id>.json and <id>.icon.png.
        folder = new File(Environment.getExternalStorageDirectory(), ".lanlalio");
    }

    /** What an install leaves behind: the saved manifest and its icon, and the id in installed_games. */
    private void installed(String... ids) throws Exception {
        StringBuilder installed = new StringBuilder();
        for (String id : ids) {
            WebHelper.saveManifestToDevice(id, app);
            // The icon is downloaded from the manifest just saved, so this step needs the server
            // that setUp started.
            Downloader.downloadResource(WebHelper.getQuestManifestFromDevice(id).getIcon());
            // Each id is preceded by ';', so installing oldtown and then harbour gives
            // ";oldtown;harbour".
            installed.append(';').append(id);
        }
        // commit writes synchronously, so the screen built next reads the new value.
        preferences.edit().putString("installed_games", installed.toString()).commit();
    }

    private static StartScreenActivity start() {
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Idling runs what the screen posted while starting, so its list and any dialog exist
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    private static void answer(int button) {
        // Clicks a button of the latest alert, then runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installedGamesShowAsRowsThatOpenDetailsAndUninstallOnLongClick() throws Exception {
        installed("oldtown", "harbour");
        StartScreenActivity start = start();
        assertEquals(2, start.getListAdapter().getCount());
        // Rows follow the order of installed_games, so row 0 is oldtown and row 1 is harbour.
        assertTrue(texts(start.getListAdapter().getView(0, null, start.getListView())).containsAll(List.of("Old Town Rally", "City Guides")));

        // The row click sets CURRENT_QUEST to that row's quest before starting the details screen.
        start.getListView().performItemClick(null, 1, 0);
        assertEquals(GameDetailsScreenActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals("harbour", LanlalioApp.CURRENT_QUEST.getIdentifier());

        // A long click asks first; the positive answer removes the row, the id, the saved manifest
        // and the icon.
        start.onItemLongClick(start.getListView(), null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, start.getListAdapter().getCount());
        assertEquals(";harbour", preferences.getString("installed_games", ""));
        assertFalse(new File(folder, "quest_oldtown.json").exists());
        assertFalse(new File(folder, "oldtown.icon.png").exists());
    }

    @Test
    public void anIdWithoutAReadableManifestIsDropped() throws Exception {
        installed("harbour");
        // gone has no saved manifest, so the screen drops that id and writes the preference back
        // without it.
        preferences.edit().putString("installed_games", ";gone;harbour").commit();
        StartScreenActivity start = start();
        assertEquals(1, start.getListAdapter().getCount());
        assertEquals(";harbour", preferences.getString("installed_games", ""));
    }

    @Test
    public void uninstallingAnIdThatIsPartOfAnotherKeepsTheOther() throws Exception {
        installed("castle.draft");
        String draft = Files.readString(new File(folder, "quest_castle.draft.json").toPath());
        // castle's manifest is a copy of castle.draft's with the id changed, and "castle" is a
        // prefix of "castle.draft", so removing the text ";castle" would also cut into the other
        // id.
        Files.writeString(new File(folder, "quest_castle.json").toPath(), draft.replace("castle.draft", "castle"));
        preferences.edit().putString("installed_games", ";castle;castle.draft").commit();
        StartScreenActivity start = start();
        // Row 0 is castle, the first id in the preference.
        start.onItemLongClick(start.getListView(), null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(";castle.draft", preferences.getString("installed_games", ""));
        // A freshly started screen lists castle.draft, so only the exact id was removed.
        assertEquals("castle.draft", ((Quest) start().getListAdapter().getItem(0)).getIdentifier());
    }

    @Test
    public void resumePromptRelaunchesTheLastGameOrForgetsIt() throws Exception {
        installed("oldtown");
        // These keys are what starting a game saves, and having them set makes the start screen
        // offer to resume.
        preferences.edit().putString("last_game", "oldtown.engine.html?q=oldtown").putString("last_game_url", "file:///g/")
                .putString("last_game_name", "Old Town Rally").commit();
        StartScreenActivity start = start();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Old Town Rally"));
        // The positive answer relaunches the game with the saved URL and driver as its extras.
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent game = shadowOf(start).getNextStartedActivity();
        assertEquals(GamePlayActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("file:///g/", game.getStringExtra("game_url"));
        assertEquals("oldtown.engine.html?q=oldtown", game.getStringExtra("game_driver"));

        // The keys are still set, so a second start screen prompts again, and the negative answer
        // removes them.
        start();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(preferences.getString("last_game", null));
        assertNull(preferences.getString("last_game_url", null));
    }

    @Test
    public void storageGrantedOnTheFirstStartListsTheGamesAndPromptsOnce() throws Exception {
        installed("oldtown");
        preferences.edit().putString("last_game", "oldtown.engine.html?q=oldtown").putString("last_game_url", "file:///g/").commit();
        // With storage denied on first start, the screen asks for it and shows no resume prompt
        // yet.
        shadowOf((Application) app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<StartScreenActivity> start = Robolectric.buildActivity(StartScreenActivity.class).setup();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(start.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // the system's request pauses the screen, answers, then resumes it
        start.pause();
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The grant arrives while the screen is paused, and the list and the prompt appear only
        // after resume.
        start.resume();
        assertEquals(1, start.get().getListAdapter().getCount());
        // Exactly one dialog, so the prompt is shown once rather than once for the grant and again
        // on resume.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void waitingUploadsWithoutATokenAskForSignIn() throws Exception {
        installed("oldtown");
        ResourceHelper.saveResultToFile("1.json", "{}");
        // A result file together with its .id file makes one waiting upload.
        ResourceHelper.saveResultToFile("1.json.id", "q1");
        StartScreenActivity start = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no sign-in token stored, the screen asks the user to sign in instead of uploading.
        assertEquals(app.getString(R.string.sync_want_login_dialog_title), shadowOf(dialog).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent signIn = shadowOf(start).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra("com.Lanlalio.START_SETTINGSSCREEN", false));
    }
}
