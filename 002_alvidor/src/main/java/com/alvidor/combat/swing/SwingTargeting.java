package com.alvidor.combat.swing;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Which combat actors count as the same side for melee.
 *
 * <p>Each entity gets a short string key; two entities with the same key are on the same side.
 */
public final class SwingTargeting {
    private static final String VANILLA = "V";

    private SwingTargeting() {}

    public static final String NO_SIDE = "-";

    /**
     * Checks run in order, so a mob that attacks everything is its own side even when owned or in
     * a team. Letter prefixes keep ids of different kinds from matching.
     */
    public static String sideKey(Entity e) {
        if (e instanceof Player p) return "P" + p.m_20148_();
        if (e instanceof KenshiMobBase mob) {
            // Mobs that attack everything are a side of their own.
            if (mob.getFactionId().attacksEverything()) return "M" + mob.m_19879_();
            // An owned mob sides with its owner.
            var masterId = mob.getOwnerUUID();
            // This is the same "P" key its owning player gets, so mob and owner are one side.
            if (masterId.isPresent()) return "P" + masterId.get();
            // Team id 0 means no team.
            if (mob.getTeamId() != 0) return "T" + mob.getTeamId();
            if (mob.getFactionId() == FactionId.NONE) {
                long groupId = mob.brain().patrolGroupId();
                // Patrol group 0 means no group.
                if (groupId != 0) return "G" + groupId;
                if (mob.raceProfile().isFeral()) {
                    // Feral mobs without a group side with their own race.
                    return "R" + KenshiCharacter.raceKindOf(mob);
                }
                // A factionless mob with no group and no race side stands alone.
                return "N" + mob.m_19879_();
            }
            return "F" + mob.getFactionId().name();
        }
        // Every other entity shares this key, so any two of them count as the same side.
        return VANILLA;
    }

    public static boolean sameSide(Entity a, Entity b) {
        return sideKey(a).equals(sideKey(b));
    }

    /** Server ray: the nearest living entity along the attacker's view vector. */
    @Nullable
    public static LivingEntity rayPick(LivingEntity attacker, double reach) {
        Vec3 eye = attacker.m_146892_();
        Vec3 to = eye.m_82549_(attacker.m_20154_().m_82490_(reach));
        // Broad search box: the attacker's box stretched along the view by reach and grown by 1.
        AABB box = attacker.m_20191_().m_82369_(attacker.m_20154_().m_82490_(reach)).m_82400_(1.0);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : attacker.m_9236_().m_6249_(attacker, box,
                candidate -> candidate instanceof LivingEntity le && le.m_6084_()
                        && candidate.m_6087_())) {
            // Boxes are grown by 0.3 so a near miss along the ray still counts.
            AABB hit = e.m_20191_().m_82400_(0.3);
            Optional<Vec3> clip = hit.m_82390_(eye) ? Optional.of(eye) : hit.m_82371_(eye, to);
            if (clip.isEmpty()) continue;
            double d = eye.m_82557_(clip.get());
            // The strict comparison keeps the first candidate found on a tie.
            if (d < bestDist) {
                bestDist = d;
                best = (LivingEntity) e;
            }
        }
        return best;
    }
}
