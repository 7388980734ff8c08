/*
 * Fetches tracking data and voyage data for the current user. getTracking sends a GET with a Basic
 * Authorization header built from the stored token. getUserVoyages and getVoyage take a different
 * path: they build a JSON payload with device type, udid, language and token, serialize it,
 * encrypt its UTF-8 bytes with a key derived from three string resources, Base64-encode the result
 * and post it as the body. All three methods log exceptions and return null on failure, so a null
 * result means the request did not complete.
 */
package com.velbevik.api;

import android.content.Context;

import com.friendly_corsica.guide.R;
import com.velbevik.network.client.HttpClient;
import com.velbevik.network.client.HttpResponse;
import com.velbevik.model.UserCredentials;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class VoyageRequests
{
    public static HttpResponse<String> getTracking( Context context )
    {
        try
        {
            final UserCredentials userCredentials = AppSettings.getInstance( context ).getCredentials( context );
            // The %d placeholder formats -1, giving a path ending in guides/-1/tracking.
            String request = String.format( "https://api.guideservice.example/v1/guides/%d/tracking", Integer.valueOf( -1 ) );

            JSONObject headers = new JSONObject();
            String authorization = "Basic " + Base64Util.encode( userCredentials.getToken( context ).getBytes( StandardCharsets.UTF_8 ) );
            headers.put( "Authorization", authorization );
            headers.put( "Content-Type", "application/json" );

            // The body is empty even though a JSON content type is declared.
            HttpResponse<String> httpResponse = HttpClient.request( request, "", headers, "GET", context );

            return httpResponse;
        }
        catch ( Exception e )
        {
            ErrorLogger.log( e, false );
        }
        // Reached only when the try block threw, because success returns inside it.
        return null;
    }

    public static HttpResponse<String> getUserVoyages( Context context )
    {
        try
        {
            JSONObject jsonContent = new JSONObject();

            AppSettings appSettings = AppSettings.getInstance( context );

            jsonContent.put( "device_type", appSettings.deviceType );
            jsonContent.put( "udid", ErrorLogger.getUdid( context ) );
            jsonContent.put( "app_language", AppSettings.formatLanguage( AppSettings.getLocale( context ).getLanguage() ) );
            // The guide id is fixed at 175, and the same value appears in the error log tag in the
            // catch block.
            jsonContent.put( "guide_id", 175 );
            jsonContent.put( "voyage_content_list", "1" );
            jsonContent.put( "authentication_token", appSettings.getCredentials( context ).getToken( context ) );

            String message = jsonContent.toString();

            // Encryption works on bytes, so the JSON text is first converted to UTF-8. The key is
            // derived from three string resources passed in a fixed order, the same order
            // getVoyage uses.
            byte[] encryptedMessage = message.getBytes(StandardCharsets.UTF_8);
            encryptedMessage = StringUtils.encrypt(
                    encryptedMessage,
                    StringUtils.deriveKey(context.getString(R.string.PLGRGNNDDAR_sk),
                    context.getString(R.string.PLGRGNNDDAR_em),
                            context.getString(R.string.PLGRGNNDDAR_ss) )
            );

            // The Base64 text of the ciphertext becomes the whole request body, and this
            // HttpClient.request overload is given no headers.
            String encodedMessage = Base64Util.encode(encryptedMessage);

            HttpResponse<String> httpResponse = HttpClient.request( "https://guide.partner-portal.example/get_user_voyages_with_transport", encodedMessage, context );

            // If the request returned null, reading statusCode throws, and the catch block logs it
            // and returns null. Only status 200 counts as success here.
            if (httpResponse.statusCode == 200 )
            {
                if ( jsonContent.has( "push_notification_info" ) )
                {
                    appSettings.putBoolean( "KEY_HAS_NOTIF_SENDED", true );
                }
            }
            return httpResponse;
        }
        catch ( Exception e )
        {
            // The log message joins the endpoint with a gid suffix so that failures can be traced
            // to the fixed guide id.
            ErrorLogger.logError( e, ErrorLogger.getLogTag( context ), "https://guide.partner-portal.example/get_user_voyages_with_transport" + "|gid:175" );
        }
        return null;
    }

    /**
     * Download voyage information and contents
     */
    public static HttpResponse<String> getVoyage( Context context, int voyageId, long timestamp )
    {
        try
        {
            JSONObject jsonContent = new JSONObject();

            AppSettings appSettings = AppSettings.getInstance( context );

            jsonContent.put( "device_type", appSettings.deviceType );
            jsonContent.put( "udid", ErrorLogger.getUdid( context ) );
            jsonContent.put( "voyage_id", voyageId );
            jsonContent.put( "app_language", AppSettings.formatLanguage( AppSettings.getLocale( context ).getLanguage() ) );
            jsonContent.put( "with_visits", 1 );
            jsonContent.put( "remove_last_accommodation_visit", 1 );
            jsonContent.put( "authentication_token", appSettings.getCredentials( context ).getToken( context ) );

            // The timestamp is added only when it is positive. For example, 0 or -1 sends the
            // payload without a timestamp key.
            if ( timestamp > 0 )
            {
                jsonContent.put( "timestamp", timestamp );
            }

            String message = jsonContent.toString();

            byte[] encryptedMessage = message.getBytes(StandardCharsets.UTF_8);
            encryptedMessage = StringUtils.encrypt(
                    encryptedMessage,
                    StringUtils.deriveKey( context.getString(R.string.PLGRGNNDDAR_sk),
                    context.getString(R.string.PLGRGNNDDAR_em),
                    context.getString(R.string.PLGRGNNDDAR_ss) )
            );

            String encodedMessage = Base64Util.encode(encryptedMessage);

            HttpResponse<String> httpResponse = HttpClient.request( "https://guide.partner-portal.example/get_voyage", encodedMessage, context );

            // Unlike getUserVoyages, a 206 status is accepted alongside 200 before the push
            // notification flag is checked.
            if ( httpResponse.statusCode == 200 || httpResponse.statusCode == 206 )
            {
                if ( jsonContent.has( "push_notification_info" ) )
                {
                    appSettings.putBoolean( "KEY_HAS_NOTIF_SENDED", true );
                }
            }

            return httpResponse;
        }
        catch ( Exception e )
        {
            // The voyage id is appended to the log message. For example, voyageId 42 gives the
            // suffix |v_id:42.
            ErrorLogger.logError( e, ErrorLogger.getLogTag( context ), "https://guide.partner-portal.example/get_voyage|v_id:" + voyageId );
        }
        return null;
    }
}
