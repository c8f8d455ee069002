/*
 * Dialog for getting a picture from the camera or a gallery, read fully into memory. A camera tap
 * creates a target file under DCIM/Camera, remembers its path in mFilePath and starts the capture.
 * A gallery tap asks for JPEG content. onActivityResult reads either the file or the content URI,
 * then posts the event and dismisses the dialog. The path is saved and restored with the instance
 * state because the fragment can be recreated while the camera is open.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.SelectPictureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialog for choosing a picture, taken with the camera or a JPEG picked in a gallery. The bytes are
 * posted on MAIN as a SelectPictureEvent tagged with the REQUEST_ID argument (0 when absent), and
 * the dialog is then dismissed.
 */
public class SelectPictureFragment extends DialogFragment {
    /**
     * These codes mark this fragment's own requests in onActivityResult; any other code is passed
     * to the superclass.
     */
    private static final int CAMERA_REQUEST_CODE = 4343;
    private static final int GALLERY_REQUEST_CODE = 4344;

    /**
     * Same capture names as SubmitPictureFragment: IMG_yyyyMMdd_HHmmss.jpg.
     */
    private static final DateFormat IMAGE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Stays null until the camera button is tapped. It is restored from OUT_FILE_PATH in
     * onCreateView.
     */
    private String mFilePath = null;

    public SelectPictureFragment() {
        super();
        // The style is set in the constructor, before onCreateDialog runs, so the dialog is built
        // without a title bar.
        this.setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Picture);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAMERA_REQUEST_CODE && requestCode != GALLERY_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled capture or pick posts nothing and leaves the dialog open for another choice.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The camera wrote the full-size image to mFilePath (EXTRA_OUTPUT); the gallery
                // gives a content URI.
                final InputStream is = requestCode == CAMERA_REQUEST_CODE
                        ? new FileInputStream(mFilePath)
                        : getActivity().getContentResolver().openInputStream(data.getData());
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // Copies the input in 32 KB chunks and stops when read returns 0 or -1.
                    byte[] buffer = new byte[0x8000];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        bos.write(buffer, 0, length);
                    }
                } finally {
                    is.close();
                }
                final Bundle args = getArguments();
                // Missing arguments or a missing key both give 0.
                final int requestId = args == null ? 0 : args.getInt("REQUEST_ID");
                Events.MAIN.post(new SelectPictureActivity.SelectPictureEvent(requestId, bos.toByteArray()));
                // Reached only after a successful read. If reading fails, the error is logged and
                // the dialog stays open.
                dismiss();
            } catch (Exception e) {
                Log.e("TALRIRA", "Failed to get image data", e);
            }
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater0, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated with an Activity-backed inflater, as in SubmitPictureFragment.
        final Context context = inflater0.getContext();
        // An Activity context uses the given inflater. Any other ContextWrapper is unwrapped one
        // level to its base context. Anything else throws.
        final LayoutInflater inflater;
        if (context instanceof Activity) {
            inflater = inflater0;
        } else if (context instanceof ContextWrapper) {
            inflater = LayoutInflater.from(((ContextWrapper) context).getBaseContext());
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final View view = inflater.inflate(R.layout.fragment_select_picture, container, false);
        assert view != null;

        // Brings back the capture path saved by onSaveInstanceState, so a result that arrives
        // after recreation can still open the file.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString("OUT_FILE_PATH", null);
        }

        final View pictureWithCamera = view.findViewById(R.id.picture_with_camera);
        assert pictureWithCamera != null;
        pictureWithCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(@NotNull View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String imageFileName = "IMG_" + IMAGE_DATE_FORMAT.format(new Date()) + ".jpg";
                // The folder is created if it is missing. The result of mkdirs is ignored, so a
                // failure only shows when the camera or the FileInputStream cannot use the path.
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                f.mkdirs();
                File file = new File(f, imageFileName);
                // Saved in onSaveInstanceState, so onActivityResult finds it after a recreation.
                mFilePath = file.getAbsolutePath();
                // EXTRA_OUTPUT makes the camera write the full image to this file instead of
                // returning a small thumbnail in the result.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(file.toURI().toString()));
                try {
                    // If no app handles the intent, the exception is swallowed and the tap does
                    // nothing.
                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                } catch (Exception e) {
                    // Ignore.
                }
            }
        });

        final View pictureFromGallery = view.findViewById(R.id.picture_from_gallery);
        assert pictureFromGallery != null;
        pictureFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Only JPEG content is requested from the picker.
                intent.setType("image/jpeg");
                try {
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                } catch (Exception e) {
                    // Ignore.
                }
            }
        });

        final View cancelButton = view.findViewById(R.id.cancel);
        // The cancel view may be absent from the layout, unlike the two picture buttons, which are
        // asserted.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog or pressing back closes it without posting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a non-null path is written; when the key is absent, the restore in onCreateView
        // gives null.
        if (mFilePath != null) {
            savedInstanceState.putString("OUT_FILE_PATH", mFilePath);
        }
    }
}
