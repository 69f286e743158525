/*
 * Runs an AR screen that recognizes printed images through ARCore and draws media over them: a
 * video, stacked color-keyed video layers, an image with swappable overlays, or looping GIF
 * frames. onCreate parses the "targetArgames" extra and calls startArscene. initArsceneObject
 * collects one reference image per tracked node. initOrResumeSession builds the session, writes
 * the image database to a file and loads it back into the config, then resetArsceneview
 * reconfigures. On the GL thread, onDrawFrame calls drawAugmentedImages, which anchors recognized
 * images and draws the chosen node's media. When that media is missing it calls downloadArgame,
 * which pauses overlays and starts one DownloadTask per file; downloadFileFinish counts
 * completions until finishDownloadArnodes resets the view.
 */
package fun.bralania.app.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import fun.bralania.app.AppDelegate;
import fun.bralania.app.Config.API;
import fun.bralania.app.Config.GifFileDecoder;
import fun.bralania.app.Config.LocaleHelper;
import fun.bralania.app.Config.Utility;
import fun.bralania.app.Helper.BackgroundRenderer;
import fun.bralania.app.Helper.CameraPermissionHelper;
import fun.bralania.app.Helper.DisplayRotationHelper;
import fun.bralania.app.Helper.FullScreenHelper;
import fun.bralania.app.Helper.ImageRenderer;
import fun.bralania.app.Helper.TrackingStateHelper;
import fun.bralania.app.Helper.VideoRenderer;
import fun.bralania.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own GLSurfaceView renderer, so onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame run on the surface's GL thread, while button handlers, dialogs and download
 * callbacks run on the main thread; the fields below are read and written from both, plus the
 * executor threads used for network work.
 */
public class ARSceneViewActivity extends AppCompatActivity implements GLSurfaceView.Renderer{

    private static String LOG_TAG = "ARSceneViewActivity";
    /**
     * Scales the key accuracy of each color-keyed video layer; with the default hue range of 20
     * the accuracy is (190 - 20) / 190 ≈ 0.895, and multiplied by this factor the renderer
     * receives about 0.537.
     */
    private final float ALPHA_FACTOR = 0.6f;

    /**
     * Holds the locale-adjusted context from LocaleHelper, so strings read through the resources
     * field follow the app's chosen language rather than the device default.
     */
    private Context context;
    private Resources resources;
    private GLSurfaceView surfaceView;
    // Image Tracking
    private boolean isActionPanelReady = false;
    private BackgroundRenderer backgroundRenderer;
    /**
     * Keyed by AugmentedImage.getIndex(); each entry pairs the image with an anchor made at its
     * center pose. Entries are added when an image is first reported TRACKING, removed when it is
     * reported STOPPED, and all dropped by resetArsceneview.
     */
    private final Map<Integer, Pair<AugmentedImage, Anchor>> augmentedImageMap = new HashMap<>();
    private Session mSession;
    /**
     * shotArsceneview saves a picture only while this holds TAG_SHOT_MODE_PHOTO, which is its
     * starting value.
     */
    private int shotMode = TAG_SHOT_MODE_PHOTO;
    private boolean isRecording = false;
    private Config mConfig;
    /**
     * Its negation is passed to ArCoreApk.requestInstall; it is set back to true whenever that
     * call reports that an install was requested.
     */
    private boolean mUserRequestedInstall = true;
    /**
     * Fed the camera tracking state every frame so the screen stays on while tracking.
     */
    private final TrackingStateHelper trackingStateHelper = new TrackingStateHelper(this);
    /**
     * Created in onCreate, told the surface size in onSurfaceChanged, and asked each frame to push
     * display rotation and size into the session.
     */
    private DisplayRotationHelper displayRotationHelper;
    // Video Rendering
    private HashMap<String, VideoRenderer> videoRenderers = new HashMap<>();
    private HashMap<String, MediaPlayer> videoPlayers;
    // Image Rendering
    private ImageRenderer imageRenderer;
    /**
     * Maps an option index of the imageswap node to the chosen position in that option's
     * comma-separated overlay list; cleared whenever an imageswap node becomes the target.
     */
    private HashMap<Integer, Integer> imageswapOptions = new HashMap<>();
    /**
     * Set to -1 together with iconIndex when an imageswap node becomes the target.
     */
    private int optionIndex;
    private int iconIndex;
    private int colorIndex;
    /**
     * Scratch 4x4 column-major model matrix reused for every overlay draw; each use starts by
     * overwriting it from the image's center pose, so no value carries over between draws.
     */
    private float[] mAnchorMatrix = new float[16];
    // GIF Rendering
    private ArrayList<Bitmap> gifBitmaps;
    /**
     * Advanced on the main thread by incrementGifFrameIndex; the GL thread compares it with
     * lastFrameIndex and uploads a new texture only when they differ.
     */
    private int gifFrameIndex;
    private int lastFrameIndex;
    // Photo Hint Rendering
    private Bitmap photoHintImage;
    // Arnode Reset Prompt
    private ArrayList<String> trackedArnodeids;
    private ArrayList<String> placedArnodeids;
    // Arscene Object
    private ArrayList<ArRefImage> storedImages;
    /**
     * Download URLs, index-aligned with the local file paths built in downloadArgame, so entry i
     * of both lists goes to the same DownloadTask.
     */
    private ArrayList<String> nodeFiles;

    // The newest target arnode
    private JSONObject targetArnode;
    // The newest target argame {Argame: {...}, arnodes: [{...}, {...}]}
    private JSONObject targetArgame;
    // Plane Detection
    private boolean isPlaneDetection;
    /**
     * Default size used while no "place" node sets one; a node with replace_width 25 changes it to
     * 250.
     */
    private int planeLength;
    private String selectedObjectName;
    // Download Progress
    private ArrayList<JSONObject> targetArnodes;
    private JSONArray targetArgames;
    /**
     * Number of files queued by the current downloadArgame call; downloadFileFinish finishes the
     * batch when targetNumOfFilesDownloaded reaches this count.
     */
    private int targetNumOfFiles;
    private int targetNumOfFilesDownloaded;
    /**
     * Sticky for one batch: set by any failed file or a malformed server reply and cleared only
     * when downloadArgame starts a new batch.
     */
    private boolean targetDownloadIsFailCase;
    /**
     * Sum of the server-reported byte counts of the queued files; the progress bar divides
     * totalBytesDownloaded by this.
     */
    private long totalBytes;
    private long totalBytesDownloaded;
    private ArrayList<DownloadTask> downloadTasks;
    /**
     * Gates showProgressMask, so progress updates that arrive after hideProgressMask do not make
     * the overlay reappear.
     */
    private boolean isShowDownloadMask;

    /**
     * Only the photo mode value has an action in shotArsceneview.
     */
    private static final int TAG_SHOT_MODE_PHOTO = 101;
    private static final int TAG_SHOT_MODE_VIDEO = 102;

