/*
 * Layout that shows, in its child text2, the name of the route that owns the currently selected
 * route section, and hides that child when no section is selected. While attached it is registered
 * on Events.DATA so each section-change event refreshes the label. In the layout editor neither
 * registration nor lookup happens.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Selection;
import fr.talrira.core.types.Route;
import fr.talrira.ui.R;

public class RouteSelectorLinearLayout extends AttachDetachLinearLayout {

    public RouteSelectorLinearLayout(@NotNull final Context context) {
        super(context);
    }

    public RouteSelectorLinearLayout(@NotNull final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RouteSelectorLinearLayout(@NotNull final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttached() {
        if (!isInEditMode()) {
            Events.DATA.register(this);
            // Reads the current selection right away, because changes made while detached were not
            // received.
            onSectionChanged(Selection.MANAGER.getRouteSection());
        }
    }

    @Override
    protected void onDetached() {
        if (!isInEditMode()) {
            Events.DATA.unregister(this);
        }
    }

    private void onSectionChanged(final Route.Section section) {
        // The layout must contain a TextView with id text2.
        final TextView selection = (TextView) findViewById(R.id.text2);
        assert selection != null;
        if (section == null) {
            selection.setVisibility(GONE);
        }
        else {
            selection.setText(section.getParentRoute().getName());
            selection.setVisibility(VISIBLE);
        }
    }

    public void onEventMainThread(@NotNull final Selection.SelectedSectionChangeEvent event) {
        // The event's contents are not used; the current section is read again from
        // Selection.MANAGER.
        onSectionChanged(Selection.MANAGER.getRouteSection());
    }
}
