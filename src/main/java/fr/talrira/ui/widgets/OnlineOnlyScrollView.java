/*
 * Scroll view that is hidden while connectivity is lost and shown again when it returns, reacting
 * only to events received while attached. Unlike the other online widgets, it does not check the
 * current connection on attach. Until the first event arrives, it keeps whatever visibility its
 * layout gave it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;

public class OnlineOnlyScrollView extends AttachDetachScrollView {

    public OnlineOnlyScrollView(final @NotNull Context context) {
        super(context);
    }

    public OnlineOnlyScrollView(final @NotNull Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineOnlyScrollView(final @NotNull Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttached() {
        // Registration is the only attach-time step; the visibility is not synced to the current
        // connection here.
        Events.MAIN.register(this);
    }

    @Override
    protected void onDetached() {
        Events.MAIN.unregister(this);
    }

    /***************************************************************************************************/
    /* CONNECTIVITY                                                                                    */
    /***************************************************************************************************/

    public void onEventMainThread(final @NotNull ConnectivityReceiver.ConnectivityLostEvent event) {
        setVisibility(View.GONE);
    }

    public void onEventMainThread(final @NotNull ConnectivityReceiver.ConnectivityRestoredEvent evt) {
        setVisibility(View.VISIBLE);
    }

}
