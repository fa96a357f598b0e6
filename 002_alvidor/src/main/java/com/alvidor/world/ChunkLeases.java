package com.alvidor.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * The one place a pass takes a chunk lease. Kinds whose purpose is to be seen are leased only
 * while a player is near the scene; the rest are leased unconditionally, with a radius capped
 * per kind.
 */
public final class ChunkLeases {
    private ChunkLeases() {}

    public enum Kind {
        /** The siege frontier band. No observer needed; radius up to 24 chunks. */
        SIEGE_STAKE("alvidor_siege_stake", 400, 24, false),
        /** An open assault scene. Leased only with an observer near the scene; radius up to 10 chunks. */
        SIEGE_SCENE("alvidor_siege_scene", 400, 10, true),
        /** A vault probe. No observer needed; radius up to 2 chunks. */
        VAULT_PROBE("kenshi_vault_probe", 900, 2, false),
        /** A recall probe: a single chunk, no observer needed. */
        RECALL_PROBE("kenshi_recall_probe", 200, 0, false);

        public final TicketType<ChunkPos> type;
        public final int maxRadius;
        /** Whether leasing requires an observer near the scene. */
        public final boolean needsObserver;

        Kind(String name, int lifetimeTicks, int maxRadius, boolean needsObserver) {
            // Tickets of a type are ordered by chunk position.
            this.type = TicketType.m_9465_(name, java.util.Comparator.comparingLong(ChunkPos::m_45588_), lifetimeTicks);
            this.maxRadius = maxRadius;
            this.needsObserver = needsObserver;
        }
    }

    /** Whether a living, non-spectator player is within {@code sceneRadius} plus
     *  {@link FrozenWorldConfig#rCap()} plus {@code extra} blocks of (x, z). */
    public static boolean observed(ServerLevel level, double x, double z, int sceneRadius, int extra) {
        // For example, a sceneRadius of 48 and an extra of 16 give a reach of 64 plus rCap.
        double reach = sceneRadius + FrozenWorldConfig.rCap() + extra;
        // Comparing squared distances avoids a square root per player.
        double reach2 = reach * reach;
        for (ServerPlayer p : level.m_6907_()) {
            // Spectators and dead players do not count as observers.
            if (p.m_5833_() || !p.m_6084_()) continue;
            double dx = p.m_20185_() - x, dz = p.m_20189_() - z;
            if (dx * dx + dz * dz <= reach2) return true;
        }
        return false;
    }

    /**
     * Lease chunks around {@code at}, the radius clamped to the kind's cap. With {@code needsObserver},
     * only while the scene at {@code sceneX/Z} is observed.
     * @return whether the lease was taken.
     */
    public static boolean lease(ServerLevel level, Kind kind, ChunkPos at, int radius,
                                double sceneX, double sceneZ, int sceneRadius) {
        // Adding sleepHyst means the scene counts as observed farther out than its radius plus
        // rCap alone.
        if (kind.needsObserver && !observed(level, sceneX, sceneZ, sceneRadius, FrozenWorldConfig.sleepHyst())) return false;
        // The radius is clamped to the range 0 to maxRadius: -3 leases 0, and 30 for SIEGE_STAKE
        // leases 24. RECALL_PROBE always gets a single chunk.
        level.m_7726_().m_8387_(kind.type, at, Math.max(0, Math.min(radius, kind.maxRadius)), at);
        return true;
    }

    /** Lease for a kind without an observer condition; throws for kinds that need one. */
    public static void leaseUnobserved(ServerLevel level, Kind kind, ChunkPos at, int radius) {
        // This throws rather than leasing, so an observer-gated kind cannot skip the observer
        // check this way.
        if (kind.needsObserver) throw new IllegalArgumentException(kind + " требует зрителя");
        // This is the same clamp as in lease; keep the two in step.
        level.m_7726_().m_8387_(kind.type, at, Math.max(0, Math.min(radius, kind.maxRadius)), at);
    }
}
