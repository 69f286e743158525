/*
 * Tests StartupActivity's first and later launches against the local game server, then the home
 * screen it opens. The tests read the "auth" value stored in preferences and ask the server
 * through API for that client's country id and mapped items. As the assertions show, the default
 * English launch sends 999, ja sends 1 and zh sends 2. location reads the stored auth, so it only
 * means something after a launch has stored one.
 */
package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fun.bralania.app.Activity.HomeActivity;
import fun.bralania.app.Activity.StartupActivity;
import fun.bralania.app.Config.API;
import fun.bralania.stub.GameServer;

import android.os.SystemClock;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;

public class StartupTest extends AppDriver {

    private static int location() throws Exception {
        return API.clientGet(context(), prefs().getString("auth", "")).countryid;
    }

    @Test
    public void firstLaunchCreatesClientSendsLocationAndOpensHome() throws Exception {
        HomeActivity home = startHome(null);

        assertFalse(prefs().getString("auth", "").isEmpty());
        assertEquals(999, location());
        // On a fresh server the first client created gets id 1.
        assertEquals(1, app().client.clientid);
        assertTrue(shown(home, R.id.myargames_pager));
    }

    @Test
    public void locationComesFromTheAppLanguage() throws Exception {
        app().doChangeLang("ja");
        startHome(null);
        assertEquals(1, location());

        // The auth is removed before the second launch so that a new client is created and the zh
        // language is sent; a stored client keeps its country, as the later-launch test shows.
        prefs().edit().remove("auth").commit();
        app().doChangeLang("zh");
        startHome(null);
        assertEquals(2, location());
    }

    @Test
    public void firstLaunchRetriesUntilTheServerAnswers() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        runUntil(() -> !shown(startup, R.id.loadingMask));
        // The port is kept so that a new server can come back at the same address.
        int port = new URL(server.url()).getPort();
        server.stop();
        long later = SystemClock.uptimeMillis() + 7000;
        // After 7 s of uptime with no server, no auth has been stored.
        runUntil(() -> SystemClock.uptimeMillis() > later);
        assertFalse(prefs().contains("auth"));

        // The new server reuses that port and the same data folder, and startup's retries then
        // reach it, finish and open the home screen with country 999.
        server = new GameServer(new File("stubs/server/data"), port);
        runUntil(startup::isFinishing);
        follow(startup, HomeActivity.class);
        assertEquals(999, location());
    }

    @Test
    public void laterLaunchFetchesTheStoredClientAndKeepsItsLocation() throws Exception {
        startHome(null);
        String auth = prefs().getString("auth", "");
        // Setting country 5 directly on the server and launching again shows that a later launch
        // reuses the stored auth and leaves the country unchanged.
        API.clientUpdateSettings(context(), auth, 5, "en");

        startHome(null);

        assertEquals(auth, prefs().getString("auth", ""));
        assertEquals(5, location());
    }

    @Test
    public void linkMapsItsItemAfterStartup() throws Exception {
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");

        JSONArray items = API.myargamesGet(context(), prefs().getString("auth", ""));
        // The link's code becomes the first mapped item, and AppDelegate.kcode is null once it has
        // been mapped.
        assertEquals("VIDEO01", items.getJSONObject(0).getJSONObject("Argame").getString("code"));
        assertEquals(4, pageCount(home));
        assertEquals(null, AppDelegate.kcode);
    }

    @Test
    @Config(qualifiers = "ja")
    public void firstStartTakesJapaneseFromTheSystem() {
        // The qualifier sets the system language before the first start, and getLang takes it up.
        assertEquals("ja", app().getLang());
    }

    @Test
    @Config(qualifiers = "zh")
    public void firstStartTakesChineseFromTheSystem() {
        assertEquals("zh", app().getLang());
    }

    @Test
    public void firstStartTakesEnglishForAnyOtherSystemLanguage() {
        // With no qualifier set, the language is en.
        assertEquals("en", app().getLang());
    }
}
