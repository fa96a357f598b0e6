/*
 * Decides whether a player may start talking to a living entity. Knocked-out combat mobs never
 * talk. A KenshiMobBase refuses players who are not its owner, but always talks while captive; it
 * refuses while marching, in combat, engaged or hostile. Other mobs refuse when in combat mode or
 * holding a living target.
 */
package com.alvidor.entity.npc;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class TalkPolicy {

    private TalkPolicy() {}

    public static boolean canTalk(LivingEntity mob, Player player) {
        if (mob instanceof CombatMobEntity c && c.isKnockedOut()) return false;
        if (mob instanceof KenshiMobBase kmb) {
            UUID owner = kmb.getOwnerUUID().orElse(null);
            if (owner != null && !owner.equals(player.m_20148_())) return false;
            // The captive check sits before the marching, combat and disposition checks, so a
            // captive stays talkable even when those would refuse.
            if (kmb.clientCaptiveStage() >= 0) return true;
            if (kmb.marching) return false;
            if (kmb.isCombatMode() || kmb.isEngaged()) return false;
            if (DispositionResolver.resolve(kmb, player).isHostile()) return false;
            return true;
        }
        if (mob instanceof Mob m) {
            if (mob instanceof CombatMobEntity c && c.isCombatMode()) return false;
            LivingEntity target = m.m_5448_();
            if (target != null && target.m_6084_()) return false;
        }
        return true;
    }
}
