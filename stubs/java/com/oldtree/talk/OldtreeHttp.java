// Stand-in for the HTTP side of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Blocking requests on OkHttp against one base URL, JSON read with Gson. The SDK is set up with its key by
// new Analysis(key) (the device licence), and every request carries it.
package com.oldtree.talk;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class OldtreeHttp {
    private static final String TAG = "OldtreeHttp";
    static final String BASE_URL = "http://oldtree.example/talk/";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    static volatile String key;

    /**
     * GET BASE_URL + path with the query (name, value, ...), or POST when there is a body, up to `tries`
     * times, each within timeoutMs. Returns the JSON reply as type, or null when every try failed.
     */
    static <T> T call(Class<T> type, RequestBody body, int timeoutMs, int tries, String path, String... query) {
        HttpUrl.Builder url = HttpUrl.get(BASE_URL).newBuilder().addPathSegment(path);
        if (key != null) {
            url.addQueryParameter("key", key);
        }
        for (int i = 0; i + 1 < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        Request.Builder builder = new Request.Builder().url(url.build());
        Request request = body == null ? builder.build() : builder.post(body).build();
        OkHttpClient client = CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        for (int i = 0; i < Math.max(tries, 1); i++) {
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    T result = GSON.fromJson(response.body().charStream(), type);
                    if (result != null) {
                        return result;
                    }
                }
                Log.w(TAG, request.url() + " : HTTP " + response.code());
            } catch (IOException | JsonParseException e) {
                Log.w(TAG, request.url() + " : " + e);
            }
        }
        return null;
    }
}
