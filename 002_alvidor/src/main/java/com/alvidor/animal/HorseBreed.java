package com.alvidor.animal;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;

/**
 * Horse breeds with their attribute ranges, coats, price and spawn weight.
 */
public enum HorseBreed {

    /**
     * Columns follow the constructor: id, speed range, jump range, sturdiness, armor load, size,
     * price, weight, then coats. The weights total 100.
     */
    STEPPE  ("steppe",   0.24f, 0.28f, 0.60f, 0.75f, 1.0f, 1.00f, 1.00f,
            1800, 40, Variant.CHESTNUT, Variant.BROWN, Variant.DARK_BROWN),
    RACER   ("racer",    0.30f, 0.335f, 0.70f, 0.85f, 0.8f, 1.00f, 0.97f,
            4000, 15, Variant.BLACK, Variant.GRAY, Variant.WHITE),
    DRAFT   ("draft",    0.19f, 0.22f, 0.42f, 0.55f, 1.35f, 0.30f, 1.12f,
            2200, 25, Variant.CREAMY, Variant.BROWN, Variant.GRAY),
    DUNE    ("dune",     0.25f, 0.29f, 0.80f, 0.95f, 0.95f, 1.00f, 0.93f,
            2800, 20, Variant.CREAMY, Variant.WHITE, Variant.CHESTNUT);

    public final String id;
    /** Range of the rolled movement speed base value. */
    public final float speedMin, speedMax;
    /** Range of the rolled jump strength base value. */
    public final float jumpMin, jumpMax;
    public final float sturdiness;
    public final float armorLoad;
    public final float size;
    public final int price;
    /** Weight in {@link #roll}. */
    public final int weight;
    private final Variant[] coats;

    HorseBreed(String id, float speedMin, float speedMax, float jumpMin, float jumpMax,
               float sturdiness, float armorLoad, float size, int price, int weight,
               Variant... coats) {
        this.id = id;
        this.speedMin = speedMin; this.speedMax = speedMax;
        this.jumpMin = jumpMin; this.jumpMax = jumpMax;
        this.sturdiness = sturdiness; this.armorLoad = armorLoad;
        this.size = size; this.price = price; this.weight = weight;
        this.coats = coats;
    }

    /**
     * An unknown or null id returns null.
     */
    public static @Nullable HorseBreed byId(String id) {
        for (HorseBreed b : values()) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** Picks a breed at random, weighted by {@link #weight}. */
    public static HorseBreed roll(RandomSource r) {
        int total = 0;
        for (HorseBreed b : values()) {
            total += b.weight;
        }
        // With a total of 100: picks 0–39 give STEPPE, 40–54 RACER, 55–79 DRAFT and 80–99 DUNE.
        int pick = r.m_188503_(total);
        for (HorseBreed b : values()) {
            if ((pick -= b.weight) < 0) {
                return b;
            }
        }
        // Reached only if the loop falls through, which cannot happen while pick is below the sum
        // of the weights.
        return STEPPE;
    }

    /** Breed of a horse, or null for non-horses and horses without one. */
    public static @Nullable HorseBreed of(Entity e) {
        return e instanceof HorseAnimal h ? h.horseBreed() : null;
    }

    /** Rolls speed, jump and coat for the horse and stamps this breed on it. */
    public void apply(AbstractHorse h, RandomSource r) {
        // An attribute the horse lacks is skipped instead of failing.
        AttributeInstance speed = h.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22100_(Mth.m_14179_(r.m_188501_(), speedMin, speedMax));
        }
        AttributeInstance jump = h.m_21051_(Attributes.f_22288_);
        if (jump != null) {
            jump.m_22100_(Mth.m_14179_(r.m_188501_(), jumpMin, jumpMax));
        }
        // Only Horse instances get a coat, chosen evenly from this breed's coats. Other
        // AbstractHorse kinds keep theirs.
        if (h instanceof Horse horse) {
            horse.m_28464_(coats[r.m_188503_(coats.length)]);
        }
        if (h instanceof HorseAnimal ha) {
            ha.setHorseBreed(this);
        }
    }

    /** Speed range converted to the displayed top speed. */
    public int topSpeedMin() {
        // For example, STEPPE's 0.24–0.28 shows as 10–12 and RACER's 0.30–0.335 as 13–14.
        return Math.round(speedMin * 43f);
    }

    public int topSpeedMax() {
        return Math.round(speedMax * 43f);
    }

    public Component title() {
        // A translation key, e.g. horse_breed.alvidor.steppe.
        return Component.m_237115_("horse_breed.alvidor." + id);
    }

    public Component description() {
        return Component.m_237115_("horse_breed.alvidor." + id + ".desc");
    }
}
