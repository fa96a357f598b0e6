/*
 * Hive mob built on KenshiMobBase with the hive race profile, limbs and race-derived attributes.
 * When it shares a target, every other HiveEntity in the box (subclasses included) that has no
 * target and is in its faction takes it up.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class HiveEntity extends KenshiMobBase {
    public HiveEntity(EntityType<? extends HiveEntity> type, Level level) {
        super(type, level, KenshiRace.HIVE.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.HIVE.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.HIVE.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        this.m_9236_().m_6443_(HiveEntity.class, box, e -> e != this && e.m_5448_() == null && e.getFactionId() == this.getFactionId()).forEach(e -> e.m_6710_(shareTarget));
    }
}
