/*
 * Maps a volume command from the language-understanding result to a numeric device instruction and
 * reports it, with a reply text, to the listener. onHandler reads the command's attributes, sets
 * the instruction code from the volume-control value, then builds a SpeechAiResult carrying the
 * instruction and a message. When the attribute list is missing, fail reports a result with only a
 * message and no instruction.
 */
package com.jieli.ai.deepbrain.internal.impl;

import android.text.TextUtils;

import com.jieli.ai.deepbrain.internal.json.meta.response.CommandData;
import com.jieli.ai.deepbrain.internal.json.meta.response.CommonAttribute;
import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.INluHandler;

import java.util.List;

/**
 * Handler for one domain result; each call to onHandler reports exactly one SpeechAiResult to the
 * listener, either from the main path or from fail.
 */
public class VolumeHandler implements INluHandler<DomainResult> {

    /**
     * Attribute names compared exactly against CommonAttribute names; only the volume-control
     * attribute changes the instruction.
     */
    public static final String ATTR_VOLUME_CONTROL = "音量控制";
    public static final String ATTR_VOLUME_SCALE = "音量调节刻度";

    /**
     * Values of the volume-control attribute; each maps to its own instruction code in onHandler.
     */
    public static final String VOLUME_UP = "调高";
    public static final String VOLUME_DOWN = "调低";
    public static final String VOLUME_MAX = "最大";
    public static final String VOLUME_MIN = "最小";
    public static final String VOLUME_MEDIUM = "适中";

    @Override
    public void onHandler(DomainResult result, HandlerResultListener listener) {
        // The result's object is cast to CommandData, so this handler is only meant for results
        // that carry command data.
        CommandData commandData = (CommandData) result.getObject();
        List<CommonAttribute> commandAttrs = commandData.getCommandAttrs();
        if (null == commandAttrs) {
            fail(listener);
            return;
        }

        Instruction instruction = new Instruction();
        // When several volume-control attributes appear, the last matching value sets the code; an
        // unmatched value leaves the code as it was.
        for (CommonAttribute attr : commandAttrs) {
            if (attr.getAttrName().equals(ATTR_VOLUME_CONTROL)) {
                String value = attr.getAttrValue();
                if (value.equals(VOLUME_UP)) {//调高
                    instruction.setCode(19);
                } else if (value.equals(VOLUME_DOWN)) {//调低
                    instruction.setCode(20);
                } else if (value.equals(VOLUME_MAX)) {//最大
                    instruction.setCode(75);
                } else if (value.equals(VOLUME_MIN)) {//最小
                    instruction.setCode(76);
                } else if (value.equals(VOLUME_MEDIUM)) {//适中 音量无此指令
                    // -1 marks a request with no device instruction, which later selects the
                    // "can't do this yet" reply and code 2333.
                    instruction.setCode(-1);
                }
            }
            attr.getAttrName().equals(ATTR_VOLUME_SCALE);
        }
        // 可能需要返回提示文本
        SpeechAiResult speechAiResult = new SpeechAiResult();
        // Result and type are the same values used in fail.
        speechAiResult.setResult(1);
        speechAiResult.setType(5);

        String text = commandData.getTtsText();
        // The two checks run in this order, so the -1 case always has a non-empty text and never
        // reaches the empty-text branch; for example, 最大 with no TTS text gives code 75, result
        // code 2334 and message 好的.
        if (-1 == instruction.getCode()) {
            speechAiResult.setCode(2333);
            text = "我还不会这项操作噢";
        }
        if (TextUtils.isEmpty(text)) {
            speechAiResult.setCode(2334);
            text = "好的";
        }
        speechAiResult.setMessage(text);
        speechAiResult.setInstruction(instruction);
        listener.onResult(speechAiResult);
    }

    /**
     * Reply for a command without attributes: sets result, type and a fixed message, but no
     * instruction and no code.
     */
    private void fail(HandlerResultListener listener) {
        SpeechAiResult speechAiResult = new SpeechAiResult();
        speechAiResult.setResult(1);
        speechAiResult.setType(5);
        speechAiResult.setMessage("我还不明白你要怎么操作");
        listener.onResult(speechAiResult);
    }
}
