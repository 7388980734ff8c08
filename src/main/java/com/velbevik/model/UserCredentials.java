/*
 * Holds one user's sign-in data, built by AppSettings.getCredentials from the stored preferences.
 * The token, email and picture URL are fixed at construction and returned as given. The id and
 * name are public fields that are filled in afterwards.
 */
package com.velbevik.model;

import android.content.Context;

// The signed-in user, as AppSettings stores it.
public final class UserCredentials {
    public int id;
    public String name;
    private final String token, email, pictureUrl;

    public UserCredentials(String token, String email, String pictureUrl) {
        this.token = token;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    public String getToken(Context context) {
        return token;
    }

    public String getEmail(Context context) {
        return email;
    }

    public String getPictureUrl(Context context) {
        return pictureUrl;
    }
}
