/*
 * Maps each animal species to a vanilla sound event for its ambient, hurt and death sounds, and to
 * a pitch factor. Several species share one sound set, and the pitch factor can set some of them
 * apart.
 */
package com.alvidor.animal;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Per-species vanilla sound picks. */
final class AnimalSounds {
    private AnimalSounds() {}

    /**
     * The three sound switches have no default, so each must list every species constant; a new
     * species has to be added to all three or these switch expressions no longer compile.
     */
    static SoundEvent ambient(AnimalSpecies s) {
        return switch (s) {
            case GARRU -> SoundEvents.f_243764_;
            case GOAT -> SoundEvents.f_144163_;
            case BULL -> SoundEvents.f_11830_;
            case SWAMP_TURTLE, LEVIATHAN -> SoundEvents.f_271535_;
            case BONEDOG, BONEYARD_WOLF -> SoundEvents.f_12619_;
            // GORILLO is not in the pitch list, so it keeps 1.0 while BLACK_GORILLO plays the same
            // sounds at 0.75.
            case BEAK_THING, GORILLO, BLACK_GORILLO -> SoundEvents.f_12356_;
            // The crab-like species share one sound set; in pitch only MEGACRAB and SKIMMER are
            // lowered, so CRAB, BLOOD_SPIDER and SKIN_SPIDER stay at 1.0.
            case CRAB, MEGACRAB, BLOOD_SPIDER, SKIN_SPIDER, SKIMMER -> SoundEvents.f_12432_;
            case LAND_BAT -> SoundEvents.f_11731_;
            case RAPTOR -> SoundEvents.f_11956_;
            case ROBOT_SPIDER, SECURITY_SPIDER -> SoundEvents.f_12010_;
            case HORSE -> SoundEvents.f_11971_;
            case DONKEY -> SoundEvents.f_11809_;
        };
    }

    static SoundEvent hurt(AnimalSpecies s) {
        return switch (s) {
            case GARRU -> SoundEvents.f_243775_;
            case GOAT -> SoundEvents.f_144166_;
            case BULL -> SoundEvents.f_11832_;
            case SWAMP_TURTLE, LEVIATHAN -> SoundEvents.f_271520_;
            case BONEDOG, BONEYARD_WOLF -> SoundEvents.f_12621_;
            case BEAK_THING, GORILLO, BLACK_GORILLO -> SoundEvents.f_12360_;
            case CRAB, MEGACRAB, BLOOD_SPIDER, SKIN_SPIDER, SKIMMER -> SoundEvents.f_12434_;
            case LAND_BAT -> SoundEvents.f_11733_;
            case RAPTOR -> SoundEvents.f_11961_;
            case ROBOT_SPIDER, SECURITY_SPIDER -> SoundEvents.f_12008_;
            case HORSE -> SoundEvents.f_11978_;
            case DONKEY -> SoundEvents.f_11814_;
        };
    }

    static SoundEvent death(AnimalSpecies s) {
        return switch (s) {
            case GARRU -> SoundEvents.f_243972_;
            case GOAT -> SoundEvents.f_144164_;
            case BULL -> SoundEvents.f_11831_;
            case SWAMP_TURTLE, LEVIATHAN -> SoundEvents.f_271214_;
            case BONEDOG, BONEYARD_WOLF -> SoundEvents.f_12618_;
            case BEAK_THING, GORILLO, BLACK_GORILLO -> SoundEvents.f_12359_;
            case CRAB, MEGACRAB, BLOOD_SPIDER, SKIN_SPIDER, SKIMMER -> SoundEvents.f_12433_;
            case LAND_BAT -> SoundEvents.f_11732_;
            case RAPTOR -> SoundEvents.f_11960_;
            case ROBOT_SPIDER, SECURITY_SPIDER -> SoundEvents.f_12059_;
            case HORSE -> SoundEvents.f_11975_;
            case DONKEY -> SoundEvents.f_11812_;
        };
    }

    /** Lower voices for some of the larger species. */
    static float pitch(AnimalSpecies s) {
        return switch (s) {
            case SWAMP_TURTLE, LEVIATHAN, MEGACRAB -> 0.55F;
            case BEAK_THING, BLACK_GORILLO, SKIMMER -> 0.75F;
            case LAND_BAT -> 0.6F;
            // Any species not listed keeps normal pitch, so unlike the sound switches this one
            // needs no change for a new species.
            default -> 1.0F;
        };
    }
}
