package com.alvidor.client.cosmetic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The crown as a voxel mesh: a band ring, a peak on each side, corner posts, and gems on the band.
 *  Faces between filled cells are culled and quads are grouped per material. Built once, shared. */
final class CrownMesh {
    /** Material ids: gold/ruby/sapphire/pearl. */
    static final int GOLD = 0, RUBY = 1, SAPPHIRE = 2, PEARL = 3, MATERIALS = 4;

    /**
     * Half a model pixel per cell, so the 22-cell ring spans 11 pixels before the layer scales it.
     */
    private static final float U = 0.5f; // grid cell size in model pixels

    /** Per material: quads as {@code float[16]} records = nx,ny,nz,u, then 4 verts x (x,y,z). */
    record Quads(float[] data, int count) {}

    private static CrownMesh instance;

    /**
     * Built lazily on first use under the class lock, then shared by every caller.
     */
    static synchronized CrownMesh get() {
        if (instance == null) instance = build();
        return instance;
    }

    final Quads[] byMaterial;

    private CrownMesh(Quads[] q) {
        byMaterial = q;
    }

    /** Voxel map keyed by packed grid coords, values {material, tone}. Faces are emitted only
     *  against empty neighbor cells. */
    private static final class Grid {
        final Map<Long, int[]> cells = new HashMap<>();

        static long key(int x, int y, int z) {
            // Each coord is offset by 64; y and z get 16 bits each, and since z is not masked, z
            // must stay at or above -64 or it sets the high bits. For example, (0,-5,0) packs to
            // 64<<32 | 59<<16 | 64.
            return ((long) (x + 64) << 32) | ((long) (y + 64) << 16) | (z + 64);
        }

        void set(int x, int y, int z, int mat, int tone) {
            cells.put(key(x, y, z), new int[]{mat, tone});
        }

        boolean has(int x, int y, int z) {
            return cells.containsKey(key(x, y, z));
        }
    }

    /** True for the band ring: a two-cell wide square ring with its four outer corner cells trimmed. */
    private static boolean onRing(int x, int z) {
        boolean outer = x >= -11 && x <= 10 && z >= -11 && z <= 10;
        boolean inner = x >= -9  && x <= 8  && z >= -9  && z <= 8;
        if (!outer || inner) return false;
        double cx = x + 0.5, cz = z + 0.5;
        // Cell centers sit at ±10.5 only in columns -11 and 10, so only the four cells with both x
        // and z at the ring's edge are dropped.
        return !(Math.abs(cx) > 10.4 && Math.abs(cz) > 10.4); // trim the outer corner cells
    }

    private static CrownMesh build() {
        Grid grid = new Grid();

        // Band: four courses at grid y -5..-2, the -5 course in checkered tones.
        for (int x = -11; x <= 10; x++) {
            for (int z = -11; z <= 10; z++) {
                if (!onRing(x, z)) continue;
                grid.set(x, -5, z, GOLD, ((x + z) & 1) == 0 ? 10 : 8);
                grid.set(x, -4, z, GOLD, 13);
                grid.set(x, -3, z, GOLD, 14);
                grid.set(x, -2, z, GOLD, 16);
            }
        }

        // Peaks: a 2x2 post in the middle of each side, its outer pair rising further, with a
        // pearl tip on top.
        for (int side = 0; side < 4; side++) {
            for (int a = -1; a <= 0; a++) {
                for (int b = 0; b < 2; b++) {
                    int[] pc = at(side, a, b);
                    grid.set(pc[0], -6, pc[1], GOLD, 15);
                    grid.set(pc[0], -7, pc[1], GOLD, 16);
                }
                int[] pk = at(side, a, 0);
                grid.set(pk[0], -8, pk[1], GOLD, 16);
                grid.set(pk[0], -9, pk[1], GOLD, 16);
            }
            int[] cr = at(side, 0, 0);
            grid.set(cr[0], -10, cr[1], PEARL, 16);
        }
        // Corner posts.
        for (int[] sp : new int[][]{{-10, -10}, {9, -10}, {-10, 9}, {9, 9}}) {
            grid.set(sp[0], -6, sp[1], GOLD, 15);
            grid.set(sp[0], -7, sp[1], GOLD, 16);
            grid.set(sp[0], -8, sp[1], GOLD, 16);
        }

        // Gems: ruby on side 0, sapphires on sides 1 and 3, each sticking out one cell from the band.
        for (int a = -1; a <= 0; a++)
            for (int y = -4; y <= -3; y++) {
                // The gem overwrites the gold band cells at y -4 and -3 and adds one cell outside
                // the band; ruby is two cells wide, and sapphire is one.
                int[] pc = at(0, a, 0);
                grid.set(pc[0], y, pc[1], RUBY, 14);
                int[] out = at(0, a, -1);
                grid.set(out[0], y, out[1], RUBY, 16);
            }
        for (int side = 1; side <= 3; side += 2)
            for (int y = -4; y <= -3; y++) {
                int[] pc = at(side, 0, 0);
                grid.set(pc[0], y, pc[1], SAPPHIRE, 14);
                int[] out = at(side, 0, -1);
                grid.set(out[0], y, out[1], SAPPHIRE, 16);
            }

        return new CrownMesh(mesh(grid));
    }

