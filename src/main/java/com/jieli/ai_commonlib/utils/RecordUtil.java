/*
 * A singleton holds the speech record list. Each addRecord appends to the list and then calls
 * onChange on every registered listener, with no arguments; listeners read the records back
 * through getRecordList.
 */
package com.jieli.ai_commonlib.utils;

import com.jieli.ai_commonlib.bean.SpeechRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The speech record list shown by the speech page. Records are added from the AI engine's
 * threads as well as the main thread; listeners are told on the adding thread.
 */
public class RecordUtil {
    private static RecordUtil instance;
    /**
     * getRecordList returns this live list, and iterating it walks a snapshot, so readers are not
     * disturbed by records added meanwhile.
     */
    private final List<SpeechRecord> mRecordList = new CopyOnWriteArrayList<>();
    private final List<OnDataChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized RecordUtil getInstance() {
        if (instance == null) {
            instance = new RecordUtil();
        }
        return instance;
    }

    public void addRecord(SpeechRecord record) {
        mRecordList.add(record);
        // Listeners run on the caller's thread before addRecord returns.
        for (OnDataChangeListener listener : mListeners) {
            listener.onChange();
        }
    }

    public void addRecord(int type, String userName, String text, long time) {
        SpeechRecord record = new SpeechRecord();
        record.setType(type);
        record.setUserName(userName);
        record.setText(text);
        record.setTime(time);
        addRecord(record);
    }

    public List<SpeechRecord> getRecordList() {
        return mRecordList;
    }

    public void registerOnDataChangeListener(OnDataChangeListener listener) {
        // A listener registered twice is kept once, so it is called once per record.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnDataChangeListener(OnDataChangeListener listener) {
        mListeners.remove(listener);
    }

    public interface OnDataChangeListener {
        void onChange();
    }
}