    /**
     * While true, images recognized for the first time are not added to trackedArnodeids.
     */
    private boolean isArsceneviewResetPrompt = false;
    /**
     * Set by downloadArgame; while true, onDrawFrame still draws the camera background but returns
     * before drawing any overlay. resetDownloadingState clears it two seconds after a batch ends.
     */
    private boolean isDownloadingArgame = false;
    /**
     * onDrawFrame skips a frame while this is false, which covers the time before the session
     * resumes and the reconfiguration in resetArsceneview.
     */
    private boolean isSessionReady = false;
    /**
     * Ensures the camera permission dialog is requested only once per activity instance; later
     * calls without permission just return.
     */
    private boolean isRequestCameraPermission = false;
    /*<<< LIFECYCLE >>>*******************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view and the locale-wrapped context are set up before any view lookup or
        // string read below.
        super.onCreate(savedInstanceState);

        // The language comes from the app delegate; resources below is taken from this wrapped
        // context so labels and dialog texts use that language.
        context = LocaleHelper.setLocale(ARSceneViewActivity.this, ((AppDelegate)getApplicationContext()).getLang());
        resources = context.getResources();

        setContentView(R.layout.activity_arscene_view);

        // Button on click listeners
        Button saveGifBtn = this.findViewById(R.id.save_gif_btn);
        saveGifBtn.setText(this.resources.getString(R.string.save_motion_photo));

        ImageView stopBtn = this.findViewById(R.id.stop_btn);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop button is the only exit from the screen, since back presses are
                // swallowed below.
                dismissMyView();
            }
        });

        ImageView shotBtn = this.findViewById(R.id.shot_btn);
        shotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves a still of the current AR view in photo mode.
                shotArsceneview();
            }
        });

        saveGifBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exports the target's GIF to the gallery; the button is made visible only after a
                // GIF overlay starts.
                saveGif();
            }
        });

        // Setup surface view for rendering
        surfaceView = findViewById(R.id.surfaceview);
        // Keeps the EGL context across pauses, so textures created on the GL thread by the
        // background and media renderers stay valid.
        surfaceView.setPreserveEGLContextOnPause(true);
        // Requests an OpenGL ES 2.0 context, matching the GLES20 calls made in the render
        // callbacks.
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); // Alpha used for plane blending.
        // From here on the surface calls this activity's Renderer methods on its own GL thread.
        surfaceView.setRenderer(this);
        // onDrawFrame runs again and again; mSession.update() inside it paces frames to the camera
        // rate.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        surfaceView.setWillNotDraw(false);
        displayRotationHelper = new DisplayRotationHelper(this);

        // Parse JSON string to JSON object
        String jsonString = this.getIntent().getExtras().getString("targetArgames");
        try{
            targetArgames = new JSONArray(jsonString);
            // targetArgames must be set before this call, because initArsceneObject walks it to
            // build the reference images.
            startArscene();
        }
        catch(JSONException err){
            Log.i(LOG_TAG,">>> targetArgames: parse json string error");
            dismissMyView();
        }

        // An enabled callback with an empty body consumes every back press, so the user must leave
        // through the stop button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // disable back btn
            }
        });
    }

    /**
     * Closes the activity with overridePendingTransition(0, 0), so no exit animation plays.
     */
    public void dismissMyView() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On first launch onCreate has already run this through startArscene, so it runs a second
        // time here. Because onPause closes the activity once a session exists, later resumes
        // reach this only while the session is still null, e.g. after the camera permission dialog
        // or an ARCore install, and then the session is created here.
        initOrResumeSession();
    }

    @Override
    protected void onDestroy() {
        // Closes the ARCore session and clears the field; incrementGifFrameIndex checks for a null
        // session and stops rescheduling itself.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }

        // Releases the media player of every video renderer still held.
        if (this.videoRenderers != null && !this.videoRenderers.isEmpty()) {
            for (Map.Entry<String, VideoRenderer> videoRenderer: this.videoRenderers.entrySet()) {
                videoRenderer.getValue().releasePlayer();
            }
        }

        // Frees the pixel memory of each decoded GIF frame.
        if (this.gifBitmaps != null && !this.gifBitmaps.isEmpty()) {
            for (int i = 0; i < this.gifBitmaps.size(); i++) {
                Bitmap bmp = gifBitmaps.get(i);
                bmp.recycle();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once a session exists, any pause ends the activity. While the session is still null,
        // because an install or permission dialog is on screen, the activity survives the pause
        // and onResume tries again.
        if (mSession != null) {
            dismissMyView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission state directly rather than grantResults. When granted nothing
        // happens here and the following onResume creates the session; when refused a toast is
        // shown, the settings screen opens if the system will no longer ask, and the activity
        // finishes.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            Toast.makeText(this, this.resources.getString(R.string.argame_camera_needed), Toast.LENGTH_LONG).show();
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                // Permission denied with checking "Do not ask again".
                CameraPermissionHelper.launchPermissionSettings(this);
            }
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies full-screen mode whenever the window regains focus.
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus);
    }

    /**
     * Order matters: initArsceneObject fills storedImages, which initOrResumeSession needs to
     * build the image database when it creates the session.
     */
    private void startArscene() {
        this.initArsceneObject();
        this.initOrResumeSession();
    }

    /**
     * Resets per-scene state, then walks every entry of targetArgames. Each arnode is added to
     * targetArnodes. A "track" node with source_type "image" whose source.jpg exists becomes a
     * reference image named by its arnodeid, and a "place" node turns on plane detection and may
     * set planeLength. Nothing here touches the session, so it can run before one exists.
     */
    public void initArsceneObject() {
        Log.i(LOG_TAG, ">>> initArsceneObject called");
        this.trackedArnodeids = new ArrayList<>();
        this.placedArnodeids = new ArrayList<>();
        this.targetArnode = null;
        this.targetArgame = null;
        this.selectedObjectName = null;
        this.storedImages = new ArrayList<>();
        this.isPlaneDetection = false;
        this.planeLength = 200;
        this.targetArnodes = new ArrayList<>();

        // Retrieve image name and bitmap
        for (int i = 0; i < this.targetArgames.length(); i++) {
            try {
                JSONObject jsonObj = this.targetArgames.getJSONObject(i);
                JSONObject argame = jsonObj.getJSONObject("Argame");
                JSONArray arnodes = jsonObj.getJSONArray("arnodes");
                for (int j = 0; j < arnodes.length(); j++) {
                    JSONObject arnode = arnodes.getJSONObject(j);
                    this.targetArnodes.add(arnode);

                    if (arnode.getString("type").equals("track")) {
                        if (arnode.getString("source_type").equals("image")) {
                            // source.jpg
                            String mediaFolderPath = this.getApplication().getFilesDir().getAbsolutePath() + "/argames/" + argame.getString("argameid") + "/";
                            String mediaFilePath = mediaFolderPath + "source.jpg";
                            File file = new File(mediaFilePath);
                            if (file.exists()) {
                                // The physical width handed to ARCore is in meters: 10.0 / 100
                                // gives 0.1, i.e. every reference image is declared 10 cm wide.
                                double cm = 10.0;   // create [total length of image] = 10cm
                                int sourceSize = arnode.getInt("source_width");
                                Bitmap sourceImg = Utility.loadImageBitmap(mediaFilePath);
                                // The arnodeid becomes the image name, which drawAugmentedImages
                                // later gets back from AugmentedImage.getName() to find the
                                // matching node.
                                ArRefImage image = new ArRefImage(arnode.getString("arnodeid"), sourceImg, (float)cm / 100f);
                                this.storedImages.add(image);
                                // Overwritten for each image found, so the hint shows the last one
                                // in list order.
                                this.photoHintImage = sourceImg;
                            }
                        } else if (arnode.getString("source_type").equals("3d")) {
                            // 3D Object
                        }
                    } else if (arnode.getString("type").equals("place")) {
                        this.isPlaneDetection = true;
                        if (arnode.getInt("replace_width") != 0) {
                            // replace_width is scaled by 10, e.g. 30 gives 900; a value of 0 keeps
                            // the previous length.
                            this.planeLength = (int)(arnode.getInt("replace_width") * 10.0);
                        }
                    }
                }
            }
            catch (JSONException ex) {
                // error
            }
        }
    }

    /**
     * Sets up an ARCore Session and the Renderer. If the session already exists, ensures that the
     * session is resumed.
     */
    public void initOrResumeSession() {
        Log.i(LOG_TAG, ">>> initOrResumeSession called");

        // The session is built only once; when it already exists, everything down to the resume
        // below is skipped.
        if (this.mSession == null) {
            try {
                // When ARCore is missing or outdated, requestInstall starts the install flow and
                // returns INSTALL_REQUESTED. The method then returns and relies on the next
                // onResume to call it again.
                switch (ArCoreApk.getInstance().requestInstall(this, !mUserRequestedInstall)) {
                    case INSTALL_REQUESTED:
                        mUserRequestedInstall = true;
                        // Abort creating AR session. Wait onresume event
                        return;
                    default:
                        break;
                }

                // ARCore requires camera permissions to operate. If we do not yet have them request them now.
                if (!CameraPermissionHelper.hasCameraPermission(this)) {
                    if (!this.isRequestCameraPermission) {
                        this.isRequestCameraPermission = true;

                        CameraPermissionHelper.requestCameraPermission(this);
                    }
                    return;
                }

                // The session needs a config before it is resumed; focus mode is set to AUTO.
                mSession = new Session(this);
                mConfig = new Config(mSession);
                mConfig.setFocusMode(Config.FocusMode.AUTO);

                // Add referenced images
                this.initAugmentedImageDb();
                AugmentedImageDatabase refImageDb = this.retrieveAugmentedImageDb();
                if (refImageDb != null) {
                    mConfig.setAugmentedImageDatabase(refImageDb);
                }

                // The session is configured once here and again in resetArsceneview, which
                // rebuilds the config from the same file.
                mSession.configure(mConfig);
            }
            catch (UnavailableArcoreNotInstalledException
                    | UnavailableApkTooOldException
                    | UnavailableDeviceNotCompatibleException
                    | UnavailableSdkTooOldException
                    | UnavailableUserDeclinedInstallationException e) {
                // Any ARCore unavailability leaves mSession null and shows a dialog whose OK
                // button finishes the activity.
                final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
                errorDialog.setTitle("");
                errorDialog.setMessage(this.resources.getString(R.string.argame_arcore_install_required));
                errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ARSceneViewActivity.this.finish();
                    }
                });
                errorDialog.show();

                return;
            }
        }

        try {
            // isSessionReady becomes true only after a successful resume, letting onDrawFrame
            // start updating the session.
            mSession.resume();
            this.isSessionReady = true;
        }
        catch (CameraNotAvailableException e) {
            // CameraNotAvailableException: In some cases (such as another camera app launching) the camera may be given to a different app instead.
            final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
            errorDialog.setTitle("");
            errorDialog.setMessage(this.resources.getString(R.string.argame_camera_needed));
            errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ARSceneViewActivity.this.finish();
                }
            });
            errorDialog.show();

            mSession = null;
            this.isSessionReady = false;
            return;
        }

        // The GL surface and rotation helper are resumed only after the session is running, so the
        // first onDrawFrame has a live session.
        surfaceView.onResume();
        displayRotationHelper.onResume();

        // Play video if is paused
        if (this.videoRenderers != null && !this.videoRenderers.isEmpty()) {
            for (Map.Entry<String, VideoRenderer> videoRenderer: this.videoRenderers.entrySet()) {
                videoRenderer.getValue().resumePlayer();
            }
        }

        // Every successful resume ends with a full reset: renderers released, anchors dropped,
        // session reconfigured and the photo hint shown.
        this.resetArsceneview();
    }

    /**
     * Runs on the main thread, from initOrResumeSession and finishDownloadArnodes, and needs a
     * non-null mSession. It clears video renderers and anchors but keeps targetArnode,
     * targetArgame, imageRenderer and the GIF frames, so an image or GIF overlay survives the
     * reset.
     */
    public void resetArsceneview() {
        Log.i(LOG_TAG, "> resetArsceneview called");

        // onDrawFrame on the GL thread skips frames while this is false, so it does not read
        // anchors or renderers during the reconfiguration.
        this.isSessionReady = false;

        // Release video player, video renderers
        if (this.videoRenderers != null && !this.videoRenderers.isEmpty()) {
            for (Map.Entry<String, VideoRenderer> videoRenderer: this.videoRenderers.entrySet()) {
                videoRenderer.getValue().releasePlayer();
            }
            // Emptying the map makes drawAugmentedImages create new renderers the next time their
            // image is tracked.
            this.videoRenderers.clear();
        }

        // Dismiss all anchor previously being set
        this.augmentedImageMap.clear();

        // Reconfigure session
        mConfig = new Config(mSession);
        mConfig.setFocusMode(Config.FocusMode.AUTO);
        AugmentedImageDatabase refImageDb = this.retrieveAugmentedImageDb();
        if (refImageDb != null) {
            mConfig.setAugmentedImageDatabase(refImageDb);
        }
        mSession.configure(mConfig);
        this.isSessionReady = true;

        // Update photo hint
        if (this.photoHintImage != null) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Hint width is the screen width divided by 2.2, and its height is fixed at three
            // times that width (15.24 / 5.08 = 3), whatever the bitmap's shape. On a
            // 1080-pixel-wide screen: 1080 / 2.2 ≈ 490.9, so the width rounds to 491 and the
            // height to round(1472.7) = 1473.
            float bitmapWidth = dm.widthPixels / 2.2f;

            ImageView photoHintImageView = this.findViewById(R.id.photo_hint_image);
            photoHintImageView.setImageBitmap(this.photoHintImage);
            photoHintImageView.getLayoutParams().width = Math.round(bitmapWidth);
            photoHintImageView.getLayoutParams().height = Math.round((15.24f * bitmapWidth) /5.08f);

            // showPhotoHint posts the visibility change to the UI thread.
            this.showPhotoHint();
        }
    }


    /**
     * Create Augmented Image Database
     */
    public void initAugmentedImageDb() {
        Log.i(LOG_TAG, "> initAugmentedImageDb called ");

        if (this.storedImages != null) {
            // Needs mSession, so it must run after the session is created.
            AugmentedImageDatabase mAugmentedImageDatabase = new AugmentedImageDatabase(mSession);
            for (ArRefImage imgObj: this.storedImages) {
                // Each image is added with its name (an arnodeid) and its physical width in
                // meters.
                mAugmentedImageDatabase.addImage(imgObj.name, imgObj.bitmap, imgObj.width);
            }

            String folderPath = this.getApplication().getFilesDir().getAbsolutePath() + "/augmentedImageDatabase/";
            File folder = new File(folderPath);
            // Creates the folder when it is missing; the result is not checked, and a failure
            // surfaces as an exception caught below.
            folder.mkdirs();

            String filePath = folderPath + "serializeDB";
            FileOutputStream serializeDBOutputStream;
            try {
                serializeDBOutputStream = new FileOutputStream(filePath);
                mAugmentedImageDatabase.serialize(serializeDBOutputStream);
                serializeDBOutputStream.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Loads the serialized database for the current session from the path initAugmentedImageDb
     * writes. A missing or unreadable file gives null; the try-with-resources closes the stream in
     * every case.
     */
    public AugmentedImageDatabase retrieveAugmentedImageDb() {
        // Retrieves Database if supported and not null
        AugmentedImageDatabase mAugmentedImageDatabase = null;

        String folderPath = this.getApplication().getFilesDir().getAbsolutePath() + "/augmentedImageDatabase/";
        String filePath = folderPath + "serializeDB";

        try {
            try (FileInputStream serializeDBInputStream = new FileInputStream(filePath)) {
                mAugmentedImageDatabase = AugmentedImageDatabase.deserialize(mSession, serializeDBInputStream);
            }
        } catch (Exception e) {}

        return mAugmentedImageDatabase;
    }

    /*<<< DOWNLOAD TASK >>>**********************************************************/
    // Call by DownloadTask
    public void downloadFileFinish(boolean isSuccess, boolean isCancelled) {
        Log.i(LOG_TAG, "> downloadFileFinish called");
        if (!isSuccess) {
            this.targetDownloadIsFailCase = true;
        }

        this.targetNumOfFilesDownloaded++;
        Log.i(LOG_TAG, "> " + (isSuccess ? "" : "[FAILED]") + "targetNumOfFiles:" + this.targetNumOfFiles + " targetNumOfFilesDownloaded:" + this.targetNumOfFilesDownloaded);
        if (this.targetNumOfFiles == this.targetNumOfFilesDownloaded) {
            this.finishDownloadArnodes(isCancelled);
        }
    }

    // Call by [downloadFileFinish]
    public void finishDownloadArnodes(boolean cancelByUser) {
        Log.i(LOG_TAG, "> finishDownloadArnodes called");
        this.hideProgressMask();

        if (this.targetDownloadIsFailCase) {
            if (!cancelByUser) {
                final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
                errorDialog.setTitle("");
                errorDialog.setMessage(this.resources.getString(R.string.argames_load_error));
                errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, this.resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();
            }
        }

        // The reset releases the video renderers, so the next tracked frame checks the disk again
        // and builds renderers from the newly downloaded files.
        this.resetArsceneview();

        this.resetDownloadingState();
    }

    // Call by [finishDownloadArnodes]
    public void resetDownloadingState() {
        Handler handler= new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // our task to be done after 2 seconds
                ARSceneViewActivity.this.isDownloadingArgame = false;
            }
        }, 2000);
    }

    /*<<< PROGRESS MASK >>>*******************************************************************/
    private void showLoadingMask(String title) {
        View dimView = findViewById(R.id.loadingMask);
        ImageView loading = findViewById(R.id.loading);
        loading.setImageResource(R.drawable.loading);
        // The drawable is reloaded and the animation started on each call.
        AnimationDrawable loadingAnimation = (AnimationDrawable)loading.getDrawable();
        loadingAnimation.start();

        dimView.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMask() {
        View dimView = findViewById(R.id.loadingMask);
        ImageView loading = findViewById(R.id.loading);
        dimView.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    /**
     * Builds the overlay on the first call while it is hidden (spinner, cancel button, bar at 0),
     * and on every call sets the bar to totalBytesDownloaded as a percentage of totalBytes.
     * Example: 512 of 2048 bytes gives round(51200 / 2048) = 25. The >= check also covers
     * totalBytes of 0, which shows 100 instead of dividing by zero.
     */
    public void showProgressMask(){
        if(this.isShowDownloadMask){
            RelativeLayout progressMaskWrapper = findViewById(R.id.download_progress_wrapper);
            ProgressBar progressBar = findViewById(R.id.download_progress_bar);
            if(progressMaskWrapper.getVisibility() != View.VISIBLE) {
                progressMaskWrapper.setVisibility(View.VISIBLE);

                ImageView loading = findViewById(R.id.loading_logo);
                loading.setImageResource(R.drawable.loading);
                AnimationDrawable loadingAnimation = (AnimationDrawable)loading.getDrawable();
                loadingAnimation.start();

                Button cancelBtn = findViewById(R.id.cancel_download_btn);
                cancelBtn.setText(this.resources.getString(R.string.general_cancel));
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ARSceneViewActivity.this.cancelDownload();
                    }
                });

                progressBar.setProgress(0);
            }

            if(this.totalBytesDownloaded>=this.totalBytes){
                progressBar.setProgress(100);
            }
            else{
                // Calculates progress in percentage
                int progress = Math.round(this.totalBytesDownloaded * 100f / this.totalBytes);
                progressBar.setProgress(progress);
            }
        }
    }

    /**
     * Clearing the flag first makes progress updates that are still queued on the UI thread do
     * nothing.
     */
    public void hideProgressMask(){
        this.isShowDownloadMask = false;
        RelativeLayout progressMaskWrapper = findViewById(R.id.download_progress_wrapper);
        progressMaskWrapper.setVisibility(View.GONE);
    }

    /**
     * Each task only sets a stop flag that its worker reads between chunks; every task still
     * reports through downloadFileFinish, so the batch ends through the usual counting path.
     */
    public void cancelDownload(){
        if(this.downloadTasks!=null){
            // STOP DOWNLOAD OPERATION
            for (DownloadTask task : this.downloadTasks){
                task.stopDownload();
            }
        }
    }

    /*<<< BUTTON LISTENER >>>***************************************************************************************************************/
    private void shotArsceneview() {
        // Only photo mode takes an action.
        if (this.shotMode == TAG_SHOT_MODE_PHOTO) {
            this.saveImageToAlbum();
        }
    }

    /**
     * Copies <filesDir>/argames/<argameid>/source.gif of the current target to the gallery through
     * Utility.saveGif. targetArgame is set when drawAugmentedImages picks its first target. The
     * save runs on the calling UI thread, so each runOnUiThread below runs its body at once. A
     * successful save hides the save button.
     */
    private void saveGif() {
        try {
            JSONObject argame = this.targetArgame.getJSONObject("Argame");
            int argameId = argame.getInt("argameid");
            String mediaFolderPath = this.getApplication().getFilesDir().getAbsolutePath() + "/argames/" + argameId + "/";
            String mediaFilePath = mediaFolderPath + "source.gif";
            File gifFile = new File(mediaFilePath);

            if (!gifFile.exists()) {
                final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
                errorDialog.setTitle(this.resources.getString(R.string.save_motion_photo_error));
                errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                errorDialog.show();

            } else {
                this.showLoadingMask("");

                Date now = new Date();
                // The hh pattern is the 12-hour clock, so a morning and an evening save at the
                // same clock time get the same file name.
                CharSequence now_dateNtime = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
                String saveFileName = "Bralania-" + now_dateNtime + ".gif";

                try {
                    if (Utility.saveGif(ARSceneViewActivity.this, gifFile, "Bralania", saveFileName) != null) {
                        Log.i(LOG_TAG, "Saved Gif success");
                        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ARSceneViewActivity.this.hideSaveGifBtn();
                                ARSceneViewActivity.this.hideLoadingMask();
                                ARSceneViewActivity.this.showSaveGifToAlbumResultAlert(true);
                            }
                        });
                    } else {
                        Log.i(LOG_TAG, "Fail save Gif");
                        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ARSceneViewActivity.this.hideLoadingMask();
                                ARSceneViewActivity.this.showSaveGifToAlbumResultAlert(false);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                    ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ARSceneViewActivity.this.hideLoadingMask();
                            ARSceneViewActivity.this.showSaveGifToAlbumResultAlert(false);
                        }
                    });
                }
            }

        } catch (JSONException ex) {

        }
    }

    /**
     * Shows the spinner, then asks PixelCopy to copy the surface's pixels into a new ARGB_8888
     * bitmap the size of the view. The callback runs on a dedicated HandlerThread, so the file
     * write happens off the UI thread and each UI change is posted back with runOnUiThread.
     */
    private void saveImageToAlbum() {
        try {
            this.showLoadingMask(this.resources.getString(R.string.argame_shot_image_saving));

            Date now = new Date();
            // The timestamp is taken before the copy starts, so the file name reflects when the
            // button was pressed.
            CharSequence now_dateNtime = DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

            Bitmap bitmap = Bitmap.createBitmap(this.surfaceView.getWidth(), this.surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            HandlerThread handlerThread = new HandlerThread("PixelCopier");
            handlerThread.start();
            // The result code i tells whether the copy succeeded; only then is the bitmap written
            // out.
            PixelCopy.request(this.surfaceView, bitmap, (i) -> {
                if (i == PixelCopy.SUCCESS) {
                    Log.i(LOG_TAG, "PixelCopy success");

                    String saveFileName = "Bralania-" + now_dateNtime + ".png";

                    try {
                        if (Utility.saveImage(ARSceneViewActivity.this, bitmap, "Bralania", saveFileName) != null) {
                            Log.i(LOG_TAG, "Saved Image success");
                            ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ARSceneViewActivity.this.hideLoadingMask();
                                    ARSceneViewActivity.this.showSaveImageToAlbumResultAlert(true);
                                }
                            });
                        } else {
                            Log.i(LOG_TAG, "Fail save image");
                            ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ARSceneViewActivity.this.hideLoadingMask();
                                    ARSceneViewActivity.this.showSaveImageToAlbumResultAlert(false);
                                }
                            });
                        }
                    } catch (IOException e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ARSceneViewActivity.this.hideLoadingMask();
                                ARSceneViewActivity.this.showSaveImageToAlbumResultAlert(false);
                            }
                        });
                    }
                } else {
                    Log.i(LOG_TAG, "PixelCopy failed");
                    ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ARSceneViewActivity.this.hideLoadingMask();
                            ARSceneViewActivity.this.showSaveImageToAlbumResultAlert(false);
                        }
                    });
                }

                // Ends the helper thread after every branch, so each shot leaves no looper thread
                // running.
                handlerThread.quitSafely();
            }, new Handler(handlerThread.getLooper()));
        } catch (Throwable t) {
            // Catches failures raised while setting up the copy on the UI thread; for example,
            // createBitmap throws IllegalArgumentException for a zero-sized view, which hides the
            // spinner and reports failure.
            Log.e("Error", t.getMessage());
            t.printStackTrace();
            this.hideLoadingMask();
            this.showSaveImageToAlbumResultAlert(false);
        }
    }

    /**
     * Shows a title-only dialog with a single OK button for the result of a GIF save.
     */
    private void showSaveGifToAlbumResultAlert(boolean success) {
        if (success) {
            final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
            errorDialog.setTitle(this.resources.getString(R.string.save_motion_photo_success));
            errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            errorDialog.show();
        } else {
            final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
            errorDialog.setTitle(this.resources.getString(R.string.save_motion_photo_error));
            errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            errorDialog.show();
        }
    }

    /**
     * Same dialog pattern as the GIF result, with the still-image texts.
     */
    private void showSaveImageToAlbumResultAlert(boolean success) {
        if (success) {
            final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
            errorDialog.setTitle(this.resources.getString(R.string.argame_shot_image_save_success));
            errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            errorDialog.show();
        } else {
            final AlertDialog errorDialog = new AlertDialog.Builder(ARSceneViewActivity.this).create();
            errorDialog.setTitle(this.resources.getString(R.string.argame_shot_image_save_fail));
            errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            errorDialog.show();
        }
    }

    /*<<< IMPLEMENTS GLSurfaceView.Renderer >>>*******************************************************************************************************************/
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Set the clear color to dark grey
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        try {
            backgroundRenderer = new BackgroundRenderer();
            backgroundRenderer.createOnGlThread(this);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to read an asset file", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Tells the rotation helper the new size so the session can adjust its projection, then
        // matches the GL viewport to the surface.
        displayRotationHelper.onSurfaceChanged(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Clearing happens before these checks, so frames with no session or during
        // reconfiguration show the dark grey clear color.
        if (mSession == null) {
            return;
        }

        if (!this.isSessionReady) {
            return;
        }

        // Notify ARCore session that the view size changed so that the perspective matrix and the video background can be properly adjusted.
        displayRotationHelper.updateSessionIfNeeded(mSession);

        try {
            // The camera texture must be named before update(), so ARCore writes this frame's
            // camera image into the texture the background renderer draws.
            mSession.setCameraTextureName(backgroundRenderer.getTextureId());

            // Obtain the current frame from ARSession. When the configuration is set to UpdateMode.BLOCKING (it is by default), this will
            // throttle the rendering to the camera framerate.
            Frame frame = mSession.update();
            Camera camera = frame.getCamera();
            // Keep the screen unlocked while tracking, but allow it to lock when tracking stops.
            trackingStateHelper.updateKeepScreenOnFlag(camera.getTrackingState());

            // Draw background.
            backgroundRenderer.draw(frame);

            // Get projection matrix.
            float[] projmtx = new float[16];
            // Near and far clip planes are 0.1 and 100 in ARCore's world units (meters).
            camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);

            // Get camera matrix and draw.
            float[] viewmtx = new float[16];
            camera.getViewMatrix(viewmtx, 0);

            // Compute lighting from average intensity of the image.
            // The first three components are color scaling factors.
            // The last one is the average pixel intensity in gamma space.
            final float[] colorCorrectionRgba = new float[4];
            // colorCorrectionRgba is computed each frame and passed to drawAugmentedImages.
            frame.getLightEstimate().getColorCorrection(colorCorrectionRgba, 0);

            // Placed after the background draw, so the camera feed stays live while downloads run
            // and only the overlays are held back.
            if (this.isDownloadingArgame) return;

            // Draw renderers
            this.drawAugmentedImages(frame, projmtx, viewmtx, colorCorrectionRgba);

        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(LOG_TAG, "Exception on the OpenGL thread", t);
        }
    }

    /*<<< DECLARE METHODS >>>*************************************************/
    private void drawAugmentedImages(Frame frame, float[] projmtx, float[] viewmtx, float[] colorCorrectionRgba) {

        try {
            // Holds only the images whose state changed in this frame; images that did not change
            // keep their earlier map entries.
            Collection<AugmentedImage> updatedAugmentedImages = frame.getUpdatedTrackables(AugmentedImage.class);

            // Remember found images
            if(updatedAugmentedImages.size() > 0){
                for (AugmentedImage augmentedImage : updatedAugmentedImages) {
                    String arnodeid = augmentedImage.getName();
                    // Each name is added once, and none while isArsceneviewResetPrompt is set.
                    if(!this.trackedArnodeids.contains(arnodeid)){
                        if (!this.isArsceneviewResetPrompt) {
                            this.trackedArnodeids.add(arnodeid);

                            ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                }
            }

            // PAUSED leaves the map untouched, TRACKING adds an anchor once per image index, and
            // STOPPED drops the entry so a later TRACKING report makes a new anchor.
            for (AugmentedImage augmentedImage : updatedAugmentedImages) {
                switch (augmentedImage.getTrackingState()) {
                    case PAUSED:
                        // Do nothing
                        break;
                    case TRACKING:
                        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        // Create a new anchor for newly found images
                        if (!augmentedImageMap.containsKey(augmentedImage.getIndex())) {
                            // The anchor sits at the image's center pose at the moment it was
                            // first tracked.
                            Anchor centerAnchor = augmentedImage.createAnchor(augmentedImage.getCenterPose());
                            augmentedImageMap.put(augmentedImage.getIndex(), Pair.create(augmentedImage, centerAnchor));
                        }
                        break;
                    case STOPPED:
                        augmentedImageMap.remove(augmentedImage.getIndex());
                        break;
                }
            }

            // Covers every anchored image, including those not updated this frame, and acts only
            // on those whose current state is TRACKING.
            for (Map.Entry<Integer, Pair<AugmentedImage, Anchor>> entry : augmentedImageMap.entrySet()) {
                AugmentedImage augmentedImage = entry.getValue().first;
                // Reads the anchor of the same entry again through its index.
                Anchor centerAnchor = augmentedImageMap.get(augmentedImage.getIndex()).second;
                switch (augmentedImage.getTrackingState()) {
                    case TRACKING:
                        // Find matched arnode
                        for (int i = 0; i < this.targetArnodes.size(); i++) {
                            JSONObject arnode = this.targetArnodes.get(i);
                            try {
                                // Image names are the arnodeids given as reference image names in
                                // initArsceneObject.
                                if (!augmentedImage.getName().equals(arnode.getString("arnodeid"))) {
                                    continue;
                                }

                                // Only the current target arnode is rendered
                                boolean renderByArnode;
                                if (this.targetArnode != null) {
                                    // Both ids are parsed to int before comparing, so "07" and "7"
                                    // count as the same node.
                                    renderByArnode = Integer.parseInt(arnode.getString("arnodeid")) == Integer.parseInt(this.targetArnode.getString("arnodeid"));
                                } else {
                                    // Set current target
                                    this.targetArnode = arnode;

                                    // Find targetArgame
                                    for (int j = 0; j < this.targetArgames.length(); j++) {
                                        JSONObject jsonObj = this.targetArgames.getJSONObject(j);
                                        JSONArray jsonArr = jsonObj.getJSONArray("arnodes");
                                        for (int k = 0; k < jsonArr.length(); k++) {
                                            JSONObject jsonObj_item = jsonArr.getJSONObject(k);
                                            if (jsonObj_item.getInt("arnodeid") == arnode.getInt("arnodeid")) {
                                                targetArgame = jsonObj;
                                                break;
                                            }
                                        }
                                    }

                                    // A new imageswap target starts with no overlay chosen for any
                                    // option.
                                    if (arnode.getString("replace_type").equals("imageswap")) {
                                        // Reset replace options
                                        this.optionIndex = -1;
                                        this.iconIndex = -1;
                                        this.imageswapOptions.clear();
                                    }

                                    if (!arnode.getString("replace_msg").isEmpty()) {
                                        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }

                                    renderByArnode = true;
                                }

                                if (renderByArnode) {
                                    // A "video" node has one renderer keyed by the image name.
                                    // When the file is on disk the renderer is created on this GL
                                    // thread and starts playing; otherwise the entry that owns the
                                    // node is found and its files are downloaded.
                                    if (arnode.getString("replace_type").equals("video")) {
                                        // Render video
                                        if (this.videoRenderers.containsKey(augmentedImage.getName())) {
                                            VideoRenderer videoRenderer = this.videoRenderers.get(augmentedImage.getName());

                                            // The center pose is rotated -90° about X before being
                                            // handed to a renderer together with the image's X and
                                            // Z extents; every overlay type below uses this same
                                            // transform.
                                            augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);
                                            Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1.0f, 0.0f, 0.0f);
                                            videoRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                            videoRenderer.draw(viewmtx, projmtx);
                                        } else {
                                            // Media files live under
                                            // <filesDir>/arnodes/<arnodeid>/, using the name in
                                            // replace_file.
                                            String arnodeMediaFilePath = this.getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/" + arnode.getString("replace_file");
                                            File arnodeMediaFile = new File(arnodeMediaFilePath);
                                            // This check runs on every frame the image is tracked;
                                            // downloadArgame holds drawing until its download
                                            // ends.
                                            if (arnodeMediaFile.exists()) {
                                                VideoRenderer videoRenderer = new VideoRenderer();
                                                // createOnGlThread must run on the GL thread, which
                                                // is why renderers are created here during drawing
                                                // and not in a UI callback.
                                                videoRenderer.createOnGlThread();
                                                videoRenderer.play(arnodeMediaFilePath, this);

                                                this.videoRenderers.put(augmentedImage.getName(), videoRenderer);

                                            } else {
                                                // find cached argame which contains arnodeid
                                                String arnodeMediaCode = "";
                                                for (int j = 0; j < this.targetArgames.length(); j++) {
                                                    try {
                                                        JSONObject jsonObj = this.targetArgames.getJSONObject(j);
                                                        JSONArray jsonArr = jsonObj.getJSONArray("arnodes");
                                                        for (int k = 0; k < jsonArr.length(); k++) {
                                                            JSONObject jsonObj_item = jsonArr.getJSONObject(k);
                                                            if (Integer.parseInt(jsonObj_item.getString("arnodeid")) == Integer.parseInt(arnode.getString("arnodeid"))) {
                                                                arnodeMediaCode = jsonObj.getJSONObject("Argame").getString("code");
                                                                break;
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        // Skip malformed argame
                                                    }
                                                }
                                                // Download files
                                                if (!arnodeMediaCode.isEmpty()) {
                                                    this.downloadArgame(arnodeMediaCode);
                                                }
                                            }
                                        }
                                    } else if (arnode.getString("replace_type").equals("videolayer")) {
                                        // For "videolayer" nodes, replace_file is itself a JSON
                                        // array string of layer objects, each with "file" and
                                        // optional "offset", "color" and "hue_range".
                                        JSONArray videoLayers = new JSONArray(arnode.getString("replace_file"));
                                        boolean foundAllVideoLayerRenderers = true;
                                        // Layers are drawn only when a renderer exists for every
                                        // index, keyed like "12_0", "12_1"; one missing key sends
                                        // the whole node down the create-or-download path.
                                        for (int j = 0; j < videoLayers.length(); j++) {
                                            JSONObject videoLayer = videoLayers.getJSONObject(j);
                                            if (!this.videoRenderers.containsKey(augmentedImage.getName() + "_" + j)) {
                                                foundAllVideoLayerRenderers = false;
                                            }
                                        }
                                        if (foundAllVideoLayerRenderers) {
                                            // Render videolayer follow replace file
                                            for (int j = 0; j < videoLayers.length(); j++) {
                                                JSONObject videoLayer = videoLayers.getJSONObject(j);
                                                VideoRenderer videoRenderer = this.videoRenderers.get(augmentedImage.getName() + "_" + j);

                                                augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);
                                                Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1.0f, 0.0f, 0.0f);

                                                // Offset is divided by 100 and applied along the
                                                // rotated matrix's Z axis, so "5" moves the layer
                                                // 0.05 units; a layer without an offset stays on the
                                                // image plane.
                                                float offset = videoLayer.has("offset") ? (Float.parseFloat(videoLayer.getString("offset")) / 100f) : 0.0f;
                                                Matrix.translateM(this.mAnchorMatrix, 0, 0, 0, offset);

                                                videoRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                                videoRenderer.draw(viewmtx, projmtx);
                                            }
                                        } else {
                                            // Renderers are created only when every layer file is
                                            // present; otherwise one download covers the whole
                                            // entry.
                                            boolean foundAllVideoLayerSource = true;
                                            for (int j = 0; j < videoLayers.length(); j++) {
                                                JSONObject videoLayer = videoLayers.getJSONObject(j);
                                                String arnodeMediaFilePath = this.getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/" + videoLayer.getString("file");
                                                File arnodeMediaFile = new File(arnodeMediaFilePath);
                                                if (!arnodeMediaFile.exists()) {
                                                    foundAllVideoLayerSource = false;
                                                }
                                            }
                                            if (foundAllVideoLayerSource) {
                                                // Create a renderer for each video layer
                                                for (int j = 0; j < videoLayers.length(); j++) {
                                                    JSONObject videoLayer = videoLayers.getJSONObject(j);

                                                    VideoRenderer videoRenderer = new VideoRenderer();
                                                    // color is read as six hex digits RRGGBB, e.g.
                                                    // "00FF00" gives red 0, green 255, blue 0, and turns
                                                    // on alpha keying for that layer; a layer without
                                                    // color plays unkeyed.
                                                    String alphaColor = videoLayer.has("color") ? videoLayer.getString("color") : "";
                                                    float hueRange = videoLayer.has("hue_range") ? Float.parseFloat(videoLayer.getString("hue_range")) : 20f;
                                                    String arnodeMediaFilePath = this.getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/" + videoLayer.getString("file");
                                                    if (!alphaColor.isEmpty()) {

                                                        int red = Integer.valueOf(alphaColor.substring(0, 2), 16);
                                                        int green = Integer.valueOf(alphaColor.substring(2, 4), 16);
                                                        int blue = Integer.valueOf(alphaColor.substring(4, 6), 16);
                                                        videoRenderer.setIsAlphaChannel(true);
                                                        videoRenderer.setAlphaColor(red, green, blue);
                                                        // A wider hue range gives a lower accuracy: 20 gives
                                                        // (190 - 20) / 190 ≈ 0.895, then 0.537 after
                                                        // ALPHA_FACTOR; 100 gives about 0.474, then 0.284.
                                                        float accuracy = (190f - hueRange) / 190f;
                                                        videoRenderer.setAccuracy(accuracy * ALPHA_FACTOR);
                                                    }

                                                    videoRenderer.createOnGlThread();
                                                    videoRenderer.play(arnodeMediaFilePath, this);
                                                    // Renderers are stored under the same name_index
                                                    // keys the presence check above looks for.
                                                    this.videoRenderers.put(augmentedImage.getName() + "_" + j, videoRenderer);
                                                }
                                            } else {
                                                // Same entry lookup as for single videos: the last
                                                // entry listing the arnodeid supplies the code, and
                                                // an empty code skips the download.
                                                String arnodeMediaCode = "";
                                                for (int j = 0; j < this.targetArgames.length(); j++) {
                                                    try {
                                                        JSONObject jsonObj = this.targetArgames.getJSONObject(j);
                                                        JSONArray jsonArr = jsonObj.getJSONArray("arnodes");
                                                        for (int k = 0; k < jsonArr.length(); k++) {
                                                            JSONObject jsonObj_item = jsonArr.getJSONObject(k);
                                                            if (Integer.parseInt(jsonObj_item.getString("arnodeid")) == Integer.parseInt(arnode.getString("arnodeid"))) {
                                                                arnodeMediaCode = jsonObj.getJSONObject("Argame").getString("code");
                                                                break;
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        // Skip malformed argame
                                                    }
                                                }
                                                // Download files
                                                if (!arnodeMediaCode.isEmpty()) {
                                                    this.downloadArgame(arnodeMediaCode);
                                                }
                                            }
                                        }
                                    } else if (arnode.getString("replace_type").equals("imageswap")) {
                                        // The image renderer is built once. That needs the base
                                        // replace_file and every option image listed in the
                                        // target's replace_option to exist; until then the entry's
                                        // files are downloaded. Once built, later frames only
                                        // position and draw it.
                                        if (this.imageRenderer == null) {
                                            String mediaFolderPath = this.getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + arnode.getString("arnodeid") + "/";
                                            String mediaFilePath = mediaFolderPath + arnode.getString("replace_file");
                                            File mediaFile = new File(mediaFilePath);
                                            // find option image files
                                            boolean existMediaOptionFiles = mediaFile.exists();
                                            // replace_option is a JSON array string whose items
                                            // name an "option" image and a comma-separated
                                            // "overlay" list.
                                            JSONArray mediaFileOptions = new JSONArray(this.targetArnode.getString("replace_option"));
                                            for (int j = 0; j < mediaFileOptions.length(); j++) {
                                                JSONObject option = mediaFileOptions.getJSONObject(j);
                                                String optionImagePath = mediaFolderPath + option.getString("option");
                                                File optionImage = new File(optionImagePath);
                                                if (!optionImage.exists()) {
                                                    existMediaOptionFiles = false;
                                                    break;
                                                }
                                            }
                                            if (existMediaOptionFiles) {
                                                // The UI-thread step runs only the first time all
                                                // option files are found.
                                                if (!this.isActionPanelReady) {
                                                    this.isActionPanelReady = true;
                                                    ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                }

                                                // Texture list: the base image first, then for each
                                                // option with a chosen overlay, the file at the
                                                // chosen position. Example: overlay "a.png,b.png"
                                                // with choice 1 adds b.png; a choice of 2 is skipped
                                                // because the list has only two items.
                                                ArrayList<String> imageOptions = new ArrayList<>();
                                                imageOptions.add(mediaFolderPath + arnode.getString("replace_file"));
                                                for (int j = 0; j < mediaFileOptions.length(); j++) {
                                                    if (this.imageswapOptions.containsKey(j)) {
                                                        String[] existedOverlays = mediaFileOptions.getJSONObject(j).getString("overlay").split(",");
                                                        if (existedOverlays.length > this.imageswapOptions.get(j)) {
                                                            imageOptions.add(mediaFolderPath + existedOverlays[this.imageswapOptions.get(j)]);
                                                        }
                                                    }
                                                }
                                                // LOAD IMAGE TEXTURE
                                                this.imageRenderer = new ImageRenderer();
                                                this.imageRenderer.createOnGlThread(this, imageOptions);
                                            } else {
                                                // find cached argame which contains arnodeid
                                                String arnodeMediaCode = "";
                                                for (int j = 0; j < this.targetArgames.length(); j++) {
                                                    try {
                                                        JSONObject jsonObj = this.targetArgames.getJSONObject(j);
                                                        JSONArray jsonArr = jsonObj.getJSONArray("arnodes");
                                                        for (int k = 0; k < jsonArr.length(); k++) {
                                                            JSONObject jsonObj_item = jsonArr.getJSONObject(k);
                                                            if (Integer.parseInt(jsonObj_item.getString("arnodeid")) == Integer.parseInt(arnode.getString("arnodeid"))) {
                                                                arnodeMediaCode = jsonObj.getJSONObject("Argame").getString("code");
                                                                break;
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        // Skip malformed argame
                                                    }
                                                }

                                                // Download option images
                                                if (!arnodeMediaCode.isEmpty()) {
                                                    this.downloadArgame(arnodeMediaCode);
                                                }
                                            }
                                        } else {
                                            // Render image
                                            augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);
                                            Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1.0f, 0.0f, 0.0f);
                                            this.imageRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                            this.imageRenderer.draw(viewmtx, projmtx);
                                        }
                                    } else if (arnode.getString("replace_type").equals("video_single")) {

                                        // Shares imageRenderer with the imageswap path. On the
                                        // first tracked frame it decodes
                                        // <filesDir>/argames/<argameid>/source.gif of the target
                                        // into bitmaps, uploads frame 0, and starts the frame
                                        // timer on the main thread. After that, frames are only
                                        // swapped and drawn. If the GIF file is missing nothing
                                        // happens and the check repeats every tracked frame.
                                        if (this.imageRenderer == null) {
                                            JSONObject argame = this.targetArgame.getJSONObject("Argame");
                                            String mediaFolderPath = this.getApplication().getFilesDir().getAbsolutePath() + "/argames/" + argame.getInt("argameid") + "/";
                                            String mediaFilePath = mediaFolderPath + "source.gif";
                                            File gifFile = new File(mediaFilePath);
                                            if (gifFile.exists()) {
                                                // Decode GIF frames into bitmaps
                                                GifFileDecoder gifDecoder = new GifFileDecoder(gifFile);
                                                try {
                                                    this.gifBitmaps = new ArrayList<>();
                                                    gifFrameIndex = 0;
                                                    this.lastFrameIndex = 0;
                                                    gifDecoder.start();
                                                    // Decoding stops at the first frame that reads as
                                                    // null, keeping the frames read so far.
                                                    while (gifDecoder.hasFrame()) {
                                                        int[] imagePixel = gifDecoder.readFrame();
                                                        if (imagePixel != null) {
                                                            Bitmap imgFrame = Bitmap.createBitmap(gifDecoder.getWidth(), gifDecoder.getHeight(), Bitmap.Config.ARGB_8888);
                                                            // Copies the decoder's int pixels into the ARGB_8888
                                                            // bitmap.
                                                            imgFrame.copyPixelsFromBuffer(IntBuffer.wrap(imagePixel));
                                                            this.gifBitmaps.add(imgFrame);
                                                        } else {
                                                            break;
                                                        }
                                                    }

                                                    // With no frame decoded, imageRenderer stays null
                                                    // and decoding is tried again on the next tracked
                                                    // frame.
                                                    if (!this.gifBitmaps.isEmpty()) {
                                                        this.imageRenderer = new ImageRenderer();
                                                        this.imageRenderer.createOnGlThreadV2(this, this.gifBitmaps.get(0));

                                                        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The Handler is created inside the UI runnable, so
                                                                // it binds to the main looper; the first frame
                                                                // change comes IMAGE_FRAME_DELAY ms later.
                                                                Handler handler= new Handler();
                                                                handler.postDelayed(new Runnable() {
                                                                    public void run() {
                                                                        incrementGifFrameIndex();
                                                                    }
                                                                }, ARSceneViewActivity.this.IMAGE_FRAME_DELAY);
                                                            }
                                                        });
                                                    }
                                                } catch (IOException e) {
                                                    Log.i(LOG_TAG, ">> IOException: " + e.getMessage());
                                                } finally {
                                                    // The decoder is stopped whether decoding finished,
                                                    // broke off or threw.
                                                    gifDecoder.stop();
                                                }

                                                // Hint removal and the save button both happen once
                                                // the GIF file exists, whether or not any frame was
                                                // decoded.
                                                this.hidePhotoHint();
                                                this.showSaveGifBtn();
                                            }
                                        } else {
                                            // Render image
                                            augmentedImage.getCenterPose().toMatrix(this.mAnchorMatrix, 0);
                                            Matrix.rotateM(this.mAnchorMatrix, 0, -90.0f, 1.0f, 0.0f, 0.0f);
                                            // UPDATE BITMAP
                                            if (this.gifFrameIndex != this.lastFrameIndex) {
                                                this.lastFrameIndex = this.gifFrameIndex;
                                                this.imageRenderer.updateBitmap(gifBitmaps.get(gifFrameIndex));
                                            }
                                            this.imageRenderer.update(this.mAnchorMatrix, augmentedImage.getExtentX(), augmentedImage.getExtentZ());
                                            this.imageRenderer.draw(viewmtx, projmtx);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Log.i(LOG_TAG, ">>>> JSONException: " + e.getMessage());
                            } catch (Exception ex) {
                                Log.i(LOG_TAG, ">>>> Exception: " + ex.getMessage());
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /*<<< HANDLER >>>**********************************************************/
    private int IMAGE_FRAME_DELAY = 300; // ms

    /**
     * Runs on the main thread and reschedules itself after IMAGE_FRAME_DELAY ms. The index wraps
     * to 0 when it reaches the frame count, e.g. with 4 frames it goes 3 then 0. The chain ends
     * once mSession or gifBitmaps is null, which onDestroy brings about by clearing the session.
     */
    private void incrementGifFrameIndex() {
        if (this.mSession != null && this.gifBitmaps != null) {
            this.gifFrameIndex++;
            this.gifFrameIndex = (this.gifBitmaps.size() <= this.gifFrameIndex) ? 0 : this.gifFrameIndex;

            ARSceneViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Handler handler= new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            incrementGifFrameIndex();
                        }
                    }, ARSceneViewActivity.this.IMAGE_FRAME_DELAY);
                }
            });
        }
    }

    /**
     * Posted to the UI thread because it is also reached from GL-thread code paths.
     */
    private void showPhotoHint() {
        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView photoHintImage = ARSceneViewActivity.this.findViewById(R.id.photo_hint_image);
                photoHintImage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from the GL thread when a GIF overlay starts, hence the post to the UI thread.
     */
    private void hidePhotoHint() {
        Log.i(LOG_TAG, ">>> hidePhotoHint called");
        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView photoHintImage = ARSceneViewActivity.this.findViewById(R.id.photo_hint_image);
                photoHintImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called from the GL thread once a GIF overlay is ready, making the save button usable.
     */
    private void showSaveGifBtn() {
        Log.i(LOG_TAG, ">>> showSaveGifBtn called");
        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = ARSceneViewActivity.this.findViewById(R.id.save_gif_btn);
                btn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called after a successful GIF save, so the same GIF is not offered again.
     */
    private void hideSaveGifBtn() {
        Log.i(LOG_TAG, ">>> hideSaveGifBtn called");
        ARSceneViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = ARSceneViewActivity.this.findViewById(R.id.save_gif_btn);
                btn.setVisibility(View.GONE);
            }
        });
    }

    /*<<< SERVICE >>>***********************************************************************************************************************/
    /**
     * Called from GL's thread when a tracked arnode's media is missing. Drawing waits until the
     * files of the item with this code are downloaded; a failed fetch ends as a failed download.
     */
    private void downloadArgame(String code) {
        // Counters and flags are reset before any task starts, so downloadFileFinish counts only
        // this batch; isDownloadingArgame holds overlay drawing from the next frame on.
        this.isDownloadingArgame = true;
        this.targetNumOfFiles = 0;
        this.targetNumOfFilesDownloaded = 0;
        this.targetDownloadIsFailCase = false;
        this.totalBytes = 0;
        this.totalBytesDownloaded = 0;

        // The client's auth value is read on the calling GL thread and sent with the item request.
        String auth = ((AppDelegate)getApplicationContext()).client.auth;
        Executor executor = AppDelegate.getExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                try {
                    // Runs on the shared executor; an IOException is logged and leaves result
                    // null, which becomes a failed batch below.
                    result = API.pArgameGet(ARSceneViewActivity.this, auth, code);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "downloadArgame > EXCEPTION > " + e.getMessage());
                }
                JSONObject finalResult = result;
                // List building, UI changes and task start-up are posted to the main looper, so
                // they run on the same thread as downloadFileFinish.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ARSceneViewActivity.this.nodeFiles = new ArrayList<>();
                        ArrayList<String> filePaths = new ArrayList<>();
                        try {
                            // A missing reply takes the same path as malformed JSON, setting the
                            // failure flag; files queued before the error in a partial reply are
                            // still downloaded.
                            if (finalResult == null) throw new JSONException("no item of code " + code);
                            JSONArray arnodes = finalResult.getJSONArray("arnodes");
                            for (int i = 0; i < arnodes.length(); i++) {
                                JSONObject node = arnodes.getJSONObject(i);
                                // Nodes without replace_file_url have nothing to fetch.
                                if (!node.has("replace_file_url")) continue;
                                JSONArray replaceArray = node.getJSONArray("replace_file_url");
                                // replace_file_url and replace_file_byte are parallel arrays read
                                // by the same index r, with byte counts sent as strings.
                                JSONArray replaceArrayByte = node.getJSONArray("replace_file_byte");
                                String nodePath = getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + node.getInt("arnodeid") + "/";
                                (new File(nodePath)).mkdirs();
                                for (int r = 0; r < replaceArray.length(); r++) {
                                    String replace = replaceArray.getString(r);
                                    long repByte = Long.parseLong(replaceArrayByte.getString(r));
                                    // A file is queued when it is missing or of another size.
                                    File destFile = new File(nodePath + replace.substring(replace.lastIndexOf("/") + 1));
                                    if (!destFile.exists() || destFile.length() != repByte) {
                                        ARSceneViewActivity.this.nodeFiles.add(replace);
                                        filePaths.add(destFile.getAbsolutePath());
                                        ARSceneViewActivity.this.targetNumOfFiles++;
                                        ARSceneViewActivity.this.totalBytes += repByte;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            ARSceneViewActivity.this.targetDownloadIsFailCase = true;
                        }

                        // When nothing is queued, because every file already matches or the reply
                        // failed, the batch ends at once; the error dialog appears only if the
                        // failure flag is set.
                        if (ARSceneViewActivity.this.targetNumOfFiles == 0) {
                            ARSceneViewActivity.this.finishDownloadArnodes(false);
                            return;
                        }

                        // The flag must be set before showProgressMask, which draws nothing while
                        // it is false.
                        ARSceneViewActivity.this.isShowDownloadMask = true;
                        ARSceneViewActivity.this.showProgressMask();
                        ARSceneViewActivity.this.downloadTasks = new ArrayList<>();
                        for (int i = 0; i < filePaths.size(); i++) {
                            // nodeFiles and filePaths were filled together, so index i pairs each
                            // URL with its destination.
                            DownloadTask task = new DownloadTask(ARSceneViewActivity.this, ARSceneViewActivity.this.nodeFiles.get(i), filePaths.get(i));
                            task.startDownload();
                            ARSceneViewActivity.this.downloadTasks.add(task);
                        }
                    }
                });
            }
        });
    }

    /*<<< MODEL >>>************************************************************************************************************************/
    private class ArRefImage {

        public String name;
        public Bitmap bitmap;
        public float width;

        public ArRefImage(String name, Bitmap bitmap, float width) {
            this.name = name;
            this.bitmap = bitmap;
            this.width = width;
        }
    }

    /**
     * Downloads one URL to one local path on the shared executor and reports the outcome to the
     * activity on the main thread. stopDownload can be called from the main thread at any time;
     * the worker sees it between chunks.
     */
    private class DownloadTask {

        private ARSceneViewActivity myActivity;
        private String myUrlToDownload;
        private String myFilePath;
        /**
         * Written by stopDownload on the main thread and read by the worker thread and the final
         * callback.
         */
        private boolean isStopDownload = false;

        public DownloadTask(ARSceneViewActivity activity, String urlToDownload, String filePath){
            myActivity = activity;
            myUrlToDownload = urlToDownload;
            myFilePath = filePath;
        }

        public void stopDownload(){
            this.isStopDownload = true;
        }

        public void startDownload(){
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    try {
                        URL url = new URL(myUrlToDownload);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();

                        urlConnection.getContentLength();

                        // DOWNLOADING PROCESS
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);
                        OutputStream output = new FileOutputStream(myFilePath);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // The stop check comes before the write, so the chunk read after a
                            // stop request is not written.
                            if(isStopDownload){
                                break;
                            }
                            // Adds to the activity-wide total shared by all tasks, so the bar
                            // shows the progress of the whole batch.
                            totalBytesDownloaded += count;

                            // Progress is posted once per chunk; showProgressMask ignores it after
                            // the overlay is hidden.
                            ARSceneViewActivity.this.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    ARSceneViewActivity.this.showProgressMask();
                                }
                            });
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();

                        // True only when the stream ended without a stop request; any exception
                        // above leaves it false.
                        result = !isStopDownload;

                    }
                    catch(Exception ex){
                        Log.i(LOG_TAG, "DownloadTask > EXCEPTION > " + ex.getMessage());
                    }

                    boolean result_final = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A cancelled file is deleted, so a partial file is never kept and the
                            // next download batch queues it again.
                            if(isStopDownload){
                                File targetFile = new File(myFilePath);
                                if(targetFile.exists()){
                                    targetFile.delete();
                                }
                            }

                            // Every task ends here exactly once, which keeps the batch count in
                            // downloadFileFinish accurate.
                            myActivity.downloadFileFinish(result_final, isStopDownload);
                        }
                    });
                }
            });
        }
    }
}
