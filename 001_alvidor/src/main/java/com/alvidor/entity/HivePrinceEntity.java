/*
 * Hive prince variant of HiveEntity. It may use only the HIVE_ELITE equipment slots and is shown
 * with the hive prince profile while its race is plain hive. Its attributes are fixed values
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

public class HivePrinceEntity extends HiveEntity {
    public HivePrinceEntity(EntityType<? extends HivePrinceEntity> type, Level level) {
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
        return this.raceProfile() == KenshiRace.HIVE.profile() ? KenshiRace.HIVE_PRINCE.profile() : this.raceProfile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Compared with the warrior, it has 80 instead of 100 on f_22276_, 48 instead of 40 on
        // f_22277_ and 4 instead of 8 on f_22284_; the other values match.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 80.0).m_22268_(Attributes.f_22279_, 0.23099999999999998).m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 4.0);
    }
}
