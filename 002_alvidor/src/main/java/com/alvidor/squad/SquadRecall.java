package com.alvidor.squad;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.Cadence;
import com.alvidor.util.LoadedChunks;
import com.alvidor.world.ChunkLeases;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;

/**
 * Recall of sortie squad members that strayed from their owner. For each fit
 * online owner, members of unfolded, non-campaign Sortie squads in FOLLOW mode
 * are handled in two ways:
 *  - LOADED in the owner's level → moved next to the owner when too far away
 *    and not busy, at most once per {@link #GAP} ticks.
 *  - NOT LOADED → if the last known position is in the owner's level and its
 *    chunk is not loaded, the chunk is leased so the body can load, at most
 *    {@link #PROBES_PER_PASS} per pass and once per {@link #PROBE_GAP} ticks per member.
 */
public final class SquadRecall {
    private SquadRecall() {}

    /** Horizontal distance past which a member is always recalled. */
    static final double FAR = 56.0;
    /** Horizontal distance past which a member standing in a non-ticking position is recalled. */
    static final double FROZEN_FAR = 12.0;
    /** Minimum ticks before moving the same member again. */
    static final long GAP = 100L;
    /** Minimum ticks before probing the same unloaded member again. */
    static final long PROBE_GAP = 400L;
    /** Chunk probes per recall pass. */
    static final int PROBES_PER_PASS = 6;

    /**
     * Static and server-wide, keyed by member id. Entries live until prune or clear removes them.
     */
    private static final java.util.Map<java.util.UUID, Long> lastMove = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Long> lastProbe = new java.util.HashMap<>();

    /** Last known {@code {packedBlockPos, dimHash}} per sortie member, captured
     *  while the body is loaded. */
    private static final java.util.Map<java.util.UUID, long[]> lastSeen = new java.util.HashMap<>();

