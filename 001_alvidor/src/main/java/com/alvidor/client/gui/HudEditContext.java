package com.alvidor.client.gui;

/**
 * Flag that is set while the HUD edit screen is active.
 */
public final class HudEditContext {
    private HudEditContext() {}

    /**
     * Volatile so a change made on one thread is seen by readers on another.
     */
    private static volatile boolean active = false;

    /** Whether the HUD edit screen is currently active. */
    public static boolean active() { return active; }

    public static void setActive(boolean a) { active = a; }
}
