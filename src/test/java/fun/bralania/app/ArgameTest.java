/*
 * Tests the Play flow from an item page. ArgameActivity downloads the item's files into
 * arnodes/<id> under the app's files folder, then starts ARSceneViewActivity with the item as JSON
 * and finishes. Each test opens home through a bralania link with a kcode, so the item is the page
 * on screen. Other tests cover the load error for a bad code or a broken item, reuse of cached
 * files, and cancelling a running download.
 */
package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fun.bralania.app.Activity.ARSceneViewActivity;
import fun.bralania.app.Activity.ArgameActivity;
import fun.bralania.app.Activity.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ArgameTest extends AppDriver {

    /**
     * Taps Play on the item page on screen.
     */
    static ArgameActivity play(HomeActivity home) {
        // follow then builds, with setup, the ArgameActivity that home started.
        currentPage(home).findViewById(R.id.ar_btn).performClick();
        return follow(home, ArgameActivity.class);
    }

    private static void assertDownloaded(String path) {
        // Compares only sizes: the server's copy of the file against the app's copy.
        assertEquals(new File("stubs/server/data/" + path).length(), files(path).length());
    }

    @Test
    public void playDownloadsTheItemFilesThenOpensTheScene() throws Exception {
        ArgameActivity argame = play(startHome("bralania://?kcode=SWAP03"));
        // Lets the downloads finish and the scene activity start.
        settle();

        for (String name : new String[]{"base.png", "glasses.png", "hat.png", "option.png"}) {
            assertDownloaded("arnodes/31/" + name);
        }
        Intent scene = shadowOf(argame).getNextStartedActivity();
        assertEquals(ARSceneViewActivity.class.getName(), scene.getComponent().getClassName());
        // The targetArgames extra is JSON array text whose first element carries the item under
        // "Argame".
        JSONArray argames = new JSONArray(scene.getStringExtra("targetArgames"));
        assertEquals("SWAP03", argames.getJSONObject(0).getJSONObject("Argame").getString("code"));
        assertTrue(argame.isFinishing());
    }

    @Test
    public void onlyMissingFilesAndFilesOfAnotherSizeAreDownloadedAgain() throws Exception {
        HomeActivity home = startHome("bralania://?kcode=SWAP03");
        play(home);
        settle();
        // Three cached files are changed in three ways: one deleted, one cut to 1 byte, and one
        // with only its date changed.
        files("arnodes/31/hat.png").delete();
        try (FileOutputStream output = new FileOutputStream(files("arnodes/31/base.png"))) {
            output.write(1);
        }
        files("arnodes/31/option.png").setLastModified(1000);

        play(home);
        settle();

        assertDownloaded("arnodes/31/hat.png");
        assertDownloaded("arnodes/31/base.png");
        // The date of 1000 survives, showing that a file of the right size is not rewritten even
        // though its date differs.
        assertEquals(1000, files("arnodes/31/option.png").lastModified());
    }

    @Test
    public void unknownCodeShowsTheLoadErrorAndCloses() {
        startHome(null);
        // Started directly with a code the server does not know, and without any item page.
        Intent intent = new Intent(context(), ArgameActivity.class).putExtra("code", "NO-SUCH-CODE");
        ArgameActivity argame = Robolectric.buildActivity(ArgameActivity.class, intent).setup().get();
        settle();

        assertTrue(dialog().contains(text(R.string.argames_load_error)));
        // The neutral button closes the activity, and no scene is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(argame.isFinishing());
        assertNull(shadowOf(argame).getNextStartedActivity());
    }

    @Test
    public void itemWithAMissingFieldShowsTheLoadErrorInsteadOfTheScene() {
        HomeActivity home = startHome("bralania://?kcode=SWAP03");
        // The item is broken on the server only after home has loaded, so only Play's own fetch
        // sees the missing member; field reaches the server's private map.
        AppDriver.<Map<String, JSONObject>>field(server, "argames").get("SWAP03").remove("isReshareNeeded");
        ArgameActivity argame = play(home);
        settle();

        assertTrue(dialog().contains(text(R.string.argames_load_error)));
        assertNull(shadowOf(argame).getNextStartedActivity());
    }

    @Test
    public void cancelStopsTheDownloadsAndCloses() {
        HomeActivity home = startHome("bralania://?kcode=LAYER02");
        currentPage(home).findViewById(R.id.ar_btn).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ArgameActivity argame = Robolectric.buildActivity(ArgameActivity.class, intent).create().get();
        // Waits until the progress panel shows, so the cancel lands while the videos of item 21
        // are still downloading.
        runUntil(() -> argame.findViewById(R.id.download_progress_wrapper).getVisibility() == View.VISIBLE);
        argame.findViewById(R.id.cancel_download_btn).performClick();
        settle();

        assertTrue(argame.isFinishing());
        assertNull(shadowOf(argame).getNextStartedActivity());
        // Neither video file is left behind after cancelling.
        assertFalse(files("arnodes/21/back.mp4").exists());
        assertFalse(files("arnodes/21/front.mp4").exists());
    }
}
