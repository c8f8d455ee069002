/*
 * Keeps an account header in step with the login state. While attached, it listens on the main
 * event bus and asks the connection manager to check the session. Each event then updates this
 * layout's text and the sibling button and image.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.ui.R;

public class AccountLinearLayout extends AttachDetachLinearLayout {

	public AccountLinearLayout(@NotNull Context context) {
		super(context);
	}

	public AccountLinearLayout(@NotNull Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountLinearLayout(@NotNull Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttached() {
		// In the layout editor (edit mode) nothing is registered or checked.
		if (!isInEditMode()) {
			Events.MAIN.register(this);
			Account.Connection.MANAGER.check();
		}
	}

	@Override
	protected void onDetached() {
		// Unregistering on detach stops events from reaching a view that is no longer shown.
		if (!isInEditMode()) {
			Events.MAIN.unregister(this);
		}
	}

	public void onEventMainThread(@SuppressWarnings({"UnusedParameters", "RedundantCast"}) @NotNull Account.DisconnectionEvent event) {
		TextView tv = (TextView) findViewById(R.id.text);
		assert tv != null;
		tv.setText(R.string.account_login);
		// The button and the image are siblings found through the parent view, not children of
		// this layout.
		View parent = (View) getParent();
		assert parent != null;
		View button = parent.findViewById(R.id.button);
		assert button != null;
		button.setVisibility(View.GONE);
		View parent_2 = (View) getParent();
		RequestFixedWidthImageView icon = (RequestFixedWidthImageView) parent_2.findViewById(R.id.image);
		assert icon != null;
		icon.setColorFilter(0xFFFFFFFF);
		icon.setImageResource(R.drawable.ic_account);
	}

	@SuppressWarnings("RedundantCast")
	public void onEventMainThread(@NotNull Account.UserUpdateEvent event) {
		TextView tv = (TextView) findViewById(R.id.text);
		assert tv != null;
		// Whitespace inside each name becomes a non-breaking space, so a line can break only at
		// the single space between first and last name.
		tv.setText((event.user.firstname.replaceAll("\\s",  "\u00A0") + " " + event.user.lastname.replaceAll("\\s",  "\u00A0")));
		View parent = (View) getParent();
		assert parent != null;
		View button = parent.findViewById(R.id.button);
		assert button != null;
		button.setVisibility(View.VISIBLE);
		View parent_2 = (View) getParent();
		RequestFixedWidthImageView icon = (RequestFixedWidthImageView) parent_2.findViewById(R.id.image);
		assert icon != null;
		String avatar = event.user.avatar;
		// A non-empty avatar is loaded asynchronously with the tint removed; an empty one shows
		// the default icon tinted white, as after a disconnection.
		if(avatar.length() > 0) {
			icon.setColorFilter(null);
			if(avatar.isEmpty()) {
				icon.setImageResource(R.drawable.ic_account);
			} else {
				icon.setBitmapAsync(avatar,  false);
			}
		} else {
			icon.setColorFilter(0xFFFFFFFF);
			icon.setImageResource(R.drawable.ic_account);
		}

	}

}
