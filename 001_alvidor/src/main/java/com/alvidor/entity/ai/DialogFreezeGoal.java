/*
 * Stops a mob from moving while it is in a dialog and not down. It claims the move and look flags
 * so that other goals yield, and each tick it turns the head toward the nearest player within 8
 * blocks.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Holds a pawn in place while it's in a dialog, facing the nearest player. */
public class DialogFreezeGoal extends Goal {

    private final KenshiMobBase mob;

    public DialogFreezeGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return mob.isInDialog() && !mob.isDown();
    }

    @Override
    public boolean m_8045_() {
        // Re-checks the start condition, so the goal ends once the dialog closes or the mob goes
        // down.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_26573_();
        mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        Player p = mob.m_9236_().m_45930_(mob, 8.0);
        // With no player in range, the look target stays unchanged.
        if (p != null) mob.m_21563_().m_24960_(p, 30.0f, 30.0f);
    }
}
