/*
 * Posts URL-encoded form fields to endpoints under the server address and reads each answer as one
 * JSON object. Each public method picks an endpoint and its fields, then reads one member of the
 * answer. Missing members fall back through the opt getters to 0, false, "" or null. call reads
 * the "server" setting on every request, so a changed setting applies to the next call.
 */
package fun.bralania.app.Config;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the game's server. Each call posts form fields to an endpoint under the server address
 * and reads a JSON object back; an unreachable server or an unreadable answer throws IOException.
 * The address is the "server" setting in BralaniaPrefs, the game's server when it is not set.
 */
public class API {
    /**
     * call appends the endpoint directly to the address, so an address needs a trailing slash, as
     * this one has, for the path to join.
     */
    private static final String DEFAULT_SERVER = "https://content-host.example/api/";
    private static final String APP_VERSION = "1.0";

    public static int checkAppVer(Context context) throws IOException {
        // optInt gives 0 when the answer has no "result".
        return call(context, "app/version", "platform", "android", "version", APP_VERSION).optInt("result");
    }

    public static String clientCreate(Context context) throws IOException {
        // The new client's token, or "" when the answer carries no "auth".
        return call(context, "client/create").optString("auth");
    }

    public static Client clientGet(Context context, String auth) throws IOException {
        JSONObject client = call(context, "client/get", "auth", auth).optJSONObject("Client");
        if (client == null) {
            return null;
        }
        // auth is the token passed in, not one read from the answer; members missing from "Client"
        // become 0 or "".
        return new Client(auth, client.optInt("clientid"), client.optInt("credit"), client.optInt("point"),
                client.optString("email"), client.optString("display_name"), client.optString("fb_id"),
                client.optString("google_id"), client.optString("apple_id"), client.optString("image"),
                client.optString("name"), client.optString("title"), client.optString("tel"),
                client.optInt("countryid"), client.optString("address"));
    }

    public static boolean clientUpdateSettings(Context context, String auth, int location, String lang) throws IOException {
        // location goes out as its decimal text, e.g. 999 becomes "999".
        return call(context, "client/settings", "auth", auth, "location", String.valueOf(location), "lang", lang)
                .optBoolean("result");
    }

    public static JSONArray myargamesGet(Context context, String auth) throws IOException {
        return call(context, "myargames", "auth", auth).optJSONArray("argames");
    }

    /**
     * 1 mapped, 2 the client's own item, 3 already mapped, anything else an invalid item.
     */
    public static int pArgameMap(Context context, String auth, String code) throws IOException {
        // A missing "result" reads as 0, which falls under an invalid item.
        return call(context, "argame/map", "auth", auth, "code", code).optInt("result");
    }

    public static JSONObject pArgameGet(Context context, String auth, String code) throws IOException {
        return argame(call(context, "argame/get", "auth", auth, "code", code));
    }

    public static JSONObject itemGet(Context context, String auth, String code) throws IOException {
        return argame(call(context, "item/get", "auth", auth, "code", code));
    }

    public static boolean itemDelete(Context context, String auth, String code) throws IOException {
        return call(context, "item/delete", "auth", auth, "code", code).optBoolean("result");
    }

    private static JSONObject argame(JSONObject answer) {
        // The whole answer is returned, not only its "Argame" member, so callers can read the item
        // and anything sent beside it.
        return answer.has("Argame") ? answer : null;
    }

    /**
     * fields come in name, value pairs; with an odd count, fields[i + 1] of the last name lies
     * outside the array.
     */
    private static JSONObject call(Context context, String endpoint, String... fields) throws IOException {
        String server = context.getSharedPreferences("BralaniaPrefs", Context.MODE_PRIVATE)
                .getString("server", DEFAULT_SERVER);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are encoded and names go in as they are, e.g. ("auth", "a b", "code",
            // "X") gives "auth=a+b&code=X".
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(server + endpoint).openConnection();
        try {
            // A timeout of 10 s applies to connecting and to reading; either one surfaces as an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // With output enabled, HttpURLConnection sends the request as a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 passes; every other status, including other 2xx codes, throws.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(endpoint + " answered " + connection.getResponseCode());
            }
            StringBuilder answer = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops the line breaks, which JSON allows between tokens anyway.
                while ((line = reader.readLine()) != null) {
                    answer.append(line);
                }
            }
            // An empty body or a top-level array fails here and is rethrown below as an
            // IOException.
            return new JSONObject(answer.toString());
        } catch (JSONException e) {
            throw new IOException(endpoint + " gave no JSON object", e);
        } finally {
            // Runs on success and after every exception.
            connection.disconnect();
        }
    }
}
