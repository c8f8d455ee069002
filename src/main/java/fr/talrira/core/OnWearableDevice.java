/*
 * Declares no members, so it serves only as a marker type.
 */
package fr.talrira.core;

public interface OnWearableDevice {}
