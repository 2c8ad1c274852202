package presentation;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pritelin.R;
import com.pritelin.base.base.BaseApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import store.CacheStore;

/**
 * Calls the app's API server: a JSON body posted to a path, answered by {code, msg, data}, code 0
 * meaning done and 401 a token the server no longer takes. The server's address is the setting
 * api_url (CacheStore), by default the string api_url. Calls run off the main thread; answers
 * come back on it.
 */
public class ApiClient {

    public static final int OK = 0;
    public static final int TOKEN_INVALID = 401;
    public static final int NETWORK_ERROR = -1;
    public static final String KEY_API_URL = "api_url";
    public static final String KEY_TOKEN = "token";

    public static final Gson GSON = new Gson();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onAnswer(JsonObject answer);
    }

    /** Key and value pairs as a body. */
    public static Map<String, Object> body(Object... pairs) {
        // Reads the arguments as key, value pairs, so body("a", 1, "b", 2) gives {a=1, b=2}. A
        // repeated key keeps its last value. A key that is not a String throws ClassCastException.
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }

    /** Posts body to path off the main thread; callback, if any, gets the answer on the main thread. */
    public static void post(String path, Map<String, Object> body, Callback callback) {
        // The cached pool starts threads as needed, so calls run side by side and their answers
        // may come back in any order.
        EXECUTOR.execute(() -> {
            JsonObject answer = call(path, body);
            if (callback != null) {
                MAIN.post(() -> callback.onAnswer(answer));
            }
        });
    }

    static JsonObject call(String path, Map<String, Object> body) {
        BaseApplication app = BaseApplication.instance;
        // The address is read on every call, so a changed api_url applies to the next call.
        String base = (String) CacheStore.get(app, KEY_API_URL, app.getString(R.string.api_url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Before any sign-in this header is sent empty.
            connection.setRequestProperty(KEY_TOKEN, (String) CacheStore.get(app, KEY_TOKEN, ""));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws on an HTTP error status. Such an answer becomes NETWORK_ERROR,
            // so TOKEN_INVALID comes only from a code of 401 in the JSON body.
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(in, JsonObject.class);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            JsonObject answer = new JsonObject();
            answer.addProperty("code", NETWORK_ERROR);
            answer.addProperty("msg", "Network error: " + e.getMessage());
            return answer;
        }
    }

    /** Signs in; a good pair stores the token that the answer brings. */
    public static void login(String username, String password, Callback callback) {
        post("/login", body("username", username, "password", password), answer -> {
            // On a network failure the code is -1 and no token is stored. The token is read from
            // the top level of the answer, not from data.
            if (answer.get("code").getAsInt() == OK) {
                CacheStore.put(BaseApplication.instance, KEY_TOKEN, answer.get("token").getAsString());
            }
            // Called on every outcome, so callback must not be null here.
            callback.onAnswer(answer);
        });
    }
}
