package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Skeletal Kenshi Mark II.
 * Shares its target with Mk2 and standard Skeletal Kenshi allies of the same faction.
 */
public class SkeletonMk2Entity extends KenshiMobBase {

    public SkeletonMk2Entity(EntityType<? extends SkeletonMk2Entity> type, Level level) {
        super(type, level, KenshiRace.SKELETON_MK2.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.SKELETON_MK2.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.SKELETON_MK2.profile());
    }

    /**
     * The first pass rallies SkeletonMk2Entity and its subclasses, including RecruitSmkEntity. The
     * second pass rallies SkeletonKenshiEntity and its subclasses. The second needs no e != this
     * check because this class does not extend SkeletonKenshiEntity. Only allies with an equal
     * faction id and a null m_5448_() are changed.
     */
    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // share with other Mk2s
        m_9236_().m_6443_(SkeletonMk2Entity.class, box, e ->
                e != this
                        && e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
        // also calls regular Skeletal Kenshi for backup
        m_9236_().m_6443_(SkeletonKenshiEntity.class, box, e ->
                e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
    }
}
