package com.velbevik;

import android.content.Context;

import com.friendly_corsica.guide.R;
import com.velbevik.tools.AppSettings;

import java.io.File;

import guideservice.GuideServer;

// Starts the service replacement on a free 127.0.0.1 port and points the app's requests at it.
public final class TestServer {

    public static GuideServer start(Context context) throws Exception {
        GuideServer server = new GuideServer(new File("stubs/guideservice/files"), context.getString(R.string.PLGRGNNDDAR_sk),
                context.getString(R.string.PLGRGNNDDAR_em), context.getString(R.string.PLGRGNNDDAR_ss));
        int port = server.start(0);
        AppSettings.getInstance(context).put(AppSettings.BASE_URL_KEY, "http://127.0.0.1:" + port);
        return server;
    }
}
