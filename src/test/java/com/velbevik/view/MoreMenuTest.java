/*
 * Checks the menu that the more button opens on MainActivity once the sample guide is loaded.
 * openMenu waits until the dialog's RecyclerView has an adapter, then lays it out at a fixed size
 * so that rows exist as child views. title and the click tests index those children, so a test
 * that changes the item count must call layOut again. The fixed entries sit at positions 0 to 4
 * and the guides follow them. html waits for a WebDialog on the given fragment manager and returns
 * the HTML that was last passed to its WebView.
 */
package com.velbevik.view;

import static com.velbevik.TestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velbevik.TestData;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.services.SyncService;
import com.velbevik.model.ArticleGroup;
import com.velbevik.model.DownloadedGuide;
import com.velbevik.view.fragment.setting.DeleteGuidesDialog;
import com.velbevik.view.fragment.setting.MoreMenuDialog;
import com.velbevik.view.fragment.setting.SettingsDialog;
import com.velbevik.view.web.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    private MainActivity activity;
    private MoreMenuDialog menu;
    private RecyclerView list;

    @Before
    public void openMenu() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.loadSampleGuide(activity);
        activity.findViewById(com.friendly_corsica.guide.R.id.moreBtn).performClick();
        // The dialog is created asynchronously after the click, so the lookup is retried until the
        // fragment, its view and the list's adapter all exist.
        waitUntil(() -> {
            menu = (MoreMenuDialog) activity.getSupportFragmentManager().findFragmentByTag(MoreMenuDialog.class.toString());
            list = menu == null || menu.getView() == null ? null : menu.getView().findViewById(com.friendly_corsica.guide.R.id.recyclerViewList);
            return list != null && list.getAdapter() != null;
        });
        layOut();
    }

    private void layOut() {
        // Without an explicit measure and layout pass the RecyclerView has no child views and
        // getChildAt returns null; the height must fit every row the tests index.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
    }

    private String title(int position) {
        // position is a child index, not an adapter position; the two coincide only while the list
        // is unscrolled and every row fits.
        return ((TextView) list.getChildAt(position).findViewById(com.friendly_corsica.guide.R.id.itemTitleTV)).getText().toString();
    }

    private static String html(FragmentManager fm) throws InterruptedException {
        // Help opens its WebDialog on the activity's manager and About opens it on the menu's
        // child manager, so callers pass the manager to search.
        waitUntil(() -> fm.findFragmentByTag(WebDialog.class.toString()) != null && fm.findFragmentByTag(WebDialog.class.toString()).getView() != null);
        WebView web = fm.findFragmentByTag(WebDialog.class.toString()).getView().findViewById(com.friendly_corsica.guide.R.id.webView);
        // The HTML is read back from the shadow WebView, which records the last
        // loadDataWithBaseURL call.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void listsTheFixedEntriesThenTheGuides() {
        // Five fixed entries plus one row for the single guide in the sample data.
        assertEquals(6, list.getAdapter().getItemCount());
        String[] titles = {"Delete guides and maps", "Restore purchased", "Settings", "Help", "About", "Corsica"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], title(i));
    }

    @Test
    public void helpShowsDescription11AndAboutTheAboutText() throws Exception {
        list.getChildAt(3).performClick();
        assertTrue(html(activity.getSupportFragmentManager()).startsWith("<h1>Help</h1>"));
        list.getChildAt(4).performClick();
        assertEquals("<p>A guide to Corsica, its towns, beaches and mountains.</p>", html(menu.getChildFragmentManager()));
    }

    @Test
    public void settingsAndDeleteGuidesOpenTheirDialogsAndDeletingLeavesHelpEmpty() throws Exception {
        list.getChildAt(2).performClick();
        list.getChildAt(0).performClick();
        waitUntil(() -> menu.getChildFragmentManager().findFragmentByTag(SettingsDialog.class.toString()) != null
                && menu.getChildFragmentManager().findFragmentByTag(DeleteGuidesDialog.class.toString()) != null);
        // By this point one of the two dialogs has started SyncService, which the test observes
        // through the static running field.
        assertNotNull(SyncService.running);

        // Choosing the guide deletes its rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Deletion is checked in the database: the downloaded-guide rows and the articles of group
        // "100" must both be gone.
        assertTrue(DownloadedGuide.loadAll(DatabaseHelper.getInstance(activity)).isEmpty());
        assertTrue(ArticleGroup.findGroupArticles("100", DatabaseHelper.getInstance(activity)).isEmpty());

        // The open menu no longer lists the guide, and Help opens with no text.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);
        layOut();
        list.getChildAt(3).performClick();
        // With the guide gone Help has no text, so the WebView receives the empty string.
        assertEquals("", html(activity.getSupportFragmentManager()));
    }

    @Test
    public void restorePurchasedOnlyChecksTheConnection() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.getChildAt(1).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To restore your purchased guides you need to be connected to the Internet", shadowOf(alert).getMessage().toString());
        // The offline alert is the only result: no settings dialog is opened on the menu.
        assertNull(menu.getChildFragmentManager().findFragmentByTag(SettingsDialog.class.toString()));
    }
}