    /** Server-wide recall pass, called from the overworld tick. */
    public static void tick(ServerLevel overworld) {
        MinecraftServer server = overworld.m_7654_();
        PlayerSquadData psd = PlayerSquadData.get(overworld);
        long now = overworld.m_46467_();
        // One probe budget is shared by all owners in the pass, so owners listed early can use it
        // all up.
        int probes = 0;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (!ownerFit(sp)) continue;
            ServerLevel lvl = sp.m_284548_();
            for (Squad squad : psd.getSquads(sp.m_20148_())) {
                // Only unfolded sortie squads that are not on campaign.
                if (squad.isFolded() || squad.onCampaign()
                        || squad.getCategory() != Squad.Category.SORTIE) continue;
                // Only FOLLOW-mode squads are recalled.
                if (squad.getOrder().getMovementMode() != SquadOrder.MovementMode.FOLLOW) continue;
                int slot = 0;
                for (java.util.UUID id : squad.getMembers()) {
                    // Counted before any skip, so a dead or unloaded member does not shift the
                    // others' positions. Slots start at 1.
                    slot++; // stable per member — its ring slot around the owner
                    Entity e = lvl.m_8791_(id);
                    if (e instanceof KenshiMobBase mob) {
                        if (!mob.m_6084_()) continue;
                        // Refreshed for every living loaded member, even when it is not moved. The
                        // dimension is kept as the hash of its key so it fits in a long array.
                        lastSeen.put(id, new long[]{
                                mob.m_20183_().m_121878_(),
                                lvl.m_46472_().m_135782_().hashCode()});
                        if (needs(lvl, sp, mob) && free(lvl, mob)
                                && now - lastMove.getOrDefault(id, -GAP) >= GAP) {
                            bring(lvl, sp, mob, slot);
                            lastMove.put(id, now);
                        }
                    } else if (e == null && probes < PROBES_PER_PASS
                            && now - lastProbe.getOrDefault(id, -PROBE_GAP) >= PROBE_GAP) {
                        // Body not loaded here: lease the chunk it was last seen in.
                        long[] seen = lastSeen.get(id);
                        // Used when nothing is cached, such as for a member that was never seen
                        // loaded since clear().
                        if (seen == null) seen = vaultSeen(overworld, id, lvl);
                        // Skipping here stamps no lastProbe, so the member is tried again on the
                        // next pass.
                        if (seen == null
                                || seen[1] != lvl.m_46472_().m_135782_().hashCode()) continue;
                        ChunkPos cp = new ChunkPos(BlockPos.m_122022_(seen[0]));
                        // A loaded chunk uses no budget and stamps no probe time; the body may
                        // still appear there later.
                        if (LoadedChunks.chunk(lvl, cp.f_45578_, cp.f_45579_)) {
                            // Chunk already loaded: nothing to probe.
                        } else {
                            ChunkLeases.leaseUnobserved(lvl, ChunkLeases.Kind.RECALL_PROBE, cp, 0);
                            lastProbe.put(id, now);
                            probes++;
                        }
                    }
                }
            }
        }
        if (Cadence.due(now, 20, 6000)) prune(psd);
    }

    /** Owner can receive recalled members this tick: alive, not spectating or
     *  gliding, not imprisoned, in limbo or captive, steady and not falling. */
    private static boolean ownerFit(ServerPlayer sp) {
        if (!sp.m_6084_() || sp.m_5833_() || sp.m_21255_()) return false;
        if (com.alvidor.block.cage.CageBlockEntity.isImprisoned(sp)) return false;
        if (com.alvidor.limbo.RaceLimbo.isIn(sp)) return false;
        if (com.alvidor.captivity.CaptiveBook.get(sp.m_284548_()).of(sp.m_20148_()) != null) return false;
        // The owner, or the vehicle being ridden, must be on the ground or in water.
        Entity ride = sp.m_20202_();
        boolean steady = ride != null ? (ride.m_20096_() || ride.m_20069_())
                : (sp.m_20096_() || sp.m_20069_());
        return steady && sp.f_19789_ < 3.0f;
    }

    /** Does this body need to be brought back? Always beyond FAR; beyond
     *  FROZEN_FAR only when its position is not entity-ticking. */
    private static boolean needs(ServerLevel lvl, ServerPlayer sp, KenshiMobBase m) {
        double dx = m.m_20185_() - sp.m_20185_();
        double dz = m.m_20189_() - sp.m_20189_();
        double d2 = dx * dx + dz * dz;
        // Squared distances avoid a square root: 56² = 3136 and 12² = 144.
        if (d2 > FAR * FAR) return true;
        // A member 20 blocks away is recalled only when its position is not entity-ticking.
        return d2 > FROZEN_FAR * FROZEN_FAR && !lvl.m_143340_(m.m_20183_());
    }

    /** May the recall move this body? Not downed, imprisoned, carried, riding or
     *  ridden, patrolling, busy carrying, captive, or fighting in a ticking area. */
    private static boolean free(ServerLevel lvl, KenshiMobBase m) {
        if (m.isDown() || m.isImprisoned() || m.getCarrierId() >= 0
                || m.m_20159_() || m.m_20160_()) return false;
        if (m.brain().patrolGroupId() != 0 || com.alvidor.carry.CarrySystem.isBusy(m)) return false;
        if (com.alvidor.captivity.CaptiveBook.get(lvl).of(m.m_20148_()) != null) return false;
        LivingEntity t = m.m_5448_();
        // A live target blocks the recall only in a ticking area; a fight stalled in a non-ticking
        // area does not.
        if (t != null && t.m_6084_() && lvl.m_143340_(m.m_20183_())) return false; // still fighting here
        return true;
    }

    /** Move the member next to the owner, drop its target and clear its lost state. */
    private static void bring(ServerLevel lvl, ServerPlayer sp, KenshiMobBase m, int slot) {
        // Spread members on a sunflower pattern around the owner.
        double a = slot * 2.39996; // golden angle
        // The radius cycles through 1.8, 2.5 and 3.2 with slot % 3. For slot 1: angle 2.4 rad,
        // radius 2.5.
        double r = 1.8 + (slot % 3) * 0.7;
        com.alvidor.squad.SquadTeleport.moveTo(lvl, m,
                sp.m_20185_() + Math.cos(a) * r, sp.m_20189_() + Math.sin(a) * r,
                sp.m_20182_());
        // Clearing the target keeps the member from running straight back to an old fight.
        m.m_6710_(null);
        m.squadLost = false;
        m.squadLostFarTicks = 0;
    }

    /** Fallback last-known position from the squad vault, only when it is in the
     *  owner's dimension. */
    @Nullable
    private static long[] vaultSeen(ServerLevel overworld, java.util.UUID id, ServerLevel ownerLvl) {
        SquadVault.Seen seen = SquadVault.get(overworld).lastSeen(id);
        // Dimensions are compared by the key's string form, as stored in the vault; on a match the
        // result uses the same hash form as lastSeen.
        if (seen != null && seen.dim().equals(ownerLvl.m_46472_().m_135782_().toString())) {
            return new long[]{seen.pos().m_121878_(),
                    ownerLvl.m_46472_().m_135782_().hashCode()};
        }
        return null;
    }

    /** Drop tracking entries for ids that are no longer members of any squad. */
    private static void prune(PlayerSquadData psd) {
        java.util.Set<java.util.UUID> all = new java.util.HashSet<>();
        for (java.util.List<Squad> l : psd.allSquads().values())
            for (Squad s : l) all.addAll(s.getMembers());
        // Ids that are members of any player's squad are kept; all others are dropped from all
        // three maps.
        lastMove.keySet().retainAll(all);
        lastProbe.keySet().retainAll(all);
        lastSeen.keySet().retainAll(all);
    }

    /** Forget all tracking state. */
    public static void clear() { lastMove.clear(); lastProbe.clear(); lastSeen.clear(); }
}
