package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Soldier — a skeleton variant with its own race profile. Does not speak.
 * Shares its target with nearby non-hive allies of the same faction.
 */
public class SoldierEntity extends SkeletonKenshiEntity {

    /**
     * Limbs come from SkeletonKenshiEntity's constructor, so they start from SKELETON defaults.
     */
    public SoldierEntity(EntityType<? extends SoldierEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.SOLDIER.profile();
    }

    @Override
    protected boolean canSpeak() { return false; }

    /**
     * Static, so this hides the parent method. Registration must call this one for SOLDIER stats.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.SOLDIER.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // The filter matches SkeletonKenshiEntity's own, but it is a separate copy: editing one
        // does not change the other.
        m_9236_().m_6443_(KenshiMobBase.class, box, e ->
                e != this
                        && !(e instanceof HiveEntity) // Hive members are not rallied by Soldiers
                        && e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
    }
}
