/*
 * Application subclass that reads its configuration from resources and tracks whether the main
 * activity is running.
 */
package fr.talrira;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.ui.R;

public class Talrira extends App {
    /**
     * Event carrying the main activity's running state; onEventMainThread copies it into the flag.
     */
    public static class MainActivityRunningEvent implements Events.Event {
        public final boolean isRunning;

        public MainActivityRunningEvent(boolean isRunning) {
            this.isRunning = isRunning;
        }
    }

    /**
     * Read by GCMReceiver to decide whether "position" messages report the location.
     */
    private boolean mIsMainActivityRunning = false;

    @Override
    public String getSource() {
        return getString(R.string.app);
    }

    @Override
    public String getVersionName() {
        return getString(R.string.version_name);
    }

    @Override
    public String getDeviceSelector() {
        return getString(R.string.device);
    }

    @Override
    public boolean isTesting() {
        return getResources().getBoolean(R.bool.testing);
    }

    @Override
    public String getGCMSenderId() {
        return getString(R.string.gcm_sender_id);
    }

    @Override
    public String getGCMRegistrationUrl() {
        return getString(R.string.gcm_registration_url);
    }

    @Override
    public boolean arePlayServicesRequired() {
        // Always true for this application.
        return true;
    }

    public boolean isMainActivityRunning() {
        return mIsMainActivityRunning;
    }

    /**
     * Replaces the running flag with the value from each MainActivityRunningEvent delivered here.
     */
    public void onEventMainThread(@fr.talrira.core.NotNull MainActivityRunningEvent event) {
        mIsMainActivityRunning = event.isRunning;
    }
}
