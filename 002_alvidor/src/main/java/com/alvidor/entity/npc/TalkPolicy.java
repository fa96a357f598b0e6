/*
 * Decides whether a player may open a conversation with a living entity. Checks run in order and
 * the first refusal returns false: Kenshi mobs pass ownership, captive, faction-speech, combat and
 * disposition checks; other mobs refuse only in combat mode or while holding a living target;
 * anything else may always talk.
 */
package com.alvidor.entity.npc;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.pet.PetEntity;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class TalkPolicy {
    private TalkPolicy() {}

    public static boolean canTalk(LivingEntity mob, Player player) {
        if (mob instanceof CombatMobEntity cm && cm.isKnockedOut()) return false;
        if (mob instanceof PetEntity && mob.m_20159_()) return false;
        // Ownership comes first: an owned body talks only to its owner.
        if (mob instanceof KenshiMobBase kmb) {
            UUID owner = kmb.getOwnerUUID().orElse(null);
            if (owner != null && !owner.equals(player.m_20148_())) return false;
            // Captives can always be addressed.
            if (kmb.clientCaptiveStage() >= 0) return true;
            // Reached only when the body is not a captive, so captives skip the faction speech
            // rule.
            if (owner == null && !FactionDoctrine.speaks(kmb.getFactionId())) return false;
            // Owned bodies in a patrol group don't talk.
            if (kmb.brain().patrolGroupId() != 0 && kmb.getOwnerUUID().isPresent()) return false;
            if (kmb.isCombatMode() || kmb.isEngaged()) return false;
            if (DispositionResolver.resolve(kmb, player).isHostile()) return false;
        } else if (mob instanceof Mob mobEntity) {
            if (mob instanceof CombatMobEntity cm && cm.isCombatMode()) return false;
            LivingEntity tgt = mobEntity.m_5448_();
            // A mob still targeting a living entity counts as busy and will not talk.
            if (tgt != null && tgt.m_6084_()) return false;
        }
        return true;
    }
}
