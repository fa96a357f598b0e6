package com.alvidor.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * A creature's hunger state as a single field plus its derived queries.
 * Owns the 0-100 scale and the hungry-below-HUNGRY_AT threshold in one place.
 */
public final class HungerComponent {

    public static final float MAX = 100.0F;
    /** Below this the creature counts as hungry. */
    public static final float HUNGRY_AT = 55.0F;

    /**
     * Starts full, and load() also falls back to full when the tag lacks the key.
     */
    private float hunger = MAX;

    public float value() { return this.hunger; }

    /** Below {@link #HUNGRY_AT}. */
    public boolean isHungry() { return this.hunger < HUNGRY_AT; }

    /** Lower by {@code amount}, clamped to 0-100. */
    public void decay(float amount) {
        this.hunger = Mth.m_14036_(this.hunger - amount, 0.0F, MAX);
    }

    /** Top up, clamped to full. */
    public void feed(float amount) {
        this.hunger = Mth.m_14036_(this.hunger + amount, 0.0F, MAX);
    }

    /** Raise by {@code amount} but never above {@code cap}; does nothing
     *  when already at or above the cap. */
    public void feedUpTo(float amount, float cap) {
        // Already at or above the cap leaves hunger unchanged, so this never lowers a value down
        // to the cap.
        if (this.hunger < cap) {
            this.hunger = Math.min(cap, this.hunger + amount);
        }
    }

    /** Set directly, clamped to 0-100. */
    public void set(float value) { this.hunger = Mth.m_14036_(value, 0.0F, MAX); }

    /**
     * The key must match the one load() reads, or saved hunger comes back as full.
     */
    public void save(CompoundTag tag) { tag.m_128350_("Hunger", this.hunger); }

    public void load(CompoundTag tag) {
        this.hunger = tag.m_128441_("Hunger") ? tag.m_128457_("Hunger") : MAX;
    }
}
