/*
 * Defines a skeleton variant that uses the SCREAMER race profile for both its profile and its
 * attribute builder. It keeps the SKELETON limbs from its parent's constructor and the same
 * non-hive, same-faction rule for sharing targets.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Screamer — a skeleton variant with its own race profile.
 * Shares its target with nearby non-hive allies of the same faction.
 */
public class ScreamerEntity extends SkeletonKenshiEntity {

    public ScreamerEntity(EntityType<? extends ScreamerEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public RaceProfile raceProfile() {
        // Overrides the SKELETON profile it would otherwise inherit.
        return KenshiRace.SCREAMER.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // This method is static, so it cannot call raceProfile(). It names the profile directly
        // and must be kept in step with it.
        return attributesFor(KenshiRace.SCREAMER.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // Rallies each KenshiMobBase in the box that is not itself, not a HiveEntity, returns null
        // from m_5448_() and has the same faction by reference. Any ally with a non-null value is
        // left alone.
        m_9236_().m_6443_(KenshiMobBase.class, box, e ->
                e != this
                        && !(e instanceof HiveEntity)
                        && e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
    }
}
