package com.jieli.ai_commonlib.utils;

import java.util.LinkedList;

/**
 * Counts the recognitions still running, so that only the reply to the last one is spoken.
 * Results arrive on the AI engine's threads, so every method is synchronized.
 */
public class AsrQueue {
    private static AsrQueue instance;
    private final LinkedList<String> mQueue = new LinkedList<>();

    public static synchronized AsrQueue getInstance() {
        if (instance == null) {
            instance = new AsrQueue();
        }
        return instance;
    }

    public synchronized void put(String path) {
        mQueue.add(path);
    }

    /**
     * Removes the oldest entry; null when the queue is empty.
     */
    public synchronized String poll() {
        return mQueue.poll();
    }

    public synchronized boolean isEmpty() {
        return mQueue.isEmpty();
    }

    public synchronized void clear() {
        mQueue.clear();
    }
}
