/*
 * Forces a mob onto a standable block at or beside a siege post, stops its navigation, sprinting
 * and velocity, then freezes its siege behaviour for FREEZE ticks. When no standable block is
 * found it returns false and leaves the mob untouched.
 */
package com.alvidor.entity.siege;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SiegeTeleport {
    public static final int FREEZE = 40;

    private SiegeTeleport() {}

    public static boolean placeForce(KenshiMobBase m, BlockPos post) {
        BlockPos spot = safeSpot(m.m_9236_(), post);
        if (spot == null) return false;
        // Navigation is stopped first so a leftover path does not walk the mob off the post.
        m.m_21573_().m_26573_();
        m.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        m.m_20334_(0, 0, 0);
        m.m_6858_(false);
        m.siege().freeze(FREEZE);
        return true;
    }

    // Searches the post and its close surroundings for a spot a mob can stand on
    private static BlockPos safeSpot(Level level, BlockPos post) {
        if (SiegeWorks.standable(level, post)) return post;
        // Scans a 3x3 square and then a 5x5 square around the post, at post height before one
        // block up, so the 5x5 pass rechecks the inner cells. It never searches below the post.
        for (int r = 1; r <= 2; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos p = post.m_7918_(dx, dy, dz);
                        if (SiegeWorks.standable(level, p)) return p;
                    }
        return null;
    }
}
