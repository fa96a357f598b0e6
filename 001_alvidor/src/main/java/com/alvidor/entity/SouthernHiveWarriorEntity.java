/*
 * Defines the southern hive warrior. It reports the SOUTHERN_HIVE profile, while its attributes
 * come from a fixed builder rather than from that profile.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Southern Hive Warrior — warrior variant using the Southern Hive race profile.
 */
public class SouthernHiveWarriorEntity extends HiveWarriorEntity {

    public SouthernHiveWarriorEntity(EntityType<? extends SouthernHiveWarriorEntity> type, Level level) {
        // All construction is left to HiveWarriorEntity.
        super(type, level);
    }

    @Override
    public RaceProfile raceProfile() {
        // This profile does not feed createAttributes.
        return KenshiRace.SOUTHERN_HIVE.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Five literal overrides on Monster.m_33035_(); changes to the SOUTHERN_HIVE profile leave
        // them as they are. Compared with the southern prince, this builder has 100 instead of 80,
        // 40 instead of 48, and 8 instead of 4.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.23099999999999998)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 8.0);
    }
}
