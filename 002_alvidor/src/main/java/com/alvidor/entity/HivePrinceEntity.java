/*
 * Hive Prince: a HiveEntity, so it keeps HIVE's limbs and race profile, that swaps in the
 * HIVE_PRINCE profile only for display and sets fixed attributes rather than deriving them from a
 * profile.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class HivePrinceEntity extends HiveEntity {
    public HivePrinceEntity(EntityType<? extends HivePrinceEntity> type, Level level) {
        super(type, level);
    }

    /** Shown as a Hive Prince while the underlying race profile is plain
     * Hive; any other profile is shown as is. */
    @Override
    public RaceProfile displayProfile() {
        // Reference comparison: only the exact object HIVE.profile() returns is swapped.
        return raceProfile() == KenshiRace.HIVE.profile()
                ? KenshiRace.HIVE_PRINCE.profile() : raceProfile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster defaults and sets five attributes to fixed numbers.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 1)
                .m_22268_(Attributes.f_22277_, 48)
                .m_22268_(Attributes.f_22284_, 4);
    }
}
