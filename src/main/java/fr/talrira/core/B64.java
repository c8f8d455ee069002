/*
 * Wraps Android's Base64 codec with one fixed flag set per constant: NORMAL emits a single
 * unbroken line, and URL_SAFE also uses - and _ in place of + and /. String input and output pass
 * through the platform default charset.
 */
package fr.talrira.core;

import android.util.Base64;
import android.util.Log;

import org.jetbrains.annotations.NotNull;

public enum B64 {
	
	NORMAL(Base64.NO_WRAP), URL_SAFE(Base64.NO_WRAP | Base64.URL_SAFE);
	
	private final int flags;
	
	private B64(int flags) {
		this.flags = flags;
	}
	
	public @NotNull String encode(@NotNull String source) {
		return Base64.encodeToString(source.getBytes(), flags);
	}
	
	public @NotNull String encode(@NotNull byte[] bytes) {
		return Base64.encodeToString(bytes, flags);
	}
			
	public @NotNull String decode(@NotNull String b64) {
		Log.i("B64", "flags="+flags+"  "+b64);
		return new String(Base64.decode(b64.getBytes(), flags));
	}
	
	public @NotNull byte[] decodeToBytes(@NotNull String b64) {
		return Base64.decode(b64.getBytes(), flags);
	}
	
}
