/*
 * Cannibal mob that takes its default limbs, race profile and attributes all from
 * KenshiRace.CANNIBAL.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** Людоед, раса KenshiRace.CANNIBAL. */
public class CannibalEntity extends KenshiMobBase {

    public CannibalEntity(EntityType<? extends CannibalEntity> type, Level level) {
        // The base class gets the race's default limbs at creation.
        super(type, level, KenshiRace.CANNIBAL.defaultLimbs());
    }

    @Override public RaceProfile raceProfile() { return KenshiRace.CANNIBAL.profile(); }

    public static AttributeSupplier.Builder createAttributes() {
        // Attributes are built from the same profile that raceProfile returns.
        return attributesFor(KenshiRace.CANNIBAL.profile());
    }
}
