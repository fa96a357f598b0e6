package com.alvidor.client.input;

import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * All Alvidor keybinds in one place.
 */
public final class KenshiKeyBindings {
    /**
     * Holder of shared bindings only; never instantiated.
     */
    private KenshiKeyBindings() {}

    /**
     * Translation key that groups all these bindings under one heading in the controls screen.
     */
    public static final String CATEGORY = "key.categories.alvidor";

    public static final KeyMapping SQUAD_WHEEL = new KeyMapping(
            "key.alvidor.squad_wheel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY);

    public static final KeyMapping EMOTE_WHEEL = new KeyMapping(
            "key.alvidor.emote_wheel", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);

    public static final KeyMapping SQUAD_MANAGEMENT = new KeyMapping(
            "key.alvidor.squad_management", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, CATEGORY);

    public static final KeyMapping SQUAD_NEXT = new KeyMapping(
            "key.alvidor.squad_next", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);

    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.alvidor.settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_GRAVE_ACCENT, CATEGORY);

    /** In-mod skill board. */
    public static final KeyMapping OPEN_SKILLS = new KeyMapping(
            "key.alvidor.skills", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);

    /** Backpack toggle. */
    public static final KeyMapping OPEN_BACKPACK = new KeyMapping(
            "key.alvidor.backpack", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);

    /** Territory border display key (Alt by default). */
    public static final KeyMapping TERRITORY_SHOW = new KeyMapping(
            "key.alvidor.territory_show", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT, CATEGORY);

    /** Toggle mode latch + edge detect — see {@link #tickAltToggle}. */
    private static boolean altLatched, altPrevHeld;

    /** Alt's effective state: latched in toggle mode, straight hold otherwise. */
    public static boolean territoryShown() {
        // Read each frame. In toggle mode it reflects the latch that tickAltToggle flips,
        // otherwise Alt is live.
        return KenshiClientConfig.altToggle ? altLatched : altHeld();
    }

    /** Alt held: the bound key or either physical Alt key. */
    private static boolean altHeld() {
        // Raw polling of both physical Alt keys keeps Alt working even if TERRITORY_SHOW is
        // rebound to another key.
        long h = Minecraft.m_91087_().m_91268_().m_85439_();
        return TERRITORY_SHOW.m_90857_()
                || InputConstants.m_84830_(h, GLFW.GLFW_KEY_LEFT_ALT)
                || InputConstants.m_84830_(h, GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /** Latch detect: a fresh Alt press with no screen open and the window active flips the
     *  latch. Switching toggle mode off clears the latch. */
    public static void tickAltToggle() {
        Minecraft mc = Minecraft.m_91087_();
        // Polled once per tick. The latch flips only on the tick held changes from false to true.
        boolean held = altHeld();
        // Turning toggle mode off clears the latch, so turning it back on starts hidden.
        if (!KenshiClientConfig.altToggle) {
            altLatched = false;
        } else if (held && !altPrevHeld && mc.f_91080_ == null && mc.m_91302_()) {
            altLatched = !altLatched;
        }
        // Updated on every tick, even with a screen open or the window inactive. An Alt held while
        // a screen closes does not count as a fresh press.
        altPrevHeld = held;
    }

    /** Minimap zoom controls. */
    public static final KeyMapping MINIMAP_ZOOM_IN = new KeyMapping(
            "key.alvidor.minimap_zoom_in", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_EQUAL, CATEGORY);
    public static final KeyMapping MINIMAP_ZOOM_OUT = new KeyMapping(
            "key.alvidor.minimap_zoom_out", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_MINUS, CATEGORY);

    /** Map view toggle. */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.alvidor.map", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, CATEGORY);

    /** Kenshi AI menu. */
    public static final KeyMapping OPEN_AI = new KeyMapping(
            "key.alvidor.ai", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, CATEGORY);

    /** Dev/modder overlay toggle. */
    public static final KeyMapping SDK_OVERLAY = new KeyMapping(
            "key.alvidor.sdk_overlay", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_BRACKET, CATEGORY);

    /** Carry key (middle mouse button by default). */
    public static final KeyMapping CARRY = new KeyMapping(
            "key.alvidor.carry", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_3, CATEGORY);

    public static final KeyMapping SHOULDER_SWAP = new KeyMapping(
            "key.alvidor.shoulder_swap", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);

    // ---- voice bindings ----

    public static final KeyMapping VOICE_TALK = new KeyMapping(
            "key.alvidor.voice_talk", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, CATEGORY);

    /**
     * VOICE_MODE and VOICE_TALK share the same category as every other binding here.
     */
    public static final KeyMapping VOICE_MODE = new KeyMapping(
            "key.alvidor.voice_mode", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT_BRACKET, CATEGORY);

    /** Mute key; unbound by default. */
    public static final KeyMapping VOICE_MUTE = new KeyMapping(
            "key.alvidor.voice_mute", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, CATEGORY);

    /** Guide screen (default H). */
    public static final KeyMapping OPEN_GUIDE = new KeyMapping(
            "key.alvidor.guide", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY);

    public static final KeyMapping SLAVE_CONTROL = new KeyMapping(
            "key.alvidor.slave_control", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, CATEGORY);

    public static final KeyMapping POSSESS = new KeyMapping(
            "key.alvidor.possess", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, CATEGORY);
}
