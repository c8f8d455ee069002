/*
 * Builds a dialog from fragment_social_networks in which each of the seven link views is bound to
 * the argument with the matching key. A view whose argument is missing is hidden. A view whose
 * argument is present opens that URL with an ACTION_VIEW intent when tapped. Tapping outside the
 * dialog or pressing back closes it.
 */
package fr.talrira.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

/**
 * Dialog listing a sheet's website and social links. Only the entries whose argument key is
 * present are shown, and a tap opens the link.
 */
public class SocialLinksFragment extends DialogFragment {

    /**
     * KEYS and IDS are parallel arrays, and index i pairs a key with its view. Both must keep the
     * same length and order; for example, index 2 binds TWITTER to R.id.twitter.
     */
    private static final String[] KEYS = {"WEBSITE", "FACEBOOK", "TWITTER", "GOOGLE_PLUS", "INSTAGRAM", "PINTEREST", "TRIP_ADVISOR"};

    private static final int[] IDS = {R.id.website, R.id.facebook, R.id.twitter, R.id.google_plus, R.id.instagram, R.id.pinterest, R.id.trip_advisor};

    public SocialLinksFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_SocialNetworks);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_social_networks, container, false);
        assert rootView != null;

        final Bundle args = getArguments();
        assert args != null;
        for (int i = 0; i < KEYS.length; i++) {
            final View entry = rootView.findViewById(IDS[i]);
            assert entry != null;
            // Each listener captures its own url through this final local.
            final String url = args.getString(KEYS[i]);
            if (url == null) {
                // GONE also removes the space the entry took, so the remaining links close up.
                entry.setVisibility(View.GONE);
            } else {
                entry.setVisibility(View.VISIBLE);
                entry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NotNull View view) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
