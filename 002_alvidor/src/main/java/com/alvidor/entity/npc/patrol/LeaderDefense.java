/*
 * Calls in bodyguards when a faction leader is hurt. Nearby living, non-downed mobs of the same
 * faction, other leaders excluded, are set to target the attacker. A static map from leader UUID
 * to the UUIDs of guards already sent persists across calls, so repeated hits only top up the
 * roster instead of re-sending guards. Each call prunes dead or downed guards, recounts melee and
 * ranged slots, then scans a box around the leader until both caps are full.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.AABB;

/** 队长被打时叫护卫：身边同势力至多 3 近战+1 远程 以攻击者为目标冲上。 */
public final class LeaderDefense {
    private LeaderDefense() {}
    private static final int MAX_MELEE = 3, MAX_RANGED = 1;
    private static final double ASSIGN_RADIUS = 24.0;

    // leader uuid → 已派护卫 uuid 集
    private static final java.util.Map<java.util.UUID, java.util.Set<java.util.UUID>> DEFENDERS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** 命名队长判定。 */
    public static boolean isNamedLeader(KenshiMobBase m) {
        return m.mark().isLeader();
    }

    private static boolean isRanged(KenshiMobBase m) {
        return m.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    /** 队长刚被打：补足护卫··各设 attacker 为目标。 */
    public static void onLeaderHurt(ServerLevel level, KenshiMobBase leader, LivingEntity attacker) {
        // 维护已派护卫集（先剔死 / 已倒），容量按 近战3+远程1 封顶
        java.util.Set<java.util.UUID> ds = DEFENDERS.computeIfAbsent(leader.m_20148_(),
                k -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        // An id that no longer resolves to a KenshiMobBase in this level is removed as well, which
        // frees its slot.
        ds.removeIf(id -> { var e = level.m_8791_(id); return !(e instanceof KenshiMobBase k)
                || !k.m_6084_() || k.isDown(); });
        int mel = 0, ran = 0;
        for (java.util.UUID id : ds) {
            if (!(level.m_8791_(id) instanceof KenshiMobBase k)) continue;
            if (isRanged(k)) ran++; else mel++;
        }
        // Example: with 3 melee and 1 ranged guard registered, no scan runs; with 3 melee and 0
        // ranged, only a crossbow holder can still be added.
        if (mel >= MAX_MELEE && ran >= MAX_RANGED) return; // 护卫位已满
        // The search box is widened by 24 horizontally and only 8 vertically around the leader's
        // position.
        AABB box = new AABB(leader.m_20183_()).m_82377_(ASSIGN_RADIUS, 8, ASSIGN_RADIUS);
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && !e.isDown() && e != leader
                        && e.getFactionId() == leader.getFactionId() && !isNamedLeader(e))) {
            if (mel >= MAX_MELEE && ran >= MAX_RANGED) break;
            if (ds.contains(m.m_20148_())) continue; // 已是护卫
            if (isRanged(m)) { if (ran >= MAX_RANGED) continue; ran++; }
            else   { if (mel >= MAX_MELEE)  continue; mel++; }
            // Guards already in the set are skipped, so after a hit from a different attacker they
            // keep their earlier target.
            m.m_6710_(attacker);
            ds.add(m.m_20148_());
        }
    }
}
