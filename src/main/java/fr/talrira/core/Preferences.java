/*
 * Names shared-preference keys; each key string equals its constant name, and GMS uses the four
 * GCM keys for its stored registration.
 */
package fr.talrira.core;

import org.jetbrains.annotations.NotNull;

public enum Preferences {
	
	LOCALE("LOCALE"),					
	GCM_REGISTRATION_INCREMENTAL("GCM_REGISTRATION_INCREMENTAL"),
	GCM_REGISTRATION_VERSION("GCM_REGISTRATION_VERSION"),
	GCM_REGISTRATION_TIME("GCM_REGISTRATION_TIME"),
	GCM_REGISTRATION_ID("GCM_REGISTRATION_ID"),
	TESTING("TESTING");
	
	Preferences(@NotNull String key) {
		this.key = key;
	}
	
	public final String key;
	
}
