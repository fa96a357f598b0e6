package com.alvidor.combat.swing;

import net.minecraft.world.item.ItemStack;

/**
 * The hurting volume of a weapon: where along the weapon the blade lies, and its half-width and
 * half-thickness, taken from the weapon's shape.
 */
public final class WeaponHitboxes {
    private WeaponHitboxes() {}

    private static final float MIN_HALF = 0.02f;
    private static final float MAX_HALF = 1.5f;
    private static final float AUTO_MIN_HALF = 0.05f;

    public record Box(float along, float length, float width, float thick) {}

    public static Box get(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return FALLBACK;
        var sh = WeaponShape.of(stack.m_41720_());
        if (sh == null) return FALLBACK;
        // The blade runs from bladeFrom to the tip; the handle does not cut.
        float from = sh.bladeFrom();
        // along is the blade's middle and length its extent, both as fractions from 0 to 1 along
        // the weapon. bladeFrom 0.3 gives along 0.65 and length 0.7.
        return new Box((from + 1f) * 0.5f, 1f - from,
                Math.max(AUTO_MIN_HALF, sh.halfWidth()), Math.max(AUTO_MIN_HALF, sh.halfThick()));
    }

    /** The box of a weapon with no shape. */
    private static final Box FALLBACK = new Box(0.6f, 0.8f, 0.08f, 0.05f);

    /** Margins added to the half-width and half-thickness. */
    private static final float EXTRA_WIDE = 0.06f;
    private static final float EXTRA_THICK = 0.10f;

    /**
     * The margin is added, then the result is held in [0.02, 1.5]. The fallback width 0.08 becomes
     * 0.14.
     */
    public static double halfWidth(ItemStack stack) { return clamp(get(stack).width() + EXTRA_WIDE); }
    public static double halfThick(ItemStack stack) { return clamp(get(stack).thick() + EXTRA_THICK); }

    private static double clamp(float v) { return Math.max(MIN_HALF, Math.min(MAX_HALF, v)); }

    /** [t0,t1] along the weapon, centred on the blade. */
    public static float[] segmentRange(ItemStack stack) {
        Box b = get(stack);
        float half = Math.max(MIN_HALF, Math.min(1f, b.length())) * 0.5f;
        float c = Math.max(0f, Math.min(1f, b.along()));
        // Both ends are held within the weapon. along 0.65 with length 0.7 gives [0.3, 1.0].
        return new float[] { Math.max(0f, c - half), Math.min(1f, c + half) };
    }
}
