// Stand-in for Jolt JNI's NativeLibraryLoader (jolt-jni is served by no registry here): no native library exists, so loading always fails.
package com.github.stephengold.joltjni;

public final class NativeLibraryLoader {
    private NativeLibraryLoader() {
    }

    /** There is no Jolt native in this build: fails as a missing native does. */
    public static boolean loadLibrary(String path) {
        throw new UnsatisfiedLinkError("no Jolt native library in this build: " + path);
    }
}
