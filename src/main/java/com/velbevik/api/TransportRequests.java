/*
 * Sends authenticated JSON requests that create, update or delete a transport on a remote service.
 * Each method reads the stored token from the AppSettings singleton, Base64-encodes its UTF-8
 * bytes into a Basic Authorization header, and hands the URL, body, headers and HTTP verb to
 * HttpClient.request. The response is returned as is. Any Throwable is logged through ErrorLogger
 * and becomes a null return, so callers must check for null before reading the response.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.network.client.HttpClient;
import com.velbevik.network.client.HttpResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Base64Util;
import com.velbevik.tools.ErrorLogger;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class TransportRequests
{
	public static HttpResponse<String> createTransport( Context context, JSONObject transportContent )
	{
		try
		{
			// The guide segment of the path is fixed at -1, so no voyage id is involved in
			// creation.
			String request = new StringBuilder().append( "https://api.guideservice.example/v1/guides/-1/transports" ).toString();
			final String userCredentials = AppSettings.getInstance( context ).getCredentials( context ).getToken( context );

			JSONObject headers = new JSONObject();
			final String authorization = "Basic " + Base64Util.encode( userCredentials.getBytes( StandardCharsets.UTF_8 ) );
			headers.put( "Authorization", authorization );
			headers.put( "Content-Type", "application/json" );

			// POST carries the caller's JSON object as the body, with the JSON content type set
			// above.
			HttpResponse<String> response = HttpClient.request( request, transportContent, headers, "POST", context );
			return response;
		}
		catch ( Throwable e )
		{
			ErrorLogger.log( e, false );
			return null;
		}
	}

	/**
	 * Unlike deleteTransport, the ids are put into the path without any range check.
	 */
	public static HttpResponse<String> updateTransport( Context context, JSONObject transportContent, int voyageId, int transportId )
	{
		try
		{
			String request = "https://api.guideservice.example/v1/guides/" + voyageId + "/transports/" + transportId;
			final String userCredentials = AppSettings.getInstance( context ).getCredentials( context ).getToken( context );

			JSONObject headers = new JSONObject();
			final String authorization = "Basic " + Base64Util.encode( userCredentials.getBytes( StandardCharsets.UTF_8 ) );
			headers.put( "Authorization", authorization );
			headers.put( "Content-Type", "application/json" );

			HttpResponse<String> response = HttpClient.request( request, transportContent, headers, "PUT", context );
			return response;
		}
		catch ( Throwable e )
		{
			ErrorLogger.log( e, false );
			return null;
		}
	}

	public static HttpResponse<String> deleteTransport( Context context, int voyageId, int transportId )
	{
		// Zero or negative ids skip the network call entirely and return null, the same result as
		// a failure, so callers cannot tell the two apart.
		if ( transportId > 0 && voyageId > 0 )
		{
			try
			{
				String request = "https://api.guideservice.example/v1/guides/" + voyageId + "/transports/" + transportId;
				final String userCredentials = AppSettings.getInstance( context ).getCredentials( context ).getToken( context );

				JSONObject headers = new JSONObject();
				final String authorization = "Basic " + Base64Util.encode( userCredentials.getBytes( StandardCharsets.UTF_8 ) );
				headers.put( "Authorization", authorization );

				// DELETE sends an empty string body, so no Content-Type header is added.
				HttpResponse<String> response = HttpClient.request( request, "", headers, "DELETE", context );
				return response;
			}
			catch ( Throwable e )
			{
				ErrorLogger.log( e, false );
				return null;
			}
		}

		return null;
	}
}
