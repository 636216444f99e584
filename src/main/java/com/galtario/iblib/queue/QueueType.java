/*
 * Pairs the two queue kinds with the text keys "tracks" and "play_next", which toString returns
 * and getType looks up.
 */
package com.galtario.iblib.queue;

public enum QueueType {
    QUEUE("tracks"),
    UP_NEXT("play_next");

    private final String text;

    QueueType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }

    /**
     * Matching is exact and case-sensitive; unknown text, including null, falls back to QUEUE.
     */
    public static QueueType getType(String text) {
        for(int i = 0; i < QueueType.values().length; i++){
            if(QueueType.values()[i].text.equals(text)) {
                return QueueType.values()[i];
            }
        }
        return QueueType.QUEUE; // Defaults to Queue data
    }
}
