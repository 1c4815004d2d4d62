/*
 * Finds a push server and connects this device to it. requestMPushServers() posts a signed JSON
 * request. On an "OK" reply it takes the first ip and port from the nested content and hands them
 * to initPush(), which configures and starts the MPush client and binds the account alias.
 * Failures and bad replies re-enter requestMPushServers() from the OkHttp callback, and
 * bindDevice() and BindDeviceCallback lead there too, so all paths share one attempt counter.
 * saveBindInfo() and isBind() store and compare the ids in shared preferences, and release() tears
 * the client down.
 */
package com.jieli.ai.deepbrain.mpush.jieli;

import android.util.Log;

import com.jieli.ai.deepbrain.internal.json.meta.SecurityToken;
import com.jieli.ai.deepbrain.mpush.android.MPush;
import com.jieli.ai.deepbrain.mpush.android.Notifications;
import com.jieli.ai.deepbrain.utils.PreferencesHelper;
import com.jieli.ai.deepbrain.utils.SecretUtil;
import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jlAI.util.Debug;
import com.mpush.client.ClientConfig;
import com.mpush.util.DefaultLogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushManager {

    private static MPushManager mInstance;

    public static final String URL_DEVICE_MANAGER = "http://device.example:8680/DeviceServer/app";
    public static final String URL_FETCH_MESSAGE_SERVERS = "http://message.example:9134/open-api/fetchMessageServers";
    private String userId = "";
    private String deviceId = "";
    private String sn = "";
    String tag = MPushManager.class.getSimpleName();


    /**
     * Counts calls that got past the limit check in requestMPushServers(). It is never reset after
     * construction, so the limit covers the whole life of this manager.
     */
    private int requestPushTimes = 0;
    private int bindDeviceTimes = 0;


    /**
     * Null ids become empty strings, so equals() in isBind() and the request fields never see
     * null.
     */
    public MPushManager(String userId, String deviceId, String sn) {
        this.userId = null == userId ? "" : userId;
        this.deviceId = null == deviceId ? "" : deviceId;
        this.sn = null == sn ? "" : sn;

        requestPushTimes = 0;
        bindDeviceTimes = 0;
    }

    /**
     * bind device to cloud server
     */
    public void bindDevice() {
        // Binding comes down to fetching a push server, so each call here also uses up one
        // requestMPushServers() attempt.
        requestMPushServers();
        Debug.e(tag, "device is binded");
    }

    final void saveBindInfo() {
        PreferencesHelper.putStringValue(CommonUtil.getContext(),"userId", userId);
        PreferencesHelper.putStringValue(CommonUtil.getContext(),"deviceId", deviceId);
        PreferencesHelper.putStringValue(CommonUtil.getContext(),"sn", sn);
    }

    /**
     * True when all three ids match the saved ones. Missing keys read as "", so a manager built
     * with three nulls counts as bound even before saveBindInfo() has run.
     */
    public boolean isBind() {
        String lastUserId = PreferencesHelper.getSharedPreferences(CommonUtil.getContext()).getString("userId", "");
        String lastDeviceId = PreferencesHelper.getSharedPreferences(CommonUtil.getContext()).getString("deviceId", "");
        String lastSn = PreferencesHelper.getSharedPreferences(CommonUtil.getContext()).getString("sn", "");
        return userId.equals(lastUserId) && deviceId.equals(lastDeviceId) && sn.equals(lastSn);
    }

    /**
     * to get mpush server
     */
    public void requestMPushServers() {
        // Calls 1 to 9 pass this check, because the counter goes from 0 to 1 on the first call and
        // from 8 to 9 on the ninth. After that, 9 > 8 returns at once, which ends the retry chain
        // in the callbacks below.
        if (requestPushTimes > 8) {
            // break dead loop
            return;
        }
        requestPushTimes++;
        Notifications.I.init(CommonUtil.getContext());
        JSONObject jsonObject = new JSONObject();
        String reqId = "" + System.currentTimeMillis();
        try {
            jsonObject.put("osType", "android");
            jsonObject.put("protocolVersion", "2.0.0.0");
            jsonObject.put("requestId", reqId);
            jsonObject.put("userId", userId);
            jsonObject.put("appId", "APP_ID_PLACEHOLDER");
            jsonObject.put("robotId", "ROBOT_ID_PLACEHOLDER");
            jsonObject.put("boxVersion", "1.0.1.51");
            jsonObject.put("appVersion", "1.9");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is signed with a 32-character nonce and a creation time, which are digested
        // together with deviceId. All three values are sent as headers, with userId as key.
        SecurityToken securityToken = new SecurityToken();
        securityToken.setNonce(SecretUtil.generateNonceStr(32));
        securityToken.setCreatedTime(SecretUtil.getCreatedTime());
        securityToken.setPrivateKey(SecretUtil.doPasswordDigest(securityToken.getNonce(), securityToken.getCreatedTime(), deviceId));

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Request request = new Request.Builder()
                .url(URL_FETCH_MESSAGE_SERVERS)
                .addHeader("nonce", securityToken.getNonce())
                .addHeader("createdTime", securityToken.getCreatedTime())
                .addHeader("key", userId)
                .addHeader("privateKey", securityToken.getPrivateKey())
                .post(requestBody)
                .build();

        // enqueue() returns at once and the callback runs later on an OkHttp thread. A retry from
        // inside the callback therefore starts a fresh asynchronous call and does not deepen the
        // stack.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Debug.e(tag, "requestMPushServers: failed-->" + e.getMessage());
                requestMPushServers();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.i(tag, "requestMPushServers() success : res = " + res);
                try {
                    JSONObject jsonObject = new JSONObject(res);
                    String statusCode = jsonObject.getString("statusCode");
                    Log.i(tag, "requestMPushServers().onResponse() : statusCode = " + statusCode);
                    if ("OK".equalsIgnoreCase(statusCode)) {
                        // content arrives as a JSON string, so it is parsed a second time. Only
                        // the first entry of its data array is used, and an empty array makes
                        // getJSONObject(0) throw JSONException, which leads to a retry.
                        String content = jsonObject.getString("content");
                        JSONObject contObj = new JSONObject(content);
                        JSONArray jsonArray = contObj.getJSONArray("data");
                        JSONObject data = jsonArray.getJSONObject(0);
                        String ip = data.getString("ip");
                        int port = data.getInt("port");
                        Log.i(tag, "requestMPushServers().onResponse() : ip = " + ip + ", port = " + port);
                        initPush(ip, port);

                    } else {
                        requestMPushServers();
                    }
                } catch (JSONException e) {
                    Log.i(tag, "requestMPushServers().onResponse() : JSONException = " + e);
                    requestMPushServers();
                } catch (Exception e) {
                    // Any other exception, including one thrown inside initPush(), is only logged
                    // and causes no retry.
                    Log.i(tag, "requestMPushServers().onResponse() : Exception = " + e);
                }
            }
        });


    }

    /**
     * @param ip   mpush server
     * @param port mpush port
     */
    private void initPush(String ip, int port) {
        Log.i(tag, "initPush() : ip = " + ip + ", port = " + port);

        //开机绑定用户时：alias=appId###robotId###userId

        String appId = "APP_ID_PLACEHOLDER";
        String robotId = "ROBOT_ID_PLACEHOLDER";
        // With userId "u1" this gives "APP_ID_PLACEHOLDER###ROBOT_ID_PLACEHOLDER###u1". The alias
        // is both the client's user id and the account bound below.
        String alias = appId + "###" + robotId + "###" + userId;
        ClientConfig cc = ClientConfig.build()
                .setPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCghPCWCobG8nTD24juwSVataW7iViRxcTkey/B792VZEhuHjQvA3cAJgx2Lv8GnX8NIoShZtoCg3Cx6ecs+VEPD2fBcg2L4JK7xldGpOJ3ONEAyVsLOttXZtNXvyDZRijiErQALMTorcgi79M5uVX9/jMv2Ggb2XAeZhlLD28fHwIDAQAB")
                .setServerHost(ip)
                .setServerPort(port)
                .setDeviceId(deviceId)
                .setLogger(new DefaultLogger())
                .setClientVersion("2.2.6")
                .setLogEnabled(false)
                .setEnableHttpProxy(true)
                .setUserId(alias);

        // The config must be set before startPush() so that the client connects to the host and
        // port just fetched.
        MPush.I.checkInit(CommonUtil.getContext()).setClientConfig(cc);
        Log.i(tag, "initPush() : tag01");
        MPush.I.checkInit(CommonUtil.getContext()).startPush();
        Log.i(tag, "initPush() : tag02");
        // The tag is "mpush:" plus a digit from 0 to 9, since Math.random() * 10 truncated to int
        // falls in that range.
        MPush.I.bindAccount(alias, "mpush:" + ((int) (Math.random() * 10)));
        Log.i(tag, "initPush() : tag03");

    }

    public void release() {
        // Heartbeat polling stops first, so it does not probe a client that is being stopped. The
        // account is unbound before the connection is stopped and destroyed.
        MPushReceiver.cancelHeartTimeCheck();
        MPush.I.checkInit(CommonUtil.getContext()).unbindAccount();
        MPush.I.checkInit(CommonUtil.getContext()).stopPush();
        MPush.I.checkInit(CommonUtil.getContext()).destroy();
    }

}
