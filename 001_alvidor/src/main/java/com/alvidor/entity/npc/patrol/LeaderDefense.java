package com.alvidor.entity.npc.patrol;

import com.alvidor.entity.KenshiMobBase;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.phys.AABB;

/**
 * Leader defense: when a named leader (name starting with ★ or ♛) is hit, nearby
 * same-faction members who are not themselves named leaders
 * (<b>max 3 melee + 1 ranged</b>) are set to attack the attacker.
 *
 * <p>Pure static, server-only.
 */
public final class LeaderDefense {

    private LeaderDefense() {}

    private static final int MAX_MELEE  = 3;
    private static final int MAX_RANGED = 1;
    private static final double ASSIGN_RADIUS = 24.0;

    /** Per-leader defender set (leader uuid -> defender uuids). */
    private static final Map<UUID, Set<UUID>> DEFENDERS = new ConcurrentHashMap<>();

    /** A named leader: the display name starts with ★ or ♛. */
    public static boolean isNamedLeader(KenshiMobBase mob) {
        String n = mob.m_7755_().getString();
        return n.startsWith("★") || n.startsWith("♛");
    }

    private static boolean isRanged(KenshiMobBase m) {
        return m.m_21205_().m_41720_() instanceof CrossbowItem;
    }

    /**
     * Called when a named leader is hit: top up his defender squad
     * (melee≤3, ranged≤1), retargeting each onto the attacker. Already-
     * assigned defenders and the full caps are respected.
     */
    public static void onLeaderHurt(ServerLevel level, KenshiMobBase leader,
                                    LivingEntity attacker) {
        Set<UUID> defenders = DEFENDERS.computeIfAbsent(leader.m_20148_(),
            k -> ConcurrentHashMap.newKeySet());
        // Drop dead/gone defenders, count current roles.
        defenders.removeIf(id -> {
            Entity e = level.m_8791_(id);
            return !(e instanceof KenshiMobBase d) || !d.m_6084_() || d.isDown();
        });
        int melee = 0, ranged = 0;
        for (UUID id : defenders) {
            if (level.m_8791_(id) instanceof KenshiMobBase m) {
                if (isRanged(m)) ranged++; else melee++;
            }
        }
        if (melee >= MAX_MELEE && ranged >= MAX_RANGED) return; // squad full, nothing to add

        // Assign nearby same-faction members (not the leader, not other named leaders).
        AABB box = new AABB(leader.m_20183_()).m_82377_(ASSIGN_RADIUS, 8, ASSIGN_RADIUS);
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && !e.isDown() && e != leader
                        && e.getFactionId() == leader.getFactionId()
                        && !isNamedLeader(e))) {
            if (melee >= MAX_MELEE && ranged >= MAX_RANGED) break;
            if (defenders.contains(m.m_20148_())) continue;
            boolean r = isRanged(m);
            if (r) {
                if (ranged >= MAX_RANGED) continue;
                ranged++;
            } else {
                if (melee >= MAX_MELEE) continue;
                melee++;
            }
            m.m_6710_(attacker); // retarget onto the aggressor
            defenders.add(m.m_20148_());
        }
    }
}
