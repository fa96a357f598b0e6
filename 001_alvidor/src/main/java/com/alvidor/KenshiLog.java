package com.alvidor;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Central logging facade for AlviDor. This wrapper gates
 * {@code info}/{@code debug} behind a runtime verbose flag, default off, so a
 * normal launch is quiet.
 *
 * <p>{@code warn}/{@code error} are always emitted.
 *
 * <p>Uses the same {@code (String, Object...)} SLF4J formatting as
 * {@code org.slf4j.Logger}.
 */
public final class KenshiLog {

    private static final Logger DELEGATE = LogUtils.getLogger();
    /**
     * volatile, so a call to setVerbose on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean verbose = false;

    static final KenshiLog INSTANCE = new KenshiLog();

    private KenshiLog() {}

    public static boolean isVerbose() { return verbose; }

    public static void setVerbose(boolean on) { verbose = on; }

    /**
     * With verbose on, output still depends on the underlying logger's level, so debug lines may
     * stay hidden.
     */
    public void info(String msg) { if (verbose) DELEGATE.info(msg); }

    public void info(String fmt, Object... args) {
        if (verbose) DELEGATE.info(fmt, args);
    }

    public void debug(String msg) { if (verbose) DELEGATE.debug(msg); }

    public void debug(String fmt, Object... args) {
        if (verbose) DELEGATE.debug(fmt, args);
    }

    public void warn(String msg) { DELEGATE.warn(msg); }

    public void warn(String fmt, Object... args) { DELEGATE.warn(fmt, args); }

    public void error(String msg) { DELEGATE.error(msg); }

    public void error(String fmt, Object... args) { DELEGATE.error(fmt, args); }
}
