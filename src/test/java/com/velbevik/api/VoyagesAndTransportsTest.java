/*
 * Exercises the voyage and transport requests against the local server with a signed-in account.
 * Before each test a fresh server starts, and an account is registered, confirmed through its mail
 * link and logged in. After each test that server is stopped. The tests check both the status
 * codes and the server's own transports map, so they see what actually reached the server rather
 * than only what the app reports.
 */
package com.velbevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.TestServer;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.services.SyncService;
import com.velbevik.model.GroupInfo;
import com.velbevik.network.client.HttpResponse;
import com.velbevik.tools.AppSettings;

import guideservice.GuideServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoyagesAndTransportsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GuideServer server;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start(context);
        assertEquals(200, AccountApi.register(context, 55, "Ana", "ana@example.com", "secret1"));
        TestServer.confirm(server, "ana@example.com");
        // The requests below rely on the credentials this login leaves in AppSettings;
        // aWrongTokenIsRefused shows this by overwriting them.
        assertEquals(200, AccountApi.login(context, "ana@example.com", "secret1", "test"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createUpdateAndDeleteATransport() throws Exception {
        HttpResponse<String> created = TransportRequests.createTransport(context, new JSONObject().put("type", "ferry").put("voyage_id", 1001));
        assertEquals(201, created.statusCode);
        // The new transport's id comes from the body of the 201 response and is then used as the
        // key into server.transports.
        int id = new JSONObject(created.body).getInt("id");
        assertEquals("ferry", server.transports.get(id).getString("type"));

        assertEquals(200, TransportRequests.updateTransport(context, new JSONObject().put("type", "plane"), 1001, id).statusCode);
        assertEquals("plane", server.transports.get(id).getString("type"));
        // The same transport addressed under voyage 1002 gets 404. The voyage id in an update must
        // therefore match the voyage the transport was created under.
        assertEquals(404, TransportRequests.updateTransport(context, new JSONObject().put("type", "bus"), 1002, id).statusCode);

        // With voyage id 0, deleteTransport returns null instead of a response, and the transport
        // is still on the server afterwards.
        assertNull(TransportRequests.deleteTransport(context, 0, id));
        assertTrue(server.transports.containsKey(id));
        assertEquals(200, TransportRequests.deleteTransport(context, 1001, id).statusCode);
        assertTrue(server.transports.isEmpty());
    }

    @Test
    public void aWrongTokenIsRefused() throws Exception {
        // The forged token replaces the one login saved. From then on both transport and voyage
        // requests get 401, and the server stores nothing.
        AppSettings.getInstance(context).saveCredentials("forged", 1, "Ana", "ana@example.com", null);
        assertEquals(401, TransportRequests.createTransport(context, new JSONObject().put("type", "ferry")).statusCode);
        assertEquals(401, VoyageRequests.getTracking(context).statusCode);
        assertTrue(server.transports.isEmpty());
    }

    @Test
    public void syncStoresTheVoyagesWithTheirTransportsAndTheGroupInfo() throws Exception {
        TransportRequests.createTransport(context, new JSONObject().put("type", "ferry"));
        // The database is read right after start with no waiting. By then the sync has stored
        // voyage 1001, marked as main, with the transport created just before held as a JSON
        // array, and it has also stored the group info.
        SyncService.start(context);
        assertTrue(SyncService.running.get());

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        try (Cursor cursor = db.rawQuery("SELECT ZIDMTRIP, ZISMAIN, ZTRANSPORTS FROM ZVOYAGE", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1001, cursor.getInt(0));
            assertEquals(1, cursor.getInt(1));
            assertEquals("ferry", new org.json.JSONArray(cursor.getString(2)).getJSONObject(0).getString("type"));
        }
        assertEquals("Island Travel", GroupInfo.getCurrent(db).name);
    }

    @Test
    public void getVoyageAndTracking() throws Exception {
        HttpResponse<String> voyage = VoyageRequests.getVoyage(context, 1001, 0);
        assertEquals(200, voyage.statusCode);
        assertEquals("Corsica", new JSONObject(voyage.body).getString("name"));
        // An unknown voyage id gives 404. Tracking then answers with user id 1 for the signed-in
        // account.
        assertEquals(404, VoyageRequests.getVoyage(context, 42, 0).statusCode);
        HttpResponse<String> tracking = VoyageRequests.getTracking(context);
        assertEquals(1, new JSONObject(tracking.body).getInt("user_id"));
    }
}
