/*
 * Shows a no-data screen and waits for connectivity. The activity goes online on resume if the
 * network is already connected, or when a ConnectivityRestoredEvent arrives on Events.MAIN. Going
 * online posts an online data source selection, opens MainActivity and finishes. Bus registration
 * is tied to resume and pause, so events are handled only while the screen is in front. Back
 * presses are ignored.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class NoDataActivity extends AbstractActivity {


    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_data);
        // The layout may hold either logo view. The drawable is looked up by name at run time, and
        // an identifier of 0 means it was not found, so the image is left unchanged.
        ImageView iv = (ImageView) findViewById(R.id.nodata_logo);
        if (iv == null) {
            iv = (ImageView) findViewById(R.id.nodata_launcher_logo);
            if (iv != null) {
                final int logoId = getResources().getIdentifier("ic_launcher", "drawable", getPackageName());
                if (logoId != 0)
                    iv.setImageResource(logoId);
            }
        } else {
            final int logoId = getResources().getIdentifier("ic_app_512px", "drawable", getPackageName());
            if (logoId != 0)
                iv.setImageResource(logoId);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        Events.MAIN.register(this);
        // The live check catches connectivity that returned while the activity was paused, when no
        // event reached it.
        if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
            online();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        Events.MAIN.unregister(this);
        super.onPause();
    }

    /** Called when the connectivity is restored. */
    public void onEventMainThread(@NotNull ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        online();
    }

    /**
     * Shared by onResume and the event handler. Finishing keeps this screen out of the back stack.
     */
    private void online() {
        Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
        final Intent launchIntent = new Intent(NoDataActivity.this, MainActivity.class);
        startActivity(launchIntent);
        finish();
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // no-op
    }
}
