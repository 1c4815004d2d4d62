/*
 * Receives broadcasts from the MPush client and from Android connectivity changes. Push messages
 * carrying a playList command are turned into JL_Music lists, passed to every registered
 * MPushCallback and then acknowledged. Connection, handshake and network broadcasts drive a static
 * heartbeat watchdog that a Handler reposts every 6 seconds. A cached network STATE makes the
 * client resume or pause only on a real change. The callback set, STATE, delay and lastTime are
 * static, so they are shared by every receiver instance and by MPushManager.release().
 */
package com.jieli.ai.deepbrain.mpush.jieli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jieli.ai.deepbrain.mpush.android.MPush;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.util.Debug;
import com.mpush.api.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    /**
     * Static, so every receiver instance notifies the same listeners. As a HashSet it keeps one
     * entry per equal callback, so registering twice still notifies only once.
     */
    private static Set<MPushCallback> mMPushCallbacks
            = new HashSet<MPushCallback>();

    public MPushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Debug.e(TAG, "action :   = " + action);

        if ("com.mpush.MESSAGE_RECEIVED".equals(intent.getAction())) {
            byte[] message = intent.getByteArrayExtra("push_message");
            int messageId = intent.getIntExtra("push_message_id", 0);
            String msg = new String(message, Constants.UTF_8);
            Debug.i(TAG, "onReceive() : message = " + msg);


            try {
                // The envelope is nested: content is a JSON string holding msgType and data. data
                // is itself a JSON string holding command and, for playList, a data array of songs
                // with name and url.
                JSONObject contentObj = new JSONObject(msg);
                JSONObject jsonObject = new JSONObject(contentObj.getString("content"));
                String msgType = jsonObject.getString("msgType");
                String data = jsonObject.getString("data");

                if (!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase("cmd")) {
                    String cmd = new JSONObject(data).getString("command");
                    if (!TextUtils.isEmpty(cmd) && cmd.equalsIgnoreCase("playList")) {
                        JSONArray songList = new JSONObject(data).getJSONArray("data");
                        List<JL_Music> jLMusicList = new ArrayList<>();
                        // Each id is the current time in milliseconds plus the song's index. A
                        // list parsed at time 1000 gets ids 1000, 1001, 1002 and so on, which are
                        // distinct within one push.
                        long ts13 = new Date().getTime();
                        for (int i = 0; i < songList.length(); i++) {
                            JSONObject song = songList.getJSONObject(i);
                            JL_Music jLMusic = new JL_Music();
                            jLMusic.setTitle(song.getString("name"));
                            jLMusic.setUrl(song.getString("url"));
                            jLMusic.setId(ts13 + i);
                            jLMusicList.add(jLMusic);
                        }
                        handlerMusicCallback(jLMusicList);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The ack is sent whether or not parsing succeeded. It is sent only for positive ids,
            // since 0 is the default when the extra is absent.
            if (messageId > 0) {
                MPush.I.ack(messageId);
            }
        } else if ("com.mpush.KICK_USER".equals(intent.getAction())) {
            Toast.makeText(context, "用户被踢下线了", Toast.LENGTH_SHORT).show();
        } else if ("com.mpush.BIND_USER".equals(intent.getAction())) {
            Log.e("MyReceiver", "绑定用户:" + intent.getStringExtra("user_id") + "\t" + intent.getStringExtra("device_id") + "\t" + (intent.getBooleanExtra("bind_ret", false) ? "成功" : "失败"));
        } else if ("com.mpush.UNBIND_USER".equals(intent.getAction())) {
            Debug.e(TAG, "解绑用户:" + (intent.getBooleanExtra("bind_ret", false) ? "成功" : "失败"));
            cancelHeartTimeCheck();
        } else if ("com.mpush.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            Debug.e(TAG, (intent.getBooleanExtra("connect_state", false) ? "MPUSH连接建立成功" : "MPUSH连接断开"));
            if (intent.getBooleanExtra("connect_state", false)) {
                lastTime = System.currentTimeMillis();
                startHeartTimeCheck();
            } else {
                cancelHeartTimeCheck();
            }
        } else if ("com.mpush.HANDSHAKE_OK".equals(intent.getAction())) {
            Debug.e(TAG, "MPUSH握手成功, 心跳:" + intent.getIntExtra("heartbeat", 0));
            // The server's heartbeat value replaces the default, and startHeartTimeCheck()
            // compares it against elapsed milliseconds.
            delay = intent.getIntExtra("heartbeat", 0);
            lastTime = System.currentTimeMillis();
            startHeartTimeCheck();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Debug.e(TAG, "处理网络变化:");
            if (hasNetwork(context)) {

                // STATE filters out repeated broadcasts. The client is resumed or started once per
                // change to connected, and paused once per change to disconnected.
                if (STATE != NetworkInfo.State.CONNECTED) {
                    STATE = NetworkInfo.State.CONNECTED;
                    if (MPush.I.hasStarted()) {
                        MPush.I.onNetStateChange(true);
                        MPush.I.resumePush();
                    } else {
                        MPush.I.checkInit(context).startPush();//开启推送
                    }
                }
            } else {
                if (STATE != NetworkInfo.State.DISCONNECTED) {
                    STATE = NetworkInfo.State.DISCONNECTED;
                    MPush.I.onNetStateChange(false);
                    MPush.I.pausePush();
                    cancelHeartTimeCheck();
                }
            }
            return;
        }
    }

    /**
     * Gap in milliseconds that must pass between health checks, 240000 by default.
     */
    static public int delay = 1000 * 60 * 4;//4分钟
    public static NetworkInfo.State STATE = NetworkInfo.State.UNKNOWN;
    private static Handler handler = new Handler();
    /**
     * Time of the last connect, handshake or health check. startHeartTimeCheck() measures the gap
     * from here.
     */
    private static long lastTime = 0;

    private static Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            startHeartTimeCheck();
        }
    };

    /**
     * Removing any pending task first keeps a single check queued. Each run rechecks after 6 s.
     * Once the gap reaches delay (240 s after connecting, with the default), it resets lastTime
     * and runs the health check. The chain continues only if the client is started, running and
     * healthy; otherwise it stops until a connect or handshake broadcast restarts it.
     */
    public static void startHeartTimeCheck() {
        cancelHeartTimeCheck();
        long space = System.currentTimeMillis() - lastTime;
        Log.e(TAG, "检测心跳间隔, space:" + space + "\tstarted=" + MPush.I.hasStarted());
        if (space >= delay) {
            lastTime = System.currentTimeMillis();
            Log.e(TAG, "处理心跳, 心跳:" + space);
            if (MPush.I.hasStarted() && MPush.I.client.isRunning() && MPush.I.client.healthCheck()) {
                handler.postDelayed(heartBeatTask, 1000 * 6);
            }
        } else {
            if (MPush.I.hasStarted()) handler.postDelayed(heartBeatTask, 1000 * 6);
        }
    }

    public static void cancelHeartTimeCheck() {
        handler.removeCallbacks(heartBeatTask);
    }


    /**
     * Counts as online only when an active network exists and reports itself connected.
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();

    }

    /**
     * Every registered callback receives the same list instance.
     */
    private void handlerMusicCallback(List<JL_Music> musicList) {
        Iterator<MPushCallback> iterator = mMPushCallbacks.iterator();
        while (iterator.hasNext()) {
            MPushCallback next = iterator.next();
            next.onMusicPush(musicList);
        }
    }

    public static void registerMPushCallback(MPushCallback mPushCallback) {
        mMPushCallbacks.add(mPushCallback);
    }

    public static void unregisterMPushCallback(MPushCallback mPushCallback) {
        mMPushCallbacks.remove(mPushCallback);
    }

    public static void cleanMPushCallback() {
        mMPushCallbacks.clear();
    }
}
