/*
 * Defines the female Shek. Its limbs, profile and attributes come from SHEK_FEMALE, and it shares
 * a target only with Shek of either gender in the same faction.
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
 * Female Shek. Shares her target with nearby Shek of the same faction.
 */
public class ShekFemaleEntity extends KenshiMobBase {

    public ShekFemaleEntity(EntityType<? extends ShekFemaleEntity> type, Level level) {
        // Limbs are taken from the SHEK_FEMALE race and passed straight to KenshiMobBase.
        super(type, level, KenshiRace.SHEK_FEMALE.defaultLimbs());
    }

    @Override
    public Gender gender() {
        // Fixed for this class, with no per-instance state.
        return Gender.FEMALE;
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.SHEK_FEMALE.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // This method is static, so it names SHEK_FEMALE directly and must match raceProfile().
        return attributesFor(KenshiRace.SHEK_FEMALE.profile());
    }

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // The instanceof test admits both Shek classes and their subclasses. For example, a male
        // Shek of another faction passes the type test but is skipped by the faction check, and a
        // Shek whose m_5448_() is non-null keeps its current state.
        m_9236_().m_6443_(KenshiMobBase.class, box, e ->
                e != this
                        && (e instanceof ShekMaleEntity || e instanceof ShekFemaleEntity)
                        && e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
    }
}
