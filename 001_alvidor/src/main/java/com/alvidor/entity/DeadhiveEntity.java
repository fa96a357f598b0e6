/*
 * Deadhive worker that keeps HiveEntity behaviour but reports the DEADHIVE race profile, takes its
 * attributes from that profile, and limits target sharing to other DeadhiveEntity instances of the
 * same faction.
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
 * Deadhive worker. Reuses the regular Hive behaviour but declares its own
 * {@link RaceProfile}; its attributes come from {@link KenshiRace#DEADHIVE}.
 */
public class DeadhiveEntity extends HiveEntity {
  public DeadhiveEntity(EntityType<? extends DeadhiveEntity> type, Level level) { super(type, level); }
  @Override public RaceProfile raceProfile() { return KenshiRace.DEADHIVE.profile(); }

  public static AttributeSupplier.Builder createAttributes() {
    return attributesFor(KenshiRace.DEADHIVE.profile());
  }

  @Override
  protected void shareTargetToNearbyAllies(AABB box, LivingEntity shareTarget) {
    m_9236_().m_6443_(DeadhiveEntity.class,
        box,
        e -> e != this && e.m_5448_() == null && e.getFactionId() == getFactionId())
        .forEach(e -> e.m_6710_(shareTarget));
  }
}
