/*
 * Skeleton subtype that swaps in the SCREAMER race profile for both raceProfile() and its static
 * attribute builder, while its limbs still come from the skeleton parent constructor.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public class ScreamerEntity extends SkeletonKenshiEntity {
    /**
     * super(type, level) seeds SKELETON.defaultLimbs(), not a SCREAMER set.
     */
    public ScreamerEntity(EntityType<? extends ScreamerEntity> type, Level level) { super(type, level); }
    // потомок скелета — свой профиль, не общий
    @Override public RaceProfile raceProfile() { return KenshiRace.SCREAMER.profile(); }
    /**
     * Static, so it hides rather than overrides SkeletonKenshiEntity.createAttributes; callers
     * must name ScreamerEntity to get SCREAMER stats.
     */
    public static AttributeSupplier.Builder createAttributes() { return attributesFor(KenshiRace.SCREAMER.profile()); }
}
