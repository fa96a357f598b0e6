package com.alvidor.network;

import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared helpers for the work-graph packet handlers — the graph owner
 * lookup and the worker ownership check every packet needs.
 */
final class WorkOrdersNet {

    private WorkOrdersNet() {
    }

    /**
     * Owner of [sp]'s work graph. Every player owns their own graph, so
     * this is the player's own UUID — kept as a helper so packet handlers
     * stay agnostic of how the owner id is derived.
     */
    @Nullable
    static UUID graphOwner(ServerPlayer sp) {
        return sp.m_20148_();
    }

    /** Resolves a [KenshiMobBase] owned by [sp], or null. */
    @Nullable
    static KenshiMobBase ownedWorker(ServerPlayer sp, UUID workerId) {
        ServerLevel level = sp.m_284548_();
        // Looks only in the sender's current level; a missing entity or one that is not a
        // KenshiMobBase yields null.
        if (!(level.m_8791_(workerId) instanceof KenshiMobBase mob)) {
            return null;
        }
        UUID owner = mob.getOwnerUUID().orElse(null);
        // A mob with no owner is never returned; its owner must equal the sender's id.
        return (owner != null && owner.equals(sp.m_20148_())) ? mob : null;
    }
}
