/*
 * Keeps a weapon's quality as an integer in the stack's NBT, clamped to MIN..MAX when written and
 * read as 0 when absent. From that number it derives a damage multiplier, a display tier with a
 * coloured translatable label, and a blade tint interpolated between fixed anchor colours. Each
 * derivation is a static function of the integer alone, so callers read it once with get and pass
 * the value on.
 */
package com.alvidor.item;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/** Per-weapon quality, stored in the weapon ItemStack's NBT. */
public final class WeaponQuality {
    private static final String NBT_KEY = "KenshiQuality";
    public static final int MIN = -40;
    public static final int MAX = 60;

    private WeaponQuality() {}

    /**
     * A missing key reads as 0, which gives STANDARD and a damage multiplier of exactly 1.
     */
    public static int get(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128441_(NBT_KEY) ? tag.m_128451_(NBT_KEY) : 0;
    }

    public static void set(ItemStack stack, int quality) {
        // Out-of-range values are clamped rather than rejected; for example, 75 is stored as 60
        // and -50 as -40.
        stack.m_41784_().m_128405_(NBT_KEY, Math.max(MIN, Math.min(MAX, quality)));
    }

    public static float damageMult(int quality) {
        // Linear in quality: 25 gives 1.25, -40 gives 0.6, and 60 gives 1.6. No clamp is applied
        // here.
        return 1f + quality / 100f;
    }

    public enum Tier {
        RUSTY("rusty", ChatFormatting.DARK_RED),
        WORN("worn", ChatFormatting.DARK_GRAY),
        BATTERED("battered", ChatFormatting.GRAY),
        STANDARD("standard", ChatFormatting.WHITE),
        FINE("fine", ChatFormatting.GREEN),
        SUPERIOR("superior", ChatFormatting.AQUA),
        MASTERWORK("masterwork", ChatFormatting.YELLOW);

        private final String key;
        private final ChatFormatting color;
        Tier(String key, ChatFormatting color) { this.key = key; this.color = color; }
        public MutableComponent label() {
            return Component.m_237115_("alvidor.quality." + key).m_130940_(color);
        }
    }

    /**
     * The bands are tested in ascending order, so the first match wins: -15 is WORN, -14 is
     * BATTERED, only 0 is STANDARD, 20 is SUPERIOR, and 40 or more is MASTERWORK.
     */
    public static Tier tierFor(int quality) {
        if (quality <= -30) return Tier.RUSTY;
        if (quality <= -15) return Tier.WORN;
        if (quality <= -1)  return Tier.BATTERED;
        if (quality == 0)   return Tier.STANDARD;
        if (quality <= 19)  return Tier.FINE;
        if (quality <= 39)  return Tier.SUPERIOR;
        return Tier.MASTERWORK;
    }

    /**
     * Quality stops in ascending order, matched by index to ANCHOR_RGB; both arrays must keep the
     * same length and this ordering for the search below.
     */
    private static final int[] ANCHOR_Q = {-40, -15, 0, 40};
    private static final int[] ANCHOR_RGB = {
            0x8a4b26,
            0x6e6e6e,
            0xc9cdd2,
            0xfafafa
    };

    /**
     * Finds the first anchor at or above q and blends from the previous anchor. For example, -30
     * gives hi 1 and lo 0, so t = (-30 + 40) / 25 = 0.4. Values at -40 return the first colour,
     * and values at 40 or above return the last.
     */
    public static int bladeColor(int quality) {
        int q = Math.max(MIN, Math.min(MAX, quality));
        int hi = ANCHOR_Q.length - 1;
        for (int i = 0; i < ANCHOR_Q.length; i++) {
            if (q <= ANCHOR_Q[i]) { hi = i; break; }
        }
        if (hi == 0) return ANCHOR_RGB[0];
        int lo = hi - 1;
        if (q >= ANCHOR_Q[ANCHOR_Q.length - 1]) return ANCHOR_RGB[ANCHOR_RGB.length - 1];
        float t = (q - ANCHOR_Q[lo]) / (float) (ANCHOR_Q[hi] - ANCHOR_Q[lo]);
        return lerpRgb(ANCHOR_RGB[lo], ANCHOR_RGB[hi], t);
    }

    /**
     * Each 8-bit channel is interpolated and rounded separately; with t between 0 and 1, every
     * channel stays within 0..255.
     */
    private static int lerpRgb(int a, int b, float t) {
        int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
