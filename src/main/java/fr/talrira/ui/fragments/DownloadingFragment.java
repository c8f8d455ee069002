/*
 * Shows a progress dialog that starts an offline-data download and a map download through the
 * Events.MAIN bus, using URL, size and version arrays taken from the fragment arguments. Each
 * progress callback records the bytes read for its URL in mMap on the UI thread, and the views
 * show the sum of those entries against the combined size of both sets. Done and failed events set
 * two finish flags, and the dialog dismisses itself once both are set. onDismiss only completes,
 * and unregisters from the bus, when both flags are true. When the offline download reports done,
 * the map download is posted again with new callbacks.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.json.requests.OfflineMap;
import fr.talrira.core.json.requests.Updater;
import fr.talrira.ui.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Download progress modal fragment.
 */
public class DownloadingFragment extends DialogFragment {

    /**
     * Fragment tag.
     */
    public static final String TAG = "DOWNLOADING_DIALOG";

    /**
     * File size abbreviation format.
     */
    private static final NumberFormat SIZE_FORMAT = new DecimalFormat("0.0");

    /**
     * Download progress map.
     */
    private Map<String, Long> mMap;

    /**
     * Total file sizes.
     */
    private long mTotal;

    /**
     * Set by either Offline.DownloadDoneEvent or Offline.DownloadFailedEvent, so a failure counts
     * as finished; read together with mDownloadMapFinish to decide on dismissal.
     */
    private Boolean mDownloadFinish = false;

    /**
     * Map counterpart of mDownloadFinish, set by both the map done event and the map failed event.
     */
    private Boolean mDownloadMapFinish = false;

