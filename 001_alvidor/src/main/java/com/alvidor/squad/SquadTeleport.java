package com.alvidor.squad;

import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a mob to a position near a given coordinate without clipping it
 * into the terrain. Scans a few heights around the anchor in the target
 * column for an open, walkable spot where the mob fits; if the column's
 * chunk isn't loaded or no spot is found, the anchor itself is used.
 */
public final class SquadTeleport {
    private SquadTeleport() {}

    /** Vertical offsets from the anchor, alternating up and down. */
    private static final int[] DY = { 0, 1, -1, 2, -2, 3, -3 };

    /**
     * Only the horizontal position comes from x,z, floored to a block and centred, so 10.7 gives
     * 10.5. The height always comes from the anchor.
     */
    public static Vec3 spotNear(ServerLevel level, Mob mob, double x, double z, Vec3 anchor) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // Here, and when no candidate passes, the anchor is returned unchanged rather than a spot
        // at x,z.
        if (!LoadedChunks.column(level, bx, bz)) return anchor;
        int ay = Mth.m_14107_(anchor.f_82480_);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy : DY) {
            p.m_122178_(bx, ay + dy, bz);
            // Outside the build height.
            if (level.m_151570_(p)) continue;
            // The column between the anchor height and this one must be open.
            if (!openBetween(level, bx, bz, ay, ay + dy)) continue;
            // Only spots the path evaluator marks walkable.
            if (WalkNodeEvaluator.m_77604_(level, p.m_122032_()) != BlockPathTypes.WALKABLE) continue;
            Vec3 at = new Vec3(bx + 0.5, ay + dy, bz + 0.5);
            // The first candidate that passes every check wins, so the smallest offset in DY order
            // is taken.
            if (level.m_45756_(mob, mob.m_6972_(mob.m_20089_()).m_20393_(at))) return at;
        }
        return anchor;
    }

    /**
     * True if every cell between the two heights, up to one above the
     * higher, has no collision shape and no fluid.
     */
    private static boolean openBetween(ServerLevel level, int x, int z, int ownerY, int y) {
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        // With ownerY 64: y 66 checks 65 to 67, y 62 checks 62 to 65, and y 64 checks 64 and 65.
        // The anchor cell itself is checked only when y is at or below ownerY.
        int top = Math.max(ownerY, y) + 1;
        for (int cy = y > ownerY ? ownerY + 1 : y; cy <= top; cy++) {
            c.m_122178_(x, cy, z);
            BlockState st = level.m_8055_(c);
            if (!st.m_60812_(level, c).m_83281_()) return false;
            // Fluid cells have no collision shape but are not open space.
            if (!st.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    /** Scan for an open walkable spot near (x,z) and move the mob there. */
    public static void moveTo(ServerLevel level, Mob mob, double x, double z, Vec3 anchor) {
        Vec3 at = spotNear(level, mob, x, z, anchor);
        mob.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        mob.m_21573_().m_26573_();
    }
}
