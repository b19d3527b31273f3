/*
 * Wraps one RecordQueue so the store, reporter and client can share it.
 */
package com.apptimize;

public class QueueHolder {
    private final RecordQueue queue;

    public QueueHolder(RecordQueue queue) {
        this.queue = queue;
    }

    public RecordQueue getQueue() {
        return this.queue;
    }
}
