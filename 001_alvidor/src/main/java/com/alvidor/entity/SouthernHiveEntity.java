/*
 * Defines the southern hive worker. It uses the SOUTHERN_HIVE profile and shares a target only
 * with other southern hive workers of its faction, not with other hive classes.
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
 * Southern Hive Worker.
 * Shares its target with nearby Southern Hive members of the same faction.
 */
public class SouthernHiveEntity extends HiveEntity {

    public SouthernHiveEntity(EntityType<? extends SouthernHiveEntity> type, Level level) {
        // The HiveEntity constructor supplies the limbs.
        super(type, level);
    }

    @Override
    public RaceProfile raceProfile() {
        // SOUTHERN_HIVE replaces whatever profile HiveEntity gives.
        return KenshiRace.SOUTHERN_HIVE.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Built from the same SOUTHERN_HIVE profile as raceProfile(), named directly because the
        // method is static.
        return attributesFor(KenshiRace.SOUTHERN_HIVE.profile());
    }

    // ── Ally sharing ──────────────────────────────────────────────────────────

    @Override
    protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
        // The query type is SouthernHiveEntity, so only this class and its subclasses are
        // considered. Other HiveEntity mobs in the box are skipped even when their factions match,
        // and so is any worker whose m_5448_() is non-null.
        m_9236_().m_6443_(SouthernHiveEntity.class, box, e ->
                e != this
                        && e.m_5448_() == null
                        && e.getFactionId() == getFactionId()
        ).forEach(e -> e.m_6710_(shareTarget));
    }
}
