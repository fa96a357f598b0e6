package com.alvidor.client.captivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Grid A* for a walking slave: shortest route from the start to a stand beside the station,
 * stepping up 1 or dropping up to 3 per move, on passable cells. Doors (not trapdoors) count as
 * passable but cost extra to walk through.
 */
final class SlavePath {
    private SlavePath() {}

    /** A* node count cap; runaway guard for a huge/unreachable region. */
    static final int MAX_NODES = 6000;
    /** X/Z search clamp around the start (symmetric). */
    static final int MAX_R = 64;

    private static final int[][] DIRS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
    };

    private record Node(BlockPos p, double g, double f, @Nullable Node from) {}

    /** @return stand positions start→goal, or null if unreachable. */
    @Nullable
    static List<BlockPos> find(BlockGetter level, BlockPos start, BlockPos station) {
        BlockPos s0 = standOf(level, start);
        if (s0 == null) return null;
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f, b.f));
        Map<Long, Double> seen = new HashMap<>();
        open.add(new Node(s0, 0, h(s0, station), null));
        seen.put(s0.m_121878_(), 0.0);
        int expanded = 0;
        // The cap counts every poll, stale entries included, so a reachable goal beyond 6000 polls
        // still returns null.
        while (!open.isEmpty() && expanded++ < MAX_NODES) {
            Node cur = open.poll();
            // Positions are never removed from the queue when a cheaper cost is found, so entries
            // costlier than the best recorded cost are skipped here.
            if (cur.g > seen.getOrDefault(cur.p.m_121878_(), Double.MAX_VALUE)) continue;
            if (atGoal(cur.p, station)) return path(cur);
            for (int[] d : DIRS) {
                boolean diag = d[0] != 0 && d[1] != 0;
                // Diagonals need both side cells free at foot level, so the path never cuts a
                // corner.
                if (diag && (!passable(level, cur.p.m_7918_(d[0], 0, 0))
                        || !passable(level, cur.p.m_7918_(0, 0, d[1])))) continue;
                // Landings are tried from one up down to three below; the first stand found is
                // taken.
                for (int dy = 1; dy >= -3; dy--) {
                    BlockPos nxt = cur.p.m_7918_(d[0], dy, d[1]);
                    // Every dy shares this x/z, so leaving the radius rules out the whole column.
                    if (Math.abs(nxt.m_123341_() - s0.m_123341_()) > MAX_R
                            || Math.abs(nxt.m_123343_() - s0.m_123343_()) > MAX_R) break;
                    // Steps up only straight, and only with headroom above
                    if (dy == 1 && (diag || !passable(level, cur.p.m_6630_(2)))) continue;
                    // A blocked fall column also blocks every deeper landing, so stop trying lower
                    // ones.
                    if (dy < 0 && !column(level, cur.p.m_7918_(d[0], 0, d[1]), dy)) break;
                    if (!stand(level, nxt)) continue;
                    // Straight 1, diagonal 1.414, step up +0.8, drop +0.3 per block; a diagonal
                    // two-block drop through a door costs 1.414 + 0.6 + 2 = 4.014.
                    double hop = (diag ? 1.414 : 1.0) + (dy == 1 ? 0.8 : dy < 0 ? -dy * 0.3 : 0);
                    double nd = cur.g + hop + (door(level.m_8055_(nxt)) ? 2 : 0);
                    // Break rather than continue: only the topmost landing in each direction is
                    // ever a candidate, even if a lower one would be cheaper.
                    if (nd >= seen.getOrDefault(nxt.m_121878_(), Double.MAX_VALUE)) break;
                    seen.put(nxt.m_121878_(), nd);
                    open.add(new Node(nxt, nd, nd + h(nxt, station), cur));
                    break; // first landing found, top down
                }
            }
        }
        return null;
    }

    private static double h(BlockPos a, BlockPos b) {
        // Horizontal grid distance to the nearest goal column beside the station; height is left out.
        int dx = Math.max(0, Math.abs(a.m_123341_() - b.m_123341_()) - 1);
        int dz = Math.max(0, Math.abs(a.m_123343_() - b.m_123343_()) - 1);
        return Math.max(dx, dz) - Math.min(dx, dz) + 1.414 * Math.min(dx, dz);
    }

    /** Goal: a stand within one block of the station horizontally (but not on it) and at most
     *  one block above or below it. */
    private static boolean atGoal(BlockPos s, BlockPos station) {
        int dx = Math.abs(s.m_123341_() - station.m_123341_());
        int dz = Math.abs(s.m_123343_() - station.m_123343_());
        int dy = s.m_123342_() - station.m_123342_();
        return dx <= 1 && dz <= 1 && dy >= -1 && dy <= 1 && !(dx == 0 && dz == 0);
    }

    private static List<BlockPos> path(Node n) {
        List<BlockPos> out = new ArrayList<>();
        // Inserting at the front yields start-first order, with the start stand included.
        for (Node c = n; c != null; c = c.from) out.add(0, c.p);
        return out;
    }

    @Nullable
    private static BlockPos standOf(BlockGetter level, BlockPos p) {
        // Tries the given cell, then one above, then one below.
        for (int dy : new int[]{0, 1, -1}) if (stand(level, p.m_6630_(dy))) return p.m_6630_(dy);
        return null;
    }

    /** Slave can stand with feet at {@code s}: passable cell, passable head, solid floor that is no
     *  door, and no fluid at the feet. */
    static boolean stand(BlockGetter level, BlockPos s) {
        if (!passable(level, s) || !passable(level, s.m_7494_())) return false;
        BlockState floor = level.m_8055_(s.m_7495_());
        // A door cell passes passable() whatever its fluid, so fluid at the feet is tested again
        // here.
        return !floor.m_60812_(level, s.m_7495_()).m_83281_()
                && level.m_6425_(s).m_76178_() && !door(floor);
    }

    private static boolean passable(BlockGetter level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        // A door passes whether it is open or closed.
        return door(st) || (st.m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_());
    }

    /** Passable from {@code above} down to {@code above+dy} (a pure free-fall column). */
    private static boolean column(BlockGetter level, BlockPos above, int dy) {
        // Checks each cell and the one above it, so dy = -3 tests five cells from above-3 to
        // above+1.
        for (int k = 0; k >= dy; k--)
            if (!passable(level, above.m_6630_(k)) || !passable(level, above.m_6630_(k + 1))) return false;
        return true;
    }

    static boolean door(BlockState st) {
        // Goes by the property, not the block class, so any non-trapdoor block with it counts as a
        // door.
        return st.m_61138_(BlockStateProperties.f_61446_) && !(st.m_60734_() instanceof TrapDoorBlock);
    }

    static boolean closedDoor(BlockState st) {
        return door(st) && !st.m_61143_(BlockStateProperties.f_61446_);
    }
}
