/*
 * Southern Hive mob that keeps the HiveEntity behaviour and only swaps in the SOUTHERN_HIVE race
 * profile, both for the instance and for its attribute defaults.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class SouthernHiveEntity extends HiveEntity {
    public SouthernHiveEntity(EntityType<? extends SouthernHiveEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.SOUTHERN_HIVE.profile(); }
    public static AttributeSupplier.Builder createAttributes() { return attributesFor(KenshiRace.SOUTHERN_HIVE.profile()); }
}
