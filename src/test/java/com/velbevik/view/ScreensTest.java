/*
 * Exercises several screens directly: the save-itinerary dialog on a minimal host activity,
 * GeneralInfoActivity built from the intent the launcher really sends, and TransportMapActivity
 * given a map file. Helpers drive a dialog or a launcher step and return what later checks need.
 * They poll with waitUntil because fragments and data loads finish asynchronously. Static state
 * such as SyncService.running, the database helper and the latest shadow alert carries results
 * between steps, so a test resets SyncService.running just before the step whose effect it checks.
 */
package com.velbevik.view;

import static com.velbevik.TestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.TestData;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.services.SyncService;
import com.velbevik.files.FilePaths;
import com.velbevik.model.Article;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.dialog.TextInputDialog;
import com.velbevik.view.fragment.itinerary.SaveItineraryDialog;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.settings.TransportMapActivity;
import com.velbevik.view.web.WebDialog;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Implements the listener so a test can see, through told, that the dialog reported a save to
     * its host activity.
     */
    public static class Host extends BaseMtripActivity implements SaveItineraryDialog.ItinerarySavedListener {
        boolean told;

        @Override
        public void onItinerarySaved() {
            told = true;
        }
    }

    // Opens the save dialog and answers its name prompt with the name.
    private static SaveItineraryDialog save(Host host, String name) throws InterruptedException {
        SaveItineraryDialog.showSaveDialog(host.getSupportFragmentManager());
        // A one-element array lets the waitUntil lambda publish the dialog it found, since lambdas
        // can only capture effectively final locals.
        SaveItineraryDialog[] dialog = new SaveItineraryDialog[1];
        waitUntil(() -> {
            dialog[0] = (SaveItineraryDialog) host.getSupportFragmentManager().findFragmentByTag(SaveItineraryDialog.class.toString());
            Fragment prompt = dialog[0] == null ? null : dialog[0].getChildFragmentManager().findFragmentByTag(TextInputDialog.class.toString());
            // The name prompt is a TextInputDialog in the save dialog's child manager. The wait
            // holds until its AlertDialog is showing, because getDialog is null until the dialog
            // fragment has been created.
            return prompt != null && ((TextInputDialog) prompt).getDialog() != null && ((TextInputDialog) prompt).getDialog().isShowing();
        });
        Fragment prompt = dialog[0].getChildFragmentManager().findFragmentByTag(TextInputDialog.class.toString());
        AlertDialog alert = (AlertDialog) ((TextInputDialog) prompt).getDialog();
        assertEquals("Name your itinerary before saving", shadowOf(alert).getMessage().toString());
        ((EditText) shadowOf(alert).getView()).setText(name);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog[0];
    }

    @Test
    public void saveItineraryAsksForANameThenSavesSyncsAndTellsTheCaller() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A name made of a single space counts as empty and is rejected.
        SaveItineraryDialog dialog = save(host, " ");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Please fill every field".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // OK brings the prompt back, on the activity.
        SyncService.running = null;
        waitUntil(() -> host.getSupportFragmentManager().findFragmentByTag(TextInputDialog.class.toString()) != null
                && ((TextInputDialog) host.getSupportFragmentManager().findFragmentByTag(TextInputDialog.class.toString())).getDialog() != null);
        AlertDialog prompt = (AlertDialog) ((TextInputDialog) host.getSupportFragmentManager().findFragmentByTag(TextInputDialog.class.toString())).getDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Summer trip");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save is confirmed from the database, polling until the stored itinerary carries the
        // new name.
        waitUntil(() -> "Summer trip".equals(Itinerary.load(DatabaseHelper.getInstance(host)).name));
        assertNotNull(SyncService.running);

        // The save button on the dialog's own view produces both the toast and the listener
        // callback.
        dialog.getView().findViewById(R.id.saveBtn).performClick();
        assertEquals("Your itinerary has been saved", ShadowToast.getTextOfLatestToast());
        assertTrue(host.told);
    }

    // Taps General info on the launcher, with the sample guide loaded: the intent that it starts.
    private static Intent generalInfo() throws Exception {
        // Each call builds a fresh launcher and loads the sample guide into it, so General info
        // has the guide's articles to list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.loadSampleGuide(main);
        main.findViewById(R.id.generalInfoBtn).performClick();
        // Robolectric does not launch the started activity; the intent is returned so tests can
        // build GeneralInfoActivity from it themselves.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void generalInfoListsOpensAndClimbsBack() throws Exception {
        Intent intent = generalInfo();
        GeneralInfoActivity info = Robolectric.buildActivity(GeneralInfoActivity.class, intent).setup().get();
        ListView list = info.findViewById(R.id.moreListView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("General info", ((TextView) info.findViewById(R.id.titleDescription)).getText().toString());
        assertEquals(2, list.getAdapter().getCount()); // "Coming soon" has no description
        assertEquals("Practical information", ((Article) list.getAdapter().getItem(0)).title);

        // Item 1 opens its text in a WebDialog titled after the article, while item 0 starts a
        // further activity for its group.
        shadowOf(list).performItemClick(1);
        waitUntil(() -> info.getSupportFragmentManager().findFragmentByTag(WebDialog.class.toString()) != null);
        assertEquals("Climate", info.getSupportFragmentManager().findFragmentByTag(WebDialog.class.toString()).getArguments().getString("title"));

        shadowOf(list).performItemClick(0);
        Intent group = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The group id "100" and the title are passed as extras, and the key names are checked
        // exactly as written.
        assertEquals("100", group.getStringExtra("facebook-session"));
        assertEquals("Practical information", group.getStringExtra("title_key"));

        // With CURRENT_ARTICLE set to 101, the first back press reloads the list in place instead
        // of finishing; the second back press has nothing left to climb and finishes the activity.
        AppSettings.getInstance(info).put("CURRENT_ARTICLE", 101);
        info.onBackPressed();
        assertEquals("Getting there", ((Article) list.getAdapter().getItem(0)).title);
        assertFalse(info.isFinishing());
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void generalInfoLoadedWhileTheScreenRotatesShowsOnTheNewScreen() throws Exception {
        Intent intent = generalInfo();
        // The open transaction holds the loading back until the screen has been rotated.
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // While this transaction is open on the shared writable database, the activity's
        // background load has to wait.
        db.beginTransaction();
        ActivityController<GeneralInfoActivity> info = Robolectric.buildActivity(GeneralInfoActivity.class, intent).setup();
        // recreate destroys the first instance while its load is still pending, and the list must
        // still be filled on the new instance.
        info.recreate();
        db.endTransaction();
        // After recreate, info.get() returns the new activity, not the one that was set up first.
        ListView list = info.get().findViewById(R.id.moreListView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void transportMapShowsTheMapFileOrCloses() throws Exception {
        FilePaths paths = FilePaths.getInstance(RuntimeEnvironment.getApplication());
        // Copies the stub PNG from the working directory to the app's metro-file path for id 175,
        // so the activity can load it by name.
        Files.copy(new File("stubs/guideservice/files/Guides_data/175/metro_175.png").toPath(), paths.getMetroFile(175).toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransportMapActivity.class).putExtra("file_name_key", "metro_175.png");
        TransportMapActivity map = Robolectric.buildActivity(TransportMapActivity.class, intent).setup().get();
        assertEquals("Metro map", ((TextView) map.findViewById(R.id.titleDescription)).getText().toString());
        // An intrinsic width of 64 is the stub image's width, which shows the file was decoded
        // into the view.
        assertEquals(64, ((ImageViewTouch) map.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        assertFalse(map.isFinishing());

        intent.putExtra("file_name_key", "missing.png");
        // A file name with no file behind it makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(TransportMapActivity.class, intent).setup().get().isFinishing());
    }
}
