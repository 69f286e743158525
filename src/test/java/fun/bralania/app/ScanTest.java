/*
 * Drives the home screen's scan panel under Robolectric and checks what each scan result does to
 * the item pager and the dialogs. Each of scan and pick opens the panel from the menu, takes the
 * activity the panel started for a result, answers it with a canned result and settles before the
 * test asserts. Camera text can be a bare code or a content URL. A picked image is written as a
 * PNG file, so the app has to decode the QR code from the file itself. The tests treat 3 pages as
 * the home screen with no item mapped by the test, and 4 as one item added.
 */
package fun.bralania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.CaptureActivity;

import fun.bralania.app.Activity.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class ScanTest extends AppDriver {
    private static final String CONTENT_URL = "https://content-host.example/api/content/";

    /**
     * Scans with the camera through the scan panel; the scanner answers with the given text, or
     * is cancelled when it is null.
     */
    private static void scan(HomeActivity home, String text) {
        click(home, R.id.menu_btn);
        click(home, R.id.scan_button);
        click(home, R.id.scan_scan_btn);
        // The scanner is started for a result, so its intent is taken from the shadow's queue, and
        // its target must be the ZXing journeyapps CaptureActivity before the fake answer is
        // delivered.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // A null text becomes RESULT_CANCELED, but the SCAN_RESULT extra is still attached,
        // holding null.
        shadowOf(home).receiveResult(request.intent, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
        // Asserts in the tests run only after settle, so the handling started by the result has
        // run by then.
        settle();
    }

    /**
     * Picks the image file through the scan panel.
     */
    private static void pick(HomeActivity home, Bitmap image) throws Exception {
        // The file goes in the app's own cache directory and is handed back as a file Uri; PNG is
        // lossless, so the quality 100 is ignored and every QR module keeps its exact black or
        // white.
        File file = new File(context().getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        click(home, R.id.menu_btn);
        click(home, R.id.scan_button);
        click(home, R.id.scan_file_btn);
        // The panel must ask for the image through ACTION_PICK; the answer carries only the file
        // Uri as its data.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    /**
     * ZXing gives a 200 by 200 BitMatrix that includes the quiet zone; it is copied cell by cell
     * into an ARGB bitmap because the matrix is not an image, so a set cell at (x, y) becomes a
     * Color.BLACK pixel and a clear one white.
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void cameraScanMapsTheCodeAndReloads() {
        HomeActivity home = startHome(null);
        scan(home, "VIDEO01");
        // The page count goes from 3 to 4, one page for the mapped VIDEO01.
        assertEquals(4, pageCount(home));
    }

    @Test
    public void cancelledScanDoesNothing() {
        HomeActivity home = startHome(null);
        scan(home, null);
        // A cancelled scan leaves the 3 pages and shows no alert dialog at all.
        assertEquals(3, pageCount(home));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mapResultsOtherThanMappedEachGetTheirMessage() {
        // The launch link already maps VIDEO01, so that code is owned when it is scanned again;
        // each of the three codes that follow brings its own message, and the count stays at the 4
        // pages from the link, so none of them adds a page.
        HomeActivity home = startHome("bralania://?kcode=VIDEO01");
        scan(home, "MINE05");
        assertTrue(dialog().contains(text(R.string.item_map_invalid_self)));
        scan(home, "VIDEO01");
        assertTrue(dialog().contains(text(R.string.item_map_invalid_mapped)));
        scan(home, "NO-SUCH-CODE");
        assertTrue(dialog().contains(text(R.string.item_map_invalid_item)));
        assertEquals(4, pageCount(home));
    }

    @Test
    public void scannedItemUrlMapsItsItemAndGiftUrlIsLeftAlone() {
        HomeActivity home = startHome(null);
        // From an item URL the code segment, SWAP03 here, is mapped and adds the fourth page.
        scan(home, CONTENT_URL + "item/SWAP03/en");
        assertEquals(4, pageCount(home));

        // A gift URL neither maps its code nor brings a dialog: the count stays at 4.
        scan(home, CONTENT_URL + "gift/VIDEO01/en");
        assertEquals(4, pageCount(home));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickedImageWithQrCodeMapsItsItem() throws Exception {
        HomeActivity home = startHome(null);
        // GIF04, decoded from the picked PNG rather than from scanner text, adds the fourth page.
        pick(home, qrCode("GIF04"));
        assertEquals(4, pageCount(home));
    }

    @Test
    public void pickedImageWithoutQrCodeIsAnInvalidFile() throws Exception {
        HomeActivity home = startHome(null);
        // An all-white image has no code to find, so the invalid-file message shows and the count
        // stays at 3.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(home, blank);
        assertTrue(dialog().contains(text(R.string.scan_qr_file_invalid)));
        assertEquals(3, pageCount(home));
    }
}
