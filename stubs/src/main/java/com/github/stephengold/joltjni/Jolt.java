// Stand-in for Jolt JNI's Jolt (jolt-jni is served by no registry here; no native library): global setup calls, no-ops.
package com.github.stephengold.joltjni;

public final class Jolt {
    private Jolt() {
    }

    public static void registerDefaultAllocator() {
    }

    public static void installDefaultAssertCallback() {
    }

    public static void installDefaultTraceCallback() {
    }

    public static boolean newFactory() {
        return false;
    }

    public static void registerTypes() {
    }

    public static String versionString() {
        return null;
    }

    public static boolean isDoublePrecision() {
        return false;
    }
}
