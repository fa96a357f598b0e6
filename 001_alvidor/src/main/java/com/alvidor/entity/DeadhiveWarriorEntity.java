/*
 * Deadhive warrior that keeps HiveWarriorEntity behaviour, reports the DEADHIVE race profile, and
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

/** Deadhive warrior; stats differ, behaviour stays from HiveWarrior. */
public class DeadhiveWarriorEntity extends HiveWarriorEntity {
  public DeadhiveWarriorEntity(EntityType<? extends DeadhiveWarriorEntity> type, Level level) { super(type, level); }
  @Override public RaceProfile raceProfile() { return KenshiRace.DEADHIVE.profile(); }

  /**
   * These literals are used directly and not drawn from the DEADHIVE profile. They are the same
   * five attributes set for the prince, with different numbers.
   */
  public static AttributeSupplier.Builder createAttributes() {
    return Monster.m_33035_()
        .m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22279_, 0.23099999999999998D)
        .m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22277_, 40.0D)
        .m_22268_(Attributes.f_22284_, 8.0D);
  }
}
