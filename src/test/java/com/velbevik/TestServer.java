/*
 * Starts GuideServer over the stub file tree, using three string resources from the app, and
 * stores the server's base URL in AppSettings. Every app request made after that goes to this
 * server. confirm then acts as the account owner by fetching the confirmation link the server
 * keeps for an email, and any status other than 200 raises an IOException.
 */
package com.velbevik;

import android.content.Context;

import com.friendly_corsica.guide.R;
import com.velbevik.tools.AppSettings;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import guideservice.GuideServer;

// Starts the service replacement on a free 127.0.0.1 port and points the app's requests at it.
public final class TestServer {

    public static GuideServer start(Context context) throws Exception {
        GuideServer server = new GuideServer(new File("stubs/guideservice/files"), context.getString(R.string.PLGRGNNDDAR_sk),
                context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss));
        // Port 0 lets the system choose a free port; start returns that port, and the base URL is
        // built from it.
        int port = server.start(0);
        AppSettings.getInstance(context).put(AppSettings.BASE_URL_KEY, "http://127.0.0.1:" + port);
        return server;
    }

    // Opens the link of the account's confirmation email, as its owner would.
    public static void confirm(GuideServer server, String email) throws IOException {
        HttpURLConnection link = (HttpURLConnection) new URL(server.accounts.get(email).confirmationLink).openConnection();
        if (link.getResponseCode() != 200) throw new IOException("Not confirmed: " + link.getResponseCode());
    }
}
