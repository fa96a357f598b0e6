// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client;

public class MouseHandler {
    /** Where the mouse is in the window, in its pixels (the host's client moves it). */
    public double xpos, ypos;
    /** The grabbed mouse's movement since the last turn of the player, in the window's pixels. */
    private double accumulatedDX, accumulatedDY;
    private boolean grabbed;
    public MouseHandler() {}
    public boolean m_91560_() { return false; }
    /** Grabs the mouse (in play, no screen open): its moves then turn the player. */
    public void m_91601_() { grabbed = true; }
    /** Stand-in helper for the host: frees the mouse (a screen opened). */
    public void releaseMouse() { grabbed = false; }
    /** Whether the mouse is grabbed. */
    public boolean m_91600_() { return grabbed; }
    public double m_91589_() { return xpos; }
    public double m_91594_() { return ypos; }
    /** Stand-in helper for the host: the mouse moves to that place in the window; a grabbed one's movement is kept for the turn. */
    public void moveTo(double x, double y) {
        if (grabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }
    /** The host's turn of the local player by the grabbed mouse's movement (0.15° a pixel, the default sensitivity; pitch within ±90°), once a frame. */
    public void turnPlayer() {
        net.minecraft.client.player.LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (grabbed && p != null) {
            p.m_146922_(p.m_146908_() + (float) accumulatedDX * 0.15F);
            p.m_146926_(net.minecraft.util.Mth.m_14036_(p.m_146909_() + (float) accumulatedDY * 0.15F, -90.0F, 90.0F));
        }
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }
}
