package com.alvidor.entity;

import com.alvidor.combat.Woundedness;
import com.alvidor.squad.SquadOrder;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Follower/squad target acquisition.
 *
 * <ul>
 *   <li>{@link #acquire} — the squad-order-driven scan: attackers of recently hurt allies get
 *       priority, otherwise the best-scored enemy of the mob's team.</li>
 *   <li>{@link #acquireTeamless} — owned mobs without a team: timely defense of a squadmate if
 *       the {@code DEFEND_SQUADMATE} toggle is on, else opportunistic threat selection only where
 *       {@link com.alvidor.entity.npc.DispositionResolver#mayInitiateFightHere} allows it and
 *       only from {@link com.alvidor.entity.lod.SimIndex}'s near ring.</li>
 * </ul>
 *
 * Static util holding no mob state; the callers own the orchestration.
 */
final class MobTargeting {

    /** How recently an ally must have been attacked for its attacker to count as an
     * immediate-help target. 200 ticks = 10s. */
    private static final int HELP_RECENT_TICKS = 200;
    /** Max distance² at which an ally's attacker counts as an immediate-help target (40 blocks). */
    private static final double HELP_RANGE_SQ = 1600.0;

    private MobTargeting() {}

    /** Lower is better: low condition first, then nearer targets; each ally already attacking
     * the target adds a penalty of 3. */
    private static double score(LivingEntity e, KenshiMobBase mob, java.util.Map<LivingEntity, Integer> crowd) {
        // Worked example: condition 0.4, m_20270_ of 30 and two allies already on the target gives
        // 0.6 + 0.5 + 6.0 = 7.1. The crowd penalty outweighs small differences in condition and
        // m_20270_, which spreads allies across targets.
        return Woundedness.condition(e) * 1.5 + mob.m_20270_(e) / 60.0
                + crowd.getOrDefault(e, 0) * 3.0;
    }

    /** True if the ally was hurt recently and its attacker is within help range. */
    private static boolean helpIsTimely(KenshiMobBase mob, LivingEntity ally, LivingEntity attacker) {
        // Both bounds are inclusive. With f_19797_ at 1000 and m_21213_() at 850 the gap is 150,
        // which is within 200. An attacker whose m_20280_ is exactly 1600 (40²) still counts.
        return ally.f_19797_ - ally.m_21213_() <= HELP_RECENT_TICKS
                && mob.m_20280_(attacker) <= HELP_RANGE_SQ;
    }

    /**
     * Squad-order-driven acquisition. NONE and RETREAT never acquire a target. ALL takes the
     * nearest valid non-squadmate around. Every other mode first helps allies under recent
     * attack, then picks the best-scored enemy of the mob's team; mobs without a team fall
     * through to {@link #acquireTeamless}.
     */
    static void acquire(KenshiMobBase mob) {
        // Early returns here and below leave the current target unchanged. They never clear it.
        if (mob.f_19797_ < mob.aiFrozenUntil) return;
        // Recruits return true from requiresOwnerToTarget, so they never acquire anything while
        // unhired.
        if (mob.requiresOwnerToTarget() && mob.getOwnerUUID().isEmpty()) return;
        // Owned mobs only look for targets on their own when proactive targeting is enabled.
        if (mob.getOwnerUUID().isPresent() && !mob.isProactiveTargetingEnabled()) return;
        SquadOrder.AttackMode squadMode = mob.getSquadAttackMode();
        // The current target is left as is. These modes only stop new acquisition here.
        if (squadMode == SquadOrder.AttackMode.NONE || squadMode == SquadOrder.AttackMode.RETREAT) {
            return;
        }
        if (squadMode == SquadOrder.AttackMode.ALL) {
            // Null for unowned mobs. The owner and same-owner filters then reject nobody.
            java.util.UUID ownerUID = mob.getOwnerUUID().orElse(null);
            // The box grows by 30 on each horizontal side and by 8 vertically.
            net.minecraft.world.phys.AABB box = mob.m_20191_().m_82377_(30, 8, 30);
            java.util.List<LivingEntity> candidates = mob.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e.m_6084_()
                    && e != mob
                    && mob.m_6779_(e)
                    && !mob.isSquadMate(e)
                    // Knocked-out mobs are never picked, not even in ALL mode.
                    && !(e instanceof com.alvidor.entity.CombatMobEntity cm && cm.isKnockedOut())
                    // Never the owner, nor a mob belonging to the same owner.
                    && (!(e instanceof net.minecraft.world.entity.player.Player p)
                            || (ownerUID == null || !p.m_20148_().equals(ownerUID)))
                    && (!(e instanceof KenshiMobBase km)
                            || (ownerUID == null || !km.getOwnerUUID().map(ownerUID::equals).orElse(false)))
                    && mob.m_21574_().m_148306_(e)
                    && mob.acceptsTarget(e));
            // With no candidate the existing target is kept rather than set to null.
            if (!candidates.isEmpty()) {
                mob.m_6710_(candidates.stream()
                    .min(java.util.Comparator.comparingDouble(mob::m_20270_))
                    .orElse(null));
            }
            return;
        }
        // Team mobs: attackers of allies first, then the best-scored enemy nearby.
        int myTeam = mob.getTeamId();
        // Team id 0 means no team. acquireTeamless returns at once for unowned mobs, so teamless
        // wild mobs acquire nothing here.
        if (myTeam == 0) {
            acquireTeamless(mob);
            return;
        }
        KenshiTeamRegistry registry = KenshiTeamRegistry.get(mob.m_9236_());
        java.util.List<Mob> allies = registry.allies(myTeam, mob);
        // (1) Immediate help: the recent attacker of an ally.
        for (Mob ally : allies) {
            LivingEntity attacker = ally.m_21188_();
            if (attacker == null || !attacker.m_6084_()) continue;
            if (!mob.m_6779_(attacker) || !helpIsTimely(mob, ally, attacker)) continue;
            // The same checks are repeated in acquireTeamless. Keep both loops in step.
            if (mob.isFriendly(attacker) || mob.isSquadMate(attacker)) continue;
            // A knocked-out attacker is not a help target.
            if (attacker instanceof com.alvidor.entity.CombatMobEntity cm && cm.isKnockedOut()) continue;
            if (!mob.acceptsTarget(attacker)) continue;
            mob.m_6710_(attacker);
            return;
        }
        // (2) Best-scored team enemy within 60 blocks.
        List<Mob> enemies = registry.enemies(myTeam, mob.m_20182_(), 60.0);
        // An empty list keeps the current target untouched.
        if (enemies.isEmpty()) return;
        // Counts how many allies already target each entity; this feeds the crowd penalty in
        // score.
        java.util.Map<LivingEntity, Integer> attackerCount = new java.util.HashMap<>();
        for (Mob ally : allies) {
            LivingEntity target = ally.m_5448_();
            if (target != null) attackerCount.merge(target, 1, Integer::sum);
        }
        // If every enemy is filtered out, null is passed and the current target is cleared. This
        // differs from the empty-list return above.
        mob.m_6710_(enemies.stream()
            .filter(e -> !mob.isSquadMate(e)
                // Knocked-out enemies are skipped, as in the ALL branch above
                && !(e instanceof com.alvidor.entity.CombatMobEntity cm && cm.isKnockedOut())
                && mob.m_21574_().m_148306_(e)
                && mob.acceptsTarget(e))
            .min(java.util.Comparator.comparingDouble(
                    (LivingEntity e) -> score(e, mob, attackerCount)))
            .orElse(null));
    }

    /**
     * Owned mobs without a team. Two behaviors, in strict priority:
     * <ol>
     *   <li>DEFEND_SQUADMATE — help a squadmate that is being attacked right now.</li>
     *   <li>Opportunistic aggression — only where
     *       {@code DispositionResolver.mayInitiateFightHere} allows it and against targets
     *       {@code DispositionResolver.shouldAttack} approves. Candidates come from SimIndex's
     *       near ring only; knocked-out targets and squadmates are skipped.</li>
     * </ol>
     */
    static void acquireTeamless(KenshiMobBase mob) {
        // Only owned mobs continue, so this path never runs for wild mobs.
        if (mob.getOwnerUUID().isEmpty()) {
            return;
        }
        // m_8791_ lookups by UUID below need a ServerLevel. Other level types return with no
        // change.
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return;
        com.alvidor.squad.Squad squad = null;
        // squad stays null without a squad id or when the lookup finds nothing. Squadmate defense
        // and the crowd penalty are then both skipped.
        if (mob.getSquadId().isPresent()) {
            squad = com.alvidor.squad.PlayerSquadData.get(serverLevel).findSquad(
                mob.getOwnerUUID().get(), mob.getSquadId().get());
        }

        // 1) DEFEND_SQUADMATE toggle: timely help for a squadmate being attacked.
        if (squad != null && mob.ownerAiEnabled(com.alvidor.squad.SquadAiConfig.Toggle.DEFEND_SQUADMATE)) {
            // Members are tried in squad order, and the first qualifying attacker wins.
            for (java.util.UUID mid : squad.getMembers()) {
                if (mid.equals(mob.m_20148_())) continue;
                // Members that don't resolve to a KenshiMobBase in this level are skipped.
                if (!(serverLevel.m_8791_(mid) instanceof KenshiMobBase ally)) continue;
                LivingEntity attacker = ally.m_21188_();
                if (attacker == null || !attacker.m_6084_()) continue;
                if (!mob.m_6779_(attacker) || !helpIsTimely(mob, ally, attacker)) continue;
                if (mob.isFriendly(attacker) || mob.isSquadMate(attacker)) continue;
                if (attacker instanceof com.alvidor.entity.CombatMobEntity cm
                        && cm.isKnockedOut()) continue;
                if (!mob.acceptsTarget(attacker)) continue;
                mob.m_6710_(attacker);
                return;
            }
        }

        // 2) Opportunistic aggression — gate first, then candidates from SimIndex's near ring.
        if (!com.alvidor.entity.npc.DispositionResolver.mayInitiateFightHere(mob)) return;
        // 30-block aggro radius.
        final double rangeSq = 900.0;
        // Candidates are collected first and scored after the scan, so scoring sees the whole set.
        List<LivingEntity> candidates = new java.util.ArrayList<>();
        com.alvidor.entity.lod.SimIndex.forEachNear(mob,
                com.alvidor.entity.lod.SimIndex.ringFor(30.0),
                cand -> {
                    // Ring membership is not taken as being in range. Each candidate is still
                    // checked against rangeSq (30² = 900).
                    if (cand.m_6084_()
                            && mob.m_20280_(cand) <= rangeSq
                            && com.alvidor.entity.npc.DispositionResolver.shouldAttack(mob, cand)
                            && !mob.isSquadMate(cand)
                            && !cand.isKnockedOut()
                            && mob.m_21574_().m_148306_(cand)
                            && mob.acceptsTarget(cand)) {
                        candidates.add(cand);
                    }
                    return true;
                });
        // No candidate keeps the current target.
        if (candidates.isEmpty()) return;
        // Score candidates, penalising targets that squadmates already attack.
        java.util.Map<LivingEntity, Integer> squadCount = new java.util.HashMap<>();
        // Without a squad the map stays empty, so scoring uses only condition and m_20270_.
        if (squad != null) {
            for (java.util.UUID mid : squad.getMembers()) {
                if (mid.equals(mob.m_20148_())) continue;
                if (!(serverLevel.m_8791_(mid) instanceof KenshiMobBase ally)) continue;
                LivingEntity target = ally.m_5448_();
                if (target != null) squadCount.merge(target, 1, Integer::sum);
            }
        }
        mob.m_6710_(candidates.stream()
            .min(java.util.Comparator.comparingDouble(
                (LivingEntity e) -> score(e, mob, squadCount)))
            .orElse(null));
    }
}
