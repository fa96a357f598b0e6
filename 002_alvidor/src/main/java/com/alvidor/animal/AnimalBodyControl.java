package com.alvidor.animal;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

/** Caps how far the body yaw may turn per tick. While the mob has a target, a species' combat turn rate may
 *  raise that cap. */
public class AnimalBodyControl extends BodyRotationControl {
    private final Mob mob;
    private final float maxTurn;

    public AnimalBodyControl(Mob mob, float maxTurnPerTick) {
        super(mob);
        this.mob = mob;
        this.maxTurn = maxTurnPerTick;
    }

    @Override
    public void m_8121_() {
        // Snapshot taken before super runs, so the cap limits only this tick's turn from the
        // pre-tick yaw.
        float before = mob.f_20883_;
        super.m_8121_();
        // Wrapped into -180..180, so going from 179 to -179 counts as a 2-degree turn, not 358.
        float delta = Mth.m_14177_(mob.f_20883_ - before);
        // In combat the species' combat turn rate applies if it is faster than the normal cap.
        float turn = (mob.m_5448_() != null && mob instanceof KenshiAnimalEntity ka)
                ? Math.max(maxTurn, ka.species().combatTurnPerTick()) : maxTurn;
        if (Math.abs(delta) > turn) {
            // Example: delta -40 with turn 10 leaves the yaw 10 below before.
            mob.f_20883_ = before + Math.signum(delta) * turn;
        }
    }
}
