package com.alvidor.client.gui;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The one place a screen gets its UI motion and sounds from. Two jobs:
 *
 * <ul>
 *   <li><b>Motion</b> — {@link #hover} / {@link #value} ease toward a target over
 *       a few frames instead of snapping.</li>
 *   <li><b>Sound</b> — {@link #click}/{@link #tab}/{@link #deny} play the
 *       Minecraft button click at different pitches.</li>
 * </ul>
 *
 * <p>A screen calls {@link #frame()} once per paint to advance the animations.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class UiFx {

    private UiFx() {}

    /**
     * One animation store is shared by every screen, so keys must not collide between screens.
     */
    private static final UiAnim ANIM = new UiAnim();
    private static long lastFrameMs = 0L;

    // --- Per-frame timing (called ONCE by whoever owns the paint loop) -------------------------

    /** Advance every animation by wall-clock elapsed. Call once per frame. */
    public static void frame() {
        long now = System.currentTimeMillis();
        // The first call, and the first after clearAll, only records the time.
        if (lastFrameMs == 0L) {
            lastFrameMs = now;
            return;
        }
        long dt = now - lastFrameMs;
        lastFrameMs = now;
        // Clamp so a long stall cannot snap values to their target in one step.
        ANIM.advance(Math.min(dt, 100));
    }

    // --- Motion API ----------------------------------------------------------------------------

    /** 0=rest / 1=hover/pressed, eased over {@link UiAnim#HOVER_MS}. Interpolate
        any widget colour with this factor. */
    public static float hover(String key, boolean hovered) {
        // Sets the target and reads at once; the value only moves when frame() runs.
        ANIM.target(key, hovered);
        return ANIM.eased(key);
    }

    /** Drive an arbitrary value (a fade-in, a tab indicator slide) toward
        {@code target} over {@code durationMs}, eased. */
    public static float value(String key, float target, int durationMs) {
        ANIM.target(key, target, durationMs);
        return ANIM.eased(key);
    }

    /** Forget state for keys a rebuilt screen no longer uses (see
        {@link UiAnim#keepOnly}) — call after re-creating widgets. */
    public static void keepOnly(Set<String> live) {
        ANIM.keepOnly(live);
    }

    /** Drop all animation state. */
    public static void clearAll() {
        ANIM.clear();
        // Resetting the clock makes the next frame() restart timing instead of measuring across
        // the clear.
        lastFrameMs = 0L;
    }

    // --- Sound API -------------------------------------------------------------------------------

    /** A neutral UI click — buttons that act (Buy/Sell/Confirm). */
    public static void click() {
        // The pitches are click 0.7, tab 0.9 and deny 0.5, so deny is the lowest.
        ui(0.7f);
    }

    /** Tab switch. */
    public static void tab() {
        ui(0.9f);
    }

    /** A rejected action: lower pitch so it does not read as success. */
    public static void deny() {
        ui(0.5f);
    }

    private static void ui(float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        // Plays nothing when either lookup is null.
        if (mc == null || mc.m_91106_() == null) return;
        mc.m_91106_()
                .m_120367_(SimpleSoundInstance
                        .m_119752_(SoundEvents.f_12490_.m_203334_(), pitch));
    }
}
