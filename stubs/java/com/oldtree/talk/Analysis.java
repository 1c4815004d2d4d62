// Stand-in for the understanding client of the Oldtree content SDK (com.oldtree.talk), which no registry
// serves: sentences, song lookup and speech translation. Made with the platform key (the device licence),
// which every request of the SDK then carries. Blocking; null on failure.
package com.oldtree.talk;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class Analysis {

    public Analysis(String key) {
        OldtreeHttp.key = key;
    }

    /** The answer to a recognised sentence. */
    public TalkResult talk(String text, int timeoutMs, int retries) {
        return OldtreeHttp.call(TalkResult.class, null, timeoutMs, retries, "talk", "text", text);
    }

    /** Where each song id can be played from. */
    public AnalysisResult[] playSong(String[] songIds, int timeoutMs, int retries) {
        return OldtreeHttp.call(AnalysisResult[].class, null, timeoutMs, retries, "playSong", "ids",
                TextUtils.join(",", songIds));
    }

    /** Sends a 16 kHz 16-bit mono PCM file; returns the URL of the translated speech. */
    public String translate(String pcmPath, String fromLan, String toLan, int timeoutMs, int retries) {
        RequestBody body = RequestBody.create(MediaType.get("application/octet-stream"), new File(pcmPath));
        JsonObject reply = OldtreeHttp.call(JsonObject.class, body, timeoutMs, retries, "translate", "from", fromLan,
                "to", toLan);
        JsonElement url = reply == null ? null : reply.get("targetUrl");
        return url == null || url.isJsonNull() ? null : url.getAsString();
    }
}
