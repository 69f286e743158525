package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import fun.bralania.app.Activity.HomeActivity;
import fun.bralania.app.Activity.StartupActivity;
import fun.bralania.stub.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its start against the game server stand-in on this machine, joining its
 * screens as Android would: each started activity is built from the intent that started it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppDriver {
    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        AppDelegate.kcode = null;
        server = new GameServer(new File("stubs/server/data"), 0);
        prefs().edit().putString("server", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static AppDelegate app() {
        return (AppDelegate) RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return context().getSharedPreferences("BralaniaPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper one task at a time, waiting while a call is out on the executor and
     * moving the clock on 100 ms when nothing is due, until the condition holds.
     */
    public static void runUntil(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (callsOut()) {
                sleep();
            } else {
                looper.idleFor(Duration.ofMillis(100));
                sleep();
            }
        }
    }

    private static boolean callsOut() {
        return ((ThreadPoolExecutor) AppDelegate.getExecutor()).getActiveCount() > 0;
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs until no call is out and nothing is due, several steps in a row.
     */
    public static void settle() {
        int[] quiet = {0};
        runUntil(() -> {
            quiet[0] = !callsOut() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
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
    public static HomeActivity startHome(String link) {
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
        return activity.findViewById(id).isShown();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * The pager page on screen.
     */
    public static View currentPage(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.myargames_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    public static int pageCount(HomeActivity home) {
        return ((ViewPager) home.findViewById(R.id.myargames_pager)).getAdapter().getCount();
    }

    /**
     * Title and message of the last dialog shown.
     */
    public static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
    }

    /**
     * A private field of the object, as the code under test holds it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(int id) {
        return context().getString(id);
    }

    public static File files(String path) {
        return new File(context().getFilesDir(), path);
    }
}
