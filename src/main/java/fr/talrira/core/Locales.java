/*
 * Converts between language codes and Locale objects, and lists the languages that have a flag
 * drawable. A code is the bare language part of a Locale, without any country.
 */
package fr.talrira.core;

import org.jetbrains.annotations.NotNull;

import java.util.Locale;

public class Locales {
	
	public static @NotNull String getDefaultCode() {
		// Delegates to the fallback code of App's supported languages.
		return App.Languages.SUPPORTED.getFallbackCode();
	}

	public static @NotNull Locale fromCode(@NotNull String languageCode) {
		// French, English, German and Italian return the shared Locale constants; any other code,
		// even an unknown one, yields a new Locale built from it.
		if (Locale.FRENCH.getLanguage().equals(languageCode)) {
			return Locale.FRENCH;
		} else if (Locale.ENGLISH.getLanguage().equals(languageCode)) {
			return Locale.ENGLISH;	
		} else if (Locale.GERMAN.getLanguage().equals(languageCode)) {
			return Locale.GERMAN;	
		} else if (Locale.ITALIAN.getLanguage().equals(languageCode)) {
			return Locale.ITALIAN;	
		} else {
			return new Locale(languageCode);
		}
	}
	
	public static @NotNull String toCode(@NotNull Locale locale) {
		return locale.getLanguage();
	}
	
	public static @NotNull String toCode() {
		// Uses the JVM default locale, so a French default gives "fr".
		return toCode(Locale.getDefault());
	}

	public static enum Languages {
		
		AR(R.drawable.flag_ar), BG(R.drawable.flag_bg), CA(R.drawable.flag_ca), CS(R.drawable.flag_cs), DA(R.drawable.flag_da), DE(R.drawable.flag_de), EL(R.drawable.flag_el), EN(R.drawable.flag_en), ES(R.drawable.flag_es), EU(R.drawable.flag_eu), FI(R.drawable.flag_fi), FR(R.drawable.flag_fr), HR(R.drawable.flag_hr), HU(R.drawable.flag_hu), ID(R.drawable.flag_id), IS(R.drawable.flag_is), IT(R.drawable.flag_it), JA(R.drawable.flag_ja), KO(R.drawable.flag_ko), NL(R.drawable.flag_nl), NO(R.drawable.flag_no), OCI(R.drawable.flag_oci), PL(R.drawable.flag_pl), PT(R.drawable.flag_pt), RO(R.drawable.flag_ro), RU(R.drawable.flag_ru), SK(R.drawable.flag_sk), TH(R.drawable.flag_th), TR(R.drawable.flag_tr), ZH(R.drawable.flag_zh);
		
		private Languages(int drawableRes) {
			this.drawableRes = drawableRes;
		}
		
		public final int drawableRes;
		
		/**
		 * Matches the constant name ignoring case, so "fr" and "FR" both give FR and "oci" gives
		 * OCI; returns null when nothing matches.
		 */
		public static Languages fromCode(@NotNull String languageCode) {
			for(Languages l : Languages.values()) {
				if (l.name().equalsIgnoreCase(languageCode)) {
					return l;
				}
			}
			return null;
		}
	}
	
}
