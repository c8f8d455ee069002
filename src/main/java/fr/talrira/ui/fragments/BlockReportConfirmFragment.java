/*
 * Asks the user to confirm blocking someone. It shows a message given through setMessage and two
 * buttons: block calls the listener's blockUser and then dismisses, while cancel only dismisses.
 * The listener comes from setListener or, when none was set, from a serializable "LISTENER"
 * argument read in onCreate.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

public class BlockReportConfirmFragment extends DialogFragment {

    @NotNull public static final String TAG = "BLOCK_REPORT_FRAGMENT";
    
    private BlockReportListener mListener = null;

    /**
     * Set with setMessage before the view is built; onCreateView reads it once.
     */
    private String mMessage;

    public BlockReportConfirmFragment() {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_BlockReport);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // A listener given through setListener wins over the argument, which is read only when no
        // listener is set.
        if (mListener == null && args != null) {
            mListener = (BlockReportListener) args.getSerializable("LISTENER");
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {

        // Local resources
        LayoutInflater layoutInflater;
        final Context context = inflater.getContext();
        if(context instanceof Activity) {
            layoutInflater = inflater;
        } else if (context instanceof ContextWrapper) {
            // For a wrapped context, the base context is cast to Activity to get an inflater; any
            // other base fails the cast.
            final Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
            layoutInflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        // Load layout
        final View v = layoutInflater.inflate(R.layout.fragment_block_report, container, false); assert v != null;

        final TextView vMessage = (TextView) v.findViewById(R.id.message_container);
        vMessage.setText(mMessage);

        final TextView vBlockButton = (TextView) v.findViewById(R.id.block);
        vBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the dialog is dismissed.
                mListener.blockUser();
                BlockReportConfirmFragment.this.dismiss();
            }
        });

        final TextView vCancelButton = (TextView) v.findViewById(R.id.cancel);
        vCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockReportConfirmFragment.this.dismiss();
            }
        });

        // Return the layout
        return v;
    }

    public void setListener(BlockReportListener listener) {
        mListener = listener;
    }

    public void setMessage(String str) {
        mMessage = str;
    }

    public interface BlockReportListener {
        public void blockUser();
    }
}
