package com.alvidor.worldgen.landmark;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeType;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A ruined, leaning square tower in the Deadlands.
 *
 *  - The shaft slides `LEAN` blocks sideways per block of height; each
 *    column is scanned and blocks are placed where the leaned footprint
 *    covers it.
 *  - A ragged roof line and two carved-out collapses break up the shell.
 *  - Storey slabs with holes every `FLOOR` blocks, a central pier with a
 *    stair spiral, windowed and streaked outer walls.
 *  - Loot: chests on the storey floors, higher storeys give better tiers.
 *  - Garrison: soldiers on every other storey.
 *  - Rubble scattered around the footprint.
 */
final class DeadlandsTower extends Landmark {
    /**
     * A footprint of 35 × 35 blocks.
     */
    private static final int HALF = 17;        // footprint half-width
    private static final int H = 150;          // tower height
    private static final int FLOOR = 6;        // blocks per storey
    private static final double LEAN = 0.04;   // blocks of slide per block of height
    private static final int FIELD = 64;       // scan radius

    @Override public String id() { return "deadlands_tower"; }
    @Override public String title() { return "Старая башня"; }
    @Override public KenshiBiomeType biome() { return KenshiBiomeType.DEADLANDS; }
    @Override public int reach() { return FIELD; }

    /** Horizontal offset of the shaft at height ly above the base. */
    private static int lean(int ly) { return (int) Math.floor(Math.max(0, ly) * LEAN); }

    @Override
    public void draw(LandmarkCtx c) {
        LandmarkSites.Site s = c.site;
        int yb = s.y0();

        for (int x = c.x0; x < c.x0 + 16; x++) {
            for (int z = c.z0; z < c.z0 + 16; z++) {
                int dx = x - s.x(), dz = z - s.z();
                // Square (max-axis) radius, matching reach().
                if (Math.max(Math.abs(dx), Math.abs(dz)) > FIELD) continue;
                int g = c.ground(x, z);
                boolean inFoot = false;
                // Start three blocks below the lower of ground and base so the foundation plug
                // reaches into the ground.
                for (int y = Math.min(g, yb) - 3; y <= yb + H; y++) {
                    int ly = y - yb;
                    // Only x leans; z keeps the site offset.
                    int u = dx - lean(ly), w = dz;
                    if (Math.abs(u) > HALF || Math.abs(w) > HALF) continue;
                    inFoot = true;
                    BlockState st = block(c, u, ly, w, y, g);
                    if (st != null) c.set(x, y, z, st);
                }
                // Rubble only goes in columns that the leaned shaft covers at no height.
                if (!inFoot) debris(c, x, z, dx, dz, g);
            }
        }

        loot(c, yb);
        garrison(c, yb);
    }

    /** The guards: two on every other storey. Position follows the lean. */
    private void garrison(LandmarkCtx c, int yb) {
        LandmarkSites.Site s = c.site;
        // Odd storeys 1, 3 … 21, giving 11 storeys and at most 22 soldiers.
        for (int k = 1; k * FLOOR < H - 14; k += 2) {
            for (int i = 0; i < 2; i++) {
                // spread across opposite sides so they watch different faces
                int u = (c.h01(28, k, i, 0) < 0.5 ? -1 : 1) * (HALF - 10 + (int)(c.h01(29, k, i, 1) * 6));
                int w = (i == 0 ? -1 : 1) * (HALF - 10 + (int)(c.h01(30, k, i, 2) * 6));
                int ly = k * FLOOR + 1;
                // Same roof and collapse checks as the blocks, so guards never stand in air cut
                // out of the tower.
                if (bitten(u, ly, w) || ly > top(c, u, w)) continue;
                c.spawn(KenshiEntities.SOLDIER.get(),
                    s.x() + u + lean(ly) + 0.5, yb + ly, s.z() + w + 0.5,
                    FactionId.X666666);
            }
        }
    }

