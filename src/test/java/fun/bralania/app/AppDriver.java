package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import fun.bralania.app.Activity.HomeActivity;
import fun.bralania.app.Activity.StartupActivity;
import fun.bralania.stub.GameServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its start against the game server stand-in on this machine, joining its
 * screens as Android would: each started activity is built from the intent that started it.
 */
public class AppDriver {
    public final GameServer server;

    public AppDriver() throws Exception {
        server = new GameServer(new File("stubs/server/data"), 0);
        prefs().edit().putString("server", server.url()).commit();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("BralaniaPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper, its clock 100 ms further each step, while the executor's threads work,
     * until the condition holds.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs until no call is out and nothing is due on the main looper, several steps in a row.
     */
    public static void settle() {
        int[] quiet = {0};
        runUntil(() -> {
            boolean idle = ((ThreadPoolExecutor) AppDelegate.getExecutor()).getActiveCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /**
     * Builds the activity that the last one started, from the intent it started it with.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(to, intent).setup().get();
    }

    /**
     * Launches the app as its launcher would, or through a bralania:// link, and runs the startup
     * chain until the home screen has loaded.
     */
    public HomeActivity startHome(String link) {
        Intent intent = new Intent(context(), StartupActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        runUntil(startup::isFinishing);
        HomeActivity home = follow(startup, HomeActivity.class);
        settle();
        return home;
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
