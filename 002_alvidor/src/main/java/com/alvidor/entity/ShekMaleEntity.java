/*
 * Concrete male Shek mob, the twin of the female class: limbs, profile and attributes all come
 * from the SHEK_MALE race entry, and gender is fixed to MALE.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class ShekMaleEntity extends KenshiMobBase {
    public ShekMaleEntity(EntityType<? extends ShekMaleEntity> type, Level level) {
        // Limbs are picked by race here, before any subclass code runs.
        super(type, level, KenshiRace.SHEK_MALE.defaultLimbs());
    }

    @Override public com.alvidor.entity.Gender gender() { return com.alvidor.entity.Gender.MALE; }

    // профиль — из KenshiRace
    @Override public RaceProfile raceProfile() { return KenshiRace.SHEK_MALE.profile(); }

    /**
     * Static, so it is not an override; it must stay on the SHEK_MALE profile to agree with
     * raceProfile().
     */
    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.SHEK_MALE.profile());
    }
}