    /** Cell on a side of the ring: a = offset along the side from its middle, b = depth in from the
     *  outer face (negative = outside the ring). */
    private static int[] at(int side, int a, int b) {
        // Side 0 is the z = -11 face, side 1 is x = -11, side 2 is z = 10 and side 3 is x = 10; a
        // = -1 and 0 are the two middle cells of the 22-cell side.
        return switch (side) {
            case 0 -> new int[]{a, -11 + b};
            case 1 -> new int[]{-11 + b, a};
            case 2 -> new int[]{a, 10 - b};
            default -> new int[]{10 - b, a};
        };
    }

    /** One face per grid side whose neighbor cell is empty, grouped by material. */
    private static Quads[] mesh(Grid grid) {
        List<float[]>[] per = new List[MATERIALS];
        for (int m = 0; m < MATERIALS; m++) per[m] = new ArrayList<>();

        for (var ent : grid.cells.entrySet()) {
            long k = ent.getKey();
            int x = (int) (k >> 32) - 64;
            // This reverses Grid.key: y and z are masked to 16 bits and x takes the remaining high
            // bits.
            int y = (int) ((k >> 16) & 0xFFFF) - 64;
            int z = (int) (k & 0xFFFF) - 64;
            int mat = ent.getValue()[0];
            // Tone becomes u: tone 16 gives 15.5/16 = 0.969, and tone 10 gives 0.594.
            float u = (ent.getValue()[1] - 0.5f) / 16f;
            float x0 = x * U, y0 = y * U, z0 = z * U, x1 = x0 + U, y1 = y0 + U, z1 = z0 + U;
            var out = per[mat];
            // Neighbors of any material count as filled, so no face is emitted where a gem meets
            // gold.
            if (!grid.has(x - 1, y, z)) out.add(quad(-1, 0, 0, u, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0));
            if (!grid.has(x + 1, y, z)) out.add(quad(1, 0, 0, u, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1));
            if (!grid.has(x, y - 1, z)) out.add(quad(0, -1, 0, u, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1));
            if (!grid.has(x, y + 1, z)) out.add(quad(0, 1, 0, u, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0));
            if (!grid.has(x, y, z - 1)) out.add(quad(0, 0, -1, u, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0));
            if (!grid.has(x, y, z + 1)) out.add(quad(0, 0, 1, u, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1));
        }

        Quads[] out = new Quads[MATERIALS];
        for (int m = 0; m < MATERIALS; m++) {
            float[] data = new float[per[m].size() * 16];
            int o = 0;
            for (float[] q : per[m]) { System.arraycopy(q, 0, data, o, 16); o += 16; }
            out[m] = new Quads(data, per[m].size());
        }
        return out;
    }

    /** nx,ny,nz,u + 4 verts x (x,y,z) given in model pixels, stored divided by 16. */
    private static float[] quad(float nx, float ny, float nz, float u, float... p) {
        float[] f = new float[16];
        f[0] = nx; f[1] = ny; f[2] = nz; f[3] = u;
        // The vertex list must hold at least 12 values; dividing by 16 converts pixels to block
        // units.
        for (int i = 0; i < 12; i++) f[4 + i] = p[i] / 16f;
        return f;
    }
}
