/*
 * Soldier mob built on SkeletonKenshiEntity that takes both its race profile and its attribute
 * defaults from the SOLDIER race entry.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class SoldierEntity extends SkeletonKenshiEntity {
    public SoldierEntity(EntityType<? extends SoldierEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.SOLDIER.profile(); }
    /**
     * This is always false, so soldiers never speak, whatever the parent's speech rules allow.
     */
    @Override protected boolean canSpeak() { return false; }
    public static AttributeSupplier.Builder createAttributes() { return attributesFor(KenshiRace.SOLDIER.profile()); }
}
