package com.alvidor.mob.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Line of sight against a {@link Terrain} snapshot: walks the cells a segment passes through, in order, and reports
 * the first one whose collision the segment hits. Answers the same question as a block clip with collider shapes and
 * no fluids.
 */
public final class TerrainClip {

    private TerrainClip() {}

    /** Segments longer than this many cells are not walked; the caller falls back to vanilla. */
    private static final int MAX_CELLS = 1024;

    /**
     * {@code 0} when the segment from {@code from} to {@code to} is clear, {@code 1} when a cell blocks it, {@code -1}
     * when a cell on the way is missing from the snapshot or unsupported.
     */
    public static int clip(Terrain t, Vec3 from, Vec3 to) {
        double x0 = from.f_82479_, y0 = from.f_82480_, z0 = from.f_82481_;
        double dx = to.f_82479_ - x0, dy = to.f_82480_ - y0, dz = to.f_82481_ - z0;
        int x = Mth.m_14107_(x0), y = Mth.m_14107_(y0), z = Mth.m_14107_(z0);
        int xEnd = Mth.m_14107_(to.f_82479_), yEnd = Mth.m_14107_(to.f_82480_), zEnd = Mth.m_14107_(to.f_82481_);
        // Step direction per axis, and the segment fraction at which the walk crosses the next
        // cell face (tMax) and one whole cell (tDelta). A zero axis never crosses.
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0 - (x0 - x) : (x0 - x));
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0 - (y0 - y) : (y0 - y));
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0 - (z0 - z) : (z0 - z));
        for (int n = 0; n < MAX_CELLS; n++) {
            int r = cell(t, from, to, x, y, z);
            if (r != 0) return r;
            if (x == xEnd && y == yEnd && z == zEnd) return 0;
            // Advance across the nearest face. Past the end fraction the segment is over.
            if (tmx < tmy && tmx < tmz) {
                if (tmx > 1.0) return 0;
                x += sx;
                tmx += tdx;
            } else if (tmy < tmz) {
                if (tmy > 1.0) return 0;
                y += sy;
                tmy += tdy;
            } else {
                if (tmz > 1.0) return 0;
                z += sz;
                tmz += tdz;
            }
        }
        return -1;
    }

    /** One cell: {@code 0} clear, {@code 1} hit, {@code -1} missing or unsupported. */
    private static int cell(Terrain t, Vec3 from, Vec3 to, int x, int y, int z) {
        short c = t.cell(x, y, z);
        // MISSING and UNSUPPORTED are both negative.
        if (c < 0) return -1;
        ShapeTable shapes = TerrainService.SHAPES;
        if (shapes.noCollision(c)) return 0;
        // A full cube on the walk is always hit: the walk only visits cells the segment enters.
        if (shapes.cube(c)) return 1;
        return shapes.shape(c).m_83220_(from, to, new BlockPos(x, y, z)) != null ? 1 : 0;
    }
}
