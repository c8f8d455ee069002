/*
 * Image view shown only while the device is online. On attach it registers with Events.MAIN and
 * takes its visibility from the current connection state. The two onEventMainThread handlers then
 * hide it when the connection is lost and show it when it returns, until detach unregisters it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

public class VisibleOnlineImageView extends AttachDetachImageView {

	public VisibleOnlineImageView(@NotNull final Context context) {
		super(context);
	}

	public VisibleOnlineImageView(@NotNull final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public VisibleOnlineImageView(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Attach
	 */

	@Override
	protected void onAttached() {
		super.onAttached();
		Events.MAIN.register(this);
		// In edit mode the connectivity check is skipped, so the view keeps its declared
		// visibility.
		if (!isInEditMode()) {
			setVisibility(ConnectivityReceiver.Connectivity.MANAGER.isConnected() ? VISIBLE : GONE);
		}
	}

	@Override
	protected void onDetached() {
		Events.MAIN.unregister(this);
		super.onDetached();
	}

	/**
	 * Connectivity
	 */

	public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityLostEvent event) {
		setVisibility(GONE);
	}

	public void onEventMainThread(@NotNull final ConnectivityReceiver.ConnectivityRestoredEvent evt) {
		setVisibility(VISIBLE);
	}

}
