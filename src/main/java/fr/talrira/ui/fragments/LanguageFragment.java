/*
 * Shows a dialog listing the supported application languages other than the current default one,
 * and restarts the main screen in the language the user picks. onCreateView inflates the layout
 * through an activity-backed inflater. It then handles each of seven fixed language rows: a row
 * either gets a label and a click handler that calls setLocale, or it is hidden. setLocale stores
 * the chosen code in the default shared preferences, finishes the hosting activity and starts
 * MainActivity. Cancel, a tap outside the dialog or the back key dismiss it without changing
 * anything.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;
import fr.talrira.core.Preferences;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.util.Locale;

/**
 * This fragment lets the user choose a language for the application.
 */
public class LanguageFragment extends DialogFragment {

    /**
     * Language dialog tag.
     */
    public static final String TAG = "LANGUAGE_DIALOG";

    /**
     * Construct a new LanguageFragment.
     */
    public LanguageFragment() {
        // The style is set in the constructor so it is already in place when onCreateDialog builds
        // the dialog. It removes the title bar and applies the language dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Language);
    }

    @Override
    public View onCreateView(@NotNull final LayoutInflater inflater,
            @NotNull final ViewGroup container, final Bundle savedInstanceState) {
        // The layout must be inflated through an inflater tied to an Activity. If the given
        // context is a ContextWrapper rather than an Activity, its base context is cast to
        // Activity and a new inflater is made from it. Any other context type throws.
        final Context context = inflater.getContext();
        final LayoutInflater activityInflater;
        if (context instanceof Activity) {
            activityInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            final Activity activity = (Activity)(((ContextWrapper)(context)).getBaseContext());
            activityInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }
        // attachToRoot is false so the view comes back unattached, as onCreateView must return it;
        // the fragment manager adds it to the container.
        final View rootView = activityInflater.inflate(
                R.layout.fragment_language, container, false);
        assert rootView != null;

        final App.Languages langs = App.Languages.SUPPORTED;
        // cur is the language code of the JVM default locale, for example "fr" on a French device.
        // It is compared with each row's code below so that the language already in use is not
        // offered.
        final String cur = Locales.toCode(Locale.getDefault());

        // French.
        final View frenchView = rootView.findViewById(R.id.french);
        assert frenchView != null;
        // A row is shown only when its code is in the supported set and differs from cur. For
        // example, with cur "fr" the French row is hidden while a supported English row stays
        // visible. Hidden rows use GONE so they take no space in the list.
        if(langs.contains("fr") && !"fr".equals(cur)) {
            final TextView textView = (TextView)(frenchView.findViewById(R.id.french_label));
            assert textView != null;
            // The label is the language's name as rendered in the current default locale, with its
            // first character upper-cased. For example, "français" becomes "Français".
            textView.setText(capitalize(Locale.FRENCH.getDisplayLanguage()));
            frenchView.setVisibility(View.VISIBLE);
            frenchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("fr");
                }
            });
        } else {
            frenchView.setVisibility(View.GONE);
        }

        // English.
        final View englishView = rootView.findViewById(R.id.english);
        assert englishView != null;
        if(langs.contains("en") && !"en".equals(cur)) {
            final TextView textView = (TextView)(englishView.findViewById(R.id.english_label));
            assert textView != null;
            textView.setText(capitalize(Locale.ENGLISH.getDisplayLanguage()));
            englishView.setVisibility(View.VISIBLE);
            englishView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("en");
                }
            });
        } else {
            englishView.setVisibility(View.GONE);
        }

        // Spanish.
        final View spanishView = rootView.findViewById(R.id.spanish);
        assert spanishView != null;
        if(langs.contains("es") && !"es".equals(cur)) {
            final TextView textView = (TextView)(spanishView.findViewById(R.id.spanish_label));
            assert textView != null;
            // Spanish, Dutch and Portuguese have no Locale constant, so their locales are built
            // from the code by Locales.fromCode. The same pattern repeats for Dutch and Portuguese
            // below.
            textView.setText(capitalize(Locales.fromCode("es").getDisplayLanguage()));
            spanishView.setVisibility(View.VISIBLE);
            spanishView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("es");
                }
            });
        } else {
            spanishView.setVisibility(View.GONE);
        }

        // German.
        final View germanView = rootView.findViewById(R.id.german);
        assert germanView != null;
        if(langs.contains("de") && !"de".equals(cur)) {
            final TextView textView = (TextView)(germanView.findViewById(R.id.german_label));
            assert textView != null;
            textView.setText(capitalize(Locale.GERMAN.getDisplayLanguage()));
            germanView.setVisibility(View.VISIBLE);
            germanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("de");
                }
            });
        } else {
            germanView.setVisibility(View.GONE);
        }

        // Dutch.
        final View dutchView = rootView.findViewById(R.id.dutch);
        assert dutchView != null;
        if(langs.contains("nl") && !"nl".equals(cur)) {
            final TextView textView = (TextView)(dutchView.findViewById(R.id.dutch_label));
            assert textView != null;
            textView.setText(capitalize(Locales.fromCode("nl").getDisplayLanguage()));
            dutchView.setVisibility(View.VISIBLE);
            dutchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("nl");
                }
            });
        } else {
            dutchView.setVisibility(View.GONE);
        }

        // Italian.
        final View italianView = rootView.findViewById(R.id.italian);
        assert italianView != null;
        if(langs.contains("it") && !"it".equals(cur)) {
            final TextView textView = (TextView)(italianView.findViewById(R.id.italian_label));
            assert textView != null;
            textView.setText(capitalize(Locale.ITALIAN.getDisplayLanguage()));
            italianView.setVisibility(View.VISIBLE);
            italianView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("it");
                }
            });
        } else {
            italianView.setVisibility(View.GONE);
        }

        // Portuguese.
        final View portugueseView = rootView.findViewById(R.id.portuguese);
        assert portugueseView != null;
        if(langs.contains("pt") && !"pt".equals(cur)) {
            final TextView textView = (TextView)(portugueseView.findViewById(R.id.portuguese_label));
            assert textView != null;
            textView.setText(capitalize(Locales.fromCode("pt").getDisplayLanguage()));
            portugueseView.setVisibility(View.VISIBLE);
            portugueseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull final View v) {
                    setLocale("pt");
                }
            });
        } else {
            portugueseView.setVisibility(View.GONE);
        }

        // Cancel should hide the dialog.
        final View cancelButton = rootView.findViewById(R.id.cancel);
        assert cancelButton != null;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull final View v) {
                dismiss();
            }
        });

        // Every row has either a handler or GONE visibility at this point, so no row can be
        // visible yet do nothing when clicked.
        return rootView;
    }

    /**
     * Change the application language and reload the application.
     * @param code The language code.
     */
    private void setLocale(@NotNull final String code) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        assert prefs != null;
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background. The MainActivity started below therefore reads the new code from the same
        // default preferences.
        prefs.edit().putString(Preferences.LOCALE.key, code).apply();

        final Activity activity = getActivity();
        assert activity != null;
        // Finishing this activity and starting a fresh MainActivity rebuilds the UI from scratch.
        // As a result, the screen built under the old language is not left in the back stack.
        activity.finish();
        startActivity(new Intent(activity, MainActivity.class));
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both flags are set so that a tap outside the dialog or the back key closes it, the same
        // way the Cancel button does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @NotNull
    private static String capitalize(@NotNull final String str) {
        // An empty name is returned unchanged, because substring(0, 1) would throw on it.
        if (str.length() == 0) {
            return str;
        }
        // Only the first character is upper-cased, using the default locale, and the rest of the
        // name is kept as it is.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
