package com.jieli.ai.deepbrain.internal.json.meta.response;

import java.util.List;

/**
 * The command part of an NLP answer (read by Gson): its name, attributes and the text to speak.
 */
public class CommandData {
    private String commandName;
    private List<CommonAttribute> commandAttrs;
    private String ttsText;

    public String getCommandName() {
        return commandName;
    }

    public List<CommonAttribute> getCommandAttrs() {
        return commandAttrs;
    }

    public String getTtsText() {
        return ttsText;
    }
}
