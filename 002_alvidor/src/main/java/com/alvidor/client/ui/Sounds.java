package com.alvidor.client.ui;

import com.alvidor.sound.KenshiSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.registries.RegistryObject;

/** UI click sounds. Volume stays low, and a short dedupe keeps a single press that reaches
 *  several widgets down to one click. */
public final class Sounds {
    private Sounds() {}

    private static final float VOLUME = 0.35f;
    /**
     * One timestamp is shared by click, tab and deny, so any of them within 60 ms of another is
     * dropped. notify never reads it.
     */
    private static long last;
    private static final long DEDUPE_MS = 60;

    public static void click() { play(KenshiSounds.UI_CLICK, 1.0f); }
    public static void tab()   { play(KenshiSounds.UI_CLICK, 1.2f); }
    public static void deny()  { play(KenshiSounds.UI_DENY,  0.9f); }

    /** Alert cue: a low-pitched sound on a {@link Notify.Level#THREAT threat}, a higher chime for
     *  any other level. */
    static void notify(Notify.Level lvl) {
        Minecraft mc = Minecraft.m_91087_();
        // notify has no dedupe and ignores VOLUME. It plays at volume 0.4, with pitch 0.7 for
        // THREAT and 1.4 otherwise.
        if (mc.m_91106_() == null) return;
        SoundEvent event = lvl == Notify.Level.THREAT
                ? SoundEvents.f_11699_
                : SoundEvents.f_12211_.m_203334_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                event, lvl == Notify.Level.THREAT ? 0.7f : 1.4f, 0.4f));
    }

    private static void play(RegistryObject<SoundEvent> sound, float basePitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91106_() == null) return;
        long now = System.currentTimeMillis();
        if (now - last < DEDUPE_MS) return;                    // one press → one click
        last = now;
        // A whisker of pitch jitter so repeated clicks don't sound identical.
        float pitch = basePitch * (0.9f + 0.2f * (float) Math.random());
        // If the mod's sound entry is not present, a vanilla sound plays instead of nothing.
        SoundEvent event = sound.isPresent() ? sound.get() : SoundEvents.f_12490_.m_203334_(); // vanilla fallback
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, VOLUME));
    }
}
