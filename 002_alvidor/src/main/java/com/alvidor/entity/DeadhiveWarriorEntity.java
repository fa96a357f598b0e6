/*
 * Builds the Deadhive warrior body on the hive warrior. It reports the DEADHIVE race profile but
 * sets its own attribute values instead of deriving them from that profile.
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
 * Deadhive variant of {@link HiveWarriorEntity}.
 */
public class DeadhiveWarriorEntity extends HiveWarriorEntity {
    public DeadhiveWarriorEntity(EntityType<? extends DeadhiveWarriorEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.DEADHIVE.profile(); }
    public static AttributeSupplier.Builder createAttributes() {
        // Follows the same five overrides as the prince, differing in three values: 100 against
        // 80, 40 against 48, and 8 against 4. Profile changes do not reach these values.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22277_, 40.0)
                .m_22268_(Attributes.f_22284_, 8.0);
    }
}
