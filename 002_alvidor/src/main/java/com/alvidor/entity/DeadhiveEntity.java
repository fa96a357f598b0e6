/*
 * Builds the Deadhive body on top of the hive entity, taking both its race profile and its base
 * attributes from the DEADHIVE profile.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Deadhive variant of {@link HiveEntity}.
 */
public class DeadhiveEntity extends HiveEntity {
    public DeadhiveEntity(EntityType<? extends DeadhiveEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.DEADHIVE.profile(); }
    public static AttributeSupplier.Builder createAttributes() {
        // Passes attributesFor the same profile that raceProfile returns, so both draw on one
        // source.
        return attributesFor(KenshiRace.DEADHIVE.profile());
    }
}
