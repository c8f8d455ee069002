/*
 * Shows a broken-data-source screen. After 3000 ms it posts an online data source selection, opens
 * MainActivity and finishes. Back presses are ignored, so the user stays on this screen until the
 * switch happens.
 */
package fr.talrira.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fr.talrira.core.Events;
import fr.talrira.ui.R;

public class BrokenDataSourceActivity extends AbstractActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broken_data_source);
        View v = findViewById(R.id.root);
        assert v != null;
        // The task is posted on the root view, so it runs on the main thread once the delay has
        // passed.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                Events.MAIN.post(Events.Sticky.DataSourceSelectionEvent.ONLINE);
                final Intent launchIntent = new Intent(BrokenDataSourceActivity.this, MainActivity.class);
                startActivity(launchIntent);
                finish();
            }
        }, 3000);
    }

    @Override
    public void onBackPressed() {
        // no-op
    }
}
