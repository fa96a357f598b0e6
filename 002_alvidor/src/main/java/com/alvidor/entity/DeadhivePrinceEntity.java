/*
 * Builds the Deadhive prince body on the hive prince. Its race profile is DEADHIVE, but its
 * attributes are fixed numbers rather than values derived from that profile.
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
 * Deadhive variant of {@link HivePrinceEntity}.
 */
public class DeadhivePrinceEntity extends HivePrinceEntity {
    public DeadhivePrinceEntity(EntityType<? extends DeadhivePrinceEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.DEADHIVE.profile(); }
    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the Monster defaults and overrides five attributes with literal values.
        // Editing the DEADHIVE profile leaves these numbers unchanged, so they must be kept in
        // step by hand.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 4.0);
    }
}
