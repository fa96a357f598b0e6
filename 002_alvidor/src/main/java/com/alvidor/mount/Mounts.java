package com.alvidor.mount;

import com.alvidor.animal.AnimalKeep;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimalEntity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** Helpers for telling mounts apart from other vehicles. */
public final class Mounts {

    private Mounts() {}

    @Nullable
    public static Entity mountOf(Entity rider) {
        Entity mount = rider.m_20202_();
        return mount != null && isMount(mount) ? mount : null;
    }

    public static boolean mounted(Entity rider) {
        return mountOf(rider) != null;
    }

    /**
     * Every AbstractHorse counts whether saddled or not; other animals also need a keep.
     */
    public static boolean isMount(Entity mount) {
        if (mount instanceof AbstractHorse) {
            return true;
        }
        // Other animals count only when saddled; the client reads a synced view.
        if (mount instanceof KenshiAnimalEntity animal && animal.keep() != null) {
            // The server reads the keep directly. On the client a null synced view means not a
            // mount.
            if (!mount.m_9236_().m_5776_()) return animal.keep().saddled();
            AnimalKeep.ClientView keep = animal.body().clientKeep();
            return keep != null && keep.saddled();
        }
        return false;
    }

    /** Height of the saddle top above the mount's feet. */
    public static double saddleTop(Entity mount) {
        if (mount instanceof AbstractHorse horse) return HorseRiding.saddleTop(horse);
        if (mount instanceof KenshiAnimalEntity animal) {
            // At scale 1.0, a Garru is 35/16 ≈ 2.19 blocks and other species 24/16 = 1.5.
            return saddlePx(animal.species()) / 16.0 * animal.worldScale();
        }
        // Other vehicles use three quarters of m_20206_.
        return mount.m_20206_() * 0.75;
    }

    /** Back half-width in pixels, scaled to the mount, plus 0.5. */
    public static float backHalfPx(Entity mount) {
        // A horse at scale 1.0 gives 5.5.
        if (mount instanceof AbstractHorse horse) return 5.0f * HorseRiding.modelScale(horse) + 0.5f;
        if (mount instanceof KenshiAnimalEntity animal) {
            return backPx(animal.species()) * animal.worldScale() + 0.5f;
        }
        // Other vehicles get a flat 5, without the 0.5 margin.
        return 5.0f;
    }

    private static float saddlePx(AnimalSpecies s) {
        return s == AnimalSpecies.GARRU ? 35f : 24f;
    }

    private static float backPx(AnimalSpecies s) {
        return s == AnimalSpecies.GARRU ? 7f : 5f;
    }

    /** Horizontal speed in m/s over the last tick. */
    public static double speed(Entity mount) {
        double dx = mount.m_20185_() - mount.f_19854_;
        double dz = mount.m_20189_() - mount.f_19856_;
        // Horizontal displacement per tick times 20; 0.5 blocks per tick is 10 m/s. Vertical
        // movement is ignored.
        return Math.sqrt(dx * dx + dz * dz) * 20.0;
    }
}
