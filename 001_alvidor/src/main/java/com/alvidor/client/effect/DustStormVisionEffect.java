/*
 * Keeps one client-side dust storm vision intensity that each tick() call eases toward 1 while the
 * player is exposed to a storm and toward 0 otherwise, for other code to read through
 * getIntensity() and isActive().
 */
package com.alvidor.client.effect;

import com.alvidor.entity.DustStormEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Eases the dust storm vision intensity toward 1 while the player is exposed to a storm, back to 0 otherwise. */
@OnlyIn(Dist.CLIENT)
public final class DustStormVisionEffect {

    /**
     * Shared by tick() and the getters; it starts at 0 and moves only between 0 and 1.
     */
    private static float currentIntensity = 0f;

    private DustStormVisionEffect() {}

    public static float getIntensity() { return currentIntensity; }
    public static boolean isActive() { return currentIntensity > 0f; }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, or with the player in either excluded mode, the intensity only
        // eases back toward 0.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) {
            float next = Mth.m_14179_(0.03f, currentIntensity, 0f);
            // If the step no longer changes the float value, it snaps to 0 so the intensity cannot
            // stall just above zero and keep isActive() true.
            currentIntensity = next == currentIntensity ? 0f : next;
            return;
        }

        boolean exposed = DustStormEntity.isEntityExposed(mc.f_91074_);
        float target = exposed ? 1f : 0f;
        // It rises at 0.05 per tick and falls at 0.02, so the effect builds faster than it clears.
        float speed = target > currentIntensity ? 0.05f : 0.02f;
        float next = Mth.m_14179_(speed, currentIntensity, target);
        // Snapping to the target when the step stops changing the value lets the intensity reach
        // exactly 0 or 1.
        currentIntensity = next == currentIntensity ? target : next;
    }
}
