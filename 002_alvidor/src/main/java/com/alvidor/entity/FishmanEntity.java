/*
 * Fishman mob built on the shared Kenshi mob base with the FISHMAN race's default limbs and
 * profile; its attributes come from that profile through attributesFor, with a stronger unarmed
 * damage passed in.
 */
package com.alvidor.entity;

import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Fishman: a Kenshi mob with the Fishman race profile and a stronger
 * unarmed attack.
 */
public class FishmanEntity extends KenshiMobBase {

    /**
     * Passed to attributesFor below; HiveEntity and HumanEntity call the overload without this
     * value.
     */
    private static final double UNARMED_ATTACK_DAMAGE = 6;

    public FishmanEntity(EntityType<? extends FishmanEntity> type, Level level) {
        super(type, level, KenshiRace.FISHMAN.defaultLimbs());
    }

    @Override
    public RaceProfile raceProfile() {
        return KenshiRace.FISHMAN.profile();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.FISHMAN.profile(), UNARMED_ATTACK_DAMAGE);
    }
}
