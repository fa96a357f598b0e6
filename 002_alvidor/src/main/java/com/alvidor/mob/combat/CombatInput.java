package com.alvidor.mob.combat;

import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.CombatMobEntity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/** CombatInput — one entry point for combat commands (attack, guard, lower).
 *  Attacks go through the world's swing engine from SwingRegistry; guarding goes
 *  through the mob's own blocking state or BlockDefence. */
public final class CombatInput {

    private CombatInput() {}

    /** Start an attack in the given direction. null when the swing engine refused it. */
    @Nullable
    public static AttackMove attack(LivingEntity e, @Nullable LivingEntity target,
                                    AttackDir dir, float bonus) {
        return SwingRegistry.get(e.m_9236_()).start(e, target, bonus, dir);
    }

    /** Guard toward dir. Combat mobs already blocking turn their guard, otherwise they
     *  take the direction and start blocking; other entities go through BlockDefence. */
    public static void guard(LivingEntity e, @Nullable AttackDir dir) {
        if (e instanceof CombatMobEntity m) {
            // A blocking mob only turns its guard; otherwise the direction is set before blocking
            // starts, so the block opens facing dir.
            if (m.m_21254_()) BlockDefence.turnGuard(e, dir);
            else { m.setGuardDir(dir); m.setBlocking(true); }
            return;
        }
        // A non-negative held count means a block is already up, so only its direction changes.
        if (BlockDefence.blockHeld(e) >= 0) BlockDefence.turnGuard(e, dir);
        else BlockDefence.onBlockStart(e, dir);
    }

    /** Lower the guard. */
    public static void lower(LivingEntity e) {
        if (e instanceof CombatMobEntity m) {
            // Only a blocking mob is lowered. Combat mobs never reach BlockDefence here.
            if (m.m_21254_()) m.setBlocking(false);
            return;
        }
        BlockDefence.onBlockEnd(e);
    }
}
