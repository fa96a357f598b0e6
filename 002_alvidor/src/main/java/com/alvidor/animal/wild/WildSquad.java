/*
 * Fixed table of wild squad templates: each constant names an adult species with an inclusive
 * head-count range and base age, an optional young species with its own count range and age, an
 * age spread, and optional temper and activity overrides. The wildlife planner rolls adults as min
 * plus nextInt(max - min + 1), and rolls young only when young is non-null. The spawner passes age
 * or youngAge with ageSpread to the squad ageing helper for each member. The two accessors settle
 * what temper and activity a squad's members join with, falling back to the species when a field
 * is null.
 */
package com.alvidor.animal.wild;

import com.alvidor.animal.AnimalSpecies;

/** A roaming squad a wilderness {@link WildlifeTable} can place: {@code min}–{@code max}
 *  adults of {@code species}, plus optional {@code young} sized by {@code youngMin}/{@code youngMax}.
 *  {@code age}/{@code youngAge} and {@code ageSpread} set each member's maturity.
 *  {@code temper}/{@code activity} null = fall back to the species defaults
 *  ({@link #temperOrDefault()}/{@link #activityOrDefault()}). */
public enum WildSquad {

    /**
     * Young of the same species as the adults, so the squad yields 1–3 adults and 1–3 young, for
     * up to six members.
     */
    GARRU_FAMILY(AnimalSpecies.GARRU, 1, 3, 70,
            AnimalSpecies.GARRU, 1, 3, 25, 0.1f, null, null),
    GARRU_HERD(AnimalSpecies.GARRU, 3, 6, 80,
            AnimalSpecies.GARRU, 1, 3, 25, 0.2f, null, null),
    WILD_GOATS(AnimalSpecies.GOAT, 2, 8, 80,
            AnimalSpecies.GOAT, 0, 2, 5, 0.2f, null, null),
    BULLS(AnimalSpecies.BULL, 3, 7, 90,
            AnimalSpecies.BULL, 0, 2, 30, 0.1f, null, null),

    /**
     * The young species is null here, so the zero young counts and young age are never read and
     * the squad always rolls zero young.
     */
    LONE_WOLF(AnimalSpecies.BONEDOG, 1, 1, 70, null, 0, 0, 0, 0.1f,
            null, AnimalSpecies.Activity.NIGHT),
    WOLF_PACK_NIGHT(AnimalSpecies.BONEDOG, 2, 5, 70, null, 0, 0, 0, 0.1f,
            null, AnimalSpecies.Activity.NIGHT),
    WOLF_PACK_DAY(AnimalSpecies.BONEDOG, 2, 6, 70, null, 0, 0, 0, 0.1f,
            null, AnimalSpecies.Activity.DAY),
    /**
     * The adult roll is 7 plus nextInt(3), so a swarm always has between 7 and 9 members.
     */
    WOLF_SWARM(AnimalSpecies.BONEDOG, 7, 9, 70, null, 0, 0, 0, 0.2f,
            null, AnimalSpecies.Activity.DAY),
    MOUNTAIN_WOLVES(AnimalSpecies.BONEYARD_WOLF, 1, 6, 70, null, 0, 0, 0, 0.2f,
            null, AnimalSpecies.Activity.DAY),

    BEAK_SMALL(AnimalSpecies.BEAK_THING, 1, 2, 70, null, 0, 0, 0, 0.2f, null, null),
    BEAK_MED(AnimalSpecies.BEAK_THING, 2, 5, 70, null, 0, 0, 0, 0.2f, null, null),
    BEAK_SWARM(AnimalSpecies.BEAK_THING, 5, 8, 70, null, 0, 0, 0, 0.25f, null, null),
    /**
     * With ageSpread 0.0f, this is the only beak squad whose members get no spread around the base
     * age.
     */
    BEAK_ELDER(AnimalSpecies.BEAK_THING, 1, 1, 100, null, 0, 0, 0, 0.0f, null, null),

    LEVIATHAN_LONER(AnimalSpecies.LEVIATHAN, 1, 1, 100, null, 0, 0, 0, 0.1f, null, null),
    LEVIATHAN_FAMILY(AnimalSpecies.LEVIATHAN, 1, 2, 90, AnimalSpecies.LEVIATHAN, 0, 2, 35, 0.2f, null, null),

    SKIN_SPIDERS(AnimalSpecies.SKIN_SPIDER, 2, 6, 90, null, 0, 0, 0, 0.1f, null, null),
    SKIN_SPIDERS_FEW(AnimalSpecies.SKIN_SPIDER, 1, 3, 60, null, 0, 0, 0, 0.1f, null, null),
    SKIN_SPIDER_SWARM(AnimalSpecies.SKIN_SPIDER, 8, 10, 70, null, 0, 0, 0, 0.3f, null, null),

    BLOOD_SPIDERS(AnimalSpecies.BLOOD_SPIDER, 2, 6, 90, null, 0, 0, 0, 0.1f, null, null),
    BLOOD_SPIDERS_FEW(AnimalSpecies.BLOOD_SPIDER, 1, 3, 90, null, 0, 0, 0, 0.1f, null, null),
    BLOOD_SPIDER_BROOD(AnimalSpecies.BLOOD_SPIDER, 6, 9, 20, null, 0, 0, 0, 0.1f, null, null),

