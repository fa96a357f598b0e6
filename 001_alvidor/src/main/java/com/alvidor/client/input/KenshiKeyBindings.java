package com.alvidor.client.input;

import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Kenshi client keybinds, all in the {@link #CATEGORY} category.
 * Default keys are GLFW key / mouse-button codes.
 */
public final class KenshiKeyBindings {

    /**
     * Holds only static keybinds and helpers, so it is never instantiated.
     */
    private KenshiKeyBindings() {}

    /**
     * Every mapping below is built with this translation key, so they all share one category.
     */
    public static final String CATEGORY = "key.categories.alvidor";

    /** Z — squad formation wheel. */
    public static final KeyMapping SQUAD_WHEEL = new KeyMapping(
            "key.alvidor.squad_wheel", InputConstants.Type.KEYSYM, 90, CATEGORY);

    /** X — squad management. */
    public static final KeyMapping SQUAD_MANAGEMENT = new KeyMapping(
            "key.alvidor.squad_management", InputConstants.Type.KEYSYM, 88, CATEGORY);

    /** Tab — next squad. */
    public static final KeyMapping SQUAD_NEXT = new KeyMapping(
            "key.alvidor.squad_next", InputConstants.Type.KEYSYM, 258, CATEGORY);

    /** ` (backquote) — open the Kenshi settings. */
    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.alvidor.settings", InputConstants.Type.KEYSYM, 96, CATEGORY);

    /** K — open the skills. */
    public static final KeyMapping OPEN_SKILLS = new KeyMapping(
            "key.alvidor.skills", InputConstants.Type.KEYSYM, 75, CATEGORY);

    /** Left ALT — show faction territory info. Read through {@link #territoryShown()}, which
     *  also accepts either physical ALT key. */
    public static final KeyMapping TERRITORY_SHOW = new KeyMapping(
            "key.alvidor.territory_show", InputConstants.Type.KEYSYM,
            342, CATEGORY);

    /** Effective "territory info on" state: the latched toggle when
     *  {@link com.alvidor.config.KenshiClientConfig#altToggle} is set, else plain hold. */
    public static boolean territoryShown() {
        // Callers should read territory state here, not from TERRITORY_SHOW directly. In toggle
        // mode the value only changes once tickAltToggle runs.
        return KenshiClientConfig.altToggle ? altLatched : altHeld();
    }

    /** Any of the ALT keys held: the rebindable key OR either ALT. */
    private static boolean altHeld() {
        // Both ALT keys are polled directly, so territory info still works if the mapping is
        // rebound away from ALT.
        long win = Minecraft.m_91087_().m_91268_().m_85439_();
        return TERRITORY_SHOW.m_90857_()
                || InputConstants.m_84830_(win, 342) // LEFT ALT
                || InputConstants.m_84830_(win, 346); // RIGHT ALT
    }

    /** Toggle state (flipped on the rising edge of {@link #altHeld()} so key-repeat can't
     *  flicker it). Reset when the config is turned off. */
    private static boolean altLatched;
    /**
     * Previous tick's altHeld() value, used to detect a rising edge.
     */
    private static boolean altPrevHeld;

    /** Updates the latched toggle from the current ALT state. */
    public static void tickAltToggle() {
        // Must run every client tick for the toggle to see rising edges. A skipped tick can miss a
        // short press.
        Minecraft mc = Minecraft.m_91087_();
        boolean held = altHeld();
        if (!KenshiClientConfig.altToggle) {
            // Turning the option off clears the latch, so turning it back on always starts with
            // territory info hidden.
            altLatched = false;
        } else if (held && !altPrevHeld && mc.f_91080_ == null && mc.m_91302_()) {
            altLatched = !altLatched;            // one press = one flip (rising edge only)
        }
        // Tracked even while a screen is open, so closing it with a still-held key doesn't
        // register as a fresh press. Only flip on the edge with no screen and the window active.
        altPrevHeld = held;
    }

    /** = — zoom the minimap in. */
    public static final KeyMapping MINIMAP_ZOOM_IN = new KeyMapping(
            "key.alvidor.minimap_zoom_in", InputConstants.Type.KEYSYM, 61, CATEGORY);

    /** - — zoom the minimap out. */
    public static final KeyMapping MINIMAP_ZOOM_OUT = new KeyMapping(
            "key.alvidor.minimap_zoom_out", InputConstants.Type.KEYSYM, 45, CATEGORY);

    /** M — open the map. */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.alvidor.map", InputConstants.Type.KEYSYM, 77, CATEGORY);

    /** P — open the AI screen. */
    public static final KeyMapping OPEN_AI = new KeyMapping(
            "key.alvidor.ai", InputConstants.Type.KEYSYM, 80, CATEGORY);

    /** Middle mouse — carry. */
    public static final KeyMapping CARRY = new KeyMapping(
            "key.alvidor.carry", InputConstants.Type.MOUSE, 2, CATEGORY);
}
