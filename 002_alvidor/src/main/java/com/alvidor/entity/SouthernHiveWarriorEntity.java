/*
 * Southern Hive warrior that reports the SOUTHERN_HIVE race profile while keeping the
 * HiveWarriorEntity behaviour, with its own fixed set of attributes.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A Southern Hive warrior. */
public class SouthernHiveWarriorEntity extends HiveWarriorEntity {
    public SouthernHiveWarriorEntity(EntityType<? extends SouthernHiveWarriorEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.SOUTHERN_HIVE.profile(); }
    public static AttributeSupplier.Builder createAttributes() {
        // These five values are set on Monster's base builder and are not read from the race
        // profile, so changing the SOUTHERN_HIVE profile leaves this mob's 100, 0.33, 1.0, 40 and
        // 8 as they are.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22277_, 40.0).m_22268_(Attributes.f_22284_, 8.0);
    }
}
