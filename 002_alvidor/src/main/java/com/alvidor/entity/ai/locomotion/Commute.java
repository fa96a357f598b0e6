package com.alvidor.entity.ai.locomotion;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.util.Ground;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Off-screen commuting: a mob travelling somewhere no player can see is
 * teleported straight to its destination instead of walking there.
 */
public final class Commute {
    private Commute() {}

    /** Distance within which a player (or the test watch point) counts as seeing a position. */
    static final double UNSEEN = 48.0;
    /** Trips shorter than this are always walked. */
    static final double SHORT = 12.0;

    /**
     * Teleports the mob to {@code to} when it is idle, the trip is long, neither end is seen,
     * and the destination column is loaded with room to stand near the destination's height.
     * @return true if the body was teleported
     */
    static boolean skip(KenshiMobBase mob, Vec3 to) {
        // Runs only on the server. A null destination is never skipped.
        if (!(mob.m_9236_() instanceof ServerLevel sl) || to == null) return false;
        if (mob.m_20159_() || mob.m_20160_() || mob.m_5448_() != null || mob.isDown()) return false;
        // Squared distances are compared: 12² = 144.
        if (mob.m_20238_(to) < SHORT * SHORT) return false; // short trips are walked
        // Never skip where a player could see either end.
        if (seen(sl, mob.m_20182_()) || seen(sl, to)) return false;
        // floor rather than a cast, so negative coordinates round down: -0.5 gives -1, not 0.
        int dx = (int) Math.floor(to.f_82479_), dz = (int) Math.floor(to.f_82481_);
        if (!LoadedChunks.column(sl, dx, dz)) return false;
        // Stand on the ground nearest the destination's height.
        int gy = Ground.near(sl, dx, (int) Math.floor(to.f_82480_), dz);
        // Ground more than 3 blocks above or below the requested height rejects the teleport.
        if (Math.abs(gy - to.f_82480_) > 3) return false; // no safe ground near the destination
        BlockPos feet = new BlockPos(dx, gy, dz);
        if (!sl.m_8055_(feet).m_60812_(sl, feet).m_83281_()
                || !sl.m_8055_(feet.m_7494_()).m_60812_(sl, feet.m_7494_()).m_83281_()) {
            return false; // no room for feet and head — walk instead
        }
        // The old path is dropped first so navigation does not go on steering toward it from the
        // new position.
        mob.m_21573_().m_26573_(); // drop the old path
        // The +0.5 centres the mob on the block.
        mob.m_6021_(dx + 0.5, gy, dz + 0.5);
        return true;
    }

    // True if any player, or the test watch point, is within UNSEEN of p.
    static boolean seen(ServerLevel sl, Vec3 p) {
        // 48² = 2304 squared distance. A single player in range blocks the skip.
        for (ServerPlayer player : sl.m_6907_())
            if (player.m_20238_(p) < UNSEEN * UNSEEN) return true;
        // With no test watch point set, only players count.
        Vec3 w = AiLodBudget.testWatch;
        return w != null && w.m_82557_(p) < UNSEEN * UNSEEN;
    }
}
