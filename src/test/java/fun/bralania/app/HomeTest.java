/*
 * Tests HomeActivity against the local game server started by AppDriver. The pager holds a refresh
 * page, item pages, a preparing item and an add page. The tests also cover image caching, the
 * menu, info and settings panels, and the item panel with save, share and delete. Each test starts
 * home through startHome; the kcode links put known items on the new client. Calling server.stop()
 * makes the next server call fail, which drives the failure dialogs.
 */
package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fun.bralania.app.Activity.HomeActivity;
import fun.bralania.app.Config.API;
import fun.bralania.app.Config.Utility;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class HomeTest extends AppDriver {

    private static String auth() {
        // The client token that startup stored, or "" when none is stored.
        return prefs().getString("auth", "");
    }

    private static String pageText(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsRefreshItemsAndAddPagesAndReloadsFromTheRefreshPage() throws Exception {
        // With VIDEO01, the asserts below show page 1 as a ready item, page 2 as a preparing item
        // and page 3 as the add page, with page 0 the refresh page.
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        ViewPager pager = home.findViewById(R.id.myargames_pager);

        View item = currentPage(home);
        assertTrue(item.findViewById(R.id.item_ready).isShown());
        assertEquals(60, ((ImageView) item.findViewById(R.id.item_content_image)).getDrawable().getIntrinsicWidth());
        assertEquals(text(R.string.item_ar_start), pageText(item, R.id.ar_btn));
        // The item image was downloaded into argames/1 with the server's size.
        assertEquals(files("argames/1/source.jpg").length(), new File("stubs/server/data/argames/1/source.jpg").length());

        pager.setCurrentItem(2, false);
        settle();
        assertEquals(text(R.string.item_preparing), pageText(currentPage(home), R.id.item_preparing_text));
        pager.setCurrentItem(3, false);
        settle();
        assertTrue(currentPage(home).findViewById(R.id.myargame_add_btn).isShown());

        // Maps a second item straight through the API, behind the app's back, and puts a copy of
        // item 1's image in item 5's cache folder.
        API.pArgameMap(context(), auth(), "SWAP03");
        Files.copy(files("argames/1/source.jpg").toPath(), files("argames/5/source.jpg").toPath());
        // Showing the refresh page reloads the list: after it, 5 pages exist and page 3 shows the
        // new item as ready.
        pager.setCurrentItem(0, false);
        settle();
        assertEquals(text(R.string.item_pull_refresh), pageText(pager.getChildAt(0), R.id.myargame_refresh_label));
        assertEquals(5, pageCount(home));
        pager.setCurrentItem(3, false);
        settle();
        assertTrue(currentPage(home).findViewById(R.id.item_ready).isShown());
    }

    @Test
    public void cachedImageOfAnotherSizeIsDownloadedAgain() throws Exception {
        // A 10-byte file sits where item 1's image is cached before start, so its size differs
        // from the server's copy.
        files("argames/1").mkdirs();
        try (FileOutputStream output = new FileOutputStream(files("argames/1/source.jpg"))) {
            output.write(new byte[10]);
        }
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");

        assertEquals(new File("stubs/server/data/argames/1/source.jpg").length(), files("argames/1/source.jpg").length());
        assertTrue(currentPage(home).findViewById(R.id.item_ready).isShown());
    }

    @Test
    public void menuOpensAndClosesAndInfoShowsTheVersion() {
        HomeActivity home = startHome(null);

        // menu_btn toggles the menu panel open and closed.
        click(home, R.id.menu_btn);
        assertTrue(shown(home, R.id.menuPanel));
        click(home, R.id.menu_btn);
        assertFalse(shown(home, R.id.menuPanel));

        click(home, R.id.menu_btn);
        // Opening info closes the menu, and a tap on the mask closes info.
        click(home, R.id.info_button);
        assertFalse(shown(home, R.id.menuPanel));
        assertTrue(shown(home, R.id.info_panel));
        assertEquals(text(R.string.general_version) + " 1.0", ((TextView) home.findViewById(R.id.version_label)).getText().toString());
        click(home, R.id.info_panel_mask);
        assertFalse(shown(home, R.id.info_panel));
    }

    @Test
    public void settingsSwitchTheLanguageTellTheServerAndRestartHome() throws Exception {
        HomeActivity home = startHome(null);
        click(home, R.id.setting_button);
        click(home, R.id.setting_lang_select);
        click(home, R.id.setting_lang_select_jp);
        // The label already shows the chosen language before it is confirmed.
        assertEquals("日本語", ((TextView) home.findViewById(R.id.setting_lang_select)).getText().toString());
        click(home, R.id.setting_lang_confirm_btn);

        assertEquals("ja", app().getLang());
        // The settings call reached the server: the client's countryid now reads 999.
        assertEquals(999, API.clientGet(context(), auth()).countryid);
        assertTrue(home.isFinishing());
        // Confirming a new language finishes home and starts it again, and the restarted screen is
        // in Japanese.
        HomeActivity restarted = follow(home, HomeActivity.class);
        settle();
        assertEquals("バージョン 1.0", ((TextView) restarted.findViewById(R.id.version_label)).getText().toString());
    }

    @Test
    public void settingsUnchangedCloseAndServerFailureShowsDialog() {
        HomeActivity home = startHome(null);
        click(home, R.id.setting_button);
        // Confirming with no change only closes the panel and does not restart home.
        click(home, R.id.setting_lang_confirm_btn);
        assertFalse(shown(home, R.id.setting_panel));
        assertFalse(home.isFinishing());

        click(home, R.id.setting_button);
        click(home, R.id.setting_lang_select_zh);
        // With the server down, the settings call fails: a dialog shows, and the language stays
        // "en".
        server.stop();
        click(home, R.id.setting_lang_confirm_btn);
        assertTrue(dialog().contains(text(R.string.mypage_update_settings_fail)));
        assertEquals("en", app().getLang());
    }

    @Test
    public void itemPanelOffersSaveAndShareOnlyWithTheImage() throws Exception {
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        // A tap on an item page opens the control panel; an item with an image offers save and
        // share.
        currentPage(home).performClick();
        assertTrue(shown(home, R.id.item_save_btn));
        assertTrue(shown(home, R.id.item_share_btn));
        click(home, R.id.itemControlPanelMask);
        assertFalse(shown(home, R.id.itemControlPanelButtons));

        ViewPager pager = home.findViewById(R.id.myargames_pager);
        // Page 2, the preparing item, offers delete only.
        pager.setCurrentItem(2, false);
        settle();
        currentPage(home).performClick();
        assertTrue(shown(home, R.id.item_delete_btn));
        assertFalse(shown(home, R.id.item_save_btn));
        assertFalse(shown(home, R.id.item_share_btn));

        click(home, R.id.itemControlPanelMask);
        pager.setCurrentItem(1, false);
        settle();
        currentPage(home).performClick();
        click(home, R.id.item_save_btn);
        assertTrue(dialog().contains(text(R.string.item_save_photo_success)));
    }

    @Test
    public void savePutsThePhotoIntoTheAlbumOrTellsItIsMissing() {
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        currentPage(home).performClick();
        click(home, R.id.item_save_btn);

        // The PNG lands in the Bralania album of the public Pictures directory.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bralania").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertTrue(dialog().contains(text(R.string.item_save_photo_success)));

        currentPage(home).performClick();
        // With the cached image gone, save shows the error dialog instead.
        files("argames/1/source.jpg").delete();
        click(home, R.id.item_save_btn);
        assertTrue(dialog().contains(text(R.string.item_save_photo_error)));
    }

    @Test
    public void shareShowsTheItemQrCodeAndOpensTheChooser() {
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        currentPage(home).performClick();
        click(home, R.id.item_share_btn);

        assertTrue(shown(home, R.id.share_item_panel));
        Bitmap qr = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.share_item_qr_image)).getDrawable()).getBitmap();
        // Decodes the QR code on screen with Utility.scanQRImage; the chooser's inner intent
        // carries the same link as its text.
        String url = Utility.scanQRImage(qr);
        assertTrue(url, url.endsWith("/item/VIDEO01/en"));
        click(home, R.id.share_item_btn);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareRefusesAnItemThatNeedsResharingAndReportsNoNetwork() {
        // The RESHARE06 item is on page 2; share is refused there with the invalid-item message,
        // and the share panel stays closed.
        HomeActivity home = startHome("bralania://?kcode=RESHARE06");
        ((ViewPager) home.findViewById(R.id.myargames_pager)).setCurrentItem(2, false);
        settle();
        currentPage(home).performClick();
        click(home, R.id.item_share_btn);
        assertTrue(dialog().contains(text(R.string.item_map_invalid_item)));
        assertFalse(shown(home, R.id.share_item_panel));

        // With the server down, the same tap reports no network, so share asks the server before
        // it shows anything.
        server.stop();
        click(home, R.id.item_share_btn);
        assertTrue(dialog().contains(text(R.string.err_network_msg)));
    }

    @Test
    public void deleteAsksThenRemovesTheItemAndItsFilesAndReloads() throws Exception {
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        // Creates item 1's node folder so the test can check that delete removes it too.
        files("arnodes/11").mkdirs();
        currentPage(home).performClick();
        click(home, R.id.item_delete_btn);
        assertTrue(shown(home, R.id.confirm_delete_item_panel));
        click(home, R.id.confirm_delete_item_btn);

        assertFalse(files("argames/1").exists());
        assertFalse(files("arnodes/11").exists());
        // Home reloads to 3 pages, and the server lists one item left.
        assertEquals(3, pageCount(home));
        assertEquals(1, API.myargamesGet(context(), auth()).length());
    }

    @Test
    public void deleteFailureShowsDialogAndKeepsTheFiles() {
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        currentPage(home).performClick();
        click(home, R.id.item_delete_btn);
        // The server goes down between asking and confirming: the fail dialog shows, the files
        // stay and the confirm panel stays open.
        server.stop();
        click(home, R.id.confirm_delete_item_btn);

        assertTrue(dialog().contains(text(R.string.item_delete_fail)));
        assertTrue(files("argames/1/source.jpg").exists());
        assertTrue(shown(home, R.id.confirm_delete_item_panel));
    }
}
