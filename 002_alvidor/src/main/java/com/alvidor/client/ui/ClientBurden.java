package com.alvidor.client.ui;

/** Client mirror of the burden so the weight bar can draw without asking the server. */
public final class ClientBurden {
    private ClientBurden() {}

    private static float load;
    /**
     * Capacity used until the first set() arrives, so the bar has a nonzero scale from the start.
     */
    private static float capacity = 90f;

    public static void set(float l, float c) { load = l; capacity = c; }
    public static float load()     { return load; }
    public static float capacity() { return capacity; }
}
