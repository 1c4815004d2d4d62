/*
 * Sends each recognised sentence, or a skill request from the device, to the Deepbrain NLP service
 * as a signed JSON POST and turns the answer into a SpeechAiResult. The base class passes
 * recognised text to onAsrText, which asks with mAsrAnswer so the result reaches every registered
 * listener; pullUpSkill reports to the caller's own callback instead. The HTTP reply arrives on an
 * OkHttp thread and is posted to the main thread. There toResult sorts it as a volume command, a
 * song list, a player command, navigation or plain text. The constructor also binds the device for
 * MPush, and release cancels pending requests and releases push.
 */
package com.jieli.ai.deepbrain;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jieli.ai.deepbrain.internal.impl.VolumeHandler;
import com.jieli.ai.deepbrain.internal.json.meta.SecurityToken;
import com.jieli.ai.deepbrain.internal.json.meta.response.CommandData;
import com.jieli.ai.deepbrain.internal.json.meta.response.CommonAttribute;
import com.jieli.ai.deepbrain.mpush.jieli.MPushCallback;
import com.jieli.ai.deepbrain.mpush.jieli.MPushManager;
import com.jieli.ai.deepbrain.mpush.jieli.MPushReceiver;
import com.jieli.ai.deepbrain.utils.Constant;
import com.jieli.ai.deepbrain.utils.SecretUtil;
import com.jieli.ai_commonlib.BaseSpeechAiManager;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.IEnableConfigFunc;
import com.jieli.jlAI.interfaces.INluHandler;
import com.jieli.jlAI.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Deepbrain platform: recognition and synthesis as in BaseSpeechAiManager, understanding by the
 * Deepbrain NLP service (the device licence is the key), cloud pushes through MPush.
 */
public class SpeechAiManager extends BaseSpeechAiManager implements IEnableConfigFunc {
    private static final String TAG = "DeepbrainSpeechAi";
    private static final String H5_URL = "http://api.deepbrain.ai:8383/deep-brain-h5/";
    /**
     * Content type of the request body built by ask.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /** No answer could be had; code 2336: the message is spoken as it is. */
    private static final int ERROR_NLP = 2336;
    private static final String NAVI_COMMAND = "导航";
    private static final String NAVI_DESTINATION = "目的地";
    /** Player commands of an answer and their instruction codes. */
    private static final Map<String, Integer> PLAYER_COMMANDS = new HashMap<>();

    static {
        // Two names share code 0; toResult looks up the answer's command name by exact match.
        PLAYER_COMMANDS.put("播放", 0);
        PLAYER_COMMANDS.put("继续", 0);
        PLAYER_COMMANDS.put("停止", 1);
        PLAYER_COMMANDS.put("暂停", 4);
        PLAYER_COMMANDS.put("上一首", 5);
        PLAYER_COMMANDS.put("下一首", 6);
    }

    /**
     * Static, so it is shared by every manager in the process; it is sent as robotName in each
     * request and stays empty until setRobotName is called.
     */
    private static String sRobotName = "";

    private final Context mContext;
    private final String mKey;
    private final String mDeviceKey;
    private final MPushManager mMPushManager;
    /**
     * One client per manager; release cancels every call still queued or running on its
     * dispatcher.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    /**
     * Answers are posted here, so callbacks and toResult, which may start an activity, run on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set through IEnableConfigFunc and false by default, so navigation answers are refused until
     * it is enabled.
     */
    private boolean mNaviEnable;

    /**
     * @param key       the platform key (the device licence), also the push user id
     * @param deviceKey signs the requests, also the push device id
     */
    public SpeechAiManager(Context context, String key, String deviceKey, SpeechAiFactory factory) {
        super(factory);
        // The application context is kept so navigate can start an activity without holding on to
        // a caller's activity.
        mContext = context.getApplicationContext();
        mKey = key;
        mDeviceKey = deviceKey;
        // The key is the push user id and the device key fills both other ids; binding starts as
        // soon as the manager is built.
        mMPushManager = new MPushManager(key, deviceKey, deviceKey);
        mMPushManager.bindDevice();
    }

    public static void setRobotName(String robotName) {
        sRobotName = robotName;
    }

    /** A recognised sentence is asked of the NLP service. */
    @Override
    protected void onAsrText(String text) {
        // A null skill is left out of the body; the answer goes to mAsrAnswer, which forwards it
        // to the listeners.
        ask(null, text, mAsrAnswer);
    }

    @Override
    public void release() {
        // The base drops listeners and engines first. A cancelled call still ends in onFailure, so
        // its callback gets onFailed on the main thread.
        super.release();
        mHttpClient.dispatcher().cancelAll();
        mMPushManager.release();
    }

