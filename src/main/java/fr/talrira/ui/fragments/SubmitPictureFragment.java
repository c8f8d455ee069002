/*
 * Lets the user attach a picture to an item and submit it with an author name. The picture comes
 * either from the camera or as a JPEG picked from a content provider. Each button starts another
 * activity, and onActivityResult then reads the whole image into mBytes through the growable
 * ArrayOutputStream, shows a preview and moves the ViewFlipper to its next child. For camera
 * shots, a MediaScannerConnection indexes the written file, and once the scan completes the
 * preview is replaced by the MediaStore micro thumbnail. The OK button submits only with a
 * non-blank name and non-empty bytes, and each dismissal finishes the hosting activity while it is
 * attached.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Version;
import fr.talrira.ui.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * State comes from the arguments on first creation and from the saved Bundle afterwards; mBytes
 * holds the picture that OK submits.
 */
public class SubmitPictureFragment extends DialogFragment {
    public static final String TAG = "NEW_PICTURE_DIALOG";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the two pickers apart by
     * them, so they must differ, and any other code is passed to the superclass.
     */
    private static final int CAMERA_REQUEST_CODE = 4343;
    private static final int GALLERY_REQUEST_CODE = 4344;

    private static final DateFormat IMAGE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Item id of the form source:rest; the part before the first ':' selects the dialog colours.
     */
    private String mItemFullId = null;
    private String mItemName = null;
    /**
     * Author name, kept in step with the text field on every edit and stored under USER_NAME only
     * on a successful submit.
     */
    private String mName = null;
    /**
     * Full encoded picture read from the camera file or the chosen content; null until a picture
     * has been read, which blocks OK.
     */
    private byte[] mBytes = null;
    /**
     * Absolute path the camera app is asked to write to; it is also what the media scanner
     * indexes, and it is saved across recreation.
     */
    private String mFilePath = null;
    /**
     * Created for each camera result; the scan starts only once the ScannerReadyEvent arrives.
     */
    private MediaScannerConnection mediaScannerConnection = null;

