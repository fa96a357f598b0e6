package com.alvidor.mob.terrain;

import com.alvidor.mob.CollideSolve;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision against a {@link Terrain} snapshot: gather the collidable atoms a box could touch, then hand them to
 * {@link CollideSolve}.
 *
 * <p>Every scratch is per-thread and cleared around each call; the calls are not reentrant on one thread.
 */
public final class TerrainCollide {

    private TerrainCollide() {}

    /** Per-thread reusable gather arrays (zero allocation per call once warm). */
    private static final ThreadLocal<CollideSolve.Scratch> SCRATCH = ThreadLocal.withInitial(CollideSolve.Scratch::new);

    /**
     * The move after terrain collision, or {@code null} when a needed chunk was not snapshotted yet or a cell is
     * unsupported.
     */
    public static Vec3 collide(Terrain t, AABB box, Vec3 move) {
        CollideSolve.Scratch scratch = SCRATCH.get();
        scratch.clear();
        scratch.leftover.clear();
        try {
            // Gathers over the box expanded by the move, so every cell the move passes through is
            // considered.
            return gather(t, scratch, box.m_82369_(move)) ? CollideSolve.solve(scratch, move, box) : null;
        } finally {
            // Cleared again afterwards so gathered shapes are not held between calls.
            scratch.clear();
        }
    }

    /** Returned by {@link #supporting} when no supporting block was found. */
    public static final net.minecraft.core.BlockPos NOTHING = new net.minecraft.core.BlockPos(0, Integer.MIN_VALUE, 0);

    /**
     * The block supporting an entity at {@code pos} with the given box, {@link #NOTHING} when there is none, or
     * {@code null} when the snapshot does not cover the box.
     */
    public static net.minecraft.core.BlockPos supporting(Terrain t, AABB box, Vec3 pos) {
        CollideSolve.Scratch scratch = SCRATCH.get();
        scratch.clear();
        try {
            if (!gather(t, scratch, box)) return null;
            int i = CollideSolve.pickSupport(scratch, pos.f_82479_, pos.f_82480_, pos.f_82481_);
            return i < 0 ? NOTHING : new net.minecraft.core.BlockPos(scratch.cx[i], scratch.cy[i], scratch.cz[i]);
        } finally {
            scratch.clear();
        }
    }

    /**
     * Collect the atoms intersecting {@code box} into the scratch: full cubes by an AABB test, other shapes by a shape
     * intersection with the box. The column lookup is cached while the walk stays in one chunk.
     *
     * @return whether the snapshot covered every cell and no cell was unsupported
     */
    private static boolean gather(Terrain t, CollideSolve.Scratch scratch, AABB box) {
        scratch.range(box);
        VoxelShape boxShape = null;
        ShapeTable shapes = TerrainService.SHAPES;
        // Sentinel start value that forces a column lookup for the first cell.
        long cachedKey = Long.MIN_VALUE;
        short[][] col = null;
        for (int z = scratch.z0; z <= scratch.z1; z++) {
            boolean ez = (z == scratch.z0 || z == scratch.z1);
            for (int y = scratch.y0; y <= scratch.y1; y++) {
                boolean ey = (y == scratch.y0 || y == scratch.y1);
                for (int x = scratch.x0; x <= scratch.x1; x++) {
                    // classify the cell by which range edges it lies on
                    int type = CollideSolve.edgeType(x == scratch.x0 || x == scratch.x1, ey, ez);
                    // Type 3 cells are skipped before any lookup, so a missing chunk under them
                    // cannot fail the gather.
                    if (type == 3) continue;
                    long key = ChunkPos.m_45589_(x >> 4, z >> 4);
                    if (key != cachedKey) { cachedKey = key; col = t.column(x >> 4, z >> 4); }
                    short code = col == null ? Terrain.MISSING : t.cellIn(col, x, y, z);
                    // NONE is checked first because it is 0 and never fails the gather.
                    if (code == ShapeTable.NONE) continue; // nothing to collide with
                    if (code < 0) return false;        // MISSING/unsupported: stall rather than solve against a guess
                    if (shapes.noCollision(code)) continue;
                    // Type 2 cells still pass through the missing and unsupported check above.
                    if (type == 2) continue;
                    if (type == 1 && !shapes.large(code)) continue;   // these edge cells only count for large shapes
                    if (shapes.cube(code)) {           // exact full-cube AABB path
                        // A null shape marks a full cube for the solver.
                        if (box.m_82314_(x, y, z, x + 1.0, y + 1.0, z + 1.0)) scratch.add(x, y, z, null);
                    } else {
                        VoxelShape moved = shapes.shape(code).m_83216_(x, y, z);
                        if (moved.m_83281_()) continue;
                        // The box shape is built lazily, at most once per call, and only when a
                        // non-cube shape is met.
                        if (boxShape == null) boxShape = Shapes.m_83064_(box);
                        if (Shapes.m_83157_(moved, boxShape, BooleanOp.f_82689_)) scratch.add(x, y, z, moved);
                    }
                }
            }
        }
        return true;
    }
}
