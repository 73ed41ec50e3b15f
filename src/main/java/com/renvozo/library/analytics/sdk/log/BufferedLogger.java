/*
 * Writes log lines to the SDK's log file in batches. println drops lines below minLevel, then
 * stamps each remaining line with time, level and tag. It appends the line to a static buffer
 * shared by every instance. When the buffer reaches 20 lines, it is drained under its lock and
 * handed to a FlushTask on the task executor. An idle handler, registered at construction, drains
 * whatever is left each time the message queue goes idle. If the SDK has no log file or writer,
 * writeLines returns early and the lines already drained for it are discarded.
 */
package com.renvozo.library.analytics.sdk.log;

import android.os.MessageQueue;
import android.text.format.DateFormat;
import android.util.Log;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.file.LogFile;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;
import com.renvozo.library.analytics.sdk.util.StreamUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 带缓存的Logger输出
 * v:3~7
 */
class BufferedLogger implements Logger {

    // 默认等级
    static int minLevel = Log.ERROR;

    // 内部bufer数量, 默认为20,即20行写入一次
    private final static int BUFFER_SIZE = 20;

    /**
     * Calendar is mutable, so timestamp is synchronized on the LogBuffer class to let one shared
     * instance serve every thread.
     */
    private static final class LogBuffer {
        private static Calendar calendar = Calendar.getInstance();
        static final List<String> buffer = new ArrayList<>(BUFFER_SIZE);

        static synchronized String timestamp() {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The format is a two-digit year, month and day, then 24-hour time.
            return DateFormat.format("yyMMdd HH:mm:ss", calendar).toString();
        }
    }

    BufferedLogger() {
        // One idle handler is added per instance; SdkLog's CompositeLogger builds a single
        // instance.
        TaskExecutor.addIdleHandler(new IdleFlushHandler());
    }

    private void writeLines(String[] lines) {
        LogFile logFile = AnalyticsSdk.getInstance().getLogFile();
        if (logFile == null) {
            return;
        }
        PrintWriter writer = logFile.getWriter();
        if (writer == null) {
            return;
        }
        try {
            for (String line : lines) {
                writer.print(line);
                writer.println();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The writer is closed after every batch, whether printing succeeded or threw.
            StreamUtils.closeQuietly(writer);
        }
    }

    private String[] drain(List<String> buffer) {
        // The copy and the clear happen together because every caller holds the buffer's lock, so
        // no line slips in between.
        String[] lines = buffer.toArray(new String[buffer.size()]);
        buffer.clear();
        return lines;
    }

    @Override
    public int getLevel() {
        return minLevel;
    }

    @Override
    public void println(int level, String tag, String msg) {
        if (level < minLevel) {
            return;
        }

        // The level prints as its number, e.g. an error line reads "<time> [6][tag] msg".
        String line = String.format("%s [%s][%s] %s", LogBuffer.timestamp(), level, tag, msg);

        String[] lines = null;
        List<String> buffer = LogBuffer.buffer;
        // Only adding and draining happen under the lock; the file write is done outside it, so
        // other threads can keep logging during I/O.
        synchronized (buffer) {
            buffer.add(line);
            if (buffer.size() >= BUFFER_SIZE) {
                lines = drain(buffer);
            }
        }

        if (lines != null) {
            // The logging thread queues the batch instead of writing the file itself.
            TaskExecutor.getInstance().execute(new FlushTask(lines));
        }
    }

    private class FlushTask implements Runnable {
        final String[] lines;

        FlushTask(String[] lines) {
            this.lines = lines;
        }

        @Override
        public void run() {
            writeLines(lines);
        }
    }

    private class IdleFlushHandler implements MessageQueue.IdleHandler {

        @Override
        public boolean queueIdle() {
            String[] lines = null;
            List<String> buffer = LogBuffer.buffer;

            synchronized (buffer) {
                // Only a non-empty buffer is drained, so an idle pass with nothing buffered
                // touches no file.
                if (buffer.size() > 0) {
                    lines = drain(buffer);
                }
            }

            if (lines != null) {
                // This write runs on the thread whose queue went idle, not on the executor.
                writeLines(lines);
            }

            // Returning true keeps the handler registered, so it runs again on every later idle
            // pass.
            return true;
        }
    }
}