    /** Block at a tower-local offset, or null for air. */
    private BlockState block(LandmarkCtx c, int u, int ly, int w, int y, int g) {
        if (ly < 0) {
            // foundation plug down to just below local ground
            return y > g - 3 ? Blocks.f_152551_.m_49966_() : null;
        }
        // Roof and collapse cuts come first, so they open walls, pier and slabs alike.
        if (ly > top(c, u, w)) return null; // roof holes — open to the sky
        if (bitten(u, ly, w)) return null;  // collapsed sections

        int au = Math.abs(u), aw = Math.abs(w);
        // A 2 × 2 column at each corner. Corners are checked before edges, so they never get
        // windows.
        boolean corner = au >= HALF - 1 && aw >= HALF - 1;
        boolean edge = au == HALF || aw == HALF;
        int fl = ly % FLOOR;                            // storey flooring every 6

        if (corner) return c.h01(11, u, ly, w) < 0.15
            ? Blocks.f_152595_.m_49966_() : Blocks.f_152555_.m_49966_();

        if (edge) {
            // Windows occupy a few known columns only — a consistent grid
            // down the facade instead of a checkerboard.
            int along = au == HALF ? w : u;
            // Each storey has openings three blocks tall and two wide in every group of four
            // columns. For example, along = -16 gives 1, so it is a window.
            boolean window = fl >= 2 && fl <= 4
                          && Math.floorMod(along + HALF, 4) >= 1
                          && Math.floorMod(along + HALF, 4) <= 2;
            if (window) {
                // Most panes are empty; the rest vary per pane.
                double r = c.h01(12, u, ly, w);
                // 55 % of panes are open, 23 % get the first block and 22 % the second.
                if (r < 0.55) return null;
                return r < 0.78 ? Blocks.f_50183_.m_49966_() : Blocks.f_50363_.m_49966_();
            }
            return wall(c, u, ly, w);
        }

        // The pier area is tested before the slab, so the stair well runs through every floor.
        if (au <= 3 && aw <= 3) return core(u, ly, w);

        if (fl == 0) { // storey slab with holes, mixing two blocks
            // Holes are never cut in the ground-floor slab.
            if (ly > 0 && holeNoise(c, u, ly, w) > 0.62) return null;
            return c.h01(13, u, ly, w) < 0.2
                ? Blocks.f_50470_.m_49966_() : Blocks.f_50387_.m_49966_();
        }
        if (fl == 1 && c.h01(14, u, ly, w) < 0.035) {
            // occasional block resting on the floor
            return Blocks.f_50652_.m_49966_();
        }
        return null;
    }

    /** Outer wall masonry with streaks, random patches and per-panel variation. */
    private static BlockState wall(LandmarkCtx c, int u, int ly, int w) {
        int along = Math.abs(u) == HALF ? w : u;
        // Streaks are column-coherent: decide per 4-block column, not per block.
        int panel = Math.floorDiv(along + HALF, 4);
        int floor = ly / FLOOR;
        // Streaks share the window columns and only fill the two rows under them. The third key
        // separates the four faces.
        boolean streakCol = Math.floorMod(along + HALF, 4) == 1
                          || Math.floorMod(along + HALF, 4) == 2;
        if (streakCol && c.h01(25, panel, floor, Math.abs(u) == HALF ? u : w * 31) < 0.3
                && ly % FLOOR <= 1) {
            return Blocks.f_50299_.m_49966_(); // streak
        }
        if (c.h01(26, u, ly, w) < 0.04) return Blocks.f_50224_.m_49966_();
        // Keyed by panel and three-storey band, so whole 4 × 18 patches share one block.
        double r = c.h01(27, panel, floor / 3, Math.abs(u) == HALF ? u : w * 31);
        if (r < 0.6) return Blocks.f_50497_.m_49966_();
        if (r < 0.85) return Blocks.f_50498_.m_49966_();
        return Blocks.f_50387_.m_49966_();
    }

    /** Ragged roof line: coarse plus fine cell noise, dropping toward
     *  increasing u + w. */
    private int top(LandmarkCtx c, int u, int w) {
        // Integer division rounds toward zero, so the cells around zero are wider: -4..4 for u /
        // 5.
        double n = c.h01(16, u / 5, 0, w / 5) * 0.6 + c.h01(17, u / 2, 0, w / 2) * 0.4;
        // Highest possible is 146. n drops it by 0–15, and the slope by up to 30 at u = w = 17.
        // For example, n = 0.5 at that corner gives 146 - 8 - 30 = 108.
        return (H - 4) - (int)(n * 16) - (int)Math.max(0, (u + w) * 0.9);
    }

    /** Two ellipsoidal collapses cut out of the tower. */
    private static boolean bitten(int u, int ly, int w) {
        // Large collapse at mid height near the +u side.
        double a = sq(u - 15) + sq((ly - 88) * 0.8) + sq((w + HALF) - 7);
        // Smaller collapse on the -u face, lower down.
        double b = sq(u + HALF) + sq((ly - 41) * 0.9) + sq(w - 12);
        // Collapse a is centred at u = 15, ly = 88, w = -10, with vertical half-height 27.5.
        // Collapse b is centred at u = -17, ly = 41, w = 12, with vertical half-height about 13.
        return a < 22 * 22 || b < 12 * 12;
    }

