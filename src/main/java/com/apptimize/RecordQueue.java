/*
 * Buffers string records in memory and writes them to the PrintWriter only on flush.
 */
package com.apptimize;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class RecordQueue {
    private final PrintWriter writer;
    private final List<String> pending = new ArrayList<String>();

    public RecordQueue(PrintWriter writer) {
        this.writer = writer;
    }

    public void add(String record) {
        this.pending.add(record);
    }

    // writes the pending records, a line each, and clears them
    public void flush() {
        for(String record : this.pending) {
            this.writer.println(record);
        }

        // Pushes buffered PrintWriter output to the underlying writer; clearing afterwards means a
        // second flush writes nothing.
        this.writer.flush();
        this.pending.clear();
    }
}
