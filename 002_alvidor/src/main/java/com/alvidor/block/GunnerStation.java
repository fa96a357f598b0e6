package com.alvidor.block;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Una estación de arma montada que tripula un artillero sentado.
 */
public interface GunnerStation {

    /**
     * El punto donde se coloca al artillero.
     *
     * @param power potencia actual de la estación
     */
    Vec3 standPoint(float power);

    /** Asocia la silla de ESTA estación. */
    void attachSeat(StationSeatEntity seat);

    /** El artillero actual, o null si no hay. */
    @Nullable
    LivingEntity gunner(Level level);

    /**
     * Derived from gunner(level), so implementations only need to override gunner for both to
     * agree.
     */
    default boolean hasGunner(Level level) {
        return gunner(level) != null;
    }

    /** Puntos de agarre del arma; default null = sin override. */
    @Nullable
    default Vec3[] grips() { return null; }
}
