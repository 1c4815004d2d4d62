// Stand-in for the answer bean of the Oldtree content SDK (com.oldtree.talk), which no registry serves.
// Filled by Gson from the server's JSON: the text to speak, songs found, or a player command
// (play, stop, pause, prev, next, volume_up, volume_down).
package com.oldtree.talk;

public class TalkResult {
    private String answer;
    private AnalysisResult[] songs;
    private String command;

    public String getAnswer() {
        return answer;
    }

    public AnalysisResult[] getSongs() {
        return songs;
    }

    public String getCommand() {
        return command;
    }
}
