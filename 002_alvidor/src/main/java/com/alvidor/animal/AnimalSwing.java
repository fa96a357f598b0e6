/*
 * Runs one animal attack from start to end: start plays the clip, resets the strike and sets the
 * counter to 0. Each tick advances it and passes the clip fraction to the strike, until the
 * counter hits the clip length and returns to -1; start is ignored meanwhile.
 */
package com.alvidor.animal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

/** Runs one attack at a time for an animal. */
public final class AnimalSwing {
    private final AnimalStrike strike = new AnimalStrike();
    /**
     * -1 means idle, otherwise ticks since start.
     */
    private int striking = -1;

    static int ticks(net.minecraft.world.entity.Mob mob, AnimalSpecies s) {
        // attackTime is in seconds; 0.6 s gives 12 ticks.
        return Math.round(AnimalRig.get(s.rig).motion.attackTime * 20f);
    }

    public static boolean applies(net.minecraft.world.entity.Mob mob) {
        return mob instanceof PathfinderMob && mob instanceof KenshiAnimalEntity;
    }

    public boolean busy() { return striking >= 0; }

    public void start(net.minecraft.world.entity.Mob mob, boolean second) {
        if (busy() || !applies(mob)) return;
        ((KenshiAnimalEntity) mob).playAttack(mob, second);
        strike.begin();
        striking = 0;
    }

    public void tick(net.minecraft.world.entity.Mob mob) {
        if (striking < 0 || !applies(mob)) return;
        run((PathfinderMob & KenshiAnimalEntity) mob);
    }

    private <T extends PathfinderMob & KenshiAnimalEntity> void run(T mob) {
        // At least 1, so a zero-length clip never divides by zero; 12 ticks feed 1/12 up to 12/12.
        int len = Math.max(1, ticks(mob, mob.species()));
        striking++;
        strike.tick(mob, (float) striking / len);
        if (striking >= len) striking = -1;
    }
}
