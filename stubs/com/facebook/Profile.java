// Stand-in for the Facebook SDK's Profile: nobody is signed in to Facebook, so there is no
// current profile.
package com.facebook;

public final class Profile {
    private final String id, firstName;

    private Profile(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public static Profile getCurrentProfile() {
        // Always null; the SDK returns the signed-in user's profile.
        return null;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }
}
