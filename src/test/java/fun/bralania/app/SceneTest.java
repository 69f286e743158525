/*
 * Exercises ARSceneViewActivity, the AR scene that playing an item opens, with a camera that
 * tracks every image of its database. openScene walks from the home screen through ArgameActivity
 * into the scene, settling after each hop. drawFrame then calls the renderer callbacks with null
 * GL arguments on a separate, joined thread. The tests read the scene's private fields through
 * field to see what a frame built, such as the video renderers by key, the image renderer, the GIF
 * frames and the download flag. Media files are deleted only after the scene has opened, so the
 * scene itself must download them while drawing.
 */
package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;

import fun.bralania.app.Activity.ARSceneViewActivity;
import fun.bralania.app.Activity.ArgameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SceneTest extends AppDriver {

    /**
     * Runs before each test: the camera permission is granted so the scene does not ask for it.
     * ShadowMediaPlayer rejects a data source it has no MediaInfo for, so every source is answered
     * with a 1000 ms duration and no preparation delay.
     */
    @Before
    public void grantCameraAndKnowEveryVideo() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Plays the item of the code from the home screen and returns the scene it opens.
     */
    private static ARSceneViewActivity openScene(String code) {
        // Each hop is settled before the next activity is followed, so the started intent is in
        // place when follow looks for it.
        ArgameActivity argame = ArgameTest.play(startHome("bralania://?kcode=" + code));
        settle();
        ARSceneViewActivity scene = follow(argame, ARSceneViewActivity.class);
        settle();
        return scene;
    }

    /**
     * Calls the renderer as GL's thread does: surface created and sized once, then one frame.
     */
    private static void drawFrame(ARSceneViewActivity scene) throws Exception {
        // The thread is joined before settle, so the whole frame has ended before anything it
        // queued on the main looper runs and before the asserts.
        Thread gl = new Thread(() -> {
            // A null backgroundRenderer means the surface callbacks have not run yet; they run
            // once per scene at 1080 by 1920, and later calls only draw a frame.
            if (field(scene, "backgroundRenderer") == null) {
                scene.onSurfaceCreated(null, null);
                scene.onSurfaceChanged(null, 1080, 1920);
            }
            scene.onDrawFrame(null);
        });
        gl.start();
        gl.join();
        settle();
    }

    private static Map<String, ?> videoRenderers(ARSceneViewActivity scene) {
        return field(scene, "videoRenderers");
    }

    private static File album() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bralania");
    }

    /**
     * Moves the clock past the 2 s that drawing waits after a download.
     */
    private static void waitForDrawing() {
        // 2100 is the 2 s wait plus 100 ms of margin: at an uptime of 5000 ms, runUntil advances
        // until the clock passes 7100.
        long later = SystemClock.uptimeMillis() + 2100;
        runUntil(() -> SystemClock.uptimeMillis() > later);
    }

    @Test
    public void trackedVideoArnodePlaysItsVideo() throws Exception {
        ARSceneViewActivity scene = openScene("VIDEO01");
        drawFrame(scene);
        // Renderer keys follow the arnode folders used by files(), such as arnodes/11 for key
        // "11".
        assertTrue(videoRenderers(scene).containsKey("11"));
    }

    @Test
    public void trackedVideoLayerArnodePlaysEachLayer() throws Exception {
        ARSceneViewActivity scene = openScene("LAYER02");
        drawFrame(scene);
        // A layered arnode gets one renderer per layer, keyed by its id, an underscore and the
        // layer index: "21_0" and "21_1".
        assertTrue(videoRenderers(scene).keySet().containsAll(List.of("21_0", "21_1")));
    }

    @Test
    public void trackedImageswapArnodeBuildsItsImage() throws Exception {
        ARSceneViewActivity scene = openScene("SWAP03");
        // The image renderer is built by the first frame, not when the scene opens, and a swapped
        // image needs no video renderer.
        assertNull(field(scene, "imageRenderer"));
        drawFrame(scene);
        assertNotNull(field(scene, "imageRenderer"));
        assertTrue(videoRenderers(scene).isEmpty());
    }

    @Test
    public void trackedVideoSingleArnodeShowsTheGifFramesInTheirColours() throws Exception {
        ARSceneViewActivity scene = openScene("GIF04");
        // The hint shows until the first frame has decoded the GIF; then it hides and the save
        // button appears.
        assertTrue(shown(scene, R.id.photo_hint_image));
        drawFrame(scene);

        List<Bitmap> frames = field(scene, "gifBitmaps");
        assertEquals(3, frames.size());
        // The pixel at (5, 5) of each of the three frames must keep its frame's colour, in frame
        // order red, green, blue.
        assertEquals(Color.RED, frames.get(0).getPixel(5, 5));
        assertEquals(Color.GREEN, frames.get(1).getPixel(5, 5));
        assertEquals(Color.BLUE, frames.get(2).getPixel(5, 5));
        assertTrue(shown(scene, R.id.save_gif_btn));
        assertFalse(shown(scene, R.id.photo_hint_image));
    }

    @Test
    public void missingMediaIsDownloadedInTheSceneThenShown() throws Exception {
        ARSceneViewActivity scene = openScene("VIDEO01");
        // After its file is deleted, the first frame downloads the clip again and hides the
        // progress once the download is done.
        files("arnodes/11/clip.mp4").delete();
        drawFrame(scene);
        assertTrue(files("arnodes/11/clip.mp4").exists());
        assertFalse(shown(scene, R.id.download_progress_wrapper));

        drawFrame(scene);
        // A frame right after the download still draws no video, because of the 2 s wait; only the
        // frame after waitForDrawing builds the renderer for "11".
        assertTrue(videoRenderers(scene).isEmpty());
        waitForDrawing();
        drawFrame(scene);
        assertTrue(videoRenderers(scene).containsKey("11"));
    }

    @Test
    public void sceneDownloadCancelledOrFailedLetsDrawingResume() throws Exception {
        ARSceneViewActivity scene = openScene("LAYER02");
        files("arnodes/21/front.mp4").delete();
        // Only onSurfaceCreated runs here, on the test thread, before the frame on its own thread;
        // the download runs on after the frame returns, so runUntil waits for its progress to show
        // before cancelling.
        Thread gl = new Thread(() -> scene.onDrawFrame(null));
        scene.onSurfaceCreated(null, null);
        gl.start();
        gl.join();
        runUntil(() -> shown(scene, R.id.download_progress_wrapper));
        scene.findViewById(R.id.cancel_download_btn).performClick();
        settle();
        assertFalse(files("arnodes/21/front.mp4").exists());
        // A cancelled download leaves no partial file and an empty dialog text.
        assertEquals("", dialog());

        waitForDrawing();
        // With the server stopped, the next download fails: the load error shows, and the flag
        // keeps drawing paused for the 2 s wait before it clears.
        server.stop();
        drawFrame(scene);
        assertTrue(dialog().contains(text(R.string.argames_load_error)));
        assertTrue((boolean) field(scene, "isDownloadingArgame"));
        waitForDrawing();
        assertFalse((boolean) field(scene, "isDownloadingArgame"));
    }

    @Test
    public void photoShotIsSavedToTheAlbum() throws Exception {
        ARSceneViewActivity scene = openScene("VIDEO01");
        scene.findViewById(R.id.shot_btn).performClick();
        // Saving a shot finishes after the click returns, so runUntil waits for the success
        // message before the album is listed.
        runUntil(() -> dialog().contains(text(R.string.argame_shot_image_save_success)));
        assertTrue(album().list()[0].endsWith(".png"));
    }

    @Test
    public void gifIsSavedToTheAlbumOrMissingGifShowsTheError() throws Exception {
        ARSceneViewActivity scene = openScene("GIF04");
        drawFrame(scene);
        click(scene, R.id.save_gif_btn);
        assertTrue(dialog().contains(text(R.string.save_motion_photo_success)));
        // The saved file has the same byte length as the item's source.gif.
        assertEquals(files("argames/4/source.gif").length(), album().listFiles()[0].length());

        // Once source.gif is gone, saving shows the error message instead.
        files("argames/4/source.gif").delete();
        click(scene, R.id.save_gif_btn);
        assertTrue(dialog().contains(text(R.string.save_motion_photo_error)));
    }

    @Test
    public void stopButtonClosesTheScene() {
        ARSceneViewActivity scene = openScene("VIDEO01");
        click(scene, R.id.stop_btn);
        assertTrue(scene.isFinishing());
    }

    @Test
    public void refusedCameraShowsMessageAndCloses() {
        // The permission is denied before the scene opens, so the scene asks for it; the refusal
        // is then delivered directly, bringing the toast and finishing the scene.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        ARSceneViewActivity scene = openScene("VIDEO01");
        assertEquals(Manifest.permission.CAMERA, shadowOf(scene).getLastRequestedPermission().requestedPermissions[0]);

        scene.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.argame_camera_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(scene.isFinishing());
    }

    @Test
    public void badSceneDataCloses() {
        startHome(null);
        // A targetArgames extra that is not JSON makes the scene finish during create; startHome
        // runs first so the app has completed a launch.
        Intent intent = new Intent(context(), ARSceneViewActivity.class).putExtra("targetArgames", "not json");
        ARSceneViewActivity scene = Robolectric.buildActivity(ARSceneViewActivity.class, intent).create().get();
        assertTrue(scene.isFinishing());
    }
}
