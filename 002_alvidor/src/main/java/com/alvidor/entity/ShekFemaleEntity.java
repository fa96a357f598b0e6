/*
 * Concrete female Shek mob: the constructor seeds the base with SHEK_FEMALE default limbs, and
 * gender, raceProfile() and the attribute builder all read the same SHEK_FEMALE race entry, so
 * body, stats and profile stay in step.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class ShekFemaleEntity extends KenshiMobBase {
    public ShekFemaleEntity(EntityType<? extends ShekFemaleEntity> type, Level level) {
        super(type, level, KenshiRace.SHEK_FEMALE.defaultLimbs());
    }

    /**
     * Fixed per class; the male counterpart is a separate entity type.
     */
    @Override public com.alvidor.entity.Gender gender() { return com.alvidor.entity.Gender.FEMALE; }

    // профиль — из KenshiRace; entity-класс даёт только тип для регистрации и профиль
    @Override public RaceProfile raceProfile() { return KenshiRace.SHEK_FEMALE.profile(); }

    /**
     * Built from the same profile raceProfile() returns, so attributes match the instance's
     * profile.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.SHEK_FEMALE.profile());
    }
}
