/*
 * Frame layout whose enabled state tracks network connectivity while it is attached to a window.
 * On attach it registers with the Events.MAIN bus and takes the current connection state. After
 * that, the lost and restored connectivity events switch it off and on. Disabling also dims it to
 * half opacity.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

public class OnlineFrameLayout extends AttachDetachFrameLayout {
    public OnlineFrameLayout(final @NotNull Context context) {
        super(context);
    }

    public OnlineFrameLayout(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineFrameLayout(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttached() {
        Events.MAIN.register(this);
        // The layout-editor preview skips the real connectivity check.
        if (!isInEditMode()) {
            setEnabled(ConnectivityReceiver.Connectivity.MANAGER.isConnected());
        }
    }

    @Override
    protected void onDetached() {
        // Unregistering on detach keeps the bus from holding and updating a view that is no longer
        // on screen.
        Events.MAIN.unregister(this);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1.0f : 0.5f);
    }

    /***************************************************************************************************/
    /* CONNECTIVITY                                                                                    */
    /***************************************************************************************************/

    public void onEventMainThread(final @NotNull ConnectivityReceiver.ConnectivityLostEvent event) {
        setEnabled(false);
    }

    public void onEventMainThread(final @NotNull ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        setEnabled(true);
    }

}
