/*
 * Plain Hive mob: the shared Kenshi mob base with HIVE's default limbs and race profile, its
 * attributes built from that profile by the one-argument attributesFor.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class HiveEntity extends KenshiMobBase {
    public HiveEntity(EntityType<? extends HiveEntity> type, Level level) {
        super(type, level, KenshiRace.HIVE.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() { return KenshiRace.HIVE.profile(); }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.HIVE.profile());
    }
}
