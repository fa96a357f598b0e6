/*
 * Deadhive prince that keeps HivePrinceEntity behaviour, reports the DEADHIVE race profile, and
 * uses its own literal attribute values.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Deadhive prince; reuses the Hive prince behaviour with its own stats. */
public class DeadhivePrinceEntity extends HivePrinceEntity {
  public DeadhivePrinceEntity(EntityType<? extends DeadhivePrinceEntity> type, Level level) { super(type, level); }
  @Override public RaceProfile raceProfile() { return KenshiRace.DEADHIVE.profile(); }

  /**
   * Unlike DeadhiveEntity, these values are literals and not read from the DEADHIVE profile that
   * raceProfile returns. Only the values differ from the warrior's builder: 80, 48 and 4 here
   * against 100, 40 and 8 there.
   */
  public static AttributeSupplier.Builder createAttributes() {
    return Monster.m_33035_()
        .m_22268_(Attributes.f_22276_, 80.0D).m_22268_(Attributes.f_22279_, 0.23099999999999998D)
        .m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22277_, 48.0D)
        .m_22268_(Attributes.f_22284_, 4.0D);
  }
}
