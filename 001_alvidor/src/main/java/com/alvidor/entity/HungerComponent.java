package com.alvidor.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Hunger as a reusable component: callers decay it over time and feed it to
 * restore, and {@link #isHungry()} reports when it has dropped below the threshold.
 */
public final class HungerComponent {

    public static final float MAX = 100f;
    /**
     * Threshold is 55; a value of exactly 55 is not hungry.
     */
    private static final float HUNGRY_AT = MAX * 0.55f;

    private float hunger = MAX;

    public float value() { return hunger; }

    public boolean isHungry() { return hunger < HUNGRY_AT; }

    /**
     * Clamped to 0..100, so a negative amount raises hunger.
     */
    public void decay(float amount) { hunger = Mth.m_14036_(hunger - amount, 0f, MAX); }

    public void feed(float amount) { hunger = Mth.m_14036_(hunger + amount, 0f, MAX); }

    public void save(CompoundTag tag) { tag.m_128350_("Hunger", hunger); }

    public void load(CompoundTag tag) {
        // A tag without the key loads as full hunger.
        hunger = tag.m_128441_("Hunger") ? tag.m_128457_("Hunger") : MAX;
    }
}
