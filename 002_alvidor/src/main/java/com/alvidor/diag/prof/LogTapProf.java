package com.alvidor.diag.prof;

import com.alvidor.diag.LogTap;
import com.alvidor.diag.prof.kcp.Json;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;

/**
 * Profiler-side wiring on top of LogTap: backup lines, server lag warnings
 * and errors become profiler events, and error sources are counted.
 */
final class LogTapProf {

    private LogTapProf() {
    }

    /** This many examples per key with full text. */
    private static final int EXAMPLES = 3;
    /** This many keys are counted by name; further new keys are pooled into one. */
    private static final int MAX_SOURCES = 2000;

    private static final Map<String, AtomicInteger> SOURCES = new ConcurrentHashMap<>();
    private static final Consumer<LogEvent> LISTENER = LogTapProf::onLog;

    static void start() {
        // Source counts start from zero on each start.
        SOURCES.clear();
        LogTap.watchInfo("de.melanx.simplebackups");
        LogTap.add(LISTENER);
    }

    static void stop() {
        LogTap.remove(LISTENER);
    }

    private static void onLog(LogEvent ev) {
        Session s = Prof.session();
        if (s == null) {
            return;
        }
        // A null logger or message is treated as empty, so the prefix checks below never see null.
        String logger = ev.getLoggerName() == null ? "" : ev.getLoggerName();
        String msg = ev.getMessage() == null ? "" : ev.getMessage().getFormattedMessage();

        if (logger.startsWith("de.melanx.simplebackups")) {
            // These events are emitted at any level. The level check below decides only whether
            // the line goes on to error counting.
            if (msg.startsWith("Backup started")) {
                s.rec.emit(s.ev("backup_start"));
            } else if (msg.startsWith("Backup completed")) {
                s.rec.emit(s.ev("backup_end").text(s.key("text"), msg));
            } else if (msg.startsWith("Backup done")) {
                s.rec.emit(s.ev("backup_saved"));
            }
            // Backup lines below WARN are not treated as errors.
            if (!ev.getLevel().isMoreSpecificThan(Level.WARN)) {
                return;
            }
        }

        // Server lag warnings become events; the profiler's own [prof] lines are skipped.
        if (msg.startsWith("Can't keep up!")) {
            // The first digit run in the line: "Running 2041ms or 40 ticks behind" gives 2041.
            s.rec.emit(s.ev("cant_keep_up").i(s.key("ms"), firstNumber(msg)));
            return;
        }
        if (msg.startsWith("[prof]")) {
            return;
        }

        Throwable th = ev.getThrown();
        // ERROR and FATAL. Lines below ERROR reach the count only with a throwable, and are
        // emitted as log_warn.
        boolean error = ev.getLevel().isMoreSpecificThan(Level.ERROR);
        if (!error && th == null) {
            return;
        }
        // With a throwable, the key is its class and first frame, so one source groups across
        // differing messages.
        String where = th != null
                ? th.getClass().getSimpleName() + " @ " + LogTap.firstFrame(th)
                : trim(msg, 90);
        String key = LogTap.shortLogger(logger) + " | " + where;
        // Once the cap is reached, keys already seen keep counting and new ones share the pooled
        // key.
        if (SOURCES.size() >= MAX_SOURCES && !SOURCES.containsKey(key)) {
            key = "(прочие источники)";
        }
        int n = SOURCES.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
        // Only the first EXAMPLES occurrences per key are emitted. n tells which occurrence each
        // one was.
        if (n <= EXAMPLES) {
            s.rec.emit(s.ev(error ? "log_error" : "log_warn")
                    .d(s.key("source"), s.key(key))
                    .text(s.key("text"), trim(msg, 400)
                            + (th != null ? " | " + trim(th.toString(), 400) : ""))
                    .i(s.key("n"), n));
        }
    }

    /** Up to 200 most frequent sources with their counts. */
    static void footer(Json j) {
        j.begin();
        SOURCES.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
                .limit(200)
                .forEach(e -> j.kv(e.getKey(), e.getValue().get()));
        j.end();
    }

    /** First integer in the line, 0 if there is none. */
    private static long firstNumber(String s) {
        int i = 0;
        while (i < s.length() && !Character.isDigit(s.charAt(i))) {
            i++;
        }
        long v = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            v = v * 10 + (s.charAt(i++) - '0');
        }
        return v;
    }

    private static String trim(String s, int n) {
        // The ellipsis is added after n chars, so trimmed text is n + 1 chars long.
        return s.length() <= n ? s : s.substring(0, n) + "…";
    }
}
