package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.guard.CityAlarm;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.territory.SettlementThreatDirector;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/** Sends idle settlement workers and citizens at the nearest live threat registered for their
 *  settlement, and releases them once the threat, the siege or the leash is gone. */
public final class SettlementDefenseMind {

    /**
     * Any mob whose taskPriority equals 45 is treated as defending and goes through the release
     * branch below.
     */
    private static final int SETTLEMENT_DEFENSE = 45;   // task priority claimed while defending

    private SettlementDefenseMind() {}

    public static void tick(KenshiMobBase mob) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        if (CityAlarm.armedStep(mob, sl)) return;   // the city alarm handled this tick
        if (mob.taskPriority == SETTLEMENT_DEFENSE) {
            String key = settlementKeyOf(mob, sl);
            SettlementThreatDirector.Snapshot snap = key == null ? null : SettlementThreatDirector.get(key);
            // Release when the target is no longer a listed threat, the siege is over or we left the leash
            boolean threatGone = snap != null && mob.m_5448_() instanceof KenshiMobBase t
                && !snap.threats().contains(t);
            // snap is also null when the mob no longer has a settlement key, which releases it.
            if (mob.m_5448_() == null || snap == null || outsideLeash(mob, snap) || threatGone) {
                mob.m_6710_(null);
                mob.releaseTask();
            }
            return;
        }
        if (mob.isDown() || mob.isCrawling() || mob.isKnockedOut() || mob.m_5448_() != null) return;
        // Pending warn/arrest jobs take precedence
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return;
        String key = settlementKeyOf(mob, sl);
        if (key == null) return;
        UUID ownerUuid = mob.getOwnerUUID().orElse(null);
        // Owners can switch settlement defence off for their workers
        if (ownerUuid != null && !SquadAiConfig.get(sl).get(ownerUuid, SquadAiConfig.Toggle.WORKERS_DEFEND_SETTLEMENT))
            return;
        SettlementThreatDirector.Snapshot snap = SettlementThreatDirector.get(key);
        if (snap == null || !snap.needsHelp()) return;           // no threat, or no help needed
        KenshiMobBase nearest = nearestAlive(mob, snap.threats());
        // The target is set only if the task claim succeeds.
        if (nearest != null && mob.claimTask(SETTLEMENT_DEFENSE))
            mob.m_6710_(nearest);
    }

    /** Settlement key: "settlement:&lt;owner&gt;" for owned city workers, the guard home for citizens, else null. */
    @Nullable private static String settlementKeyOf(KenshiMobBase mob, ServerLevel sl) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        // An owned mob that is not a city worker gets no key, even if it is a citizen.
        if (owner != null) return SquadAiConfig.isCityWorker(mob, sl) ? "settlement:" + owner : null;
        if (mob.isCitizen()) {
            String home = mob.brain().guardHome();
            return home.isEmpty() ? null : home;
        }
        return null;
    }

    private static boolean outsideLeash(KenshiMobBase mob, SettlementThreatDirector.Snapshot snap) {
        // The leash is widened to double before squaring. For leash 40 the limit is 1600, compared
        // against horizontal distance since the mob's own Y is used.
        double leashSq = (double) snap.leash() * snap.leash();
        return mob.m_20275_(snap.cx() + 0.5, mob.m_20186_(), snap.cz() + 0.5) > leashSq;
    }

    /** Nearest living threat, or null. */
    @Nullable private static KenshiMobBase nearestAlive(KenshiMobBase mob, List<KenshiMobBase> threats) {
        KenshiMobBase best = null; double bestD = Double.MAX_VALUE;
        for (KenshiMobBase t : threats) {
            if (!t.m_6084_()) continue;
            // Squared distance is enough for ranking. Dead threats are skipped, and an all-dead
            // list gives null.
            double d = mob.m_20280_(t);
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }
}
