/*
 * Turns raw bytes into text using the platform default charset.
 */
package fr.talrira.core;

import org.jetbrains.annotations.NotNull;

public enum Debug {
	HELPER;
	
	@SuppressWarnings("deprecation")
	public @NotNull String string(@NotNull byte[] bytes)  {
        return new String(bytes);
	}	
	
}
