package fun.bralania.app.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import fun.bralania.app.AppDelegate;
import fun.bralania.app.Config.API;
import fun.bralania.app.Config.Client;
import fun.bralania.app.R;

import java.io.IOException;
import java.util.concurrent.Executor;

public class StartupActivity extends AppCompatActivity {
    /**
     * Shared by every log call in the activity and in its helper classes.
     */
    private static String LOG_TAG = "StartupActivity";
    private View loadingMask;
    private ImageView imageLoading;
    private AnimationDrawable animationLoading;
    /**
     * Location code sent to the server when the client has none: 1 for language "ja", 2 for "zh",
     * 999 otherwise; it is set once in onCreate and is not changed afterwards.
     */
    private int selectedLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Uri data = intent.getData();
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                if (data.toString().startsWith("bralania://?kcode=")) {
                    // Keep only the value after the "bralania://?kcode=" prefix
                    AppDelegate.kcode = data.toString().substring(18);
                }
            }
        }

        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        String lang = appDelegate.getLang();
        // The comparison is exact, so a value such as "ja-JP" is not matched and falls through to
        // 999.
        if (lang.equals("ja")) {
            selectedLocation = 1;
        } else if (lang.equals("zh")) {
            selectedLocation = 2;
        } else {
            selectedLocation = 999;
        }

        loadingMask = findViewById(R.id.loadingMask);
        imageLoading = findViewById(R.id.loading);
        // The animation is started once here and keeps running; hideLoading only makes the views
        // invisible, so nothing shows until the first network call calls showLoading.
        imageLoading.setImageResource(R.drawable.loading);
        animationLoading = (AnimationDrawable) imageLoading.getDrawable();
        animationLoading.start();
        hideLoading();

        // Starts the chain; every later step is reached only through the callbacks below.
        doStartup();
    }

    public void showLoading() {
        loadingMask.setVisibility(View.VISIBLE);
        imageLoading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingMask.setVisibility(View.INVISIBLE);
        imageLoading.setVisibility(View.INVISIBLE);
    }

    public void doStartup() {
        doCheckVersion();
    }

    public void doCheckVersion() {
        showLoading();
        // A new helper is built for each attempt, so every retry launches a separate background
        // call.
        CheckVersionApi cva = new CheckVersionApi(this);
        cva.callApi();
    }

    public void doCheckVersionFinish(int checkVersion) {
        Log.i(LOG_TAG, "> doCheckVersionFinish> checkVersion: " + checkVersion);
        // Codes 1, 2 and 3 are handled the same way: hide the overlay and move to the client step
        // after one second. Any other value, including the 0 that CheckVersionApi reports on an
        // IOException, retries the version check after three seconds with the overlay left
        // visible.
        if (checkVersion == 1) {
            hideLoading();
            // Handler() binds to the current thread's looper, which is the main looper here
            // because CheckVersionApi posts this callback to the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetClient();
                }
            }, 1000);
        } else if (checkVersion == 2) {
            hideLoading();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetClient();
                }
            }, 1000);
        } else if (checkVersion == 3) {
            hideLoading();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetClient();
                }
            }, 1000);
        } else {
            Log.i(LOG_TAG, "ERROR: doCheckVersion");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doCheckVersion();
                }
            }, 3000);
        }
    }

    /**
     * Whether "auth" is present in BralaniaPrefs decides between fetching the existing client and
     * creating a new one. Retries come back here, so after a create has stored "auth", the next
     * pass fetches that client.
     */
    public void doGetClient() {
        // Mode 0 is Context.MODE_PRIVATE. Only the presence of the key is checked, so a stored
        // empty string would still take the fetch branch.
        SharedPreferences settings = getSharedPreferences("BralaniaPrefs", 0);
        if (settings.contains("auth")) {
            String auth = settings.getString("auth", "");
            showLoading();
            GetClientApi gca = new GetClientApi(this, auth);
            gca.callApi();

        } else {
            showLoading();
            CreateClientApi cca = new CreateClientApi(this);
            cca.callApi();
        }
    }

    public void doGetClientFinish(Client client) {
        // A null client means the fetch failed. The retry goes back through doGetClient, which
        // reads the stored auth again rather than reusing this attempt's value.
        if (client != null) {
            Log.i(LOG_TAG, "success get client");
            AppDelegate appDelegate = (AppDelegate) getApplicationContext();
            // Kept on the application object so that checkLocation, confirmLocation and later
            // screens all read the same instance.
            appDelegate.client = client;
            hideLoading();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkLocation();
                }
            }, 3000);
        } else {
            Log.i(LOG_TAG, "ERROR: doGetClient");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetClient();
                }
            }, 3000);
        }
    }

    public void doCreateClientFinish(String auth) {
        // An empty token is the value CreateClientApi substitutes for an IOException. Both
        // branches return to doGetClient after three seconds, but only the success branch has
        // stored auth, so only then does the next pass fetch the client instead of creating
        // another one.
        if (!auth.isEmpty()) {
            Log.i(LOG_TAG, "success create client");
            SharedPreferences settings = getSharedPreferences("BralaniaPrefs", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("auth", auth);
            editor.putBoolean("begin", true);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the contains("auth") check in the next doGetClient already sees the new
            // token.
            editor.apply();
            hideLoading();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetClient();
                }
            }, 3000);
        } else {
            Log.i(LOG_TAG, "ERROR: doCreateClient");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doGetClient();
                }
            }, 3000);
        }
    }

    public void checkLocation() {
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        // A countryid of 0 means the client has no location yet, so one is sent; any other value
        // goes straight to the home screen.
        if (appDelegate.client.countryid == 0) {
            confirmLocation();
        } else {
            goToHomeView();
        }
    }

    public void confirmLocation() {
        AppDelegate appDelegate = (AppDelegate) getApplicationContext();
        String lang = appDelegate.getLang();
        showLoading();
        // Uses the auth from the fetched client rather than the value in preferences, together
        // with selectedLocation from onCreate.
        ClientUpdateSettingApi cusa = new ClientUpdateSettingApi(this, appDelegate.client.auth, selectedLocation, lang);
        cusa.callApi();
    }

    public void doClientUpdateSettingFinish(boolean result) {
        if (result) {
            Log.i(LOG_TAG, "success update client setting");
            ((AppDelegate) getApplicationContext()).client.countryid = selectedLocation;
            hideLoading();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToHomeView();
                }
            }, 3000);
        } else {
            Log.i(LOG_TAG, "ERROR: doClientUpdateSettingFinish");
            // On failure the same selectedLocation is sent again after three seconds, and the
            // overlay stays visible.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmLocation();
                }
            }, 3000);
        }
    }

    public void goToHomeView() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // finish removes this activity from the back stack, so Back from HomeActivity does not run
        // startup again.
        finish();
    }





    /**
     * Runs API.checkAppVer off the main thread and hands its numeric result to
     * doCheckVersionFinish on the main thread.
     */
    private class CheckVersionApi {
        private StartupActivity myActivity;

        public CheckVersionApi(StartupActivity myActivity) {
            this.myActivity = myActivity;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            // Bound to the main looper so the result post runs on the UI thread, where the
            // callbacks change views, whatever thread the executor uses.
            final Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int checkVersion;
                    String result;
                    try {
                        checkVersion = API.checkAppVer(myActivity);
                        Log.i(LOG_TAG, "CheckVersionApi > checkVersion:" + checkVersion);
                        // The code is passed along as a string and parsed back on the main thread;
                        // for example, 2 becomes "2" and then 2 again.
                        result = Integer.toString(checkVersion);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "CheckVersionApi > EXCEPTION: checkAppVer");
                        // 0 is outside 1 to 3, so doCheckVersionFinish treats it as a failure and
                        // retries.
                        result = "0";
                    }

                    final String handlerResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.doCheckVersionFinish(Integer.parseInt(handlerResult));
                        }
                    });
                }
            });
        }
    }





    /**
     * Fetches the client for a stored auth token on the executor and hands the Client, or null on
     * an IOException, to doGetClientFinish on the main thread.
     */
    private class GetClientApi {
        private StartupActivity myActivity;
        private String myAuth;

        public GetClientApi(StartupActivity myActivity, String myAuth) {
            this.myActivity = myActivity;
            this.myAuth = myAuth;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            final Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Client result;
                    try {
                        result = API.clientGet(myActivity, myAuth);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "GetClientApi > EXCEPTION > " + e.getMessage());
                        result = null;
                    }

                    final Client handlerResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.doGetClientFinish(handlerResult);
                        }
                    });
                }
            });
        }
    }





    /**
     * Asks the server for a new client and passes the returned token, or an empty string on an
     * IOException, to doCreateClientFinish on the main thread.
     */
    private class CreateClientApi {
        private StartupActivity myActivity;

        public CreateClientApi(StartupActivity myActivity) {
            this.myActivity = myActivity;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            final Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String result;
                    try {
                        result = API.clientCreate(myActivity);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "CreateClientApi > EXCEPTION > " + e.getMessage());
                        result = "";
                    }

                    final String handlerResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.doCreateClientFinish(handlerResult);
                        }
                    });
                }
            });
        }
    }





    /**
     * Sends the auth, location code and language captured at construction, and reports the boolean
     * result to doClientUpdateSettingFinish; an IOException is reported as false.
     */
    private class ClientUpdateSettingApi {
        private StartupActivity myActivity;
        private String myAuth;
        private int myLocation;
        private String myLang;

        public ClientUpdateSettingApi(StartupActivity myActivity, String myAuth, int myLocation, String myLang) {
            this.myActivity = myActivity;
            this.myAuth = myAuth;
            this.myLocation = myLocation;
            this.myLang = myLang;
        }

        public void callApi() {
            Executor executor = AppDelegate.getExecutor();
            final Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean result;
                    try {
                        result = API.clientUpdateSettings(myActivity, myAuth, myLocation, myLang);
                    } catch (IOException e) {
                        Log.i(LOG_TAG, "ClientUpdateSettingApi > EXCEPTION > " + e.getMessage());
                        result = false;
                    }

                    final boolean handlerResult = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            myActivity.doClientUpdateSettingFinish(handlerResult);
                        }
                    });
                }
            });
        }
    }
}
