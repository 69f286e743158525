/*
 * Stand-in for the game's server, which can't be had here: it keeps clients and items in memory,
 * seeded from stubs/server/data/seed.json, answers the calls of fun.bralania.app.Config.API from
 * that state, and serves the media files under stubs/server/data (argames/<argameid>/...,
 * arnodes/<arnodeid>/...). Start it alone with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=fun.bralania.stub.GameServer [-Dexec.args=PORT]
 */
package fun.bralania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    /** The verdict on every app version: 1 goes on. */
    private static final int VERSION_OK = 1;

    private final File dataDir;
    private final HttpServer server;
    private final String base;
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, JSONObject> argames = new LinkedHashMap<>();
    private int nextClientid = 1;

    private static class Player {
        int clientid;
        int countryid;
        String lang = "";
        List<String> mapped = new ArrayList<>();
    }

    public GameServer(File dataDir, int port) throws IOException, JSONException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONArray seed = new JSONObject(read(new File(dataDir, "seed.json"))).getJSONArray("argames");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject argame = seed.getJSONObject(i);
            argames.put(argame.getString("code"), item(argame));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that API's "server" setting takes. */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** {"Argame": {...}, "arnodes": [...]} of a seed entry, with file URLs and sizes filled in. */
    private JSONObject item(JSONObject seed) throws JSONException {
        JSONObject argame = new JSONObject();
        for (String key : new String[]{"argameid", "clientid", "code", "type"}) {
            argame.put(key, seed.get(key));
        }
        argame.put("setting", seed.getJSONObject("setting").toString());
        String folder = "argames/" + seed.getInt("argameid") + "/";
        file(argame, "source_file", folder + "source.jpg");
        file(argame, "source_gif", folder + "source.gif");

        JSONArray arnodes = seed.getJSONArray("arnodes");
        for (int i = 0; i < arnodes.length(); i++) {
            JSONObject arnode = arnodes.getJSONObject(i);
            JSONArray urls = new JSONArray();
            JSONArray bytes = new JSONArray();
            for (File media : listFiles(new File(dataDir, "arnodes/" + arnode.getInt("arnodeid")))) {
                urls.put(base + "arnodes/" + arnode.getInt("arnodeid") + "/" + media.getName());
                bytes.put(String.valueOf(media.length()));
            }
            arnode.put("replace_file_url", urls).put("replace_file_byte", bytes);
        }
        return new JSONObject().put("Argame", argame).put("arnodes", arnodes)
                .put("isReshareNeeded", seed.optInt("isReshareNeeded"));
    }

    private void file(JSONObject argame, String key, String path) throws JSONException {
        File media = new File(dataDir, path);
        argame.put(key + "_url", media.exists() ? base + path : "");
        argame.put(key + "_byte", media.length());
    }

    private static File[] listFiles(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        java.util.Arrays.sort(files);
        return files;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                File media = new File(dataDir, path);
                if (!(path.startsWith("argames/") || path.startsWith("arnodes/")) || !media.isFile()) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, Files.readAllBytes(media.toPath()));
                }
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (this) {
                answer = answer(path, form);
            }
            send(exchange, answer == null ? 404 : 200,
                    answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        JSONObject answer = new JSONObject();
        if (path.equals("app/version")) {
            return answer.put("result", VERSION_OK);
        }
        if (path.equals("client/create")) {
            Player player = new Player();
            player.clientid = nextClientid++;
            String auth = UUID.randomUUID().toString();
            players.put(auth, player);
            return answer.put("auth", auth);
        }
        Player player = players.get(form.get("auth"));
        String code = code(form.get("code"));
        JSONObject item = code == null ? null : argames.get(code);
        switch (path) {
            case "client/get":
                return player == null ? answer : answer.put("Client", new JSONObject()
                        .put("clientid", player.clientid).put("countryid", player.countryid).put("lang", player.lang));
            case "client/settings":
                if (player != null) {
                    player.countryid = Integer.parseInt(form.get("location"));
                    player.lang = form.get("lang");
                }
                return answer.put("result", player != null);
            case "myargames":
                if (player == null) {
                    return answer;
                }
                JSONArray list = new JSONArray();
                for (JSONObject argame : argames.values()) {
                    if (owner(argame) == player.clientid || player.mapped.contains(codeOf(argame))) {
                        list.put(withoutReshare(argame));
                    }
                }
                return answer.put("argames", list);
            case "argame/map":
                int result = 0;
                if (player != null && item != null) {
                    result = owner(item) == player.clientid ? 2 : player.mapped.contains(code) ? 3 : 1;
                    if (result == 1) {
                        player.mapped.add(code);
                    }
                }
                return answer.put("result", result);
            case "argame/get":
                return player == null || item == null ? answer : item;
            case "item/get":
                return player == null || item == null ? answer : withoutReshare(item);
            case "item/delete":
                boolean deleted = player != null && item != null
                        && (player.mapped.remove(code) || owner(item) == player.clientid && argames.remove(code) != null);
                return answer.put("result", deleted);
            default:
                return null;
        }
    }

    /** A bare code, or the code in an item URL ".../item/CODE/LANG". */
    private static String code(String text) {
        if (text == null || !text.contains("/item/")) {
            return text;
        }
        return text.substring(text.indexOf("/item/") + 6).split("/")[0];
    }

    private static int owner(JSONObject item) throws JSONException {
        return item.getJSONObject("Argame").getInt("clientid");
    }

    private static String codeOf(JSONObject item) throws JSONException {
        return item.getJSONObject("Argame").getString("code");
    }

    private static JSONObject withoutReshare(JSONObject item) throws JSONException {
        return new JSONObject().put("Argame", item.get("Argame")).put("arnodes", item.get("arnodes"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(new File("stubs/server/data"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in at " + server.url());
    }
}
