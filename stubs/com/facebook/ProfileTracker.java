// Stand-in for the Facebook SDK's ProfileTracker: with no Facebook sign-in, the profile never
// changes, so it is never called.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * Does nothing; the SDK stops listening.
     */
    public void stopTracking() {
    }
}
