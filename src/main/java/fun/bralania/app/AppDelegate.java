/*
 * Picks a UI language on first launch and stores it under "lang" in the private "BralaniaPrefs"
 * preferences; getLang reads it and doChangeLang overwrites it. Also holds one shared cached
 * thread pool handed out by getExecutor.
 */
package fun.bralania.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import fun.bralania.app.Config.Client;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppDelegate extends Application {
    /**
     * Created once when the class loads; a cached pool reuses idle threads and adds new ones on
     * demand.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    public Client client;

    public static String kcode = null;
    public int activeTimes;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("BralaniaPrefs", Context.MODE_PRIVATE);
        if(prefs.contains("lang")) {
            prefs.getString("lang", "");
        }
        else {
            // get default language
            String language = Locale.getDefault().getLanguage();
            String lang;
            // Matched by substring, so a locale language "ja" gives "ja"; anything other than
            // Japanese or Chinese falls back to "en".
            if(language.toLowerCase().contains("ja"))
                lang = "ja";
            else if(language.toLowerCase().contains("zh"))
                lang = "zh";
            else
                lang = "en";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lang", lang);
            // apply writes to disk asynchronously, but getLang sees the new value at once.
            editor.apply();
        }

    }

    public String getLang() {
        SharedPreferences prefs = getSharedPreferences("BralaniaPrefs", Context.MODE_PRIVATE);
        return prefs.getString("lang", "");

    }
    /**
     * Stores lang as given, without checking it against ja, zh or en.
     */
    public void doChangeLang(String lang) {
        SharedPreferences.Editor editor = getSharedPreferences("BralaniaPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("lang", lang);
        editor.apply();
    }


    public static Executor getExecutor() {
        return executorService;
    }

}
