package com.alvidor.animal;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Move control with a per-tick turn cap (raised to the species' combat turn rate
 * while fighting). When running, the speed is taken from the species' run speed
 * scaled by the movement-speed attribute multiplier:
 *   sqrt(runPerTick * mult / 2.2)
 * A turn wider than the cap is clamped and slows the stride.
 */
public class AnimalMoveControl extends MoveControl {
    private final float maxTurn;
    private static final double VANILLA_LAW = 2.2;

    public AnimalMoveControl(Mob mob, float maxTurnPerTick) {
        super(mob);
        this.maxTurn = maxTurnPerTick;
    }

    @Override
    public void m_8126_() {
        float before = this.f_24974_.m_146908_();
        // The yaw is captured before super runs, so the turn it made can be measured and capped.
        super.m_8126_();

        // Running (speed modifier >= 1.2): set the speed from the species' run speed.
        boolean fight = this.f_24974_.m_5448_() != null && this.f_24974_.m_5448_().m_6084_();
        if (this.f_24981_ == MoveControl.Operation.MOVE_TO
                && this.f_24978_ >= 1.2 && this.f_24974_ instanceof KenshiAnimalEntity animal) {
            AttributeInstance attr = this.f_24974_.m_21051_(Attributes.f_22279_);
            // A missing attribute or a base of 0 or less gives ratio 1.
            double ratio = attr == null || attr.m_22115_() <= 0
                    ? 1.0 : attr.m_22135_() / attr.m_22115_();
            // For example, runPerTick 0.55 and ratio 1 give sqrt(0.55 / 2.2) = 0.5.
            double speed = Math.sqrt(animal.species().runPerTick() * ratio / VANILLA_LAW);
            this.f_24974_.m_7910_((float) speed);
        }

        // While fighting, the cap is the larger of maxTurn and the species' combat turn rate.
        float turn = fight && this.f_24974_ instanceof KenshiAnimalEntity animal
                ? Math.max(this.maxTurn, animal.species().combatTurnPerTick()) : this.maxTurn;
        float want = Mth.m_14177_(this.f_24974_.m_146908_() - before);
        if (Math.abs(want) > turn) {
            this.f_24974_.m_146922_(before + Math.signum(want) * turn);
            // The body yaw is matched to the clamped head yaw.
            this.f_24974_.f_20883_ = this.f_24974_.m_146908_();
            // The further the wanted heading is past the cap, the more the stride slows.
            float off = Math.abs(want) - turn;
            // The stride is scaled by cos(excess), floored at 0.15. An excess of 60° gives 0.5;
            // about 81° or more hits the floor.
            float damp = Mth.m_14036_(Mth.m_14089_(Math.min(off, 89f) * 0.017453292F), 0.15f, 1f);
            this.f_24974_.m_21564_(this.f_24974_.f_20902_ * damp);
            this.f_24974_.m_7910_(this.f_24974_.m_6113_() * damp);
        }
    }
}
