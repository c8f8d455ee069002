/*
 * Shows a web page over a live camera preview and turns the combined picture into a shareable
 * JPEG. The activity takes its page URL from the launching intent or its saved state and finishes
 * when it has none; the fragment reads that URL from its host, loads it into a transparent web
 * view, and attaches a listener that opens the camera once the texture surface exists. The
 * listener holds the camera: it opens it when the surface appears, swaps it from the switch
 * button, freezes it on capture and releases it when the surface is destroyed. Capture and reset
 * each rebind the main button's click handler, so that button's meaning depends on which step ran
 * last.
 */
package fr.talrira.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;
import fr.talrira.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity pour la carte postale.
 */
public class PostcardActivity extends AbstractActivity {

    /**
     * URL de la page affichée.
     */
    private String mUrl;

    /**
     * Format de date.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Récupération des paramètres.
        Intent intent = getIntent();
        // A url extra on the intent takes priority over the saved state, which is only read when
        // the intent carries no url extra; with neither, mUrl stays null.
        if (intent != null && intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            if (url == null) {
                mUrl = null;
            } else {
                mUrl = url;
            }
        } else if (savedInstanceState == null) {
            mUrl = null;
        } else {
            String q = savedInstanceState.getString("url");
            assert q != null;
            mUrl = q;
        }

        // Finishing without setting any content means no fragment is created when no URL was
        // supplied.
        if (mUrl == null) {
            finish();
        } else {
            setContentView(R.layout.postcard);
        }
    }

    @Override
    protected void onSaveInstanceState(final @NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate falls back to when the intent has no url extra.
        outState.putString("url", mUrl);
    }

    /**
     * Fragment de la carte postale.
     */
    public static class PostcardFragment extends Fragment {

        /**
         * Builds the page-over-camera view: the web view is drawn in software with a fully
         * transparent background so whatever lies behind it shows through, links keep loading
         * inside it, and JavaScript is enabled because the share step later calls page functions
         * through javascript: URLs.
         */
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(final @NotNull LayoutInflater inflater,
                                 final @NotNull ViewGroup container,
                                 final Bundle savedInstanceState) {
            // Récupération de la vue.
            View smile = inflater.inflate(R.layout.fragment_postcard, container, false);
            assert smile != null;

            WebView web = (WebView) smile.findViewById(R.id.web);

            // Rendu logiciel.
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Fond transparent.
            web.setBackgroundColor(0x00);

            // Configuration du lecteur de page WEB.
            WebViewClient webAgent = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final @NotNull WebView view, final @NotNull String url) {
                    // Returning false lets the web view itself load every link the page navigates
                    // to, instead of handing it to another app.
                    return false;
                }

                @Override
                public void onReceivedError(final @NotNull WebView view,
                                            final int errorCode,
                                            final String description,
                                            final @NotNull String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    view.loadData("", "text/plain", "UTF-8");
                }
            };
            web.setWebViewClient(webAgent);

            // Paramètres du lecteur.
            WebSettings settings = web.getSettings();
            assert settings != null;

            // Activation de javascript.
            settings.setJavaScriptEnabled(true);

            // Chargement.
            String url = ((PostcardActivity) getActivity()).mUrl;
            // The cast requires the hosting activity to be a PostcardActivity; its mUrl was
            // checked non-null before the layout was set.
            web.loadUrl(url);

