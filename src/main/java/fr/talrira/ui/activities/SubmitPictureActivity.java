package fr.talrira.ui.activities;

import android.os.Bundle;

import fr.talrira.ui.fragments.SubmitPictureFragment;

/**
 * Shows a SubmitPictureFragment dialog for the item given by the FULLID and REFERENCE extras. The
 * fragment finishes this activity when it is dismissed.
 */
public class SubmitPictureActivity extends AbstractActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created only on first start, not when the activity is recreated.
        if (savedInstanceState == null) {
            final SubmitPictureFragment fragment = new SubmitPictureFragment();
            fragment.setArguments(getIntent().getExtras());
            fragment.show(getSupportFragmentManager(), SubmitPictureFragment.TAG);
        }
    }
}
