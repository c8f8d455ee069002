package com.uncopt.android.widget.listadapterview;

/**
 * Listener for views that must react when their underlying adapter changes.
 */
public interface AdapterChangeListener {
	/**
	 * Indicates the underlying adapter has changed
	 */
	public void adapterChanged();
}
