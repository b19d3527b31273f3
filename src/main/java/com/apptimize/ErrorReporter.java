/*
 * Queues "error <code>" records; each inner Errors object writes to its enclosing reporter's
 * queue.
 */
package com.apptimize;

public class ErrorReporter {
    private final QueueHolder queue;

    public ErrorReporter(QueueHolder queue) {
        this.queue = queue;
    }

    public Errors errors() {
        return new Errors();
    }

    public class Errors {
        public void report(ErrorCode code) {
            queue.getQueue().add("error " + code);
        }
    }
}
