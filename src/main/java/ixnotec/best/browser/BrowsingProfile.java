/*
 * Builds one of two fixed browsing profiles from settings. On a profile switch or a deliberate
 * browser exit, it reports storage and profile changes to a ProfileListener. Each event handler
 * passes a lambda to runForProfile, keyed by one of the profile's int fields, so that field
 * decides whether the listener is told at all. switchProfile fixes the order: the old profile's
 * exit, then the browser-exit report, then the new profile's enter.
 */
package ixnotec.best.browser;

import android.util.Log;
import android.webkit.WebStorage;

public class BrowsingProfile {
    public static String TAG = "BrowsingProfile";

    private int profileId;
    private String name;

    private int exitAction;
    private int profileExitAction;
    private int storageFlags;
    /**
     * Set once from profileExitAction in the constructor, so the data wipe in onProfileExit runs
     * under exactly the same condition as the exit report.
     */
    private final int deleteDataAction;

    public BrowsingProfile(int profileId, String name, int exitAction, int profileExitAction, int storageFlags) {
        this.profileId = profileId;
        this.name = name;
        this.exitAction = exitAction;
        this.profileExitAction = profileExitAction;
        this.storageFlags = storageFlags;

        this.deleteDataAction = profileExitAction;
    }

    /**
     * True only for values 1 through 6. A value of 0, a negative value or 7 and above gives false,
     * so the Incognito profile, built with 0, reports storage as disabled.
     */
    public static boolean isStorageEnabled(int storageFlags) {
        return storageFlags == 1 || storageFlags == 2 || storageFlags == 3 || storageFlags == 6 || storageFlags == 4 || storageFlags == 5;
    }

    private void applyBrowserExit(ProfileListener profileListener) {
        profileListener.onStorageChanged(true, profileId, isStorageEnabled(storageFlags));
    }

    private void applyProfileEnter(ProfileListener profileListener) {
        profileListener.onProfileChanged(this.profileId);
    }

    private void applyProfileExit(ProfileListener profileListener) {
        profileListener.onStorageChanged(false, profileId, isStorageEnabled(storageFlags));
    }


    public interface StringCallback {
        public void accept(String value);
    }

    public interface ProfileListener {
        public void onStorageChanged(boolean exiting, int profileId, boolean storageEnabled);
        public void onProfileChanged(int profileId);
    }

    /**
     * Normal's exit action follows the clear-on-exit setting: 1 when it is on, 0 otherwise. Any id
     * other than 1 or 2 throws.
     */
    public static BrowsingProfile load(int profileId, SettingsHelper settings) {
        Log.d(TAG, "Loading " + profileId);
        switch (profileId) {
            case 1:
                return new BrowsingProfile(profileId, "Normal", settings.clearOnExit() ? 1 : 0, 1, 1);
            case 2:
                return new BrowsingProfile(profileId, "Incognito", 1, 1,0);
            default:
                throw new RuntimeException("Unknown id");
        }
    }

    /**
     * Runs the action and returns true only when the given value is 1. A value of 2 throws, and
     * any other value, such as 0, skips the action and returns false.
     */
    public static boolean runForProfile(int profileId, Runnable action, String overrideProfile) {
        if(profileId == 1) {
            action.run();
            return true;
        }
        else if(profileId == 2) {
            throw new RuntimeException("todo");
        }
        return false;
    }

    public int getProfileId() {
        return profileId;
    }

    public void switchProfile(BrowsingProfile oldProfile, boolean browserIntentExit, ProfileListener profileListener) {
        // The exit step runs only when the id really changes, but the enter step below runs
        // whenever an old profile is given, even with the same id. With a null old profile neither
        // step runs.
        if (oldProfile != null && oldProfile.profileId != this.profileId) {
            Log.d(TAG, "Profile " + oldProfile.name + " just ended. Calling onProfileExit");
            oldProfile.onProfileExit(profileListener);
        }

        if (browserIntentExit) {
            Log.d(TAG, "Browser closed (" + this.name + "). Calling onBrowserIntentionallyExited");
            onBrowserIntentionallyExited(profileListener);
        }

        if(oldProfile != null) {
            Log.d(TAG, "Profile " + this.name + " just started. Calling onProfileEnter");
            onProfileEnter(profileListener);
        }
    }

    public void onBrowserIntentionallyExited(ProfileListener profileListener) {
        Log.d(TAG, "onBrowserIntentionallyExited");
        runForProfile(exitAction, () -> this.applyBrowserExit(profileListener), null);
    }

    public void onProfileEnter(ProfileListener profileListener) {
        Log.d(TAG, "onProfileEnter");
        runForProfile(storageFlags, () -> this.applyProfileEnter(profileListener), null);
    }

    public void onProfileExit(ProfileListener profileListener) {
        Log.d(TAG, "onProfileExit");
        runForProfile(profileExitAction, () -> this.applyProfileExit(profileListener), null);
        // For the Normal profile this value is 1, so leaving it wipes all WebStorage data after
        // the listener has been told.
        runForProfile(deleteDataAction, () -> {
            WebStorage.getInstance().deleteAllData();
        }, null);
    }

    public void notifyIfStorageEnabled(String value, StringCallback callback) {
        if(isStorageEnabled(storageFlags)) {
            callback.accept(value);
        }
    }
}
