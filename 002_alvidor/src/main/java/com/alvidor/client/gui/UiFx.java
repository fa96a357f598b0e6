package com.alvidor.client.gui;

import com.alvidor.sound.KenshiSounds;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client-side UI feedback: tweened hover/selection values for the UI panels, plus the click
 * sounds.
 *
 * <p>Usage from an overlay's render: call {@link #frame()} once at the top of each frame;
 * {@code value(key, target, ms)} returns the eased 0..1 weight per element; call
 * {@link #click()} / {@link #tab()} / {@link #deny()} from the handlers that actually act.
 */
@OnlyIn(Dist.CLIENT)
public final class UiFx {

    private UiFx() {}

    private static final UiAnim ANIM = new UiAnim();
    private static long lastFrameMs = 0L;

    // ============ Tween ============

    /** Advance all animations by the real time elapsed since the last call. */
    public static void frame() {
        long now = System.currentTimeMillis();
        // Zero doubles as "no previous frame". clearAll also sets it, so the first frame after a
        // reset advances nothing.
        if (lastFrameMs == 0L) {
            lastFrameMs = now; // first frame: no dt jump
            return;
        }
        long dt = now - lastFrameMs;
        lastFrameMs = now;
        ANIM.advance(Math.min(dt, 100L)); // cap so a hitched frame can't teleport the tweens
    }

    /**
     * Eased 0..1 hover weight for {@code key}: moves toward 1 while {@code hovered}, back to
     * 0 otherwise. Use a stable key per element.
     */
    public static float hover(String key, boolean hovered) {
        ANIM.target(key, hovered);
        return ANIM.eased(key);
    }

    /**
     * Eased value moving to {@code target} over {@code durationMs}, using the same engine as the
     * hover weights. Per-element keys, same rules as {@link #hover}.
     */
    public static float value(String key, float target, int durationMs) {
        ANIM.target(key, target, durationMs);
        return ANIM.eased(key);
    }

    /** Forget every element key not in {@code live}. */
    public static void keepOnly(Set<String> live) {
        // Pass the keys drawn this frame. Otherwise entries for elements that no longer exist are
        // kept.
        ANIM.keepOnly(live);
    }

    /** Reset all tween state. */
    public static void clearAll() {
        ANIM.clear();
        lastFrameMs = 0L;
    }

    // ============ UI sounds ============
    //
    // Falls back to the vanilla button click when the mod sound is not registered.
    private static final float VOLUME = 0.35f;

    /** Min gap between UI sounds (ms). */
    private static final long DEDUPE_MS = 60L;
    private static long lastUiSoundMs;

    /** Click for a button/option/slot press (pitch varied ±10%). */
    public static void click() {
        kenshi(KenshiSounds.UI_CLICK, 1.0f);
    }

    /** Tab switch: the click at a higher pitch. */
    public static void tab() {
        kenshi(KenshiSounds.UI_CLICK, 1.2f);
    }

    /** Refused press. */
    public static void deny() {
        kenshi(KenshiSounds.UI_DENY, 0.9f);
    }

    private static void kenshi(RegistryObject<SoundEvent> sound, float basePitch) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns silently when the client or this accessor is not available yet.
        if (mc == null || mc.m_91106_() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // One gap shared by all UI sounds. A sound within 60 ms of the last one played is dropped,
        // not queued, whatever its kind.
        if (now - lastUiSoundMs < DEDUPE_MS) {
            return;
        }
        lastUiSoundMs = now;
        // The factor is in [0.9, 1.1), giving pitches of 0.9-1.1 for click, 1.08-1.32 for tab and
        // 0.81-0.99 for deny.
        float pitch = basePitch * (0.9f + 0.2f * (float) Math.random());
        SoundEvent ev = sound.isPresent()
                ? sound.get()
                : SoundEvents.f_12490_.m_203334_(); // vanilla fallback if unregistered
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, VOLUME));
    }
}
