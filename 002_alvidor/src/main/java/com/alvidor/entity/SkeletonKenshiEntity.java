/*
 * Base skeleton mob that seeds limbs and profile from the SKELETON race entry; ScreamerEntity and
 * P4UnitEntity extend it.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class SkeletonKenshiEntity extends KenshiMobBase {
    public SkeletonKenshiEntity(EntityType<? extends SkeletonKenshiEntity> type, Level level) {
        // Subclass constructors pass no limbs, so they all get skeleton limbs from this call.
        super(type, level, KenshiRace.SKELETON.defaultLimbs());
    }

    // профиль — из KenshiRace
    @Override public RaceProfile raceProfile() { return KenshiRace.SKELETON.profile(); }

    /**
     * Subclasses that want other stats hide this with their own static builder.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.SKELETON.profile());
    }
}
