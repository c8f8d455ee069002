/*
 * Asks for confirmation in a small dialog. OK posts a SocialStatusChangeEvent on Events.MAIN with
 * true as its first value, copying the current share-location flag and status so only that first
 * value changes. Cancel just dismisses, and the content text comes from the chat_visibility
 * string.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.SocialStatus;
import fr.talrira.ui.R;

public class ChatVisibleFragment extends DialogFragment {

	public final static String TAG = "CHAT_VISIBLE_DIALOG";
	
	/**
	 * Public no-argument constructor for framework recreation; the style must be set before the
	 * dialog is created.
	 */
	public ChatVisibleFragment() {
        /*
	     * Set the style of the fragment.
	     * An ordinary fragment works just fine, but this allows us
	     * to provide our own Dialog style.
	     */
	    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Exit);
	}
	
	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
		final Context context = inflater.getContext();
		// When the inflater's context is a ContextWrapper rather than an Activity, a new inflater
		// is built from its base context; any other non-Activity context throws.
		if (!(context instanceof Activity)) {
			if (context instanceof ContextWrapper) {
				inflater = LayoutInflater.from((Activity)(((ContextWrapper)context).getBaseContext()));
			} else {
				throw new RuntimeException("Could not get activity context.");
			}
		}
		
		final View viewGroup = inflater.inflate(R.layout.fragment_chat_visible, container, false);
		assert viewGroup != null;

		View cancel, ok;
		cancel = viewGroup.findViewById(R.id.cancel);
		assert cancel != null;
		ok = viewGroup.findViewById(R.id.ok);
		assert ok != null;
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NotNull View v) {
				ChatVisibleFragment.this.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NotNull View v) {
				// Reads the social status at tap time rather than at creation, so the event
				// carries the values current when OK is pressed.
				final SocialStatus socialStatus = SocialStatus.Data.MANAGER.get();
				Events.MAIN.post(new SocialStatus.SocialStatusChangeEvent(true, socialStatus.isShareLocation(), socialStatus.getStatus()));
				ChatVisibleFragment.this.dismiss();
			}
		});
	
		final TextView textView = (TextView) viewGroup.findViewById(R.id.textContent);
		textView.setText(getString(R.string.chat_visibility));
		
		return viewGroup;
	}
	
	/*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Use the default Dialog creation from the parent class.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Make sure this dialog can be
        // canceled by a touch outside
        dialog.setCanceledOnTouchOutside(true);
        // The back key cancels too, alongside the outside touch.
        dialog.setCancelable(true);
        return dialog;
    }

}
