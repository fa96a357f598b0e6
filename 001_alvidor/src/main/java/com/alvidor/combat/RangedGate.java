/*
 * Decides whether a mob may fire. It must hold a CrossbowItem in its m_21205_ stack, and its level
 * must not report m_5776_. A CombatMobEntity must also be conscious with a usable right arm, and a
 * KenshiMobBase must not be forced to holster.
 */
package com.alvidor.combat;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.CrossbowItem;

public final class RangedGate {

    private RangedGate() {}

    public static boolean canShoot(Mob shooter) {
        if (shooter.m_9236_().m_5776_()) return false;
        if (!(shooter.m_21205_().m_41720_() instanceof CrossbowItem)) return false;
        if (shooter instanceof CombatMobEntity cme) {
            if (cme.isKnockedOut()) return false;
            if (!cme.getLimbs().isUsable(LimbType.RIGHT_ARM)) return false;
        }
        if (shooter instanceof KenshiMobBase kmb && kmb.isForceHolster()) return false;
        return true;
    }
}
