/*
 * Drives the launcher screen through Robolectric: one test taps each button on a fully set-up
 * MainActivity and checks what each tap leaves behind. Buttons that open dialogs are checked
 * through fragment tags, which are the dialog classes' toString values. Buttons that open
 * activities or services are checked through the shadow application's queue of started intents,
 * which is read in the order the taps happened.
 */
package com.velbevik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.friendly_corsica.guide.R;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.view.fragment.itinerary.SaveItineraryDialog;
import com.velbevik.view.fragment.setting.MoreMenuDialog;
import com.velbevik.view.settings.GeneralInfoActivity;
import com.velbevik.view.settings.TransportMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachButtonOpensItsScreenOrStartsItsService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        main.findViewById(R.id.moreBtn).performClick();
        main.findViewById(R.id.saveItineraryBtn).performClick();
        // Fragment commits are queued, so they are flushed before the tag lookups; without this
        // both dialogs would still be pending and findFragmentByTag would return null.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MoreMenuDialog.class.toString()));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(SaveItineraryDialog.class.toString()));

        main.findViewById(R.id.generalInfoBtn).performClick();
        // getNextStartedActivity removes one intent from the queue, so each check must follow its
        // own tap.
        assertEquals(GeneralInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.transportMapBtn).performClick();
        assertEquals("metro_175.png", shadowOf(app).getNextStartedActivity().getStringExtra("file_name_key"));
        main.findViewById(R.id.downloadBtn).performClick();
        assertEquals(DownloadManadgerCTIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
