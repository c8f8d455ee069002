/*
 * Lets the user choose which sources to download and then opens a DownloadingFragment with only
 * the chosen items. The arguments hold parallel arrays, URLS/SIZES and
 * MAP_URLS/MAP_SIZES/MAP_VERSIONS. For each source, START_ and END_ give its slice of URLS and
 * MAP_ gives its index into the map arrays. onCreateView builds one row, with a total size and a
 * switch, for each source that has anything to download, and saves each switch's state under an
 * UPDATE_ preference. Ok rebuilds the arrays from the selected rows in source order and writes
 * them back into the same bundle before handing it on.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;

import java.util.HashMap;
import java.util.Map;

public class DownloadSelectionFragment extends DialogFragment {
    public static final String TAG = "DOWNLOAD_SELECTION_DIALOG";

    public DownloadSelectionFragment() {
        super();
        setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_SelectDownload);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        if (context instanceof Activity)
            activityInflater = inflater;
        else if (context instanceof ContextWrapper)
            activityInflater = LayoutInflater.from(((ContextWrapper) context).getBaseContext());
        else
            throw new RuntimeException("Could not get activity context.");
        final View rootView = activityInflater.inflate(R.layout.fragment_select_download, container, false);
        assert rootView != null;

        final ViewGroup selection = (ViewGroup) rootView.findViewById(R.id.selection);
        assert selection != null;

        final Bundle bundle = getArguments();
        assert bundle != null;

        final String[] urls = bundle.getStringArray("URLS");
        assert urls != null;
        final long[] sizes = bundle.getLongArray("SIZES");
        assert sizes != null;
        final long[] mapSizes = bundle.getLongArray("MAP_SIZES");
        assert mapSizes != null;

        final SideMenu.Zone[] zones = App.Sources.ZONES.get();
        final String defaultSource = App.get().getSource();
        // The current source comes first, followed by the zone labels.
        final String[] sources = new String[zones.length + 1];
        sources[0] = defaultSource;
        for (int i = 0, n = zones.length; i < n; ++i)
            sources[i + 1] = zones[i].label;

        final Resources resources = getResources();
        assert resources != null;
        // Both the main and alternate colours are chosen by the current source, not by each row's
        // source.
        final int mainColor = App.Colors.MAIN.getColor(defaultSource);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assert prefs != null;

        // Holds only sources that got a row; ok treats a missing entry the same as an unselected
        // switch.
        final Map<String, FrameLayout> switches = new HashMap<>(8);
        for (final String source : sources) {
            // -1 marks a missing key. A source is skipped only when it has no slice and no map:
            // START_=3, END_=3 with MAP_=-1 is skipped, while START_=-1, END_=-1 with MAP_=0 gets
            // a row showing only the map size.
            final int start = bundle.getInt("START_" + source, -1);
            final int end = bundle.getInt("END_" + source, -1);
            final int map = bundle.getInt("MAP_" + source, -1);
            if (end <= start && map == -1)
                continue;
            final View view = activityInflater.inflate(R.layout.select_download, selection, false);
            assert view != null;

            final TextView name = (TextView) view.findViewById(R.id.name);
            assert name != null;
            final SideMenu.Zone zone = App.Sources.ZONES.get(source);
            // When the zone lookup returns null, the row is labelled with the global zone name.
            name.setText(zone == null ? App.Sources.ZONES.getGlobalZoneName() : zone.name);

            // Sums sizes[start..end-1] plus the map size. For example, START_=0, END_=2, sizes
            // {10, 20, 5} and MAP_=1 with mapSizes[1]=7 give 10+20+7=37.
            long size = 0;
            for (int i = start; i < end; ++i)
                size += sizes[i];
            if (map != -1)
                size += mapSizes[map];

            final TextView sizeView = (TextView) view.findViewById(R.id.size);
            assert sizeView != null;
            sizeView.setText(Sizes.format(resources, size));

            final FrameLayout select = (FrameLayout) view.findViewById(R.id.download_switch);
            switches.put(source, select);
            // Each click flips the selection and restyles the row. On means full alpha, a
            // main-colour tint and the foreground set to the right; off means half alpha, no tint
            // and the foreground on the left. The new state is then saved under UPDATE_ plus the
            // source. Rows other than the current source are clicked once at build time only when
            // that preference is true or absent, so they come back as last chosen.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View view) {
                    final boolean selected = !select.isSelected();
                    select.setSelected(selected);
                    final Drawable img = select.getBackground();
                    assert img != null;
                    name.setAlpha(selected ? 1.f : .5f);
                    sizeView.setAlpha(selected ? 1.f : .5f);
                    img.setColorFilter(selected ? new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP) : null);
                    select.setForegroundGravity(selected ? Gravity.RIGHT : Gravity.LEFT);
                    prefs.edit().putBoolean("UPDATE_" + source, selected).apply();
                }
            });

            // The current source is always selected and cannot be toggled.
            if (defaultSource.equals(source)) {
                // Switches start unselected, so this single performClick turns the switch on
                // through the listener and saves true before the listener is removed.
                select.performClick();
                select.setOnClickListener(null);
                select.setAlpha(.5f);
                view.setBackgroundColor(App.Colors.ALTERNATE.getColor(defaultSource));
            } else if (prefs.getBoolean("UPDATE_" + source, true))
                select.performClick();

            selection.addView(view);
        }

        final View cancel = rootView.findViewById(R.id.cancel);
        assert cancel != null;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                dismiss();
            }
        });

        final View ok = rootView.findViewById(R.id.ok);
        assert ok != null;
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                final Bundle args = getArguments();
                assert args != null;

                final String[] urls = args.getStringArray("URLS");
                assert urls != null;
                final long[] sizes = args.getLongArray("SIZES");
                assert sizes != null;
                assert urls.length == sizes.length;

                // The first pass counts selected items so the arrays can be sized exactly. For
                // example, selected sources with START_/END_ of 0/2 and 5/8 give s=5.
                int s = 0;
                for (final String source : sources) {
                    final FrameLayout select = switches.get(source);
                    if (select == null || !select.isSelected())
                        continue;
                    final int start = args.getInt("START_" + source, -1);
                    final int end = args.getInt("END_" + source, -1);
                    if (start == -1 || end == -1 || start == end)
                        continue;
                    s += end - start;
                }

                final String[] downloadUrls = new String[s];
                final long[] downloadSizes = new long[s];

                // The second pass copies each selected slice at pos, in sources order, so the
                // current source comes first. For example, slices 0/2 then 5/8 fill positions 0-1
                // with items 0-1 and positions 2-4 with items 5-7.
                int pos = 0;
                for (final String source : sources) {
                    final FrameLayout select = switches.get(source);
                    if (select == null || !select.isSelected())
                        continue;
                    final int start = args.getInt("START_" + source, -1);
                    final int end = args.getInt("END_" + source, -1);
                    final int n = end - start;
                    if (n <= 0 || start == -1 || end == -1)
                        continue;
                    System.arraycopy(urls, start, downloadUrls, pos, n);
                    System.arraycopy(sizes, start, downloadSizes, pos, n);
                    pos += n;
                }

                // This replaces the full lists in the arguments bundle itself, so this fragment's
                // arguments now hold the filtered arrays as well.
                bundle.putStringArray("URLS", downloadUrls);
                bundle.putLongArray("SIZES", downloadSizes);

                final String[] mapUrls = args.getStringArray("MAP_URLS");
                assert mapUrls != null;
                final long[] mapSizes = args.getLongArray("MAP_SIZES");
                assert mapSizes != null;
                final int[] mapVersions = args.getIntArray("MAP_VERSIONS");
                assert mapVersions != null;

                // Map arrays are filtered the same way: one entry per selected source that has a
                // MAP_ index, with URL, size and version kept at the same position.
                s = 0;
                for (final String source : sources) {
                    final FrameLayout select = switches.get(source);
                    if (select == null || !select.isSelected())
                        continue;
                    final int map = args.getInt("MAP_" + source, -1);
                    if (map != -1)
                        ++s;
                }

                final String[] downloadMapUrls = new String[s];
                final long[] downloadMapSizes = new long[s];
                final int[] downloadMapVersions = new int[s];

                pos = 0;
                for (final String source : sources) {
                    final FrameLayout select = switches.get(source);
                    if (select == null || !select.isSelected())
                        continue;
                    final int map = args.getInt("MAP_" + source, -1);
                    if (map == -1)
                        continue;
                    downloadMapUrls[pos] = mapUrls[map];
                    downloadMapSizes[pos] = mapSizes[map];
                    downloadMapVersions[pos++] = mapVersions[map];
                }

                bundle.putStringArray("MAP_URLS", downloadMapUrls);
                bundle.putLongArray("MAP_SIZES", downloadMapSizes);
                bundle.putIntArray("MAP_VERSIONS", downloadMapVersions);

                final DownloadingFragment downloading = new DownloadingFragment();
                // The filtered bundle is passed on as is; the downloading dialog shows under the
                // same DOWNLOADING_DIALOG tag that DownloadFragment uses.
                downloading.setArguments(bundle);
                downloading.show(getFragmentManager(), "DOWNLOADING_DIALOG");
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // As in DownloadFragment, back and outside touches are blocked, so only cancel or ok close
        // this dialog.
        setCancelable(false);
        return dialog;
    }
}