    @Override
    public void setNaviEnable(boolean enable) {
        mNaviEnable = enable;
    }

    /**
     * Asks the NLP service with the text the device sent for a skill.
     */
    public void pullUpSkill(String skill, String text, PullUpSkillCallback callback) {
        // The callback runs on the main thread and gets onFailed on any network, status or parse
        // failure.
        ask(skill, text, callback);
    }

    public String getSkillHomePage() {
        return homePage("skills");
    }

    public String getResHomePage() {
        return homePage("resources");
    }

    public void registerMPushCallback(MPushCallback callback) {
        MPushReceiver.registerMPushCallback(callback);
    }

    public void unregisterMPushCallback(MPushCallback callback) {
        MPushReceiver.unregisterMPushCallback(callback);
    }

    /**
     * Each query value is URL-encoded; for example homePage("skills") gives the base address
     * followed by skills/index.html?appId=…&robotId=…&key=….
     */
    private String homePage(String page) {
        return H5_URL + page + "/index.html?appId=" + Uri.encode(Constant.DEEPBRAIN_APP_ID)
                + "&robotId=" + Uri.encode(Constant.DEEPBRAIN_ROBOT_ID) + "&key=" + Uri.encode(mKey);
    }

    private void ask(String skill, String text, final PullUpSkillCallback callback) {
        AskRequest body = new AskRequest();
        // The request id is the current time in milliseconds, so two asks made in the same
        // millisecond share an id.
        body.requestId = String.valueOf(System.currentTimeMillis());
        body.appId = Constant.DEEPBRAIN_APP_ID;
        body.robotId = Constant.DEEPBRAIN_ROBOT_ID;
        body.userId = Constant.DEVICE_USER_ID;
        body.deviceId = Constant.DEVICE_DEVICE_ID;
        body.robotName = sRobotName;
        body.skill = skill;
        body.inputText = text;

        // Each request gets a fresh 32-character nonce and a UTC time. The privateKey header is
        // their digest with the device key, so the device key itself is not sent.
        SecurityToken token = new SecurityToken();
        token.setNonce(SecretUtil.generateNonceStr(32));
        token.setCreatedTime(SecretUtil.getCreatedTime());
        token.setPrivateKey(SecretUtil.doPasswordDigest(token.getNonce(), token.getCreatedTime(), mDeviceKey));

        Request request = new Request.Builder()
                .url(Constant.DEEPBRAIN_NLP_URL)
                .addHeader("nonce", token.getNonce())
                .addHeader("createdTime", token.getCreatedTime())
                .addHeader("key", mKey)
                .addHeader("privateKey", token.getPrivateKey())
                .post(RequestBody.create(JSON, mGson.toJson(body)))
                .build();
        // enqueue runs the call on OkHttp's threads; both outcomes end in onAnswer, which moves
        // the work to the main thread.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Debug.e(TAG, "ask failed: " + e.getMessage());
                onAnswer(null, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Answer answer = null;
                try {
                    // Malformed or truncated JSON throws JsonParseException, which leaves answer
                    // null; an empty body makes fromJson return null.
                    AskResponse askResponse = mGson.fromJson(response.body().charStream(), AskResponse.class);
                    // Only a statusCode of OK, in any letter case, yields an answer; anything
                    // else, including a null response object, is logged with the HTTP code.
                    if (askResponse != null && "OK".equalsIgnoreCase(askResponse.statusCode)) {
                        answer = askResponse.content;
                    } else {
                        Debug.e(TAG, "ask: HTTP " + response.code());
                    }
                } catch (JsonParseException e) {
                    Debug.e(TAG, "ask: " + e);
                } finally {
                    // The response is closed on every path before the answer is handled.
                    response.close();
                }
                // A null answer, whether from a failure here or from a reply without content,
                // becomes onFailed.
                onAnswer(answer, callback);
            }
        });
    }

    private void onAnswer(final Answer answer, final PullUpSkillCallback callback) {
        // This always posts, even when already on the main thread, so callbacks never run inline
        // within the HTTP callback.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    // Every failure gets the same code and message, whatever its cause.
                    callback.onFailed(new AISpeechError(ERROR_NLP, "对不起，我现在无法回答"));
                } else {
                    toResult(answer, callback);
                }
            }
        });
    }

    /**
     * Volume commands go through VolumeHandler; songs and player commands carry an instruction; any
     * other answer is text only.
     */
    private void toResult(Answer answer, final PullUpSkillCallback callback) {
        CommandData command = answer.commandData;
        // A command with the volume attribute, whatever its name, goes whole to VolumeHandler. Its
        // result replaces everything below.
        if (command != null && attrValue(command, VolumeHandler.ATTR_VOLUME_CONTROL) != null) {
            new VolumeHandler().onHandler(new DomainResult(command), new INluHandler.HandlerResultListener() {
                @Override
                public void onResult(SpeechAiResult result) {
                    callback.onSuccess(result);
                }
            });
            return;
        }
        SpeechAiResult result = new SpeechAiResult();
        // The result is set to 1 for every answer built here.
        result.setResult(1);
        // A command's own text wins over the answer's ttsText, even when the command's text is
        // null.
        String text = command != null ? command.getTtsText() : answer.ttsText;
        Instruction instruction = null;
        // Songs take priority over any command. For example, an answer with two resources and a
        // player command yields a list of two JL_Music and instruction code 26, and the command is
        // ignored.
        if (answer.resources != null && !answer.resources.isEmpty()) {
            List<JL_Music> musics = new ArrayList<>();
            for (Resource resource : answer.resources) {
                JL_Music music = new JL_Music();
                music.setId(resource.id);
                music.setTitle(resource.name);
                music.setArtist(resource.artist);
                music.setUrl(resource.url);
                music.setCoverUrl(resource.coverUrl);
                music.setDuration(resource.duration);
                musics.add(music);
            }
            result.setObject(musics);
            instruction = new Instruction();
            instruction.setCode(26);
        } else if (command != null && PLAYER_COMMANDS.containsKey(command.getCommandName())) {
            instruction = new Instruction();
            instruction.setCode(PLAYER_COMMANDS.get(command.getCommandName()));
        } else if (command != null && NAVI_COMMAND.equals(command.getCommandName())) {
            // Navigation carries no instruction; navigate decides which text is spoken.
            text = navigate(attrValue(command, NAVI_DESTINATION), text);
        }
        // The handler runs an instruction only after its text was spoken.
        if (instruction != null && TextUtils.isEmpty(text)) {
            // For example, a player command with null or empty text still gets this fixed text, so
            // its instruction runs.
            text = "好的";
        }
        // text can still be null for a plain answer with no ttsText.
        result.setMessage(text);
        result.setInstruction(instruction);
        callback.onSuccess(result);
    }

    /**
     * Opens a map at the destination when the device allows navigation. Returns the text to speak.
     */
    private String navigate(String destination, String text) {
        // This is checked first, so with navigation disabled no intent is built and a fixed
        // refusal text is spoken.
        if (!mNaviEnable) {
            return "设备不支持导航";
        }
        // A geo URI with the URL-encoded destination as its query. NEW_TASK is required because
        // the application context, not an activity, starts it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(destination)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app handles the intent, a fixed text is spoken instead of the command's.
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return "没有找到地图应用";
        }
        return text;
    }

    /**
     * Returns the value of the first attribute with exactly this name. It returns null when the
     * list is null or no attribute matches; a null attribute name never matches.
     */
    private static String attrValue(CommandData command, String name) {
        if (command.getCommandAttrs() != null) {
            for (CommonAttribute attr : command.getCommandAttrs()) {
                if (name.equals(attr.getAttrName())) {
                    return attr.getAttrValue();
                }
            }
        }
        return null;
    }

    /** The answer to pullUpSkill (and, inside, to each recognised sentence). */
    public interface PullUpSkillCallback {
        /**
         * Called on the main thread with the built result.
         */
        void onSuccess(SpeechAiResult result);

        /**
         * Called on the main thread with ERROR_NLP when no answer could be had.
         */
        void onFailed(AISpeechError error);
    }

    /** A recognised sentence: its answer goes to the listeners like the engines' events. */
    private final PullUpSkillCallback mAsrAnswer = new PullUpSkillCallback() {
        @Override
        public void onSuccess(SpeechAiResult result) {
            // The result goes out as the manager's own to every registered listener.
            mAllListeners.onSpeechAiResult(result);
        }

        @Override
        public void onFailed(AISpeechError error) {
            // A failed answer reaches the listeners as a recognition error.
            mAllListeners.onAsrFinishError(error);
        }
    };

    /** Body of an NLP request (written by Gson; a null skill is left out). */
    private static class AskRequest {
        String requestId;
        String appId;
        String robotId;
        String userId;
        String deviceId;
        String robotName;
        String skill;
        String inputText;
    }

    /** {"statusCode":"OK","content":{...}} (read by Gson). */
    private static class AskResponse {
        String statusCode;
        Answer content;
    }

    /** The reply text, or a command with its own text, or songs. */
    private static class Answer {
        String ttsText;
        CommandData commandData;
        List<Resource> resources;
    }

    private static class Resource {
        /**
         * id and duration stay 0 when the reply leaves them out.
         */
        long id;
        String name;
        String artist;
        String url;
        String coverUrl;
        int duration;
    }
}
