/*
 * Handles the reply to the asynchronous bind request of an MPushManager. When the body's "success"
 * field is true, it saves the three ids to preferences and then asks for a push server. A network
 * failure, a false result or unparseable JSON all go back to manager.bindDevice(), so every retry
 * passes through requestMPushServers() and its attempt limit.
 */
package com.jieli.ai.deepbrain.mpush.jieli;

import android.util.Log;

import com.jieli.jlAI.util.Debug;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class BindDeviceCallback implements Callback {

    final MPushManager manager;


    BindDeviceCallback(MPushManager m) {
        manager = m;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        Debug.e(manager.tag, "bind device: failed-->" + e.getMessage());
        manager.bindDevice();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so it is kept in res and used for both logging and
        // parsing.
        String res = response.body().string();
        Log.i(manager.tag, "doBind().onResponse() : res = " + res);
        try {
            JSONObject jsonObject = new JSONObject(res);
            boolean isBind = jsonObject.getBoolean("success");
            Log.i(manager.tag, "doBind().onResponse() : result = " + isBind);
            if (isBind) {
                //bind success,  register MPush
                manager.saveBindInfo();
                manager.requestMPushServers();
            } else {
                //bind failure, try again
                manager.bindDevice();
            }
        } catch (JSONException e) {
            Log.i(manager.tag, "doBind().onResponse() : exception = " + e);
            manager.bindDevice();
        }
    }
}