    GORILLO_LONE(AnimalSpecies.GORILLO, 1, 1, 80, null, 0, 0, 0, 0.1f, null, null),
    BLACK_GORILLO_LONE(AnimalSpecies.BLACK_GORILLO, 1, 1, 80, null, 0, 0, 0, 0.1f, null, null),

    LAND_BATS(AnimalSpecies.LAND_BAT, 2, 6, 100, null, 0, 0, 0, 0.1f, null, null),
    LAND_BAT_SWARM(AnimalSpecies.LAND_BAT, 8, 10, 70, null, 0, 0, 0, 0.3f, null, null),

    CRAB_SOLO(AnimalSpecies.CRAB, 1, 1, 90, null, 0, 0, 0, 0.1f, null, null),
    CRAB_GROUP(AnimalSpecies.CRAB, 3, 6, 60, null, 0, 0, 0, 0.4f, null, null),

    MEGACRAB_SOLO(AnimalSpecies.MEGACRAB, 1, 1, 100, null, 0, 0, 0, 0.1f, null, null),

    TURTLES(AnimalSpecies.SWAMP_TURTLE, 1, 3, 70, null, 0, 0, 0, 0.2f, null, null),
    TURTLE_HERD(AnimalSpecies.SWAMP_TURTLE, 3, 6, 80, AnimalSpecies.SWAMP_TURTLE, 0, 2, 35, 0.3f, null, null),

    /**
     * The temper is overridden while activity stays null, so these raptors keep their species'
     * daily rhythm.
     */
    RAPTORS(AnimalSpecies.RAPTOR, 3, 7, 80, null, 0, 0, 0, 0.2f,
            AnimalSpecies.Temper.NEUTRAL, null),
    RAPTORS_AGGRESSIVE(AnimalSpecies.RAPTOR, 3, 7, 80, null, 0, 0, 0, 0.2f,
            AnimalSpecies.Temper.AGGRESSIVE, null),

    RIVER_RAPTORS(AnimalSpecies.RAPTOR, 3, 7, 60, null, 0, 0, 0, 0.2f,
            AnimalSpecies.Temper.NEUTRAL, null),

    /**
     * Unlike the pack below, which only runs at night, the lone skimmer overrides its rhythm to
     * ALWAYS.
     */
    SKIMMER_SOLO(AnimalSpecies.SKIMMER, 1, 1, 100, null, 0, 0, 0, 0.1f,
            null, AnimalSpecies.Activity.ALWAYS),
    SKIMMER_PACK(AnimalSpecies.SKIMMER, 3, 6, 70, null, 0, 0, 0, 0.3f,
            null, AnimalSpecies.Activity.NIGHT),

    IRON_SPIDER(AnimalSpecies.ROBOT_SPIDER, 1, 1, 100, null, 0, 0, 0, 0.0f, null, null),
    IRON_SPIDERS_STATIC(AnimalSpecies.ROBOT_SPIDER, 1, 2, 100, null, 0, 0, 0, 0.0f, null, null),
    IRON_SPIDER_GROUP(AnimalSpecies.ROBOT_SPIDER, 3, 6, 100, null, 0, 0, 0, 0.0f, null, null),

    SECURITY_SPIDERS(AnimalSpecies.SECURITY_SPIDER, 1, 3, 100, null, 0, 0, 0, 0.0f, null, null);

    public final AnimalSpecies species;
    /**
     * Null means the squad has no young; it is also the species the spawner creates for every
     * member past the adult count.
     */
    public final AnimalSpecies young;
    /**
     * The min and max counts are inclusive bounds, and max must not be below min, or the nextInt
     * bound becomes non-positive and throws.
     */
    public final int min;
    public final int max;
    public final int age;
    public final int youngMin;
    public final int youngMax;
    public final int youngAge;
    /**
     * The age spread is handed unchanged to the ageing helper for adults and young alike.
     */
    public final float ageSpread;
    public final AnimalSpecies.Temper temper;
    public final AnimalSpecies.Activity activity;

    /**
     * The constructor parameter order (species, min, max, age, then young) differs from the field
     * declaration order, so the constants above follow this signature.
     */
    WildSquad(AnimalSpecies species, int min, int max, int age, AnimalSpecies young,
              int youngMin, int youngMax, int youngAge, float ageSpread,
              AnimalSpecies.Temper temper, AnimalSpecies.Activity activity) {
        this.species = species; this.min = min; this.max = max; this.age = age;
        this.young = young; this.youngMin = youngMin; this.youngMax = youngMax;
        this.youngAge = youngAge; this.ageSpread = ageSpread;
        this.temper = temper; this.activity = activity;
    }

    /** Effective temper: the squad override, else the species rule. */
    public AnimalSpecies.Temper temperOrDefault() {
        // A non-null override always wins; a null one defers to whatever the species reports.
        return temper != null ? temper : species.temper();
    }

    /** Effective rhythm: the squad override, else the species rule. */
    public AnimalSpecies.Activity activityOrDefault() {
        return activity != null ? activity : species.activity();
    }
}
