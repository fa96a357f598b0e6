package com.alvidor.combat;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.entity.Mob;

/**
 * Whether a mob may fire its crossbow right now.
 */
public final class RangedGate {
    private RangedGate() {}

    public static boolean canShoot(Mob attacker) {
        if (attacker.m_9236_().m_5776_()) return false;
        if (!(attacker.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem)) return false;
        // The knockout and arm checks apply only to combat mobs. Other mobs skip them.
        if (attacker instanceof CombatMobEntity cm) {
            if (cm.isKnockedOut()) return false;
            // The main arm must be able to hold the weapon.
            if (!com.alvidor.combat.limb.WeaponArm.canHoldMain(attacker)) return false;
        }
        if (attacker instanceof KenshiMobBase kmm && kmm.isForceHolster()) return false;
        // Pets must also have a shot ready.
        if (attacker instanceof com.alvidor.pet.PetEntity pet && !pet.shotReady()) return false;
        // No bolts, no shot.
        if (!BoltSupply.has(attacker)) return false;
        return true;
    }
}
