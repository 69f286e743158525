/*
 * Fetches one AR game by the code passed in the launching intent, downloads any media files it
 * needs that are missing or have the wrong size on local storage, and then opens the AR scene
 * screen with the game data. The flow runs loadArgames → PArgameGetApi (network call off the main
 * thread) → pArgameGetFinish, which builds the list of URLs to fetch and the total byte count.
 * Next comes downloadArnodes, which starts one DownloadTask per URL; each task reports back
 * through downloadFileFinish. When the count of finished tasks reaches the planned count,
 * finishDownloadArnodes shows an error, closes the screen or presents the scene. The byte and file
 * counters are fields shared by all tasks and the progress mask, so loadArgames resets them before
 * each fetch.
 */
package fun.bralania.app.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import fun.bralania.app.AppDelegate;
import fun.bralania.app.Config.API;
import fun.bralania.app.Config.LocaleHelper;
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
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArgameActivity extends AppCompatActivity {
    private static String LOG_TAG = "ArgameActivity";
    private Context context;
    private Resources resources;
    /**
     * Gate for showProgressMask: true from the start of downloadArnodes until hideProgressMask, so
     * progress updates posted after the downloads end do not reopen the mask.
     */
    private boolean isShowDownloadMask;
    /**
     * The fetched game wrapped in a one-element array; this is what is handed to the scene screen
     * as a JSON string.
     */
    private JSONArray targetArgames;
    /**
     * Remote URLs queued for download, in the order they were checked: source image, source gif,
     * then each node's replace files.
     */
    private ArrayList<String> nodeFiles;
    private boolean isReshareNeeded;
    /**
     * Number of files queued, compared against targetNumOfFilesDownloaded to detect when every
     * task has reported back.
     */
    private int targetNumOfFiles;
    /**
     * Counts finished tasks, whether they succeeded, failed or were stopped.
     */
    private int targetNumOfFilesDownloaded;
    private ArrayList<DownloadTask> downloadTasks;
    /**
     * Sum of the byte sizes reported by the server for the queued files; used as the denominator
     * of the progress bar.
     */
    private long totalBytes;
    /**
     * Incremented by each download task's background thread as chunks arrive, and read on the UI
     * thread to draw progress.
     */
    private long totalBytesDownloaded;
    /**
     * Set when parsing the game JSON throws or any download does not succeed; an uncancelled
     * finish then shows the load error instead of opening the scene.
     */
    private boolean targetDownloadIsFailCase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strings are read from this locale-adjusted context's resources so dialogs and buttons
        // follow the app's chosen language rather than the system one.
        context = LocaleHelper.setLocale(this, ((AppDelegate)getApplicationContext()).getLang());
        resources = context.getResources();

        setContentView(R.layout.activity_argame);

        // The game code must arrive as the "code" extra of the launching intent.
        String argameCode = getIntent().getExtras().getString("code");

        loadArgames(argameCode);

        // Back presses are swallowed for the life of this screen, so it can only be left through
        // the OK button of an error dialog, the cancel button on the progress mask, or by moving
        // on to the scene.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Do nothing
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Closes the screen with no exit animation; passing zero for both transitions suppresses the
     * default one.
     */
    public void dismissMyView() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Counters are zeroed here because download tasks and the progress bar accumulate into them;
     * stale values would throw off the completion check and the percentage.
     */
    private void loadArgames(String argameCode) {
        totalBytes = 0;
        totalBytesDownloaded = 0;
        targetNumOfFiles = 0;
        targetNumOfFilesDownloaded = 0;
        targetDownloadIsFailCase = false;

        AppDelegate appDelegate = (AppDelegate)getApplicationContext();
        new ArgameActivity.PArgameGetApi(this,
                appDelegate.client.auth, argameCode).callApi();
    }

    /**
     * A null result means the API call failed or threw, and leads straight to the error dialog;
     * otherwise each file the game needs is compared with what is on disk and queued if it is
     * absent or its length differs from the byte size the server reports.
     */
    private void pArgameGetFinish(JSONObject result, String argameCode) {
        AppDelegate appDelegate = (AppDelegate)getApplicationContext();

        if (result != null) {
            // The single result is put in an array so the scene screen receives the same array
            // shape it reads; the loop below therefore runs once.
            JSONArray resultArgames = new JSONArray();
            resultArgames.put(result);
            targetArgames = resultArgames;

            nodeFiles = new ArrayList<String>();

            for (int i = 0 ; i < resultArgames.length() ; i++) {
                boolean myArgame = false;

                try {
                    JSONObject argameJson = resultArgames.getJSONObject(i);

                    JSONObject argame = argameJson.getJSONObject("Argame");
                    // Media of a game owned by the current client is not fetched: the source image
                    // and gif checks below are skipped for it.
                    if (argame.getInt("clientid") == appDelegate.client.clientid) {
                        myArgame = true;
                    }

                    // Check argame reshare needed
                    boolean isReshareNeeded
                            = argameJson.getInt("isReshareNeeded") == 1 && !myArgame;
                    this.isReshareNeeded = isReshareNeeded;

                    // Creates files/argames/<argameid>/ up front so the source files have a
                    // directory to land in; mkdirs does nothing if it already exists.
                    String path = getApplication().getFilesDir().getAbsolutePath()
                            + "/argames/" + argame.getInt("argameid") + "/";
                    (new File(path)).mkdirs();

                    // Check source image file
                    if (!myArgame && argame.has("source_file_url")
                            && argame.has("source_file_byte")
                            && !argame.getString("source_file_url").isEmpty()
                            && argame.getInt("source_file_byte") != 0) {
                        String sourceFile = argame.getString("source_file_url");
                        int sourceByte = argame.getInt("source_file_byte");

                        String file = path + "source.jpg";

                        File destFile = new File(file);
                        // Queued when the file is absent or when its size on disk differs from
                        // source_file_byte, so a partial or outdated copy is fetched again; a file
                        // whose size matches is kept.
                        if (!destFile.exists()) {
                            Log.i(LOG_TAG, ">> source file download is needed");

                            nodeFiles.add(sourceFile);
                            targetNumOfFiles++;

                            totalBytes += sourceByte;
                        } else if (destFile.length() != sourceByte) {
                            Log.i(LOG_TAG, ">> source file re-download is needed");

                            nodeFiles.add(sourceFile);
                            targetNumOfFiles++;

                            totalBytes += sourceByte;
                        }
                    }

                    // Check source gif file
                    if (!myArgame && argame.has("source_gif_url")
                            && argame.has("source_gif_byte")
                            && !argame.getString("source_gif_url").isEmpty()
                            && argame.getInt("source_gif_byte") != 0) {
                        String sourceFile = argame.getString("source_gif_url");
                        int sourceByte = argame.getInt("source_gif_byte");

                        String file = path + "source.gif";

                        File destFile = new File(file);
                        if (!destFile.exists()) {

                            Log.i(LOG_TAG, ">> source gif download is needed");

                            nodeFiles.add(sourceFile);
                            targetNumOfFiles++;

                            totalBytes += sourceByte;
                        } else if (destFile.length() != sourceByte) {

                            Log.i(LOG_TAG, ">> source gif re-download is needed");

                            nodeFiles.add(sourceFile);
                            targetNumOfFiles++;

                            totalBytes += sourceByte;
                        }
                    }

                    // A missing "arnodes" array throws here, which marks the fetch as failed.
                    JSONArray arnodes = argameJson.getJSONArray("arnodes");

                    // Check target argame arnodes
                    for (int j = 0 ; j < arnodes.length() ; j++ ) {
                        JSONObject node = arnodes.getJSONObject(j);

                        if (node.has("replace_file_url")
                                && node.has("replace_file_byte")
                                && !node.getString("replace_file_url").isEmpty()
                                && node.getJSONArray("replace_file_byte").length() != 0) {
                            // Each URL in this array is matched by position with the byte size in
                            // replace_file_byte; the sizes are read as strings and parsed as
                            // longs.
                            JSONArray replaceArray = node.getJSONArray("replace_file_url");
                            JSONArray replaceArrayByte = node.getJSONArray("replace_file_byte");

                            if (replaceArray != null && replaceArrayByte != null) {
                                for (int r = 0 ; r < replaceArray.length() ; r++) {
                                    String replace = replaceArray.getString(r);
                                    long repByte = Long.parseLong(replaceArrayByte.getString(r));

                                    // The node id is the path segment right after "arnodes"; for
                                    // example ".../arnodes/42/img.png" gives 42. With no such
                                    // segment the id stays 0 and files go under arnodes/0/.
                                    String[] split = replace.split("/");
                                    boolean isNext = false;
                                    int nodeId = 0;
                                    for (int s = 0 ; s < split.length ; s++ ) {
                                        String str = split[s];

                                        if (isNext) {
                                            nodeId = Integer.parseInt(str);
                                            break;
                                        }

                                        if (str.equals("arnodes")) {
                                            isNext = true;
                                        }
                                    }

                                    String nodePath = getApplication().getFilesDir().getAbsolutePath()
                                            + "/arnodes/" + nodeId + "/";
                                    (new File(nodePath)).mkdirs();

                                    // The local file name is the last URL segment, so
                                    // "…/arnodes/42/img.png" is checked as
                                    // files/arnodes/42/img.png.
                                    int index = replace.lastIndexOf("/");
                                    String replaceFileName = replace.substring(index + 1);
                                    String destFileName = nodePath + replaceFileName;

                                    File destFile = new File(destFileName);
                                    if (!destFile.exists()) {

                                        nodeFiles.add(replace);
                                        targetNumOfFiles++;

                                        totalBytes += repByte;
                                    } else if (destFile.length() != repByte) {

                                        nodeFiles.add(replace);
                                        targetNumOfFiles++;

                                        totalBytes += repByte;
                                    }
                                }
                            }
                        }

                        if (node.has("Effect")) {
                            JSONObject effect = node.getJSONObject("Effect");
                        }
                    }
                } catch (JSONException e) {
                    Log.i(LOG_TAG, "pArgameGetFinish > EXCEPTION > " + e.getMessage());
                    targetDownloadIsFailCase = true;
                }
            }

            // With nothing to fetch, the scene opens at once and no progress mask is shown; an
            // item with a missing or mistyped field downloads nothing and shows the load error.
            if (nodeFiles.size() > 0 && !targetDownloadIsFailCase) {
                downloadArnodes();
            } else {
                // Start view
                finishDownloadArnodes(false);
            }
        } else {
            // Shown when the API call produced no result; pressing OK closes this screen.
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setMessage(this.resources.getString(R.string.argames_load_error));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    this.resources.getString(R.string.general_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissMyView();
                        }
                    });
            dialog.show();
        }

    }

    /**
     * Runs the game lookup on the shared app executor and delivers the result, or null on an I/O
     * error, to pArgameGetFinish on the main thread.
     */
    private class PArgameGetApi {
        private ArgameActivity myActivity;
        private String myAuth;
        private String myArgameCode;

        public PArgameGetApi(ArgameActivity activity, String auth, String argameCode) {
            this.myActivity = activity;
            this.myAuth = auth;
            this.myArgameCode = argameCode;
        }

        /**
         * The loading mask is shown before the background work starts and hidden on the main
         * thread just before the result is handled, so it covers the whole network call.
         */
        public void callApi ( ) {
            this.myActivity.showLoadingMask("");

            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute (new Runnable() {
                @Override
                public void run () {
                    JSONObject result = null;
                    try {
                        result = API.pArgameGet(myActivity, myAuth, myArgameCode);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "PArgameGetApi > EXCEPTION > " + e.getMessage());
                    }
                    final JSONObject finalResult = result;
                    // Results are posted through a main-looper handler because pArgameGetFinish
                    // touches views and starts further work that must run on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.hideLoadingMask();
                            myActivity.pArgameGetFinish(finalResult, myArgameCode);
                        }
                    });
                }
            });

        }
    }

    /**
     * Downloads one URL to one local path on the shared executor and reports the outcome to
     * downloadFileFinish on the main thread; stopDownload sets a flag that the copy loop checks
     * between chunks.
     */
    private class DownloadTask {
        private ArgameActivity myActivity;
        private String myUrlToDownload;
        private String myFilePath;
        private boolean isStopDownload = false;

        public DownloadTask(ArgameActivity activity, String downloadUrl, String filePath) {
            this.myActivity = activity;
            this.myUrlToDownload = downloadUrl;
            this.myFilePath = filePath;
        }

        public void stopDownload() {
            this.isStopDownload = true;
        }

        /**
         * Success is reported only when the stream is read to its end without being stopped; any
         * exception, including a connection or file error, reports failure.
         */
        public void startDownload( ) {
            Executor executor = AppDelegate.getExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute (new Runnable() {
                @Override
                public void run () {
                    boolean isSuccess = false;

                    try {
                        int count;
                        URL link = new URL(myUrlToDownload);
                        URLConnection connection = link.openConnection();
                        connection.connect();

                        connection.getContentLength();

                        // The copy reads through an 8192-byte buffered stream into a 1024-byte
                        // array, so each loop pass moves up to 1024 bytes.
                        InputStream input = new BufferedInputStream(link.openStream(), 8192);

                        OutputStream output = new FileOutputStream(myFilePath);

                        byte data[] = new byte[1024];

                        while ((count = input.read(data)) != -1) {
                            // The stop flag is checked after a chunk is read but before it is
                            // counted or written, so a stopped task leaves the partial file behind
                            // for the main-thread cleanup below.
                            if (isStopDownload) break;

                            // Adds to the activity-wide total shared by all running tasks, which
                            // is what lets the progress bar show combined progress across files.
                            totalBytesDownloaded += count;

                            // A UI refresh is posted for every chunk; showProgressMask must run on
                            // the UI thread because it changes views.
                            myActivity.runOnUiThread (new Runnable() {
                                @Override
                                public void run() {
                                    myActivity.showProgressMask();
                                }
                            });

                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();

                        // Stopping after the whole file has been read still counts as failure,
                        // since the flag is checked here as well.
                        isSuccess = !isStopDownload;

                    } catch (Exception e) {
                        Log.i(LOG_TAG, "DownloadTask > EXCEPTION > " + e.getMessage());
                    }

                    boolean finalIsSuccess = isSuccess;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Delete incomplete downloaded file
                            if (isStopDownload) {
                                File delFile = new File(myFilePath);
                                if (delFile.exists()) {
                                    delFile.delete();
                                }
                            }

                            // Every task calls this exactly once per startDownload, whether it
                            // succeeded, failed or was stopped, which keeps the finished count
                            // able to reach the queued count.
                            myActivity.downloadFileFinish(finalIsSuccess, isStopDownload);
                        }
                    });

                }
            });
        }
    }

    /**
     * Starts every queued download at once, each as its own task on the executor, and keeps the
     * tasks so cancelDownload can stop them.
     */
    private void downloadArnodes() {
        this.isShowDownloadMask = true;
        showProgressMask();

        String downloadUrl;
        String fileName;
        String destDirectoryName;

        downloadTasks = new ArrayList<ArgameActivity.DownloadTask>();

        for (String url : nodeFiles) {
            downloadUrl = url;

            // Find target directory and ID
            String[] split = downloadUrl.split("/");
            boolean isNext = false;
            int id = 0;
            String dir = "unknown";

            // The directory is the first segment equal to arnodes, argames or effects, and the id
            // is the next segment up to any hyphen; for example ".../arnodes/7-3/a.png" saves to
            // files/arnodes/7/a.png. Without such a segment the file goes to files/unknown/0/.
            for (int s = 0 ; s < split.length ; s++ ) {
                String str = split[s];

                if (isNext) {
                    String[] nodeIdArr = str.split("-");
                    id = Integer.parseInt(nodeIdArr[0]);

                    break;
                }

                if ((str.equals("arnodes") || str.equals("argames") || str.equals("effects"))) {
                    isNext = true;
                    dir = str;
                }
            }

            // The destination is derived from the URL alone, not from the path used when the file
            // was checked in pArgameGetFinish.
            destDirectoryName = getApplication().getFilesDir().getAbsolutePath()
                    + "/" + dir + "/" + id + "/";

            int index = downloadUrl.lastIndexOf("/");
            fileName = downloadUrl.substring(index + 1);

            String filePath = destDirectoryName + fileName;

            DownloadTask task = new DownloadTask(this, downloadUrl, filePath);
            task.startDownload();

            downloadTasks.add(task);
        }
    }

    /**
     * Flags every task to stop and closes the screen right away, without waiting for the tasks to
     * report back.
     */
    public void cancelDownload() {
        if (downloadTasks != null) {
            for (DownloadTask task: downloadTasks) {
                task.stopDownload();
            }
        }

        dismissMyView();
    }

    /**
     * Replaces the image with the loading animation and starts it before making the mask visible.
     */
    private void showLoadingMask(String message) {
        // Show loading mask
        View view = findViewById(R.id.loadingMask);
        ImageView imageView = findViewById(R.id.loading);

        imageView.setImageResource(R.drawable.loading);
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        drawable.start();

        view.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    private void hideLoadingMask() {
        View view = findViewById(R.id.loadingMask);
        ImageView imageView = findViewById(R.id.loading);

        view.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    /**
     * Returns at once unless downloads are in progress. The first call while the wrapper is hidden
     * also starts the logo animation, labels and wires the cancel button, and resets the bar to
     * zero.
     */
    public void showProgressMask() {
        if (!isShowDownloadMask) return;

        RelativeLayout layout = findViewById(R.id.download_progress_wrapper);
        ProgressBar progressBar = findViewById(R.id.download_progress_bar);

        if (layout.getVisibility() != View.VISIBLE) {
            layout.setVisibility(View.VISIBLE);

            ImageView imageView = findViewById(R.id.loading_logo);
            imageView.setImageResource(R.drawable.loading);

            AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
            drawable.start();

            Button btn = findViewById(R.id.cancel_download_btn);
            btn.setText(resources.getString(R.string.general_cancel));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelDownload();
                }
            });

            progressBar.setProgress(0);
        }

        // A downloaded count at or above the total shows 100, which also covers a total of zero
        // and avoids dividing by it. For example, 300 of 1200 bytes gives round(25.0) = 25.
        int progress = 0;
        if (totalBytesDownloaded >= totalBytes) {
            progress = 100;
        } else {
            progress = Math.round(totalBytesDownloaded * 100.0f / totalBytes);
        }

        progressBar.setProgress(progress);
    }

    /**
     * Clearing the flag first makes any progress updates still queued on the UI thread return
     * early, so the wrapper stays hidden.
     */
    public void hideProgressMask() {
        this.isShowDownloadMask = false;

        RelativeLayout layout = findViewById(R.id.download_progress_wrapper);
        layout.setVisibility(View.GONE);
    }

    /**
     * Any unsuccessful file marks the whole fetch as failed. For example, with three files of
     * which one fails, the third report triggers the finish with the fail flag set, which shows
     * the error dialog.
     */
    public void downloadFileFinish(boolean isSuccess, boolean isCancelled) {
        Log.i(LOG_TAG, "> downloadFileFinish called");

        if (!isSuccess) targetDownloadIsFailCase = true;

        targetNumOfFilesDownloaded++;

        Log.i(LOG_TAG, "> " + (!isSuccess ? "[FAILED]" : "") + "targetNumOfFiles:" + targetNumOfFiles
                + " targetNumOfFilesDownloaded:" + targetNumOfFilesDownloaded);

        // The cancelled state passed on is that of the task whose report completes the count.
        if (targetNumOfFiles == targetNumOfFilesDownloaded) {
            finishDownloadArnodes(isCancelled);
        }
    }

    /**
     * Also reached straight from pArgameGetFinish when nothing needs downloading or parsing
     * failed, with isCancelled false.
     */
    public void finishDownloadArnodes(boolean isCancelled) {
        Log.i(LOG_TAG, "> finishDownloadArnodes called");

        hideProgressMask();

        // The error dialog takes priority over opening the scene, but a cancelled fetch only
        // closes the screen, without an error.
        if (targetDownloadIsFailCase && !isCancelled) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("");
            dialog.setMessage(this.resources.getString(R.string.argames_load_error));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    this.resources.getString(R.string.general_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissMyView();
                        }
                    });
            dialog.show();
        } else if (isCancelled) {
            dismissMyView();
        } else {
            doPresentArsceneView();
        }
    }

    /**
     * Passes the game array as a JSON string in the "targetArgames" extra and finishes this
     * screen, so going back from the scene does not return here.
     */
    private void doPresentArsceneView() {
        Log.i(LOG_TAG, ">> doPresentArsceneView");

        Intent nextScreen = new Intent(ArgameActivity.this, ARSceneViewActivity.class);
        nextScreen.putExtra("targetArgames", this.targetArgames.toString());
        startActivity(nextScreen);

        finish();
    }
}
