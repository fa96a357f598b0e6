/*
 * Defines the common skeleton, with SKELETON limbs, profile and attributes. Its rule for sharing
 * targets covers any non-hive mob of its faction, and subclasses that do not override it, such as
 * the Sk recruit, inherit it.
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
 * Skeletal Kenshi — the common skeleton.
 * Shares its target with nearby non-hive allies of the same faction.
 */
public class SkeletonKenshiEntity extends KenshiMobBase {

    public SkeletonKenshiEntity(EntityType<? extends SkeletonKenshiEntity> type, Level level) {
        // Subclasses that call this constructor, such as Screamer and Soldier, also get SKELETON
        // limbs.
        super(type, level, KenshiRace.SKELETON.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() {
        // Subclasses override this to swap profiles while keeping these limbs.
        return KenshiRace.SKELETON.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // This method is static, so subclasses must define their own to get different attributes.
        return attributesFor(KenshiRace.SKELETON.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // Queries the broad KenshiMobBase type, so Shek, cannibals or Mk2 skeletons of the same
        // faction are rallied too. For example, a NONE-faction skeleton rallies an idle
        // NONE-faction Smk recruit, while any HiveEntity is excluded.
        m_9236_().m_6443_(KenshiMobBase.class, box, e ->
                e != this
                        && !(e instanceof HiveEntity)
                        && e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
    }
}
