/*
 * Shares one log4j appender on the root logger, created on the first add and detached and stopped
 * when remove empties the listener list. The appender forwards an event to every listener when its
 * level is WARN or more severe, or when its logger name starts with a prefix registered through
 * watchInfo, at any level. firstFrame and shortLogger shorten stack frames and logger names for
 * listeners.
 */
package com.alvidor.diag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Перехват логов через аппендер корневого логгера: WARN+ всегда, для отдельных префиксов
 * логгеров — и INFO. Подписчики получают уже отобранные события.
 */
public final class LogTap {

    private LogTap() {}

    /**
     * Copy-on-write lets the appender iterate without locking while add and remove change the
     * list.
     */
    private static final List<Consumer<LogEvent>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Префиксы логгеров, INFO которых тоже берём. */
    private static final List<String> INFO_PREFIXES = new CopyOnWriteArrayList<>();

    public static void watchInfo(String loggerPrefix) {
        // A prefix that is already registered is ignored.
        if (!INFO_PREFIXES.contains(loggerPrefix)) INFO_PREFIXES.add(loggerPrefix);
    }

    /**
     * Guarded by the class lock; null whenever no appender is attached.
     */
    private static Appender appender;

    public static synchronized void add(Consumer<LogEvent> l) {
        LISTENERS.add(l);
        // The listener is added even when the appender already exists, so adding the same consumer
        // twice delivers each event twice.
        if (appender != null) return;
        appender = new Appender();
        // Started before being attached, so it is ready for the first event the root logger sends.
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
    }

    public static synchronized void remove(Consumer<LogEvent> l) {
        LISTENERS.remove(l);
        if (LISTENERS.isEmpty() && appender != null) {
            ((Logger) LogManager.getRootLogger()).removeAppender(appender);
            appender.stop();
            appender = null;
        }
    }

    /** Первый фрейм трейса из мода — для ключа «откуда» в отчёте. */
    public static String firstFrame(Throwable th) {
        for (StackTraceElement el : th.getStackTrace()) {
            if (el.getClassName().startsWith("com.alvidor")) {
                return el.getClassName().substring(el.getClassName().lastIndexOf('.') + 1)
                        + "." + el.getMethodName() + ":" + el.getLineNumber();
            }
        }
        StackTraceElement[] st = th.getStackTrace();
        // With no mod frame, the full top frame is used, or "?" for an empty trace.
        return st.length == 0 ? "?" : st[0].toString();
    }

    /** Короткое имя логгера: {@code com.alvidor.fly.Flight} → {@code Flight}. */
    public static String shortLogger(String name) {
        if (name == null) return "?";
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(i + 1);
    }

    private static boolean infoWatched(String logger) {
        // A null logger name never matches.
        if (logger == null || INFO_PREFIXES.isEmpty()) return false;
        for (String p : INFO_PREFIXES) if (logger.startsWith(p)) return true;
        return false;
    }

    /** Ошибки подписчиков глушатся, чтобы не ронять сам логгинг. */
    private static final class Appender extends AbstractAppender {
        Appender() {
            // Name, no filter, no layout, and ignoreExceptions set to true.
            super("KenshiLogTap", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent ev) {
            // isMoreSpecificThan(WARN) holds for WARN, ERROR and FATAL.
            if (!ev.getLevel().isMoreSpecificThan(Level.WARN) && !infoWatched(ev.getLoggerName())) {
                return;
            }
            for (Consumer<LogEvent> l : LISTENERS) {
                // Each listener's Throwable is swallowed, so the remaining listeners still receive
                // the event.
                try { l.accept(ev); } catch (Throwable ignored) {}
            }
        }
    }
}
