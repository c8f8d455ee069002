/*
 * Base activity that applies the chosen locale before the framework builds the activity, and
 * passes window focus changes on to registered listeners. On recreation onCreate reads the locale
 * code from the saved state. On first creation it reads the stored preference, falling back to the
 * supported native or fallback code. The code goes to updateLocale before super.onCreate.
 * updateLocale keeps the applied locale in mLocale, and onSaveInstanceState writes it back under
 * "LOCALE" for the next recreation.
 */
package fr.talrira.ui.activities;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import fr.talrira.core.App;
import fr.talrira.core.Locales;
import fr.talrira.core.NotNull;
import fr.talrira.core.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class AbstractActivity extends FragmentActivity {

    public interface WindowFocusListener {

        void onWindowFocusChanged(boolean hasFocus);

    }

    /**
     * Listeners called by onWindowFocusChanged. Being a list, it keeps duplicates, and each remove
     * call drops only the first match.
     */
    private Collection<WindowFocusListener> mListeners = new ArrayList<>();

    private Locale mLocale;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String code;
        if (savedInstanceState != null) {
            code = savedInstanceState.getString("LOCALE");
        } else {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            code = pref.getString(Preferences.LOCALE.key, App.Languages.SUPPORTED.getNativeOrFallbackCode());
        }
        // The locale must be set before super.onCreate, so that resources loaded while the
        // activity is created already use the new configuration.
        updateLocale(code);
        super.onCreate(savedInstanceState);
    }

    public void addWindowFocusListener(@NotNull WindowFocusListener listener) {
        mListeners.add(listener);
    }

    public void removeWindowFocusListener(@NotNull WindowFocusListener listener) {
        mListeners.remove(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The order is mirrored. On gaining focus the framework is told first and the listeners
        // after. On losing focus the listeners are told first and the framework last.
        if (hasFocus) {
            super.onWindowFocusChanged(true);
            // Walking over an array copy lets a listener add or remove listeners from inside its
            // own callback without breaking the iteration.
            for (WindowFocusListener listener : mListeners.toArray(new WindowFocusListener[mListeners.size()])) {
                listener.onWindowFocusChanged(true);
            }
        } else {
            for (WindowFocusListener listener : mListeners.toArray(new WindowFocusListener[mListeners.size()])) {
                // Listeners are notified of the focus loss.
                listener.onWindowFocusChanged(false);
            }
            super.onWindowFocusChanged(false);
        }
    }

    /**
     * Returns true when the code differs from Locales.toCode(), or when no locale was recorded
     * yet. Returns false when nothing changes. Only the first case touches the configuration, the
     * default Locale and the stored preference.
     */
    protected boolean updateLocale(@NotNull String code) {
        final boolean applied;
        if (! code.equals( Locales.toCode() )) {
            final Locale locale = Locales.fromCode(code);
            Resources res = getBaseContext().getResources();
            // Change locale settings in the app.
            final Configuration conf = res.getConfiguration();
            conf.locale = locale;
            Locale.setDefault(locale);
            mLocale = locale;
            res.updateConfiguration(conf, res.getDisplayMetrics());
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            assert pref != null;
            pref.edit().putString(Preferences.LOCALE.key, code).apply();
            applied = true;
        } else if (mLocale == null) {
            mLocale = Locales.fromCode(code);
            applied = true;
        } else {
            applied = false;
        }
        return applied;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by onCreate, so a recreated activity keeps this locale instead of reading the
        // preference again.
        outState.putString("LOCALE", Locales.toCode(mLocale));
    }
}