            // Récupération de la vue relative à la caméra.
            TextureView texture = (TextureView) smile.findViewById(R.id.texture);
            // Camera setup waits for this listener, since the preview needs the SurfaceTexture
            // that the texture view only reports once it is available.
            TextureListener listener = new TextureListener();
            texture.setSurfaceTextureListener(listener);
            return smile;
        }

        /**
         * Classe interne qui affiche la caméra.
         */
        private class TextureListener implements TextureView.SurfaceTextureListener {

            /**
             * Instance de la caméra.
             */
            private Camera mCamera;

            /**
             * Prends une photo et l'affiche.
             */
            public void takePicture() {
                // The picture is taken from the frame shown in the texture view, not through the
                // camera's own capture call; autofocus only decides when, and its success flag is
                // not checked. mCamera must be open when this runs.
                App.Analytics.Tracker.postEvent("carte_postale", App.Analytics.Action.TAKE_PICTURE);
                // Lance la prise de photo.
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onAutoFocus(final boolean success, final @NotNull Camera camera) {

                        // Récupération de la vue.
                        final View smile = getView();
                        // The fragment's view may already be gone when the focus callback arrives,
                        // in which case nothing changes.
                        if (smile == null) return;

                        // Récupération du lecteur de page web.
                        final WebView web = (WebView) smile.findViewById(R.id.web);
                        assert web != null;

                        // Récupération de la vue liée à la caméra.
                        TextureView texture = (TextureView) smile.findViewById(R.id.texture);
                        assert texture != null;

                        // Récupération de la photo.
                        final Bitmap bmp = texture.getBitmap();
                        // This return happens before the preview is stopped, so the screen stays
                        // live and the button still takes pictures.
                        if (bmp == null) return;

                        // Joue le son de l'obturateur.
                        if (Build.VERSION.SDK_INT > 15) {
                            MediaActionSound sound = new MediaActionSound();
                            sound.play(MediaActionSound.SHUTTER_CLICK);
                        }

                        // Arrête l'affichage dans la surface de la caméra.
                        mCamera.stopPreview();

                        // Masque le bouton de changement de caméra.
                        final View switcher = smile.findViewById(R.id.postcard_switch_button);
                        assert switcher != null;
                        // The switch button is hidden while the still frame is shown, since its
                        // handler would restart a live preview underneath.
                        switcher.setVisibility(View.GONE);

                        // Changement de l'icône du bouton principal.
                        final View action = smile.findViewById(R.id.postcard_action_button);
                        assert action != null;
                        final ImageView icon = (ImageView) action.findViewById(R.id.postcard_action_icon);
                        // The same button now shares; its listener is replaced further down in
                        // this callback.
                        icon.setImageResource(R.drawable.ic_share);

                        // Affichage du bouton reset.
                        final View reset = smile.findViewById(R.id.postcard_reset_button);
                        assert reset != null;
                        // Reset undoes the capture state: it shows the switch button again only
                        // when there is more than one camera, restores the capture icon, hides
                        // itself and restarts the preview.
                        reset.setVisibility(View.VISIBLE);
                        reset.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final @NotNull View view) {

                                // Rétabli l'affichage du bouton de changement de caméra.
                                if (Camera.getNumberOfCameras() > 1) {
                                    switcher.setVisibility(View.VISIBLE);
                                }

                                // Changement de l'icône du bouton principal.
                                icon.setImageResource(R.drawable.ic_take_picture);

                                // Masque le bouton reset.
                                reset.setOnClickListener(null);
                                // The reset listener clears itself, so it cannot run again until
                                // the next capture sets it.
                                reset.setVisibility(View.GONE);

                                // Reprise de l'affichage dans la surface de la caméra.
                                mCamera.startPreview();

                                // Rebinding the main button is what makes it capture again;
                                // without it a tap would keep sharing the old frame.
                                action.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        takePicture();
                                    }
                                });
                            }
                        });

                        // Clic sur le bouton principal.
                        action.setOnClickListener(new View.OnClickListener() {
                            // Share handler; it can run many times for one capture, each time
                            // recomposing from the same frozen bmp.
                            @Override
                            public void onClick(final @NotNull View v) {

                                // Masque l'affichage de l'indicateur de page.
                                web.loadUrl("javascript:msHidePageIndicator();");

                                // Après 100ms, on exécute le reste du cheminement à suivre.
                                web.postDelayed(new Runnable() {
                                    // Runs 100 ms after asking the page to hide its indicator, so
                                    // that the hidden state is what gets drawn into the picture.
                                    @Override
                                    public void run() {

                                        // Récupération de la vue.
                                        View view = smile.findViewById(R.id.postcard);
                                        assert view != null;

                                        // Construction de l'image de la page web.
                                        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                                        // The output has the texture view's size, not the
                                        // bitmap's, and the matrix reapplies the view's rotation
                                        // and scale about its centre, as set when the surface
                                        // appeared or the camera was switched, so the photo
                                        // matches the screen; with scaleX 1.333 the frame is
                                        // stretched sideways and its edges fall outside the
                                        // canvas. The pivot uses integer division, so a width of
                                        // 1081 pivots at 540.
                                        Bitmap output = Bitmap.createBitmap(texture.getWidth(), texture.getHeight(), conf);
                                        Canvas canvas = new Canvas(output);
                                        Matrix matrix = new Matrix();
                                        matrix.setRotate(texture.getRotation(), texture.getWidth() / 2, texture.getHeight() / 2);
                                        matrix.postScale(texture.getScaleX(), texture.getScaleY(), texture.getWidth() / 2, texture.getHeight() / 2);
                                        canvas.drawBitmap(bmp, matrix, new Paint());
                                        // The web view is drawn last, on top of the photo; its
                                        // transparent background leaves the photo visible wherever
                                        // the page draws nothing.
                                        web.draw(canvas);
                                        // 128 KiB is only the starting capacity; the stream grows
                                        // as far as the JPEG needs, which is compressed at quality
                                        // 67 out of 100.
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream(128 * 1024);
                                        output.compress(Bitmap.CompressFormat.JPEG, 67, stream);
                                        final byte[] data = stream.toByteArray();
                                        // Only the composed bitmap is recycled; bmp stays
                                        // referenced for later shares until reset replaces this
                                        // listener.
                                        output.recycle();

                                        // Affichage de l'indicateur de page.
                                        web.loadUrl("javascript:msShowPageIndicator();");

                                        // Thread pour trouver un nom au fichier et l'enregistrer sur le stockage externe.
                                        new Thread() {
                                            // Saving runs off the UI thread and touches only the
                                            // finished byte array and the file, never the views.
                                            @Override
                                            public void run() {

                                                // Recherche le dossier.
                                                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Postcards");
                                                // If the folder neither exists nor can be created,
                                                // the picture is dropped without any log and nothing
                                                // is shared.
                                                if (!directory.exists() && !directory.mkdirs()) {
                                                    return;
                                                }

                                                // Nom du fichier.
                                                final String date;
                                                // SimpleDateFormat is not thread-safe and
                                                // DATE_FORMAT is shared by every save thread, so
                                                // formatting is serialised on it; the pattern yields
                                                // dash-separated year, month, day, hour, minute and
                                                // second.
                                                synchronized (DATE_FORMAT) {
                                                    date = DATE_FORMAT.format(new Date());
                                                }
                                                final File file = new File(directory, "Postcard_" + date + ".jpg");

                                                // Enregistrement de la photo.
                                                FileOutputStream output = null;
                                                // Names have one-second resolution, so a second
                                                // capture within the same second replaces the first
                                                // file. A write failure is logged, and nothing is
                                                // shared.
                                                try {
                                                    output = new FileOutputStream(file);
                                                    output.write(data);
                                                } catch (IOException e) {
                                                    Log.e("POSTCARD", "Failed to save postcard.", e);
                                                    return;
                                                } finally {
                                                    // The stream is closed on both the success and the
                                                    // failure path; a failure to close is ignored and
                                                    // the share still follows.
                                                    if (output != null) {
                                                        try {
                                                            output.close();
                                                        } catch (IOException ignored) { }
                                                    }
                                                }

                                                // Construction de la requête "Ouvrir avec ..."
                                                final Intent request = new Intent(Intent.ACTION_SEND);
                                                request.setType("image/jpeg");
                                                // The saved file goes as a file-scheme Uri to
                                                // whichever app handles ACTION_SEND for image/jpeg,
                                                // started from this worker thread.
                                                request.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                                startActivity(request);
                                            }
                                        }.start();
                                    }
                                }, 100);
                            }
                        });
                    }
                });
            }

            /**
             * Opens camera 0, scales the view to its preview and wires the main and switch
             * buttons. The width and height given here are the surface size used by this scale
             * computation and, through the switch handler's closure, by every later camera switch.
             */
            @Override
            @SuppressWarnings("deprecation")
            public void onSurfaceTextureAvailable(final @NotNull SurfaceTexture surface, final int width, final int height) {

                // Démarrage de la caméra.
                try {
                    // Id 0 is the camera the switch button's tag starts from; the preview is
                    // turned a quarter turn before it starts.
                    mCamera = Camera.open(0);
                    mCamera.setDisplayOrientation(90);
                    mCamera.setPreviewTexture(surface);
                    mCamera.startPreview();
                } catch (IOException e) {
                    Log.e("Camera", "Failed to start camera preview.", e);
                } catch (RuntimeException e) {
                    // A RuntimeException, such as refused camera access, finishes the activity,
                    // and if open itself failed there is nothing left to set up; an IOException
                    // from setPreviewTexture leaves the camera open and setup goes on.
                    Log.e("Camera", "Failed to start camera preview. (no permission)", e);
                    getActivity().finish();
                    // Pas de caméra disponible, rien d'autre à configurer.
                    if (mCamera == null) {
                        return;
                    }
                }

                // Récupération de la vue.
                final View smile = getView();
                // Without the view there are no buttons to wire; the camera stays open and
                // previewing.
                if (smile == null) {
                    return;
                }

                // Récupération de la vue relative à la caméra.
                final View texture = smile.findViewById(R.id.texture);
                assert texture != null;

                // Récupération des informations de la caméra.
                Camera.CameraInfo camera = new Camera.CameraInfo();
                // Rotation comes from camera 0's info, matching the id opened above.
                Camera.getCameraInfo(0, camera);
                // A front camera with sensor orientation below 180 shows the view turned by 180.
                // The switch handler applies the same rule.
                if (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (camera.orientation < 180) {
                        // Symétrie verticale.
                        texture.setRotation(180);
                    } else {
                        // Pas de symétrie.
                        texture.setRotation(0);
                    }
                } else {
                    // Pas de symétrie.
                    texture.setRotation(0);
                }

                // Récupération des paramètres de la caméra.
                Camera.Parameters parameters = mCamera.getParameters();

                // Calcul de l'échelle de la vue.
                double translation;
                // The preview ratio is compared with both the surface ratio and its inverse, and
                // the closer one sets the scale. For a 640x480 preview (1.333) on a 1080x1920
                // surface the offsets are 0.771 and -0.444, so the inverse wins and translation is
                // 1.333 / 1.778 = 0.75. Without parameters the scale stays 1.
                if (parameters == null) {
                    translation = 1;
                } else {
                    Camera.Size cameraSize = parameters.getPreviewSize();
                    // The float casts make these divisions fractional; integer division would turn
                    // 640/480 into 1.
                    double cameraRatio = (float) cameraSize.width / cameraSize.height;
                    double surfaceRatio = (float) width / height;
                    double surfaceRatioInvert = 1. / surfaceRatio;
                    double offset = cameraRatio - surfaceRatio;
                    double offsetInvert = cameraRatio - surfaceRatioInvert;
                    if (Math.abs(offset) < Math.abs(offsetInvert)) {
                        translation = cameraRatio / surfaceRatio;
                    } else {
                        translation = cameraRatio / surfaceRatioInvert;
                    }
                }
                // Mise à l'échelle de la vue.
                if (translation > 1) {
                    // One axis is stretched and the other kept at 1, so both scales are at least 1
                    // and the view only grows; in the example translation 0.75 gives scaleX 1.333
                    // and scaleY 1.
                    texture.setScaleX(1);
                    texture.setScaleY((float) translation);
                } else {
                    texture.setScaleX((float) (1. / translation));
                    texture.setScaleY(1);
                }

                // Récupération du bouton d'action principal.
                View action = smile.findViewById(R.id.postcard_action_button);
                assert action != null;

                // Clic sur le bouton d'action.
                action.setOnClickListener(new View.OnClickListener() {
                    // The capture button only acts once the camera is set up, and
                    // onSurfaceTextureDestroyed removes this listener again.
                    @Override
                    public void onClick(final @NotNull View v) {
                        takePicture();
                    }
                });

                // Récupération du bouton de changement de caméra.
                final View switcher = smile.findViewById(R.id.postcard_switch_button);
                assert switcher != null;

                if (Camera.getNumberOfCameras() > 1) {

                    // Affichage du bouton changement de caméra.
                    switcher.setVisibility(View.VISIBLE);
                    // The tag holds the id of the open camera, starting at 0 to match
                    // Camera.open(0).
                    switcher.setTag(0);
                    switcher.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @SuppressWarnings("deprecation")
                        public void onClick(final @NotNull View v) {

                            // Sélectionne l'autre caméra.
                            int current = (Integer) switcher.getTag();
                            // Ids wrap around, so with two cameras taps go 0, 1, 0; the tag is
                            // updated before the open, even if that open then fails.
                            int next = (current + 1) % Camera.getNumberOfCameras();
                            switcher.setTag(next);

                            try {

                                // Arrêt de la session courante.
                                mCamera.stopPreview();
                                // The running camera is stopped and released before the next one
                                // is opened.
                                mCamera.release();
                                mCamera = null;

                                // Ouverture de la caméra.
                                mCamera = Camera.open(next);

                                // Récupération des infos de caméra.
                                final Camera.CameraInfo camera = new Camera.CameraInfo();
                                Camera.getCameraInfo(next, camera);
                                if (camera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    if (camera.orientation < 180) {
                                        // Miroir si caméra avant.
                                        texture.setRotation(180);
                                    } else {
                                        // Pas de miroir sinon.
                                        texture.setRotation(0);
                                    }
                                } else {
                                    // Pas de miroir sinon.
                                    texture.setRotation(0);
                                }

                                // Reprise de l'aperçu.
                                mCamera.setDisplayOrientation(90);
                                // surface, width and height are those captured when the texture
                                // became available, so the new camera renders into the same
                                // texture and is scaled by the same rule.
                                mCamera.setPreviewTexture(surface);
                                mCamera.startPreview();

                                // Récupération des paramètres.
                                Camera.Parameters parameters = mCamera.getParameters();

                                // Calcul de l'échelle de la vue.
                                double translation;
                                if (parameters == null) {
                                    translation = 1;
                                } else {
                                    Camera.Size cameraSize = mCamera.getParameters().getPreviewSize();
                                    double cameraRatio = (float) cameraSize.width / cameraSize.height;
                                    double surfaceRatio = (float) width / height;
                                    double surfaceRatioInvert = 1. / surfaceRatio;
                                    double offset = cameraRatio - surfaceRatio;
                                    double offsetInvert = cameraRatio - surfaceRatioInvert;
                                    if (Math.abs(offset) < Math.abs(offsetInvert)) {
                                        translation = cameraRatio / surfaceRatio;
                                    } else {
                                        translation = cameraRatio / surfaceRatioInvert;
                                    }
                                }
                                // Mise à l'échelle.
                                if (translation > 1) {
                                    texture.setScaleX(1);
                                    texture.setScaleY((float) translation);
                                } else {
                                    texture.setScaleX((float) (1. / translation));
                                    texture.setScaleY(1);
                                }
                            } catch (IOException e) {
                                Log.e("Camera", "Failed to start camera preview.", e);
                            } catch (RuntimeException e) {
                                Log.e("Camera", "Failed to open camera.", e);
                                // Failing to open the next camera ends the activity, as in the
                                // initial setup.
                                getActivity().finish();
                            }
                        }
                    });
                } else {
                    switcher.setVisibility(View.GONE);
                }
            }

            /**
             * Removing the main button listener first keeps taps from reaching takePicture once
             * the camera is gone. Stop and release each swallow any exception, including those
             * from a camera that never opened, and returning true lets the texture view release
             * the SurfaceTexture itself.
             */
            @Override
            public boolean onSurfaceTextureDestroyed(final @NotNull SurfaceTexture surface) {
                // Suppression du clic sur le bouton principal.
                View smile = getView();
                if (smile != null) {
                    View action = smile.findViewById(R.id.postcard_action_button);
                    assert action != null;
                    action.setOnClickListener(null);
                }
                // Arrêt de la caméra.
                try {
                    mCamera.stopPreview();
                } catch (Exception ignored) {
                } finally {
                    try {
                        mCamera.release();
                    } catch (Exception ignored) { }
                }
                mCamera = null;
                return true;
            }

            /**
             * Size changes do not recompute the scale; it is set only when the surface appears or
             * the camera is switched.
             */
            @Override
            public void onSurfaceTextureSizeChanged(final @NotNull SurfaceTexture surface, final int width, final int height) { }

            @Override
            public void onSurfaceTextureUpdated(final @NotNull SurfaceTexture surface) { }
        }
    }
}
