/*
 * Hive Warrior: like the Hive Prince, a HiveEntity that shows the HIVE_WARRIOR profile in place of
 * plain HIVE and carries fixed attributes on top of the Monster defaults.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class HiveWarriorEntity extends HiveEntity {
    public HiveWarriorEntity(EntityType<? extends HiveWarriorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public RaceProfile displayProfile() {
        // Compared by reference; any other profile object is returned unchanged.
        return raceProfile() == KenshiRace.HIVE.profile()
                ? KenshiRace.HIVE_WARRIOR.profile() : raceProfile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Same five attributes as HivePrinceEntity, with 100, 40 and 8 where it uses 80, 48 and 4.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 1)
                .m_22268_(Attributes.f_22277_, 40)
                .m_22268_(Attributes.f_22284_, 8);
    }
}
