/*
 * Runs the app's home screen. It fetches the client's item list from the server and rebuilds a
 * ViewPager from it: a refresh page first, then one page per photo-type item, then an add page.
 * Each item's source image is cached at files/argames/<argameid>/source.jpg and downloaded again
 * when it is absent or its size differs from the server's figure. Every server call is a small
 * inner class that runs an API method on AppDelegate's executor and posts the result back to the
 * main looper, where a matching *Finish method updates the views. Overlay panels are shown and
 * hidden by changing visibility and running short TranslateAnimations, and QR codes from the
 * camera or from a picked image all go through parseQRCodeString.
 */
package fun.bralania.app.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import fun.bralania.app.AppDelegate;
import fun.bralania.app.Config.API;
import fun.bralania.app.Config.LocaleHelper;
import fun.bralania.app.Config.Utility;
import fun.bralania.app.Helper.MyargameAdapter;
import fun.bralania.app.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ViewPager.OnPageChangeListener so that swiping back to page 0, the refresh page,
 * starts a forced reload of the item list.
 */
public class HomeActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Tag passed to Log.i by the activity and by every inner API and download class.
     */
    private static String LOG_TAG = "HomeActivity";
    /**
     * Base for the share links built in showShareItemPanel and doShareItem (CONTENT_URL + "item/"
     * + code + "/" + lang). parseQRCodeString also checks scanned text against it with "gift/" and
     * "pay/" appended.
     */
    private static final String CONTENT_URL = "https://content-host.example/api/content/";
    /**
     * Locale-wrapped context returned by LocaleHelper.setLocale. Every label in this class is read
     * from its resources rather than the activity's own, so the text follows the app language
     * stored in AppDelegate rather than the system language.
     */
    private Context context;
    private Resources resources;

    /**
     * Size of an item image in pixels, set once in onCreate. The width is the screen width divided
     * by 2.2 and the height is three times the width (15.24 / 5.08 = 3). They are rounded with
     * Math.round when applied to layout params.
     */
    private float itemWidth, itemHeight;
    /**
     * Last array returned by MyArgamesGetApi. Each element is read through its "Argame" object. It
     * is null after a failed fetch, and refreshContentScrollView then builds only the refresh and
     * add pages.
     */
    JSONArray myArgames;
    /**
     * Time of the last completed list fetch. The value 0 means never loaded or forced, and
     * arriveHome then fetches at once; otherwise arriveHome fetches only when more than 30 minutes
     * have passed.
     */
    private long lastRefreshTime = 0;
    /**
     * Set by doRefreshContent and cleared only in myArgamesGetFinish. While it is true,
     * doRefreshContent does nothing, so repeated swipes to the refresh page cannot start
     * overlapping fetches.
     */
    private boolean refreshLock = false;
    private int currPage;

    /**
     * Pending language choice in the settings panel. refreshSettingsPanel seeds it from
     * AppDelegate, the language buttons change it, and confirmSettings sends it only if it differs
     * from the stored value.
     */
    private String selectedLang;
    /**
     * Pending location id. It is seeded from appDelegate.client.countryid and written back to the
     * client only after the server accepts the update.
     */
    private int selectedLocation;

    /**
     * True while the drop-down menu is open. toggleMenu reads it, and each panel opener reads it
     * to close the menu before sliding its own panel in.
     */
    private boolean isMenuShow = false;

    private long totalBytesDownloaded;
    /**
     * Counts onResume calls since onCreate. The first resume comes straight after onCreate, which
     * has already called arriveHome, so only later resumes call it again.
     */
    private int activeTimes = 0;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. It receives the image picked in goChooseFile.
     */
    ActivityResultLauncher<Intent> chooseFileActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    // Only RESULT_OK is handled; a cancelled pick leaves the screen unchanged.
                    if (activityResult.getResultCode() == RESULT_OK) {
                        // The picked image's content Uri, carried in the result Intent's data.
                        Uri fileUri = activityResult.getData().getData();
                        String scannedText = null;
                        try {
                            // ImageDecoder reads the content Uri through the ContentResolver. An
                            // unreadable or undecodable source throws IOException, which skips
                            // both the dialog and the parse below.
                            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), fileUri);
                            Bitmap bitmap = ImageDecoder.decodeBitmap(source);
                            // Makes a mutable software copy, because ImageDecoder.decodeBitmap may
                            // by default return a hardware bitmap whose pixels cannot be read for
                            // QR decoding.
                            bitmap = bitmap.copy(Bitmap.Config.RGBA_F16, true);
                            scannedText = Utility.scanQRImage(bitmap);
                            // A null or empty decode result means no QR code was found, so the
                            // user sees the invalid-file message. Any other text goes down the
                            // same route as a camera scan.
                            if (scannedText == null || scannedText.isEmpty()) {
                                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                                alertDialog.setMessage(resources.getString(R.string.scan_qr_file_invalid));
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                parseQRCodeString(scannedText);
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            });


    /**
     * ScanContract comes from the zxing-android-embedded library. getContents() is null when the
     * user leaves the scanner without a result, and that case is ignored.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(new ScanContract(),
        result -> {
            if (result.getContents() != null) {
                parseQRCodeString(result.getContents());
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale context must be built before any label is set, since every string below comes
        // from its resources. Setting the texts in code lets a restart after a language change
        // show the new language.
        context = LocaleHelper.setLocale(HomeActivity.this, ((AppDelegate) getApplicationContext()).getLang());
        resources = context.getResources();
        setContentView(R.layout.activity_home);

        // The scan panel's two buttons: camera scan and choose an image file.
        Button scan_scan_btn = findViewById(R.id.scan_scan_btn);
        scan_scan_btn.setText(resources.getString(R.string.scan_scan));
        Button scan_file_btn = findViewById(R.id.scan_file_btn);
        scan_file_btn.setText(resources.getString(R.string.scan_file));

        // Labels for the delete confirmation panel; its confirm listener is attached later, in
        // showConfirmDeleteItemPanel, once the item code is known.
        TextView confirm_delete_item_text = findViewById(R.id.confirm_delete_item_statement);
        confirm_delete_item_text.setText(resources.getString(R.string.item_delete_confirm_statement));
        Button cancel_delete_item_btn = findViewById(R.id.cancel_delete_item_btn);
        cancel_delete_item_btn.setText(resources.getString(R.string.general_cancel));
        Button confirm_delete_item_btn = findViewById(R.id.confirm_delete_item_btn);
        confirm_delete_item_btn.setText(resources.getString(R.string.general_delete));

        Button share_item_btn = findViewById(R.id.share_item_btn);
        share_item_btn.setText(resources.getString(R.string.item_share_statement));

        TextView version_label = findViewById(R.id.version_label);
        // The version label is the localized word followed by the fixed text " 1.0".
        version_label.setText(resources.getString(R.string.general_version) + " 1.0");

        TextView setting_lang_label = findViewById(R.id.setting_lang_label);
        setting_lang_label.setText(resources.getString(R.string.mypage_settings_language));


        Button setting_lang_confirm_btn = findViewById(R.id.setting_lang_confirm_btn);
        setting_lang_confirm_btn.setText(resources.getString(R.string.general_confirm));

        // Reset here so that the onResume directly after this onCreate counts as the first one and
        // does not fetch the list a second time.
        activeTimes = 0;

        // The menu icon toggles the drop-down; openMenu and closeMenu also swap this icon between
        // menu and close images.
        ImageView menu_btn = findViewById(R.id.menu_btn);
        menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        RelativeLayout scan_button = findViewById(R.id.scan_button);
        scan_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanPanel();
            }
        });

        RelativeLayout info_button = findViewById(R.id.info_button);
        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });

        RelativeLayout setting_button = findViewById(R.id.setting_button);
        setting_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsPanel();
            }
        });
        // Each panel has a full-screen mask behind it, and tapping the mask hides that panel.
        RelativeLayout scan_panel_mask = findViewById(R.id.scan_panel_mask);
        scan_panel_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideScanPanel();
            }
        });

        scan_file_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goChooseFile();
            }
        });

        scan_scan_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goScanQRCode();
            }
        });

        cancel_delete_item_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideConfirmDeleteItemPanel();
            }
        });

        RelativeLayout share_item_panel_mask = findViewById(R.id.share_item_panel_mask);
        share_item_panel_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShareItemPanel();
            }
        });

        RelativeLayout info_panel_mask = findViewById(R.id.info_panel_mask);
        info_panel_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfo();
            }
        });

        RelativeLayout setting_panel_mask = findViewById(R.id.setting_panel_mask);
        setting_panel_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettingsPanel();
            }
        });

        TextView setting_lang_select = findViewById(R.id.setting_lang_select);
        setting_lang_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingLangSelect();
            }
        });

        // The three language buttons only set the pending choice; nothing is sent until the
        // confirm button calls confirmSettings.
        Button setting_lang_select_jp = findViewById(R.id.setting_lang_select_jp);
        setting_lang_select_jp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguageFilterPicker("ja");
            }
        });

        Button setting_lang_select_zh = findViewById(R.id.setting_lang_select_zh);
        setting_lang_select_zh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguageFilterPicker("zh");
            }
        });

        Button setting_lang_select_en = findViewById(R.id.setting_lang_select_en);
        setting_lang_select_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguageFilterPicker("en");
            }
        });

        setting_lang_confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSettings();
            }
        });

        // First list fetch. lastRefreshTime is still 0, so arriveHome calls the server at once.
        arriveHome();

        // handle a pending item code
        if (AppDelegate.kcode != null) {
            // A code waiting in the static AppDelegate.kcode is mapped to this client and then
            // cleared, so a later onCreate (for example the restart after a language change) does
            // not submit it again.
            handleShareItem(AppDelegate.kcode);
            AppDelegate.kcode = null;
        }

        // An enabled callback that does nothing takes the back press, so the back button never
        // closes the home screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // do nothing
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Screen metrics give the item size. Example: widthPixels 1080 gives itemWidth 1080 / 2.2
        // ≈ 490.9 and itemHeight ≈ 1472.7, applied as 491 × 1473 px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        itemWidth = displayMetrics.widthPixels / 2.2f;
        itemHeight = itemWidth * 15.24f / 5.08f;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes, such as returning from ArgameActivity, call arriveHome, which fetches
        // only if the 30-minute window has passed.
        if (activeTimes > 0) {
            arriveHome();
        }

        activeTimes++;
    }

    /**
     * Resetting the image resource each time gives a fresh AnimationDrawable started from its
     * first frame. The cast needs R.drawable.loading to be an animation-list drawable, or it
     * throws ClassCastException.
     */
    private void showLoadingMask(String message) {
        View loadingMask = findViewById(R.id.loadingMask);
        ImageView loadingImage = findViewById(R.id.loading);
        loadingImage.setImageResource(R.drawable.loading);
        AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();
        loadingMask.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the mask and spinner image. Callers may call it more than once for one request, which
     * has no further effect.
     */
    private void hideLoadingMask() {
        View loadingMask = findViewById(R.id.loadingMask);
        ImageView loadingImage = findViewById(R.id.loading);
        loadingMask.setVisibility(View.GONE);
        loadingImage.setVisibility(View.GONE);
    }

    private void toggleMenu() {
        if (isMenuShow) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * Shows the mask and menu, then slides the menu down from one header height above its resting
     * place over 100 ms, and swaps the menu icon for the close icon.
     */
    private void openMenu() {
        findViewById(R.id.menuMask).setVisibility(View.VISIBLE);
        ConstraintLayout menu = findViewById(R.id.menuPanel);
        menu.setVisibility(View.VISIBLE);
        RelativeLayout header = findViewById(R.id.header_wrapper);
        TranslateAnimation animate = new TranslateAnimation(0, 0, -header.getHeight(), 0);
        animate.setDuration(100);
        menu.startAnimation(animate);
        ((ImageView) findViewById(R.id.menu_btn)).setImageResource(R.drawable.btn_close_orange);
        isMenuShow = true;
    }

    /**
     * Starts a 100 ms slide up by the menu's own height, hides the menu and mask, and restores the
     * menu icon.
     */
    private void closeMenu() {
        ConstraintLayout menu = findViewById(R.id.menuPanel);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -menu.getHeight());
        animate.setDuration(100);
        menu.startAnimation(animate);
        menu.setVisibility(View.GONE);
        findViewById(R.id.menuMask).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.menu_btn)).setImageResource(R.drawable.btn_menu);
        isMenuShow = false;
    }

    /**
     * Settings Panel
     */

    private void confirmSettings() {
        // Compares the pending choices with the values in AppDelegate. When both match, the panel
        // just closes and no request is made.
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        String currentLang = appDelegate.getLang();
        int currentLocation = appDelegate.client.countryid;
        if (currentLang.equals(selectedLang) && currentLocation == selectedLocation) {
            // no change
            hideSettingsPanel();
        } else {
            // At least one value changed, so both values are sent; the outcome arrives in
            // clientUpdateSettingsFinish.
            ClientUpdateSettingsApi clientUpdateSettingsApi = new ClientUpdateSettingsApi(HomeActivity.this, appDelegate.client.auth, selectedLocation, selectedLang);
            clientUpdateSettingsApi.callApi();
        }

    }

    /**
     * Called on the main thread by ClientUpdateSettingsApi. The result is false when the request
     * failed, including on IOException.
     */
    private void clientUpdateSettingsFinish(boolean result) {

        if (result) {
            AppDelegate appDelegate = (AppDelegate) getApplicationContext();
            String currentLang = appDelegate.getLang();
            // The location is stored locally only after the server accepted it.
            appDelegate.client.countryid = selectedLocation;
            if (!currentLang.equals(selectedLang)) {
                // A language change restarts the activity. doChangeLang stores the new language,
                // then finish plus startActivity(getIntent()) runs onCreate again, which reads the
                // language through LocaleHelper. overridePendingTransition(0, 0) removes the
                // transition animation.
                appDelegate.doChangeLang(selectedLang);
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
            } else {
                // Only the location changed; the current screen stays and the panel closes.
                hideSettingsPanel();
            }

        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setTitle(resources.getString(R.string.mypage_update_settings_fail));
            alertDialog.setMessage(resources.getString(R.string.err_network_msg));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Hides the language picker, stores the choice and shows its localized name. Any code other
     * than "ja" or "zh" is labelled English.
     */
    private void chooseLanguageFilterPicker(String lang) {
        hideSettingLangSelect();
        selectedLang = lang;
        TextView setting_lang_select = findViewById(R.id.setting_lang_select);
        if (selectedLang.equals("ja")) {
            setting_lang_select.setText(resources.getString(R.string.japanese));
        } else if (selectedLang.equals("zh")) {
            setting_lang_select.setText(resources.getString(R.string.chinese));
        } else {
            setting_lang_select.setText(resources.getString(R.string.english));
        }
    }

    /**
     * The language picker overlay is toggled between VISIBLE and INVISIBLE rather than GONE.
     */
    private void showSettingLangSelect() {
        ConstraintLayout setting_panel_wrapper_sp = findViewById(R.id.setting_panel_wrapper_sp);
        setting_panel_wrapper_sp.setVisibility(View.VISIBLE);
    }

    private void hideSettingLangSelect() {
        ConstraintLayout setting_panel_wrapper_sp = findViewById(R.id.setting_panel_wrapper_sp);
        setting_panel_wrapper_sp.setVisibility(View.INVISIBLE);
    }

    /**
     * Reloads the pending values from AppDelegate each time the panel opens, so a choice left
     * unconfirmed earlier is discarded.
     */
    private void refreshSettingsPanel() {
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        selectedLang = appDelegate.getLang();
        selectedLocation = appDelegate.client.countryid;
        TextView setting_lang_select = findViewById(R.id.setting_lang_select);
        if (selectedLang.equals("ja")) {
            setting_lang_select.setText(resources.getString(R.string.japanese));
        } else if (selectedLang.equals("zh")) {
            setting_lang_select.setText(resources.getString(R.string.chinese));
        } else {
            setting_lang_select.setText(resources.getString(R.string.english));
        }
    }

    private void showSettingsPanel() {
        // The menu is closed first so it does not stay open above the panel.
        if (isMenuShow) {
            closeMenu();
        }
        refreshSettingsPanel();
        ConstraintLayout setting_panel = findViewById(R.id.setting_panel);
        setting_panel.setVisibility(View.VISIBLE);
        // The panel slides up from one panel height below its place over 150 ms; hideSettingsPanel
        // runs the reverse slide after setting it GONE.
        TranslateAnimation animate = new TranslateAnimation(0, 0, setting_panel.getHeight(), 0);
        animate.setDuration(150);
        setting_panel.startAnimation(animate);
    }

    private void hideSettingsPanel() {
        ConstraintLayout setting_panel = findViewById(R.id.setting_panel);
        setting_panel.setVisibility(View.GONE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, setting_panel.getHeight());
        animate.setDuration(150);
        setting_panel.startAnimation(animate);
    }


    /**
     * Info Panel
     */

    private void showInfo() {
        // Same pattern as the settings panel: close the menu, show the panel, slide it up over 150
        // ms.
        if (isMenuShow) {
            closeMenu();
        }
        ConstraintLayout infoPanel = findViewById(R.id.info_panel);
        infoPanel.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, infoPanel.getHeight(), 0);
        animate.setDuration(150);
        infoPanel.startAnimation(animate);
    }

    private void hideInfo() {
        ConstraintLayout infoPanel = findViewById(R.id.info_panel);
        infoPanel.setVisibility(View.GONE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, infoPanel.getHeight());
        animate.setDuration(150);
        infoPanel.startAnimation(animate);
    }


    /**
     * Scan Panel
     */

    private void showScanPanel() {
        // Opened from the bottom bar button and from the add page at the end of the pager.
        if (isMenuShow) {
            closeMenu();
        }
        ConstraintLayout scan_panel = findViewById(R.id.scan_panel);
        scan_panel.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, scan_panel.getHeight(), 0);
        animate.setDuration(150);
        scan_panel.startAnimation(animate);
    }

    private void hideScanPanel() {
        ConstraintLayout scan_panel = findViewById(R.id.scan_panel);
        scan_panel.setVisibility(View.GONE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, scan_panel.getHeight());
        animate.setDuration(150);
        scan_panel.startAnimation(animate);
    }

    /**
     * Closes the scan panel before the camera scanner opens; the scan result arrives in
     * barcodeLauncher's callback.
     */
    private void goScanQRCode() {
        hideScanPanel();
        doScanQRCode();
    }

    private void goChooseFile() {
        hideScanPanel();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = new String[]{"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        chooseFileActivityResultLauncher.launch(intent);
    }

    /**
     * Builds zxing-android-embedded scan options: QR codes only, a localized prompt, camera index
     * 0, no beep, barcode image capture on, and orientation locked.
     */
    private void doScanQRCode() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats("QR_CODE");
        options.setPrompt(resources.getString(R.string.scan_qr_notice));
        options.setCameraId(0);
        options.setBeepEnabled(false);
        options.setBarcodeImageEnabled(true);
        options.setOrientationLocked(true);
        barcodeLauncher.launch(options);
    }

    /**
     * Load Content
     */
    public void arriveHome() {

        // reload at most every 30 minutes unless forced
        if (lastRefreshTime == 0 || System.currentTimeMillis() - lastRefreshTime > 1800000L) {

            // Example: after a fetch at time T, a resume at T + 29 min does nothing because
            // 1,740,000 ms is not above 1,800,000; at T + 31 min a new request is made.
            // doRefreshContent sets lastRefreshTime to 0 to force a fetch.
            AppDelegate appDelegate = (AppDelegate) getApplicationContext();
            MyArgamesGetApi myArgamesGetApi = new MyArgamesGetApi(HomeActivity.this, appDelegate.client.auth);
            myArgamesGetApi.callApi();

        }
    }

    /**
     * Called on the main thread for every list request, including failed ones, which pass null.
     * The timestamp is taken either way, the pager is rebuilt, and refreshLock is released.
     */
    public void myArgamesGetFinish(JSONArray result) {
        myArgames = result;
        lastRefreshTime = System.currentTimeMillis();
        refreshContentScrollView();

        refreshLock = false;

        hideLoadingMask();
    }

    /**
     * Rebuilds the whole pager from myArgames. Removing this listener before adding it again keeps
     * exactly one registration, however many rebuilds happen. Page order is refresh page, item
     * pages in server order, add page. Example: three photo items give five pages, with the items
     * at indexes 1 to 3 and the add page at 4.
     */
    public void refreshContentScrollView() {
        ViewPager myargames_pager = findViewById(R.id.myargames_pager);
        myargames_pager.removeAllViews();
        myargames_pager.removeOnPageChangeListener(this);
        myargames_pager.addOnPageChangeListener(this);
        List<View> myargameViewList = new ArrayList<View>();
        LayoutInflater myargameLayoutInflater = LayoutInflater.from(this);

        // Page 0 is the refresh page. Selecting it calls doRefreshContent through onPageSelected.
        View refreshView = myargameLayoutInflater.inflate(R.layout.myargame_item_refresh, null);
        TextView myargame_refresh_label = refreshView.findViewById(R.id.myargame_refresh_label);
        myargame_refresh_label.setText(resources.getString(R.string.item_pull_refresh));
        myargameViewList.add(refreshView);

        if (myArgames != null && myArgames.length() > 0) {
            AppDelegate appDelegate = (AppDelegate) getApplicationContext();
            // Items whose type is not "photo", or whose "setting" string is empty, get no page.
            for (int i = 0; i < myArgames.length(); i++) {

                try {

                    // Any JSONException inside this try, such as a missing key, drops only the
                    // current item; the loop goes on to the next one.
                    JSONObject currArgameData = myArgames.getJSONObject(i).getJSONObject("Argame");
                    // The item belongs to this client when its clientid equals
                    // appDelegate.client.clientid. Ownership decides whether a missing image is
                    // downloaded.
                    boolean isMine = currArgameData.getInt("clientid") == appDelegate.client.clientid;

                    // Each item has its own directory under the app's files dir, keyed by
                    // argameid. mkdirs runs on every rebuild and has no effect once the directory
                    // exists.
                    String argameDirPath = getApplication().getFilesDir().getAbsolutePath() + "/argames/" + currArgameData.getInt("argameid") + "/";
                    File sourceStorageDir = new File(argameDirPath);
                    sourceStorageDir.mkdirs();

                    // source
                    String sourceImageFilePath = argameDirPath + "source.jpg";
                    // resetSource marks that the cached image must be downloaded; isSourceValid
                    // marks that a usable image is shown, which later enables the save and share
                    // buttons.
                    boolean resetSource = false, isSourceValid = false;
                    View currItem = null;

                    if (currArgameData.getString("type").equals("photo") && !currArgameData.getString("setting").isEmpty()) {
                        // "setting" holds a JSON string. It must contain integer size, orientation
                        // and division, or getInt throws and the item is dropped.
                        JSONObject argameSettingJson = new JSONObject(currArgameData.getString("setting"));
                        int argameSize = argameSettingJson.getInt("size");
                        int argameOrientation = argameSettingJson.getInt("orientation");
                        int argameDivision = argameSettingJson.getInt("division");

                        File sourceImageFile = new File(sourceImageFilePath);
                        // With no cached file, an owner's item shows the "preparing" placeholder
                        // and starts no download; another client's item shows "refreshing" and has
                        // its image downloaded below.
                        if (!sourceImageFile.exists()) {
                            if (isMine) {
                                currItem = myargameLayoutInflater.inflate(R.layout.myargame_item, null);
                                RelativeLayout item_preparing = currItem.findViewById(R.id.item_preparing);
                                item_preparing.setVisibility(View.VISIBLE);
                                item_preparing.getLayoutParams().width = Math.round(itemWidth);
                                item_preparing.getLayoutParams().height = Math.round(itemHeight);

                                TextView item_preparing_text = currItem.findViewById(R.id.item_preparing_text);
                                item_preparing_text.setText(resources.getString(R.string.item_preparing));
                            } else {
                                resetSource = true;

                                currItem = myargameLayoutInflater.inflate(R.layout.myargame_item, null);
                                RelativeLayout item_preparing = currItem.findViewById(R.id.item_preparing);
                                item_preparing.setVisibility(View.VISIBLE);
                                item_preparing.getLayoutParams().width = Math.round(itemWidth);
                                item_preparing.getLayoutParams().height = Math.round(itemHeight);

                                TextView item_preparing_text = currItem.findViewById(R.id.item_preparing_text);
                                item_preparing_text.setText(resources.getString(R.string.item_refreshing));
                            }
                        } else {
                            // A cached image of another client's item is replaced when the
                            // server reports a different byte size; without source_file_byte
                            // any existing file is kept, and so is the owner's.
                            if (!isMine && currArgameData.has("source_file_byte") && sourceImageFile.length() != currArgameData.getLong("source_file_byte")) {
                                resetSource = true;
                            }

                            // The cached image is kept: it is decoded on the main thread, sized to
                            // itemWidth × itemHeight, and the AR button is added.
                            if (!resetSource) {
                                isSourceValid = true;

                                currItem = myargameLayoutInflater.inflate(R.layout.myargame_item, null);
                                RelativeLayout item_ready = currItem.findViewById(R.id.item_ready);
                                item_ready.setVisibility(View.VISIBLE);

                                ImageView item_content_image = currItem.findViewById(R.id.item_content_image);
                                item_content_image.setImageBitmap(BitmapFactory.decodeFile(sourceImageFile.getAbsolutePath()));
                                item_content_image.getLayoutParams().width = Math.round(itemWidth);
                                item_content_image.getLayoutParams().height = Math.round(itemHeight);

                                Button ar_btn = currItem.findViewById(R.id.ar_btn);
                                ar_btn.setText(resources.getString(R.string.item_ar_start));
                                ar_btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Opens ArgameActivity with this item's code.
                                            playArgame(currArgameData.getString("code"));
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            } else {
                                // A stale image is not shown; the placeholder stays until the
                                // download ends and the list is rebuilt.
                                currItem = myargameLayoutInflater.inflate(R.layout.myargame_item, null);
                                RelativeLayout item_preparing = currItem.findViewById(R.id.item_preparing);
                                item_preparing.setVisibility(View.VISIBLE);
                                item_preparing.getLayoutParams().width = Math.round(itemWidth);
                                item_preparing.getLayoutParams().height = Math.round(itemHeight);

                                TextView item_preparing_text = currItem.findViewById(R.id.item_preparing_text);
                                item_preparing_text.setText(resources.getString(R.string.item_refreshing));
                            }
                        }

                        // A download starts only when a reset is needed and the item has a
                        // non-empty source_file_url. The task overwrites sourceImageFilePath, and
                        // on success downloadSourceImageFileFinish forces a list refresh, whose
                        // rebuild finds the new file.
                        if (resetSource && currArgameData.has("source_file_url")) {
                            String source_file_url = currArgameData.getString("source_file_url");
                            if (!source_file_url.isEmpty()) {
                                DownloadSourceImageTask downloadSourceImageTask = new DownloadSourceImageTask(HomeActivity.this, source_file_url, sourceImageFilePath);
                                downloadSourceImageTask.startDownload();
                            }
                        }

                        if (currItem != null) {
                            // Copied into effectively final locals so the anonymous click listener
                            // can capture them; the listener keeps the values from the time this
                            // page was built.
                            boolean myargameIsMine = isMine;
                            boolean myargameIsSourceValid = isSourceValid;
                            // Tapping an item page opens the control panel with the ownership and
                            // image-valid flags from this build.
                            currItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        showItemControlPanel(myargameIsMine, currArgameData.getInt("argameid"), currArgameData.getString("code"), myargameIsSourceValid);
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                            myargameViewList.add(currItem);
                        }
                    }
                } catch (JSONException e) {
                }

            }
        }

        // The last page is always the add page, which opens the scan panel.
        View addView = myargameLayoutInflater.inflate(R.layout.myargame_item_add, null);
        ImageView myargame_add_btn = addView.findViewById(R.id.myargame_add_btn);
        myargame_add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScanPanel();
            }
        });
        myargameViewList.add(addView);
        // The adapter is given the finished list of pages and then set on the pager.
        MyargameAdapter myArgameAdapter = new MyargameAdapter(myargameViewList);
        myargames_pager.setAdapter(myArgameAdapter);
        // Index 1 is shown first: the first item, or the add page when no item qualifies. This
        // keeps the refresh page one swipe to the left.
        myargames_pager.setCurrentItem(1);
    }


    /**
     * Fetches the item list. callApi shows the loading mask, calls API.myargamesGet on the shared
     * executor, and posts the result to the main looper, since views may be touched only there. An
     * IOException is logged and gives a null result, which is still delivered.
     */
    private class MyArgamesGetApi {
        private HomeActivity myActivity;
        private String myAuth;

        public MyArgamesGetApi(HomeActivity activity, String auth) {
            super();
            this.myActivity = activity;
            this.myAuth = auth;
        }

        public void callApi() {
            myActivity.showLoadingMask(myActivity.resources.getString(R.string.loading));
            Executor executor = AppDelegate.getExecutor();
            // Bound to the main looper, so the posted runnable runs on the UI thread whichever
            // thread created the Handler.
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                JSONArray result = null;
                try {
                    result = API.myargamesGet(myActivity, myAuth);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "MyArgamesGetApi > EXCEPTION > " + e.getMessage());
                }
                JSONArray finalResult = result;
                // Posted whether or not the request succeeded, so myArgamesGetFinish always runs
                // and releases refreshLock.
                handler.post(() -> {
                    myActivity.hideLoadingMask();
                    myActivity.myArgamesGetFinish(finalResult);
                });
            });
        }
    }

    /**
     * Called on the main thread when a source download ends. A failure is only logged and the
     * placeholder stays; a success forces a list refresh through reloadItems.
     */
    public void downloadSourceImageFileFinish(boolean result, boolean isStopDownload) {
        Log.i(LOG_TAG, "> downloadSourceImageFileFinish called");
        if (!result) {
            Log.i(LOG_TAG, "> downloadSourceImageFile FAILED");
        } else {
            reloadItems(false, 0, null);
        }
    }


    /**
     * Streams one URL to one file path on the shared executor. The isStopDownload flag is checked
     * once per chunk; after a stopped download the partial file is deleted on the main thread
     * before the activity is told the outcome.
     */
    private class DownloadSourceImageTask {

        private HomeActivity myActivity;
        private String myUrlToDownload;
        private String myFilePath;
        private boolean isStopDownload = false;

        public DownloadSourceImageTask(HomeActivity activity, String urlToDownload, String filePath) {
            super();
            this.myActivity = activity;
            this.myUrlToDownload = urlToDownload;
            this.myFilePath = filePath;
        }

        /**
         * Asks the running loop to stop before its next write.
         */
        public void stopDownload() {
            this.isStopDownload = true;
        }

        public void startDownload() {
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                boolean result = false;
                try {
                    URL url = new URL(myUrlToDownload);
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    URLConnection urlConnection = url.openConnection();

                    urlConnection.connect();

                    urlConnection.getContentLength();

                    // download the file
                    inputStream = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream
                    outputStream = new FileOutputStream(myFilePath);

                    byte data[] = new byte[1024];
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        // Checked before writing, so the chunk read when a stop is seen is
                        // dropped.
                        if (isStopDownload) {
                            break;
                        }
                        totalBytesDownloaded += count;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                        outputStream.write(data, 0, count);
                    }

                    outputStream.flush();

                    outputStream.close();
                    inputStream.close();

                    // True only when the stream reached its end without a stop. Any exception,
                    // caught below, leaves the result false.
                    result = !isStopDownload;

                } catch (Exception e) {
                    Log.i(LOG_TAG, "DownloadSourceImageTask > EXCEPTION > " + e.getMessage());
                }

                boolean finalResult = result;
                handler.post(() -> {
                    // A stopped download may leave a partial image. Deleting it means the next
                    // rebuild finds no file and shows a placeholder instead of a broken image.
                    if (isStopDownload) {
                        File stopFile = new File(myFilePath);
                        if (stopFile.exists()) {
                            stopFile.delete();
                        }
                    }
                    myActivity.downloadSourceImageFileFinish(finalResult, isStopDownload);

                });
            });

        }

    }

    /**
     * Entry point used by the item pages; it passes its arguments straight to
     * doShowItemControlPanel.
     */
    private void showItemControlPanel(boolean isMine, int argameId, String argameCode, boolean isSourceValid) {
        doShowItemControlPanel(isMine, argameId, argameCode, isSourceValid);
    }


    /**
     * Starts ArgameActivity with the item code in the "code" extra.
     */
    private void playArgame(String code) {
        Log.i(LOG_TAG, ">> playArgame");
        Intent intent = new Intent(HomeActivity.this, ArgameActivity.class);
        intent.putExtra("code", code);
        startActivity(intent);
    }

    private void handleShareItem(String code) {
        // map the argame of this code to the client
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        // The code is either the raw text of a scan that matched neither the gift nor the pay
        // prefix, or the pending AppDelegate.kcode from onCreate.
        PArgameMapApi pArgameMapApi = new PArgameMapApi(HomeActivity.this, appDelegate.client.auth, code);
        pArgameMapApi.callApi();
    }

    /**
     * Sends a code to API.pArgameMap with the loading mask shown. The integer result goes to
     * pArgameMapFinish, and an IOException leaves it at -1.
     */
    private class PArgameMapApi {
        private HomeActivity myActivity;
        private String myAuth;
        private String myCode;

        public PArgameMapApi(HomeActivity activity, String auth, String code) {
            super();
            this.myActivity = activity;
            this.myAuth = auth;
            this.myCode = code;
        }

        public void callApi() {
            myActivity.showLoadingMask("");
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                int result = -1;
                try {
                    result = API.pArgameMap(myActivity, myAuth, myCode);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "PArgameMapApi > EXCEPTION > " + e.getMessage());
                }
                int finalResult = result;
                handler.post(() -> {
                    myActivity.hideLoadingMask();
                    myActivity.pArgameMapFinish(finalResult);
                });
            });
        }
    }

    /**
     * Result 1 forces a list reload with currPage reset to 1. Result 2 and result 3 each show
     * their own item_map_invalid message. Any other value, including -1 from a network failure,
     * shows the invalid-item message.
     */
    private void pArgameMapFinish(int result) {
        hideLoadingMask();
        if (result == 1) {
            reloadItems(true, 0, null);
        } else if (result == 2) {
            // mapping invalid itself
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setMessage(resources.getString(R.string.item_map_invalid_self));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else if (result == 3) {
            // mapping invalid mapped
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setMessage(resources.getString(R.string.item_map_invalid_mapped));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // invalid item
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setMessage(resources.getString(R.string.item_map_invalid_item));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Shows the mask and the button column. Save and share appear only when the item's image is
     * valid; delete always appears. Listeners are set again on each call, so they act on the item
     * tapped last.
     */
    private void doShowItemControlPanel(boolean isMine, int argameId, String argameCode, boolean isSourceValid) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        View itemControlPanelMask = findViewById(R.id.itemControlPanelMask);
        itemControlPanelMask.setVisibility(View.VISIBLE);

        // Tapping outside the buttons closes the panel.
        itemControlPanelMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideItemControlPanel();
            }
        });

        LinearLayout itemControlPanelButtons = findViewById(R.id.itemControlPanelButtons);
        itemControlPanelButtons.setVisibility(View.VISIBLE);

        // buttons slide in one after another
        int buttonIdx = 0;
        // Save and share are hidden first, so a panel opened earlier for a valid item does not
        // leave them visible for an item without an image.
        findViewById(R.id.item_save_btn).setVisibility(View.GONE);
        findViewById(R.id.item_share_btn).setVisibility(View.GONE);

        if (isSourceValid) {
            Button save_btn = findViewById(R.id.item_save_btn);
            save_btn.setText(resources.getString(R.string.item_save));
            save_btn.setVisibility(View.VISIBLE);

            // Each shown button starts off-screen to the right at widthPixels + index ×
            // widthPixels / 3 and slides to its place. Example with widthPixels 1080 and all three
            // shown: save starts at 1080 px for 200 ms, share at 1440 for 400 ms, delete at 1800
            // for 600 ms.
            TranslateAnimation animation = new TranslateAnimation(displayMetrics.widthPixels + (buttonIdx++) * displayMetrics.widthPixels / 3, 0, save_btn.getTranslationY(), save_btn.getTranslationY());
            animation.setDuration(200);
            save_btn.startAnimation(animation);

            save_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the cached image of this argameid to the gallery.
                    saveItemPhoto(argameId);
                }
            });
        }

        if (isSourceValid) {
            Button share_btn = findViewById(R.id.item_share_btn);
            share_btn.setText(resources.getString(R.string.item_share));
            share_btn.setVisibility(View.VISIBLE);

            // buttonIdx has already been incremented here, so (buttonIdx - 1) is this button's
            // index: 1 gives 400 ms when save is shown.
            TranslateAnimation animation = new TranslateAnimation(displayMetrics.widthPixels + (buttonIdx++) * displayMetrics.widthPixels / 3, 0, share_btn.getTranslationY(), share_btn.getTranslationY());
            animation.setDuration(200 + (buttonIdx - 1) * 200);
            share_btn.startAnimation(animation);

            share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the item with the server before the share panel opens.
                    shareItem(argameCode);
                }
            });
        }

        Button delete_btn = findViewById(R.id.item_delete_btn);
        delete_btn.setText(resources.getString(R.string.item_delete));
        delete_btn.setVisibility(View.VISIBLE);

        // When the image is invalid, delete is the only button: it starts at widthPixels + 0 and
        // animates for 200 ms.
        TranslateAnimation animation = new TranslateAnimation(displayMetrics.widthPixels + (buttonIdx++) * displayMetrics.widthPixels / 3, 0, delete_btn.getTranslationY(), delete_btn.getTranslationY());
        animation.setDuration(200 + (buttonIdx - 1) * 200);
        delete_btn.startAnimation(animation);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the delete confirmation; nothing is deleted until it is confirmed.
                deleteItem(argameCode);
            }
        });

    }

    /**
     * Hides the button column and its mask together.
     */
    private void hideItemControlPanel() {
        LinearLayout itemControlPanelButtons = findViewById(R.id.itemControlPanelButtons);
        itemControlPanelButtons.setVisibility(View.GONE);

        View itemControlPanelMask = findViewById(R.id.itemControlPanelMask);
        itemControlPanelMask.setVisibility(View.GONE);
    }

    /**
     * Checks the item with the server first; pArgameGetFinish then decides between the share panel
     * and an invalid-item message.
     */
    private void shareItem(String argameCode) {
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        PArgameGetApi pArgameGetApi = new PArgameGetApi(HomeActivity.this, appDelegate.client.auth, argameCode);
        pArgameGetApi.callApi();
    }

    /**
     * Fetches one item by code with the loading mask shown. An IOException gives a null result,
     * which pArgameGetFinish reports as a network error.
     */
    private class PArgameGetApi {
        private HomeActivity myActivity;
        private String myAuth;
        private String myArgameCode;

        public PArgameGetApi(HomeActivity activity, String auth, String argameCode) {
            super();
            this.myActivity = activity;
            this.myAuth = auth;
            this.myArgameCode = argameCode;
        }

        public void callApi() {
            myActivity.showLoadingMask("");
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                JSONObject result = null;
                try {
                    result = API.pArgameGet(myActivity, myAuth, myArgameCode);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "PArgameGetApi > EXCEPTION > " + e.getMessage());
                }
                JSONObject finalResult = result;
                handler.post(() -> {
                    myActivity.hideLoadingMask();
                    myActivity.pArgameGetFinish(finalResult, myArgameCode);
                });
            });
        }
    }

    /**
     * Needs "Argame" and "isReshareNeeded" in the result. If either is missing, the JSONException
     * ends the method with no panel and no dialog.
     */
    private void pArgameGetFinish(JSONObject result, String argameCode) {
        if (result != null) {
            try {
                JSONObject argameData = result.getJSONObject("Argame");
                // A value of 1 blocks sharing and shows the invalid-item message; any other value
                // opens the share panel.
                boolean isReshareNeeded = result.getInt("isReshareNeeded") == 1;

                if (!isReshareNeeded) {
                    hideItemControlPanel();

                    showShareItemPanel(argameCode);
                } else {
                    // invalid item
                    AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                    alertDialog.setMessage(resources.getString(R.string.item_map_invalid_item));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            } catch (JSONException e) {

            }
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setMessage(resources.getString(R.string.err_network_msg));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Slides the share panel up over 100 ms, binds the share button to this code, and draws a 250
     * × 250 QR code of the share link. Example: code "abc" with app language "en" encodes
     * CONTENT_URL + "item/abc/en".
     */
    private void showShareItemPanel(String argameCode) {
        ConstraintLayout share_item_panel = findViewById(R.id.share_item_panel);
        share_item_panel.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, share_item_panel.getHeight(), 0);
        animate.setDuration(100);
        share_item_panel.startAnimation(animate);

        Button share_item_btn = findViewById(R.id.share_item_btn);
        share_item_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShareItem(argameCode);
            }
        });
        String myurl = CONTENT_URL + "item/" + argameCode + "/" + ((AppDelegate) getApplicationContext()).getLang();
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(myurl,
                    BarcodeFormat.QR_CODE, 250, 250);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.RGB_565);
            // Copies the BitMatrix into an RGB_565 bitmap one pixel at a time, set bits black and
            // clear bits white: 62,500 setPixel calls for 250 × 250.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK
                            : Color.WHITE);
                }
            }
            ImageView qrCodeImageview = findViewById(R.id.share_item_qr_image);
            qrCodeImageview.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }
    }

    private void hideShareItemPanel() {
        ConstraintLayout share_item_panel = findViewById(R.id.share_item_panel);
        share_item_panel.setVisibility(View.GONE);
    }

    /**
     * Sends the same link that the QR code shows as plain text through the system chooser.
     */
    private void doShareItem(String argameCode) {
        String myurl = CONTENT_URL + "item/" + argameCode + "/" + ((AppDelegate) getApplicationContext()).getLang();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, myurl);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, resources.getString(R.string.item_share_statement));
        startActivity(shareIntent);
    }

    /**
     * Closes the control panel first so that only the confirmation panel is on screen.
     */
    private void deleteItem(String argameCode) {
        hideItemControlPanel();
        // show confirm delete panel
        showConfirmDeleteItemPanel(argameCode);
    }

    /**
     * The confirm listener is replaced on each call, so confirming deletes the item whose panel
     * was opened last.
     */
    private void showConfirmDeleteItemPanel(String argameCode) {
        ConstraintLayout confirm_delete_item_panel = findViewById(R.id.confirm_delete_item_panel);
        confirm_delete_item_panel.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, confirm_delete_item_panel.getHeight(), 0);
        animate.setDuration(100);
        confirm_delete_item_panel.startAnimation(animate);

        Button confirm_delete_item_btn = findViewById(R.id.confirm_delete_item_btn);
        confirm_delete_item_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDeleteItem(argameCode);
            }
        });
    }

    private void hideConfirmDeleteItemPanel() {
        ConstraintLayout confirm_delete_item_panel = findViewById(R.id.confirm_delete_item_panel);
        confirm_delete_item_panel.setVisibility(View.GONE);
    }

    /**
     * Deletion takes two requests. ItemGetApi first fetches the item record, which holds the
     * argameid and arnodes needed to find local files, and only then does ItemDeleteApi delete it
     * on the server. The loading mask shown here stays up across both.
     */
    private void doDeleteItem(String argameCode) {
        showLoadingMask("");

        AppDelegate appDelegate = (AppDelegate) getApplicationContext();

        ItemGetApi itemGetApi = new ItemGetApi(HomeActivity.this, appDelegate.client.auth, argameCode);
        itemGetApi.callApi();

    }

    /**
     * Shows no loading mask of its own, since doDeleteItem has already shown one. An IOException
     * gives a null result.
     */
    private class ItemGetApi {
        private HomeActivity myActivity;
        private String myAuth;
        private String myArgameCode;

        public ItemGetApi(HomeActivity activity, String auth, String argameCode) {
            super();
            this.myActivity = activity;
            this.myAuth = auth;
            this.myArgameCode = argameCode;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                JSONObject result = null;
                try {
                    result = API.itemGet(myActivity, myAuth, myArgameCode);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "ItemGetApi > EXCEPTION > " + e.getMessage());
                }
                JSONObject finalResult = result;
                handler.post(() -> {
                    myActivity.itemGetFinish(finalResult, myArgameCode);
                });
            });
        }
    }

    /**
     * A null record ends the deletion with the mask hidden and a delete-failed dialog. Otherwise
     * the record is passed on to ItemDeleteApi and the mask stays up.
     */
    private void itemGetFinish(JSONObject result, String argameCode) {
        if (result == null) {
            hideLoadingMask();
            // show network error
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setTitle(resources.getString(R.string.item_delete_fail));
            alertDialog.setMessage(resources.getString(R.string.err_network_msg));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            AppDelegate appDelegate = (AppDelegate) getApplicationContext();

            ItemDeleteApi itemDeleteApi = new ItemDeleteApi(HomeActivity.this, appDelegate.client.auth, argameCode, result);
            itemDeleteApi.callApi();
        }

    }

    /**
     * Carries the record fetched by ItemGetApi through to itemDeleteFinish, so local files can be
     * found after the server has deleted the item.
     */
    private class ItemDeleteApi {
        private HomeActivity myActivity;
        private String myAuth;
        private String myArgameCode;
        private JSONObject myData;

        public ItemDeleteApi(HomeActivity activity, String auth, String argameCode, JSONObject data) {
            super();
            this.myActivity = activity;
            this.myAuth = auth;
            this.myArgameCode = argameCode;
            this.myData = data;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                boolean result = false;
                try {
                    result = API.itemDelete(myActivity, myAuth, myArgameCode);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "ItemDeleteApi > EXCEPTION > " + e.getMessage());
                }
                boolean finalResult = result;
                handler.post(() -> {
                    myActivity.itemDeleteFinish(finalResult, myData);
                });
            });
        }
    }

    /**
     * Local files are removed only after a successful server delete. A JSONException while reading
     * the record ends the file cleanup early, but the mask, the confirmation panel and the forced
     * refresh below still run.
     */
    private void itemDeleteFinish(boolean result, JSONObject itemData) {
        if (result) {
            // remove local files of the argame and its arnodes
            try {
                // "arnodes" is optional; without it only the item's own directory is removed.
                JSONObject currArgameData = itemData.getJSONObject("Argame");
                JSONArray arObjects = itemData.has("arnodes") ? itemData.getJSONArray("arnodes") : null;

                String argameDirPath = getApplication().getFilesDir().getAbsolutePath() + "/argames/" + currArgameData.getInt("argameid") + "/";
                File sourceStorageDir = new File(argameDirPath);
                if (sourceStorageDir.exists()) {
                    Utility.deleteRecursive(sourceStorageDir);
                }

                if (arObjects != null && arObjects.length() > 0) {

                    // Example: arnodes [{"arnodeid":7},{"arnodeid":9}] removes files/arnodes/7/
                    // and files/arnodes/9/ when they exist.
                    for (int j = 0; j < arObjects.length(); j++) {
                        JSONObject currArObject = arObjects.getJSONObject(j);

                        String arNodeDirPath = getApplication().getFilesDir().getAbsolutePath() + "/arnodes/" + currArObject.getInt("arnodeid") + "/";
                        File arObjectStorage = new File(arNodeDirPath);

                        if (arObjectStorage.exists()) {
                            Utility.deleteRecursive(arObjectStorage);
                        }
                    }
                }

            } catch (JSONException e) {
                Log.i(LOG_TAG, "> Delete File Exception Here: " + e.getMessage());
            }

            hideLoadingMask();
            hideConfirmDeleteItemPanel();

            // Forces a reload so that the deleted item's page disappears.
            doRefreshContent();
        } else {
            hideLoadingMask();

            // show network error
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setTitle(resources.getString(R.string.item_delete_fail));
            alertDialog.setMessage(resources.getString(R.string.err_network_msg));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }


    /**
     * Uses the same cached path that refreshContentScrollView writes. A missing file shows an
     * error at once. Otherwise the image is decoded on the main thread, stored through
     * Utility.saveImage on the executor, and the outcome is shown back on the main thread.
     */
    private void saveItemPhoto(int argameId) {

        String sourceFilePath = getApplication().getFilesDir().getAbsolutePath() + "/argames/" + argameId + "/" + "source.jpg";

        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            // show error
            AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
            alertDialog.setMessage(resources.getString(R.string.item_save_photo_error));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            hideItemControlPanel();
            showLoadingMask("");

            // copy to photo
            Date today = new Date();
            // Android's DateFormat treats "hh" as a 12-hour field, so 14:05:09 becomes 02:05:09 in
            // the file name.
            CharSequence today_dateNtime = DateFormat.format("yyyy-MM-dd_hh:mm:ss", today);
            String photoFilename = "Bralania-" + today_dateNtime + ".png";

            Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());

            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean saveImageSuccess = false;
                    try {
                        // A non-null return from Utility.saveImage counts as success; a null
                        // return or an IOException shows the failure message.
                        if (Utility.saveImage(HomeActivity.this, bitmap, "Bralania", photoFilename) != null) {
                            saveImageSuccess = true;
                        }
                    } catch (IOException e) {
                    }

                    // return to UI thread
                    boolean finalSaveImageSuccess = saveImageSuccess;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingMask();
                            if (finalSaveImageSuccess) {
                                // show success
                                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                                alertDialog.setMessage(resources.getString(R.string.item_save_photo_success));
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            } else {
                                // show error
                                AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();
                                alertDialog.setMessage(resources.getString(R.string.item_save_photo_failed));
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Forces a fetch by clearing lastRefreshTime, but only when no forced fetch is already
     * running. myArgamesGetFinish releases the lock, and it runs for failed requests too.
     */
    private void doRefreshContent() {
        if (refreshLock) {
            // wait for api finish
        } else {
            refreshLock = true;
            lastRefreshTime = 0;
            arriveHome();
        }
    }

    /**
     * Used after a successful map or download. resetCurrPage sets currPage to 1. A non-zero
     * argameId with a non-null code also opens that item's control panel as owned, with a valid
     * image.
     */
    private void reloadItems(boolean resetCurrPage, int argameId, String argameCode) {
        if (resetCurrPage) {
            currPage = 1;
        }
        doRefreshContent();
        if (argameId != 0 && argameCode != null) {
            doShowItemControlPanel(true, argameId, argameCode, true);
        }
    }


    /**
     * Routes scanned text by prefix. Example: CONTENT_URL + "gift/K1/en" leaves "K1/en", and only
     * the first segment "K1" goes to handleGift, with the language dropped. "pay/" links are split
     * the same way for handlePay. Any other text, including a full item link, goes unchanged to
     * handleShareItem.
     */
    private void parseQRCodeString(String stringValue) {
        Log.i(LOG_TAG, ">> parseQRCodeString called");
        Log.i(LOG_TAG, ">> stringValue: " + stringValue);
        // Checked in order: the gift prefix first, then the pay prefix.
        if (stringValue.startsWith(CONTENT_URL + "gift/")) {
            String kcode = stringValue.substring((CONTENT_URL + "gift/").length());
            String[] params = kcode.split("/");
            // ignore lang
            handleGift(params[0]);
        } else if (stringValue.startsWith(CONTENT_URL + "pay/")) {
            String kcode = stringValue.substring((CONTENT_URL + "pay/").length());
            String[] params = kcode.split("/");
            // ignore lang
            handlePay(params[0]);
        } else {
            handleShareItem(stringValue);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Landing on the refresh page forces a reload; refreshLock ignores further swipes until the
     * fetch finishes. The rebuild then moves the pager back to page 1.
     */
    @Override
    public void onPageSelected(int position) {
        if (position == 0) {
            doRefreshContent();
        }
    }


    private void handleGift(String kcode) {

    }

    private void handlePay(String kcode) {

    }


    /**
     * Sends the pending location and language with the loading mask shown. An IOException leaves
     * the result false, so clientUpdateSettingsFinish shows its failure dialog.
     */
    private class ClientUpdateSettingsApi {
        private HomeActivity myActivity;
        private String myAuth;
        private int myLocation;
        private String myLang;

        public ClientUpdateSettingsApi(HomeActivity activity, String auth, int location, String lang) {
            super();
            this.myActivity = activity;
            this.myAuth = auth;
            this.myLocation = location;
            this.myLang = lang;
        }

        public void callApi() {
            myActivity.showLoadingMask("");
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                boolean result = false;
                try {
                    result = API.clientUpdateSettings(myActivity, myAuth, myLocation, myLang);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "ClientUpdateSettingsApi > EXCEPTION > " + e.getMessage());
                }
                boolean finalResult = result;
                handler.post(() -> {
                    myActivity.hideLoadingMask();
                    myActivity.clientUpdateSettingsFinish(finalResult);
                });
            });
        }
    }

}
