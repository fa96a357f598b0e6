package com.alvidor.item;

import com.alvidor.combat.kenshi.ArmourStats;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Quality (0..100) of a prosthetic, stored in the stack's NBT. A stack without it
 * reads as 50.
 */
public final class ProstheticQuality {

    private static final String NBT_KEY = "ProsQuality";

    /** Half-width of the crafted-quality band around the skill line. */
    public static final int LUCK = 12;
    /** Mean crafted quality at skill 0 and at skill 100. */
    public static final int CRAFT_LO = 10, CRAFT_HI = 85;

    private ProstheticQuality() {}

    /** Stored quality clamped to 0..100; 50 when absent, without modifying the stack. */
    public static int get(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(NBT_KEY)
            ? Mth.m_14045_(tag.m_128451_(NBT_KEY), 0, 100) : 50;
    }

    public static ItemStack set(ItemStack stack, int quality) {
        // Clamped on write. Creates the tag if the stack has none.
        stack.m_41784_().m_128405_(NBT_KEY, Mth.m_14045_(quality, 0, 100));
        return stack;
    }

    /** Grade for this quality. */
    public static ArmourStats.Grade grade(int quality) {
        return ArmourStats.Grade.of(quality);
    }

    /** Quality of a craft: uniform within ±LUCK of the skill line, clamped to 0..100. */
    public static int craftLevel(int skill, RandomSource rand) {
        float k = Mth.m_14036_(skill / 100f, 0f, 1f);
        // The mean rises linearly: 10 at skill 0, 48 at skill 50 (47.5 rounded), 85 at skill 100.
        // Skill outside 0..100 is clamped.
        int mean = Math.round(CRAFT_LO + (CRAFT_HI - CRAFT_LO) * k);
        // The roll is 0..24 minus LUCK, giving an offset of -12..+12 with equal odds.
        return Mth.m_14045_(mean + rand.m_188503_(2 * LUCK + 1) - LUCK, 0, 100);
    }

    /** Range a craft at this skill can produce. */
    public static int[] craftRange(int skill) {
        float k = Mth.m_14036_(skill / 100f, 0f, 1f);
        int mean = Math.round(CRAFT_LO + (CRAFT_HI - CRAFT_LO) * k);
        // At skill 0 the range is [0, 22], because mean - LUCK = -2 is clamped.
        return new int[] { Math.max(0, mean - LUCK), Math.min(100, mean + LUCK) };
    }

    /** Chance that a craft at this skill rolls at least {@code min}. */
    public static float chanceAtLeast(int skill, int min) {
        int[] r = craftRange(skill);
        if (min <= r[0]) return 1f;
        if (min > r[1]) return 0f;
        // The denominator stays 25 even where the range is clipped at 0 or 100. Example: skill 50
        // gives range 36..60, and min 50 gives 11/25 = 0.44.
        return (r[1] - min + 1) / (float) (2 * LUCK + 1); // uniform band of the roll
    }

    /** A random quality: the average of two dice 0..60, plus 5. */
    public static int roll(RandomSource rand) {
        // Each die is 0..60. The integer average is 0..60, so the result is 5..65 and clusters
        // near 35. The clamp never changes it.
        return Mth.m_14045_(
            (rand.m_188503_(61) + rand.m_188503_(61)) / 2 + 5, 0, 100);
    }
}
