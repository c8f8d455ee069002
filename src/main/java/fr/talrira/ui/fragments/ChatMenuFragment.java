/*
 * Shows a list dialog for the chat partner, forwarding the choice to a BlockReportListener. A
 * blacklisted person gets the unblock list, anyone else the block/report list. setOverview and
 * setListener must both be called before show, since onCreateDialog reads both.
 */
package fr.talrira.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fr.talrira.core.types.Person;
import fr.talrira.ui.R;

public class ChatMenuFragment extends DialogFragment {
	
	public final static String TAG = "CHAT_MENU_FRAGMENT";

	public interface BlockReportListener {
		void blockUser(boolean report);
		void unBlockUser();
	}
	
	private BlockReportListener mListener;
	private Person.Overview mOverview;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (mOverview.isBlacklisted()) {
			builder.setItems(R.array.unblock_report_states, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only index 0 unblocks; every choice closes the dialog.
					if (which == 0) {
						mListener.unBlockUser();
					}
					ChatMenuFragment.this.dismiss();
				}
			});
		} else {
			builder.setItems(R.array.block_report_states, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 blocks, index 1 blocks and reports; higher indexes only close the
					// dialog.
					if (which < 2) {
						mListener.blockUser(which == 1);
					}
					ChatMenuFragment.this.dismiss();
				}
			});
		}
		return builder.create();
	}

	public void setOverview(Person.Overview overview) {
		mOverview = overview;
	}

	public void setListener(BlockReportListener listener) {
		mListener = listener;
	}

}
