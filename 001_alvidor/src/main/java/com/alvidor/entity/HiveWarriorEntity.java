/*
 * Hive warrior variant of HiveEntity. It may use only the HIVE_ELITE equipment slots and is shown
 * with the hive warrior profile while its race is plain hive. Its attributes are fixed values
 * rather than derived from the race profile.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class HiveWarriorEntity extends HiveEntity {
    public HiveWarriorEntity(EntityType<? extends HiveWarriorEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isEquipmentSlotAllowed(EquipmentSlot slot) {
        return KenshiRace.Slots.HIVE_ELITE.contains(slot);
    }

    @Override
    public RaceProfile displayProfile() {
        // If the race profile has been changed away from plain hive, that profile is shown
        // instead.
        return this.raceProfile() == KenshiRace.HIVE.profile() ? KenshiRace.HIVE_WARRIOR.profile() : this.raceProfile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Compared with the prince, it has 100 instead of 80 on f_22276_, 40 instead of 48 on
        // f_22277_ and 8 instead of 4 on f_22284_; the other values match.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.23099999999999998).m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22277_, 40.0).m_22268_(Attributes.f_22284_, 8.0);
    }
}