    private static double sq(double v) { return v * v; }

    private static double holeNoise(LandmarkCtx c, int u, int ly, int w) {
        return c.h01(18, Math.floorDiv(u, 3), ly, Math.floorDiv(w, 3)) * 0.7
             + c.h01(19, u, ly, w) * 0.3;
    }

    /** Central pier with a stair spiral around it. */
    private static BlockState core(int u, int ly, int w) {
        int au = Math.abs(u), aw = Math.abs(w);
        if (au <= 1 && aw <= 1) return Blocks.f_152555_.m_49966_();
        // A one-block air gap between the pier and the stair ring.
        if (Math.max(au, aw) == 2) return null;
        // Spiral on the ring around the pier: one step per block of height,
        // a full lap every four storeys.
        int p = ring(u, w);
        // The ring has 24 cells (0–23), equal to FLOOR * 4. So there is one stair per block of
        // height, and a lap every 24 blocks.
        if (p >= 0 && p == Math.floorMod(ly, FLOOR * 4)) {
            // Each stair faces the direction of travel along its ring edge.
            return Blocks.f_50194_.m_49966_()
                .m_61124_(StairBlock.f_56841_, ringDir(p));
        }
        return null;
    }

    /** Position on the 1-block-wide ring at (|u|,|w| == 3). */
    private static int ring(int u, int w) {
        if (Math.max(Math.abs(u), Math.abs(w)) != 3) return -1;
        if (w == -3 && u < 3) return u + 3;            // north edge, west→east
        if (u == 3 && w < 3) return 6 + (w + 3);       // east edge, north→south
        if (w == 3 && u > -3) return 12 + (3 - u);     // south edge, east→west
        return 18 + (3 - w);                           // west edge, south→north
    }

    private static Direction ringDir(int p) {
        if (p < 6) return Direction.EAST;
        if (p < 12) return Direction.SOUTH;
        if (p < 18) return Direction.WEST;
        return Direction.NORTH;
    }

    /** Rubble around the footprint, lower and rarer with distance. */
    private static void debris(LandmarkCtx c, int x, int z, int dx, int dz, int g) {
        double d = Math.max(0, Math.max(Math.abs(dx), Math.abs(dz)) - HALF);
        // d is 0 at the footprint edge, where chance is 0.12. It falls to 0.03 at d = 23.5 and 0
        // at FIELD.
        double chance = 0.12 * Math.pow(1 - d / (FIELD - HALF), 2);
        // coherent → scattered clumps, not static
        double r = c.h01(20, x >> 1, 0, z >> 1);
        if (r >= chance) return;
        // Piles are 1–3 high at the edge and shrink to 1 farther out.
        int hgt = 1 + (int)(c.h01(21, x, 0, z) * 3 * (1 - d / (FIELD - HALF)));
        for (int k = 1; k <= hgt; k++) {
            c.set(x, g + k, z, c.h01(22, x, k, z) < 0.6
                ? Blocks.f_50497_.m_49966_() : Blocks.f_50224_.m_49966_());
        }
    }

    /** Chests on the storey floors: higher storeys are likelier and get
     *  better tiers. Skipped where the spot is collapsed or above the roof. */
    private void loot(LandmarkCtx c, int yb) {
        LandmarkSites.Site s = c.site;
        for (int k = 1; k * FLOOR < H - 12; k++) {
            // The chance is 0.29 on storey 1 and about 0.60 on storey 22.
            double chance = 0.25 + 0.4 * (k * FLOOR) / H; // upper storeys richer, not certain
            if (c.h01(23, k, 0, 0) >= chance) continue;
            int ly = k * FLOOR + 1;
            // pick a spot near one of the two u-faces
            int u = -15, w = -14 + Math.floorMod(k * 7, 28);
            if (c.h01(24, k, 1, 0) < 0.5) u = HALF - 2;
            if (bitten(u, ly, w) || ly > top(c, u, w)) continue;
            double f = (double) ly / H;
            // Tier follows height fraction. ly = 7 is junk; ly above 105 is epic.
            String tier = f > 0.7 ? "_epic" : f > 0.4 ? "_rare"
                        : f > 0.15 ? "_common" : "_junk";
            c.chest(s.x() + u + lean(ly), s.y0() + ly, s.z() + w,
                new ResourceLocation(
                    "alvidor",
                    "chests/landmark_tech" + tier));
        }
    }
}
