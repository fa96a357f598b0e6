package com.alvidor;

/**
 * Which distribution this jar is. The CurseForge edition pins no official server in the server
 * list and shows the site entry on the title screen; every other build does the opposite.
 */
public final class Edition {

    private Edition() {}

    /** Fixed per build: true only in the jar uploaded to CurseForge. */
    private static final boolean CURSEFORGE = false;

    public static boolean isCurseForge() {
        return CURSEFORGE;
    }
}
