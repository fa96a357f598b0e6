/*
 * Southern Hive prince that reports the SOUTHERN_HIVE race profile while keeping the
 * HivePrinceEntity behaviour.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class SouthernHivePrinceEntity extends HivePrinceEntity {
    public SouthernHivePrinceEntity(EntityType<? extends SouthernHivePrinceEntity> type, Level level) { super(type, level); }
    @Override public RaceProfile raceProfile() { return KenshiRace.SOUTHERN_HIVE.profile(); }
    public static AttributeSupplier.Builder createAttributes() {
        // These are fixed values on Monster's base builder, not attributesFor the race profile.
        // Against the southern warrior, the first is 80, not 100, the fourth is 48, not 40, and
        // the last is 4, not 8.
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 80.0).m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 4.0);
    }
}
