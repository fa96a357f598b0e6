package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.SettlementThreatDirector;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * Settlement defence: a subordinate (owned city worker or citizen) whose settlement reports that
 * it needs help claims the settlement task and targets the nearest live threat. The claim is
 * released once the target is gone, no longer a listed threat, or the mob leaves the leash.
 *
 * <p>Keyed off a {@code settlement:<uuid>} key (workers, by owner) or the citizen's guard-home key.
 */
public final class SettlementDefenseMind {
    private SettlementDefenseMind() {}

    public static void tick(KenshiMobBase mob) {
        // Only a server level carries settlement snapshots; on the client this returns at once.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;

        // Already on the settlement claim — only drop it if the fight is over / out of the leash.
        if (mob.taskPriority == 45) {
            String key = settlementKeyOf(mob, sl);
            SettlementThreatDirector.Snapshot snap = key == null ? null : SettlementThreatDirector.get(key);
            // Only a KenshiMobBase target can count as gone by this test; another kind of target
            // keeps the claim until it is cleared or the leash check fails.
            boolean threatGone = snap != null && mob.m_5448_() instanceof KenshiMobBase t
                    && !snap.threats().contains(t);
            if (mob.m_5448_() == null || snap == null || outsideLeash(mob, snap) || threatGone) {
                mob.m_6710_(null);
                mob.releaseTask();
            }
            // A mob on the claim never looks for a new threat in the same tick.
            return;
        }
        // The claim-release branch above runs before this, so a downed mob still drops a finished
        // claim.
        if (mob.isDown() || mob.isCrawling() || mob.isKnockedOut()) return;
        if (mob.m_5448_() != null) return;                  // busy with a personal fight
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return; // working a warn/arrest

        String key = settlementKeyOf(mob, sl);
        if (key == null) return;
        // Owned workers are gated by the owner's toggle; citizens always defend their own zone.
        UUID ownerUuid = mob.getOwnerUUID().orElse(null);
        // Citizens have no owner, so they skip the toggle.
        if (ownerUuid != null && !SquadAiConfig.get(sl).get(ownerUuid, SquadAiConfig.Toggle.WORKERS_DEFEND_SETTLEMENT)) return;

        SettlementThreatDirector.Snapshot snap = SettlementThreatDirector.get(key);
        if (snap == null || !snap.needsHelp()) return;

        KenshiMobBase nearest = nearestAlive(mob, snap.threats());
        // The target is set only when the claim succeeds, so a defender never fights without
        // holding priority 45.
        if (nearest != null && mob.claimTask(45)) {
            mob.m_6710_(nearest);
        }
    }

    /** Settlement key for a subordinate: {@code settlement:<owner>} for city workers, the
     *  guard-home key for a citizen. Null = neither, or a citizen with no home (yet). */
    @Nullable
    private static String settlementKeyOf(KenshiMobBase mob, ServerLevel sl) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner != null) {
            // The owner check comes first: an owned mob that is not a city worker gets no key,
            // even if it is also a citizen.
            return SquadAiConfig.isCityWorker(mob, sl) ? "settlement:" + owner : null;
        }
        if (mob.isCitizen()) {
            String home = mob.brain().guardHome();
            return home.isEmpty() ? null : home;
        }
        return null;
    }

    private static boolean outsideLeash(KenshiMobBase mob, SettlementThreatDirector.Snapshot snap) {
        // Squared as a double. For example, a leash of 32 gives 1024.
        double leashSq = (double) snap.leash() * snap.leash();
        // Uses the mob's own Y, so only horizontal distance to the block centre counts.
        return mob.m_20275_(snap.cx() + 0.5, mob.m_20186_(), snap.cz() + 0.5) > leashSq;
    }

    @Nullable
    private static KenshiMobBase nearestAlive(KenshiMobBase mob, List<KenshiMobBase> threats) {
        KenshiMobBase best = null;
        // An empty list or all-dead threats return null. On equal distances the first listed wins.
        double bestD = Double.MAX_VALUE;
        for (KenshiMobBase t : threats) {
            if (!t.m_6084_()) continue;
            double d = mob.m_20280_(t);
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }
}