    public DownloadingFragment() {
        // Removes the dialog title and applies the downloading dialog theme before any dialog is
        // created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Downloading);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater, @NotNull final ViewGroup container, final Bundle savedInstanceState) {

        // Get activity layout inflater
        final Context context = inflater.getContext();
        LayoutInflater activityInflater = inflater;
        // The DialogFragment inflater context may be a wrapper around the activity; one wrapper
        // level is unwrapped, and any other kind of context aborts view creation.
        if(!(context instanceof Activity)) {
            // Get activity context from DialogFragment inflater context wrapper
            if(context instanceof ContextWrapper) {
                activityInflater = LayoutInflater.from(((ContextWrapper) context).getBaseContext());
            } else {
                throw new RuntimeException("Could not get activity context.");
            }
        }

        // Inflate view
        final View rootView = activityInflater.inflate(
                R.layout.fragment_downloading,
                container,
                false
        );
        assert rootView != null;

        // Cancel
        final View cancel = rootView.findViewById(R.id.cancel);
        assert cancel != null;
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(@NotNull final View v) {
                        Events.MAIN.post(Offline.AbortDownloadEvent.INSTANCE);
                        Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
                        dismiss();
                    }
                }
        );

        // Extract arguments
        final Bundle bundle = getArguments();
        assert bundle != null;
        final String[] urls = bundle.getStringArray("URLS");
        assert urls != null;
        final long[] sizes = bundle.getLongArray("SIZES");
        assert sizes != null;

        final String[] mapUrls = bundle.getStringArray("MAP_URLS");
        assert mapUrls != null;
        final long[] mapSizes = bundle.getLongArray("MAP_SIZES");
        assert mapSizes != null;
        final int[] mapVersions = bundle.getIntArray("MAP_VERSIONS");
        assert mapVersions != null;

        // Compute total size
        long total = 0;
        // Both the offline sizes and the map sizes count towards mTotal, so the percentage covers
        // the two downloads together; for example, sizes of 10 MB and 30 MB give a 40 MB total.
        for(final long size : sizes) {
            total += size;
        }
        for(final long size : mapSizes) {
            total += size;
        }
        mTotal = total;

        // Initialize progress text
        final TextView progressText = (TextView)rootView.findViewById(R.id.progress_text);
        assert progressText != null;
        progressText.setText(
                toMegaByteString(0) + " / "
                        + toMegaByteString(mTotal)
                        + "      0 %"
        );

        // Initialize progress bar
        final ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
        assert progressBar != null;

        // Initialize download progress map
        mMap = new HashMap<>(urls.length);
        for(final String url : urls) {
            mMap.put(url, 0L);
        }

        // Trigger downloads
        Events.MAIN.register(this);
        // An abort event is posted just ahead of each download event, so subscribers receive the
        // abort before the new request.
        Events.MAIN.post(Offline.AbortDownloadEvent.INSTANCE);
        Events.MAIN.post(new Offline.DownloadEvent(urls, sizes, new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(@NotNull String url, long nbBytesRead) {
                updateProgressViews(progressText, progressBar, url, nbBytesRead);
            }
        }));

        Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(mapUrls, mapSizes, mapVersions, new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(@NotNull String url, long nbBytesRead) {
                updateProgressViews(progressText, progressBar, url, nbBytesRead);
            }
        }));


        return rootView;
    }

    @Override
    public void onDismiss(@NotNull final DialogInterface dialog) {
        // When either flag is still false, both the base dismissal handling and the unregistration
        // from the bus are skipped.
        if(mDownloadMapFinish && mDownloadFinish) {
            super.onDismiss(dialog);
            Events.MAIN.unregister(this);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // With the fragment not cancelable and outside touches ignored, this class only leaves the
        // dialog through the cancel button or the finish handlers calling dismiss.
        setCancelable(false);
        return dialog;
    }

    /**
     * Marks the offline part finished without dismissing. It then resets the text to 0 over the
     * full total, switches the status label to the offline map message, and posts the map download
     * again with callbacks bound to the current views. The reset text lasts only until the next
     * progress update, which sums mMap, including the offline byte counts already stored there.
     */
    public void onEventMainThread( @NotNull final Offline.DownloadDoneEvent e) {
        mDownloadFinish = true;

        final View view = getView();
        assert view != null;

        // Initialize progress text
        final TextView progressText = (TextView)view.findViewById(R.id.progress_text);
        assert progressText != null;
        progressText.setText(
                toMegaByteString(0) + " / "
                        + toMegaByteString(mTotal)
                        + "      0 %"
        );

        // Initialize progress bar
        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
        assert progressBar != null;

        // Extract arguments
        final Bundle bundle = getArguments();

        final String[] mapUrls = bundle.getStringArray("MAP_URLS");
        final long[] mapSizes = bundle.getLongArray("MAP_SIZES");
        final int[] mapVersions = bundle.getIntArray("MAP_VERSIONS");

        TextView progressStatus = (TextView)view.findViewById(R.id.progress_status);
        assert progressStatus != null;
        progressStatus.setText(R.string.downloading_offline_map);

        // Trigger downloads
        Events.MAIN.post(OfflineMap.AbortDownloadMapEvent.INSTANCE);
        Events.MAIN.post(new OfflineMap.DownloadMapEvent(mapUrls, mapSizes, mapVersions, new Updater.ProgressCallback() {
            @Override
            public void onProgressUpdate(@NotNull String url, long nbBytesRead) {
                updateProgressViews(progressText, progressBar, url, nbBytesRead);
            }
        }));
    }

    /**
     * Work is handed to the UI thread with runOnUiThread, so mMap and the views are only touched
     * there. getActivity is checked again inside the runnable because the fragment can detach
     * between posting and running.
     */
    private void updateProgressViews(@NotNull final TextView progressText, @NotNull final ProgressBar progressBar, @NotNull final String url, final long nbBytesRead) {
        final Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Activity activityUI = getActivity();
                    if(activityUI != null) {
                        mMap.put(url, nbBytesRead);
                        long total = 0;
                        // The displayed count is recomputed from each URL's latest value rather
                        // than accumulated, so each callback must report the total bytes read so
                        // far for its URL.
                        for(final Long bytes : mMap.values()) {
                            total += bytes;
                        }
                        // Multiplying by 100 before the long division keeps whole-percent
                        // precision: 5 MB read of a 20 MB total gives 100 * 5242880 / 20971520 =
                        // 25.
                        final int pc = (int)(100 * total / mTotal);
                        progressText.setText(
                                toMegaByteString(total) +
                                        " / " + toMegaByteString(mTotal) +
                                        "      " + String.valueOf(pc) + " %"
                        );
                        progressBar.setProgress(pc);
                    }
                }
            });
        }
    }

    /**
     * A failed map download counts as finished, exactly like a completed one.
     */
    public void onEventMainThread( @NotNull final OfflineMap.DownloadMapFailedEvent e) {
        mDownloadMapFinish = true;
        if(mDownloadFinish) {
            dismiss();
        }
    }

    public void onEventMainThread(@NotNull final OfflineMap.DownloadMapDoneEvent e) {
        mDownloadMapFinish = true;
        if(mDownloadFinish) {
            dismiss();
        }
    }

    /**
     * A failed offline download sets the same flag as a completed one but, unlike the done
     * handler, does not start the map download again.
     */
    public void onEventMainThread(@NotNull final Offline.DownloadFailedEvent e) {
        mDownloadFinish = true;
        if(mDownloadMapFinish) {
            dismiss();
        }
    }

    /**
     * Convert a quantity of bytes into a 1-decimal mega-byte string.
     *
     * @param bytes Byte quantity.
     * @return      1-decimal mega-byte string.
     */
    private String toMegaByteString(final long bytes) {
        // Divides by 1024 twice, so 1572864 bytes becomes 1.5 and is formatted with one decimal as
        // 1.5 M followed by the localized byte abbreviation.
        final float mb = bytes / 1024.0f / 1024.0f;
        return SIZE_FORMAT.format(mb) + " M" + getResources().getString(R.string.byte_abbrev);
    }
}