    public SubmitPictureFragment() {
        super();
        this.setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Picture);
    }

    /**
     * Marker event posted on Events.IMAGE when the scanner connects, so that scanFile is called
     * from onEventMainThread rather than from inside the scanner callback.
     */
    private static class ScannerReadyEvent implements Events.Event {
    }

    /**
     * Requests a scan of mFilePath, then unregisters, so each registration made in
     * onActivityResult handles a single event.
     */
    public void onEventMainThread(@NotNull ScannerReadyEvent event) {
        mediaScannerConnection.scanFile(mFilePath, null);
        Events.IMAGE.unregister(this);
    }

    @SuppressWarnings("SameParameterValue")
    public static Bitmap getThumbnail(ContentResolver cr, String path) {
        Bitmap bitmap = null;
        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));
            ca.close();
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } else if (ca != null) {
            ca.close();
        }
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Bitmap bitmap;
                        {
                            // The camera may return a small bitmap under the data extra. Either
                            // lookup may give null, and the preview is then left for the scan
                            // callback to fill.
                            Bundle extras = data == null ? null : data.getExtras();
                            bitmap = extras == null ? null : (Bitmap) extras.get("data");
                        }

                        final View view = SubmitPictureFragment.this.getView();
                        if (view != null) {
                            // Registered before connect, so the ScannerReadyEvent posted from
                            // onMediaScannerConnected has a receiver.
                            Events.IMAGE.register(SubmitPictureFragment.this);
                            mediaScannerConnection = new MediaScannerConnection(SubmitPictureFragment.this.getActivity(), new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {
                                    Events.IMAGE.post(new ScannerReadyEvent());
                                }

                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    final ImageView pictureImg = (ImageView) view.findViewById(R.id.picture_preview);

                                    // A null uri means the scan produced no MediaStore entry, and
                                    // the preview keeps whatever the camera bitmap set.
                                    if (uri == null) {
                                        Log.e("TALRIRA", "Failed to get image data from mediaScannerConnection");
                                    } else {
                                        // This thumbnail exists only after the scan has indexed
                                        // mFilePath, which is why the lookup waits for
                                        // onScanCompleted. The scanner calls back on its own
                                        // thread, so the view is updated on its thread.
                                        final Bitmap bitmap = getThumbnail(getActivity().getContentResolver(), mFilePath);
                                        pictureImg.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pictureImg.setImageBitmap(bitmap);
                                            }
                                        });
                                    }
                                }
                            });
                            mediaScannerConnection.connect();

                            {
                                File pictureFile = new File(mFilePath);
                                // The buffer starts at the file length. expand wants strictly more
                                // room than the data, so a final chunk that fills it exactly still
                                // causes one growth, which getBytesAndRecycle later trims: for a
                                // 100-byte file the last write reaches 100, which is not below
                                // 100.
                                ArrayOutputStream aos = new ArrayOutputStream((int) pictureFile.length());
                                final FileInputStream fis = new FileInputStream(mFilePath);
                                try {
                                    byte[] buffer = new byte[0x8000];
                                    int length;
                                    // read returns -1 at end of file, which ends the copy.
                                    while ((length = fis.read(buffer)) >= 0) {
                                        aos.write(buffer, 0, length);
                                    }
                                } finally {
                                    fis.close();
                                    aos.close();
                                }
                                mBytes = aos.getBytesAndRecycle();
                            }

                            ImageView pictureImg = (ImageView) view.findViewById(R.id.picture_preview);
                            assert pictureImg != null;
                            // Shows the camera's own bitmap at once when one was returned;
                            // onScanCompleted may later swap in the MediaStore thumbnail.
                            if (bitmap != null) {
                                pictureImg.setImageBitmap(bitmap);
                            }

                            ViewFlipper vf = (ViewFlipper) view.findViewById(R.id.picture_flipper);
                            assert vf != null;
                            // Reached only after the bytes were read, because an exception above
                            // jumps to the catch.
                            vf.showNext();
                        }
                    } catch (Exception e) {
                        Log.e("TALRIRA", "Failed to get image data", e);
                    }
                }
                break;
            }

            case GALLERY_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        final View view = SubmitPictureFragment.this.getView();
                        if (view != null) {
                            {
                                Bitmap bitmap = null;

                                final ContentResolver resolver = getActivity().getContentResolver();

                                // Open a stream on the file that is selected.
                                assert resolver != null;
                                // This descriptor only sizes the buffer. available() on its stream
                                // gives the initial capacity, and that stream is closed before a
                                // second stream, opened from the same Uri, does the copy.
                                final ParcelFileDescriptor inParcel = resolver.openFileDescriptor(data.getData(), "r");
                                assert inParcel != null;
                                final FileDescriptor fd = inParcel.getFileDescriptor();
                                final FileInputStream fis = new FileInputStream(fd);
                                final int size = fis.available();
                                fis.close();

                                final InputStream is = resolver.openInputStream(data.getData());
                                assert is != null;
                                final ArrayOutputStream aos = new ArrayOutputStream(size);
                                try {
                                    byte[] buffer = new byte[0x8000];
                                    int length;
                                    // The loop stops when read returns 0 or -1.
                                    while ((length = is.read(buffer)) > 0) {
                                        aos.write(buffer, 0, length);
                                    }
                                } finally {
                                    is.close();
                                    aos.close();
                                }

                                mBytes = aos.getBytesAndRecycle();

                                try {
                                    // A third stream is opened for metadata. A missing EXIF
                                    // thumbnail directory or a decode failure is logged here, and
                                    // bitmap stays null.
                                    Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(resolver.openInputStream(data.getData())), true);
                                    ExifThumbnailDirectory directory = metadata.getDirectory(ExifThumbnailDirectory.class);
                                    byte[] thumbnail = directory.getThumbnailData();
                                    bitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                                } catch (Exception e) {
                                    Log.e("TALRIRA", "Failed to get image thumbnail", e);
                                }

                                {
                                    ImageView pictureImg = (ImageView) view.findViewById(R.id.picture_preview);
                                    assert pictureImg != null;
                                    // Runs even when bitmap is null, which clears any earlier
                                    // preview.
                                    pictureImg.setImageBitmap(bitmap);
                                }
                            }

                            ViewFlipper vf = (ViewFlipper) view.findViewById(R.id.picture_flipper);
                            assert vf != null;
                            vf.showNext();
                        }
                    } catch (Exception e) {
                        Log.e("TALRIRA", "Failed to get image data", e);
                    }
                }

                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater0, @NotNull ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context must be the Activity or a ContextWrapper around it. In the
        // wrapped case the base context is cast to Activity and a new inflater is built from it;
        // any other context throws.
        Context context = inflater0.getContext();
        final Activity activity;
        final LayoutInflater inflater;
        if (context instanceof Activity) {
            activity = (Activity) context;
            inflater = inflater0;
        } else if (context instanceof ContextWrapper) {
            activity = (Activity) ((ContextWrapper) context).getBaseContext();
            inflater = LayoutInflater.from(activity);
        } else {
            throw new RuntimeException("Could not get activity context.");
        }

        final View view = inflater.inflate(R.layout.fragment_new_picture, container, false);
        assert view != null;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Saved state is used when present; on first creation the arguments must carry FULLID and
        // REFERENCE.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        mItemFullId = savedInstanceState.getString("FULLID");
        mItemName = savedInstanceState.getString("REFERENCE");
        // Without a saved name, the author defaults to the last submitted name in preferences, or
        // to an empty string.
        mName = savedInstanceState.getString("NAME", prefs.getString("USER_NAME", ""));
        mFilePath = savedInstanceState.getString("OUT_FILE_PATH", null);

        // For example, an id abc:42 gives source abc. An id without ':' makes indexOf return -1,
        // and substring then throws.
        final String source = mItemFullId.substring(0, mItemFullId.indexOf(':'));
        final int mainColor = App.Colors.MAIN.getColor(source);
        final int navFgColor = App.Colors.NAVIGATION_FOREGROUND.getColor(source);

        {
            final TextView barTitle = (TextView) view.findViewById(R.id.dialog_bar_title);
            assert barTitle != null;
            barTitle.setTextColor(navFgColor);
            barTitle.setText(R.string.my_picture);
        }

        final TextView nameEdit = (TextView) view.findViewById(R.id.picture_author);
        assert nameEdit != null;
        nameEdit.setText(mName);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NotNull CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(@NotNull CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NotNull Editable s) {
                // Every edit updates mName, which the OK handler checks. Resetting the background
                // while the field has focus removes the missing-field mark that OK may have set.
                mName = s.toString();
                if (nameEdit.hasFocus()) {
                    nameEdit.setBackgroundResource(0);
                }
            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NotNull View v, boolean hasFocus) {
                if (hasFocus) {
                    nameEdit.setBackgroundResource(0);
                }
            }
        });

        final View pictureWithCamera = view.findViewById(R.id.picture_with_camera);
        assert pictureWithCamera != null;

        final View pictureWithGallery = view.findViewById(R.id.picture_from_gallery);
        assert pictureWithGallery != null;

        pictureWithCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(@NotNull View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file name is IMG_, then the date-time pattern, then .jpg. The file sits in a
                // Camera folder under the public DCIM directory, created if absent.
                String imageFileName = "IMG_" + IMAGE_DATE_FORMAT.format(new Date()) + ".jpg";
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
                f.mkdirs();
                File file = new File(f, imageFileName);
                // Stored before the camera launches, so onActivityResult and onSaveInstanceState
                // know where the image is written.
                mFilePath = file.getAbsolutePath();
                Uri path = Uri.parse(file.toURI().toString());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
                // If the intent cannot be started, for example when no app handles it, the error
                // is swallowed and the dialog stays as it is.
                try {
                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                } catch (Exception e) {
                    // Ignore.
                }
            }
        });

        pictureWithGallery.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(@NotNull View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Only JPEG content is requested, which is what the EXIF thumbnail lookup in the
                // gallery branch reads.
                intent.setType("image/jpeg");
                try {
                    startActivityForResult(intent, GALLERY_REQUEST_CODE);
                } catch (Exception e) {
                    // Ignore.
                }
            }
        });

        final View cancelButton = view.findViewById(R.id.cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    dismiss();
                }
            });
        }

        final View backButton = view.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    dismiss();
                }
            });
        }

        {
            final View buttonOk = view.findViewById(R.id.ok);
            assert buttonOk != null;
            final Drawable background = buttonOk.getBackground();
            assert background != null;
            // Tints the OK background with the main colour of the item's source.
            background.setColorFilter(new PorterDuffColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP));
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // Both checks run before deciding, so the name field is marked even when the
                    // picture is also missing.
                    boolean close = true;
                    if (mName == null || mName.trim().length() == 0) {
                        close = false;
                        nameEdit.setBackgroundResource(R.drawable.required_but_missing);
                    }
                    if (mBytes == null || mBytes.length == 0) {
                        close = false;
                    }

                    if (close) {
                        // Only on a valid submit is the name remembered, the analytics event
                        // posted and the picture passed to Version.CURRENT.submitPicture.
                        prefs.edit().putString("USER_NAME", mName).apply();
                        App.Analytics.Tracker.postEvent(mItemFullId, mItemName, App.Analytics.Action.ADD_PHOTO);
                        Version.CURRENT.submitPicture(mItemFullId, mItemName, mName, mBytes);
                        Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_SHORT).show();
                        SubmitPictureFragment.this.dismiss();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside or pressing back dismisses, and onDismiss then finishes the activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle savedInstanceState) {
        // FULLID and REFERENCE are always written, while the path and name are written only when
        // set. A restore without NAME therefore falls back to the preferences value.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("FULLID", mItemFullId);
        savedInstanceState.putString("REFERENCE", mItemName);
        if (mFilePath != null) {
            savedInstanceState.putString("OUT_FILE_PATH", mFilePath);
        }
        if (mName != null) {
            savedInstanceState.putString("NAME", mName);
        }
    }

    @Override
    public void onDismiss(@NotNull DialogInterface dlgInterface) {
        super.onDismiss(dlgInterface);

        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Byte sink that grows in place, bounded by the heap that remains; getBytesAndRecycle hands
     * over the trimmed array and drops its own reference.
     */
    private static class ArrayOutputStream extends OutputStream {
        private int mCount;
        private byte[] mBytes;

        public ArrayOutputStream(int capacity) {
            this.mBytes = new byte[capacity];
        }

        @Override
        public void close() throws IOException {
            super.close();
        }

        /**
         * Returns true while mCount + n stays strictly below capacity. Otherwise it computes the
         * heap left as max − total + free, holds back 1 MiB, and when that still exceeds mCount +
         * n it allocates min(3 × (mCount + n), available) and copies the written bytes. Example:
         * capacity 100, mCount 90, n 10 gives 100, which is not below 100, so the buffer grows to
         * 300 if memory allows. Returns false when memory is short or the allocation throws
         * OutOfMemoryError.
         */
        private boolean expand(int n) {
            if (this.mCount + n < this.mBytes.length) {
                return true;
            } else {
                boolean hasExpanded = false;
                final Runtime runtime = Runtime.getRuntime();
                final long maxMemory = runtime.maxMemory();
                final long freeMemory = runtime.freeMemory();
                final long totalMemory = runtime.totalMemory();
                final long leftMemory = (maxMemory - totalMemory) + freeMemory;
                // Keep 1 MiB of headroom.
                long maxAvailable = leftMemory - 0x100000;
                if (maxAvailable > this.mCount + n) {
                    try {
                        final long expectedSize = (this.mCount + n) * 3;
                        final long newSize = Math.min(expectedSize, maxAvailable);
                        final byte[] newArray = new byte[(int) newSize];
                        System.arraycopy(this.mBytes, 0, newArray, 0, this.mCount);
                        this.mBytes = newArray;
                        hasExpanded = true;
                    } catch (OutOfMemoryError oome) {
                        // Ignored.
                    }
                }
                return hasExpanded;
            }
        }

        /**
         * After this call the stream holds no array, so it must not be written to again.
         */
        public byte[] getBytesAndRecycle() {
            byte[] bytes = this.mBytes;
            // Drop the unused capacity past the written data.
            if (bytes != null && bytes.length != this.mCount) {
                bytes = Arrays.copyOf(bytes, this.mCount);
            }
            this.mBytes = null;
            return bytes;
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int len) {
            // Zero-length writes do nothing. When expand cannot make room a RuntimeException is
            // thrown, which the catch blocks in onActivityResult log.
            if (len != 0) {
                if (!expand(len)) {
                    throw new RuntimeException("Not enough memory");
                }
                System.arraycopy(buffer, offset, this.mBytes, this.mCount, len);
                this.mCount = this.mCount + len;
            }
        }

        @Override
        public synchronized void write(int oneByte) throws IOException {
            // Growth is attempted only when the buffer is exactly full.
            if (this.mCount == this.mBytes.length) {
                expand(1);
            }
            this.mBytes[this.mCount++] = (byte) oneByte;
        }
    }
}
