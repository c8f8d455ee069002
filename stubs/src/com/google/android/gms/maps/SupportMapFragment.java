// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A support fragment whose view is a
// plain FrameLayout and whose GoogleMap keeps everything in memory and draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        mMap = new GoogleMap(view);
        return view;
    }

    /**
     * Null until the fragment's view is created.
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}
