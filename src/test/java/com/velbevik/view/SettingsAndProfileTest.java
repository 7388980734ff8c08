/*
 * Covers the settings dialog's general section and the profile row nested inside it. openSettings
 * shows SettingsDialog on any fragment manager and waits until the nested GeneralSettingsFragment
 * has a view. profile finds the profile fragment one level deeper, in that fragment's child
 * manager. SignInTest reuses both helpers, so their tag and container-id lookups are shared by
 * both classes. Login state lives in AppSettings and the cover picture in the images directory,
 * and both are read when the profile row is shown.
 */
package com.velbevik.view;

import static com.velbevik.TestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.TestData;
import com.velbevik.dao.services.SyncService;
import com.velbevik.files.FilePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.setting.GeneralSettingsFragment;
import com.velbevik.view.fragment.setting.MoreMenuDialog;
import com.velbevik.view.fragment.setting.SettingsDialog;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndProfileTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Opens the settings on the fragment manager and returns the general settings, once shown.
    static GeneralSettingsFragment openSettings(android.support.v4.app.FragmentManager fm) throws InterruptedException {
        SettingsDialog.show(fm);
        GeneralSettingsFragment[] general = new GeneralSettingsFragment[1];
        waitUntil(() -> {
            Fragment settings = fm.findFragmentByTag(SettingsDialog.class.toString());
            // GeneralSettingsFragment lives in the settings dialog's child manager, so two lookups
            // are chained; either one can be null until its transaction runs.
            general[0] = settings == null ? null : (GeneralSettingsFragment) settings.getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString());
            return general[0] != null && general[0].getView() != null;
        });
        return general[0];
    }

    static Fragment profile(GeneralSettingsFragment general) {
        return general.getChildFragmentManager().findFragmentById(R.id.fragment_container_profile);
    }

    @Test
    public void changingTheCurrencyReloadsUpToTheMenuWhoseDismissalSyncs() throws Exception {
        // The sample guide is loaded first; without any guide the currency label is just
        // "Currency: ", as the next test shows.
        TestData.loadSampleGuide(activity);
        MoreMenuDialog.show(activity.getSupportFragmentManager());
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MoreMenuDialog.class.toString()) != null);
        MoreMenuDialog menu = (MoreMenuDialog) activity.getSupportFragmentManager().findFragmentByTag(MoreMenuDialog.class.toString());
        GeneralSettingsFragment general = openSettings(menu.getChildFragmentManager());

        general.getView().findViewById(R.id.currencyTV).performClick();
        // Item 1 of the currency chooser is GBP. The choice is saved under currencyKey and shown
        // in the label at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("GBP", AppSettings.getInstance(activity).getString("currencyKey", null));
        assertEquals("Currency: GBP(£)", ((TextView) general.getView().findViewById(R.id.currencyTV)).getText().toString());

        // Cleared so that only the menu's dismissal, and no earlier step, can set it again.
        SyncService.running = null;
        menu.dismiss();
        // The sync is expected from dismissing the enclosing menu, not from the currency change
        // itself.
        waitUntil(() -> SyncService.running != null);
    }

    @Test
    public void beforeAnyGuideAndSignInNoCurrencyAndTheLoginButtonShow() throws Exception {
        GeneralSettingsFragment general = openSettings(activity.getSupportFragmentManager());
        assertEquals("Currency: ", ((TextView) general.getView().findViewById(R.id.currencyTV)).getText().toString());
        // The profile row fills in asynchronously, so the login button's visibility is polled.
        waitUntil(() -> profile(general).getView().findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
        // When signed out, the name field is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, profile(general).getView().findViewById(R.id.nameET).getVisibility());
    }

    @Test
    public void signedInTheNameAndPictureShowAndConfirmingLogsOut() throws Exception {
        // Stores signed-in credentials for user id 42 directly, bypassing the sign-in flow.
        AppSettings.getInstance(activity).saveCredentials("token", 42, "Ana", "ana@example.com", null);
        // The cover picture is looked up as the user id followed by "_cover_img" in the images
        // directory; an 8 by 8 PNG is enough to give the view a bitmap.
        try (FileOutputStream out = new FileOutputStream(FilePaths.getInstance(activity).getImagesDir() + "/42_cover_img")) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GeneralSettingsFragment general = openSettings(activity.getSupportFragmentManager());
        View row = profile(general).getView();
        waitUntil(() -> "Ana".equals(((TextView) row.findViewById(R.id.nameET)).getText().toString()));
        assertEquals(View.GONE, row.findViewById(R.id.loginBtn).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.iconContactTV)).getDrawable()).getBitmap());

        // Tapping the row while signed in asks whether to log out.
        row.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Log out from account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row.findViewById(R.id.loginBtn).getVisibility() == View.VISIBLE);
        assertFalse(AppSettings.isLoggedIn(activity));
        // Logging out also drops the picture: the drawable stays a BitmapDrawable but has no
        // bitmap.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.iconContactTV)).getDrawable()).getBitmap());
    }
}
