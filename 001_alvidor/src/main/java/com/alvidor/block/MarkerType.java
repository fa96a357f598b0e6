/*
 * Enumerates the kinds of position a player can mark, each with a display label and a packed
 * 0xRRGGBB colour that r(), g() and b() split into 0-1 floats.
 */
package com.alvidor.block;

/** The positions a player can manually mark. */
public enum MarkerType {
    SPAWN_POINT("Spawn Point", 0xDC3232),    // red
    PATROL_POINT("Patrol Point", 0xDCC800),  // gold
    IDLE_POINT("Idle Point", 0x32B4DC),      // cyan
    GUARD_POST("Guard Post", 0xDC7832),      // orange
    SLEEP_POINT("Sleep Point", 0xA050DC),    // purple
    ZONE_CORNER("Zone Corner", 0x50C850),    // green
    TRADE_POINT("Trade Point", 0xE7A83C);    // amber

    public final String label;
    public final int color;

    MarkerType(String label, int color) {
        this.label = label;
        this.color = color;
    }

    /**
     * Each channel getter shifts and masks out one 8-bit channel and scales it to 0..1; for
     * SPAWN_POINT 0xDC3232, red is 0xDC = 220, giving 220/255 ≈ 0.863.
     */
    public float r() { return ((color >> 16) & 0xFF) / 255f; }
    public float g() { return ((color >> 8) & 0xFF) / 255f; }
    public float b() { return (color & 0xFF) / 255f; }
}
