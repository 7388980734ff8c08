/*
 * Runs the app inside Robolectric against the local service replacement and prints the launcher
 * screen's title and every visible text. start brings the server up first, so the activity's
 * requests reach it. It then builds and sets up MainActivity and walks its decor view. The finally
 * block stops the server even when setup throws.
 */
package com.velbevik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.view.MainActivity;

import guideservice.GuideServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its users would here (README: mvn test -Dtest=StartApp): the service
 * replacement on 127.0.0.1, the app pointed at it, and the launcher screen, whose visible texts
 * are printed. Not one of the tests that mvn test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GuideServer server = TestServer.start(RuntimeEnvironment.getApplication());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so the walk stops here and none of its children
        // are printed, even visible ones.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
