/*
 * Defines the southern hive prince. It reports the SOUTHERN_HIVE profile but builds its attributes
 * from fixed values rather than from that profile.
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
 * Southern Hive Prince — prince variant using the Southern Hive race profile.
 */
public class SouthernHivePrinceEntity extends HivePrinceEntity {

    public SouthernHivePrinceEntity(EntityType<? extends SouthernHivePrinceEntity> type, Level level) {
        // Construction and limbs come entirely from HivePrinceEntity.
        super(type, level);
    }

    @Override
    public RaceProfile raceProfile() {
        // Only the profile lookup changes; the attribute values below do not read it.
        return KenshiRace.SOUTHERN_HIVE.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from Monster.m_33035_() and overrides five attributes with literals, so editing
        // SOUTHERN_HIVE does not change them. Three values differ from the southern warrior's: 80
        // against 100, 48 against 40, and 4 against 8.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.23099999999999998)
                .m_22268_(Attributes.f_22281_, 1.0)    // almost no direct melee damage
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 4.0);
    }
}
