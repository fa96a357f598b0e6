package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Carves narrow faults along the zero line of a large-scale rift noise. Each fault is cut down from
 * the surface, floored with gravel and rubble, and its walls are lined with layered stone that turns
 * to deepslate further down.
 */
public final class TectonicFaultFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Seeds for separate hash streams. S_RIFT + 1, + 2 and + 3 feed the wall strata, floor and
     * rubble hashes, and S_EDGE + 1 feeds the hanging cobblestone, so changing one base seed
     * reshuffles every stream derived from it.
     */
    private static final long S_RIFT  = 23161514500769103L;
    private static final long S_DEPTH = 19228621336891209L;
    private static final long S_EDGE  = 19496846289162057L;
    /**
     * Columns with |riftNoise| below this are carved. It also scales t, so changing it changes the
     * fault's width and its depth profile together.
     */
    private static final double THRESH = 0.030;
    /**
     * Depth range before jitter. The 2-octave fbm stays within ±0.75, so the jitter term is at
     * most ±2.25 blocks.
     */
    private static final int DMIN = 8, DMAX = 22;

    public TectonicFaultFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // Arithmetic shift floors negative coordinates too, so x = -1 lands in chunk -1. sx, sz
        // are the chunk's minimum corner.
        int cx = origin.m_123341_() >> 4, cz = origin.m_123343_() >> 4;
        int sx = cx << 4, sz = cz << 4;

        // Only about one 4x4-chunk cell in twenty can hold a fault, and only close to the rift line.
        if ((cellHash(S_RIFT, cx >> 2, cz >> 2) % 20L) >= 1L) return false;
        // A coarse reject that samples only the chunk centre. The per-column carve test against
        // THRESH comes later.
        if (Math.abs(riftNoise(sx + 8, sz + 8)) > 0.15) return false;

        // Carve mask for the chunk plus a one-block border, so wall columns can look at their neighbours.
        final int W = 18;
        // Index is (dx + 1) * W + (dz + 1) for dx, dz in -1..16. The noise depends only on world
        // coordinates, so border cells agree with the neighbouring chunk's own mask.
        boolean[] removed = new boolean[W * W];
        for (int dx = -1; dx <= 16; dx++)
            for (int dz = -1; dz <= 16; dz++) {
                double r = riftNoise(sx + dx, sz + dz);
                if (Math.abs(r) < THRESH) removed[(dx + 1) * W + (dz + 1)] = true;
            }

        boolean placed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                if (!removed[(dx + 1) * W + (dz + 1)]) continue;
                int bx = sx + dx, bz = sz + dz;
                int airY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
                int solidY = airY - 1;
                // Skips columns with no more than DMIN + 4 blocks above m_141937_(), so a
                // minimum-depth cut always has room below it.
                if (solidY <= level.m_141937_() + DMIN + 4) continue;
                pos.m_122178_(bx, solidY, bz);
                // Columns topped by f_49990_ are left untouched.
                if (level.m_8055_(pos).m_60713_(Blocks.f_49990_)) continue;

                double r = riftNoise(bx, bz);
                // For example, r = 0.015 gives t = 0.5 and a base depth of 8 + 0.5 * 14 = 15.
                double t = 1.0 - Math.abs(r) / THRESH;            // 1 deep center -> 0 rim
                double depth = DMIN + t * (DMAX - DMIN) + (fbm(S_DEPTH, bx / 45.0, bz / 45.0, 2) * 0.5 + 0.5) * 6.0 - 3.0;
                // The cast truncates toward zero before the clamp.
                int depthI = Math.max(DMIN, Math.min(DMAX + 4, (int) depth));

                // ---- Carve the fault down from the surface ----
                for (int dy = 0; dy < depthI; dy++) {
                    int y = solidY - dy;
                    // Carving stops early at this floor limit or at f_50752_, so the carved run
                    // can be shorter than depthI.
                    if (y <= level.m_141937_() + 2) break;
                    pos.m_122178_(bx, y, bz);
                    BlockState st = level.m_8055_(pos);
                    if (st.m_60713_(Blocks.f_50752_)) break;
                    // Blocks that are already air are skipped and do not set placed.
                    if (st.m_60795_()) continue;
                    // Flag 2 sends the change to clients without neighbour updates.
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    placed = true;
                }

                // ---- Sparse cobblestone left hanging in the shallow part near the rim ----
                if (t < 0.55) {
                    for (int g = 0; g < 3; g++) {
                        // Offsetting the hash input per g lets each of the three heights choose
                        // independently. (h & 7) < 2 gives a 2 in 8 chance at each height.
                        long h = cellHash(S_EDGE + 1, bx + g * 31, bz - g * 19);
                        if ((h & 7L) < 2L) {
                            pos.m_122178_(bx, solidY - g, bz);
                            if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50652_.m_49966_(), 2);
                        }
                    }
                }
                // Two layers of floor blocks directly below the carved column.
                for (int layer = 0; layer <= 1; layer++) {
                    // The first floor layer is the block just below a full-depth carve. Layer 1 is
                    // the block under that.
                    int y = solidY - depthI - layer;
                    if (y <= level.m_141937_() + 1) break;
                    pos.m_122178_(bx, y, bz);
                    BlockState st = level.m_8055_(pos);
                    // Only blocks passing m_280296_() are replaced, and never f_50752_.
                    if (!st.m_280296_() || st.m_60713_(Blocks.f_50752_)) continue;
                    // Shifting z by 13 per layer keeps the two floor layers from picking the same
                    // block.
                    level.m_7731_(pos, floorBlock(bx, bz + layer * 13), 2);
                }

                // ---- Walls: layered stone on every uncarved neighbour ----
                int[] stepX = {0, 0, -1, 1}, stepZ = {-1, 1, 0, 0};
                // Mask indices for the -z, +z, -x and +x neighbours, in the same order as
                // stepX/stepZ. For dx = dz = 0, nb[2] = 1, which is a border cell.
                int[] nb = {(dx + 1) * W + dz, (dx + 1) * W + (dz + 2), dx * W + (dz + 1), (dx + 2) * W + (dz + 1)};
                for (int side = 0; side < 4; side++) {
                    if (removed[nb[side]]) continue;
                    // The wall column can sit one block outside this chunk.
                    int wx = bx + stepX[side], wz = bz + stepZ[side];
                    // One hash per wall column, so every face block in that column draws from the
                    // same value. strataBlock reads a different bit field of it for each band.
                    long wh = cellHash(S_RIFT + 1, wx, wz);
                    // A lip at the cliff edge, then layered stone down the face.
                    pos.m_122178_(wx, solidY, wz);
                    BlockState lip = level.m_8055_(pos);
                    // The lip goes at the carved column's solidY, not at the wall column's own
                    // surface height.
                    if (lip.m_280296_() && !lip.m_60713_(Blocks.f_50752_))
                        level.m_7731_(pos, Blocks.f_152594_.m_49966_(), 2);
                    // The face runs one block deeper than the carve, down to f = depthI + 1.
                    for (int f = 1; f <= depthI + 1; f++) {
                        int fy = solidY - f;
                        if (fy <= level.m_141937_()) break;
                        pos.m_122178_(wx, fy, wz);
                        BlockState st = level.m_8055_(pos);
                        if (!st.m_280296_() || st.m_60713_(Blocks.f_50752_)) continue;
                        level.m_7731_(pos, strataBlock(f, wh), 2);
                    }
                }
            }
        }

        // ---- Scattered rubble on the plateau near the cliffs ----
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++) {
                if (removed[(dx + 1) * W + (dz + 1)]) continue;
                // The dx/dz guards skip border cells, so rubble only reacts to faults carved
                // inside this chunk.
                boolean nearCliff = (dx > 0 && removed[dx * W + (dz + 1)]) || (dx < 15 && removed[(dx + 2) * W + (dz + 1)])
                        || (dz > 0 && removed[(dx + 1) * W + dz]) || (dz < 15 && removed[(dx + 1) * W + (dz + 2)]);
                if (!nearCliff) continue;
                int bx = sx + dx, bz = sz + dz;
                // Keeps one column in four.
                if ((cellHash(S_RIFT + 3, bx, bz) & 3) != 0) continue;
                int py = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
                pos.m_122178_(bx, py, bz);
                if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50652_.m_49966_(), 2);
            }
        // True only if at least one block was carved. Walls, floor and rubble alone do not count.
        return placed;
    }

    // Face strata by depth below the rim: cobble and stone at the top, mixed stone bands with the odd
    // granite seam further down, deepslate and tuff at the bottom. No dirt-family blocks on the face.
    private static BlockState strataBlock(int depth, long h) {
        if (depth <= 2) return (h & 1) == 0 ? Blocks.f_50652_.m_49966_() : Blocks.f_50069_.m_49966_();
        if (depth <= 5) return switch ((int) ((h >> 4) & 3)) {
            case 0 -> Blocks.f_50334_.m_49966_();
            case 1 -> Blocks.f_50652_.m_49966_();        // cobblestone
            case 2 -> Blocks.f_50069_.m_49966_();        // stone
            default -> Blocks.f_50334_.m_49966_();
        };
        if (depth <= 11) return switch ((int) ((h >> 8) & 3)) {
            case 0 -> Blocks.f_50069_.m_49966_();        // stone
            case 1 -> Blocks.f_50228_.m_49966_();
            case 2 -> Blocks.f_50122_.m_49966_();        // granite seam
            default -> Blocks.f_50069_.m_49966_();
        };
        if (depth <= 18) return switch ((int) ((h >> 12) & 3)) {
            case 0, 1 -> Blocks.f_152550_.m_49966_();    // deepslate
            case 2 -> Blocks.f_152496_.m_49966_();       // tuff
            default -> Blocks.f_152551_.m_49966_();      // cobbled deepslate
        };
        return (h >> 16 & 1) == 0 ? Blocks.f_152550_.m_49966_() : Blocks.f_152551_.m_49966_();
    }

    // Fault floor: mostly gravel, with cobblestone, stone and cobbled deepslate.
    private static BlockState floorBlock(int x, int z) {
        // Of eight outcomes, gravel takes four (0, 1, 2, 7), cobblestone two, and stone and
        // cobbled deepslate one each.
        return switch ((int) (cellHash(S_RIFT + 2, x, z) & 7)) {
            case 0, 1, 2 -> Blocks.f_49994_.m_49966_();    // gravel
            case 3, 4 -> Blocks.f_50652_.m_49966_();       // cobblestone
            case 5 -> Blocks.f_50069_.m_49966_();          // stone
            case 6 -> Blocks.f_152551_.m_49966_();         // cobbled deepslate
            default -> Blocks.f_49994_.m_49966_();
        };
    }

    private static double riftNoise(int x, int z) {
        // The lowest octave spans 320 blocks per lattice cell. With 4 octaves the result stays
        // within ±0.9375.
        return fbm(S_RIFT, x / 320.0, z / 320.0, 4);
    }

    /**
     * Amplitudes halve each octave: 0.5, 0.25, and so on. Each octave gets its own seed offset.
     */
    private static double fbm(long seed, double x, double z, int octaves) {
        double v = 0.0, amp = 0.5, freq = 1.0;
        for (int i = 0; i < octaves; i++) {
            v += valueNoise(seed + i * 1_818_371_886L, x * freq, z * freq) * amp;
            amp *= 0.5; freq *= 2.1;
        }
        return v;
    }

    private static double valueNoise(long seed, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // Quintic fade 6t^5 - 15t^4 + 10t^3, which is flat at both cell edges so the blend has no
        // creases.
        fx = fx * fx * fx * (fx * (fx * 6 - 15) + 10);
        fz = fz * fz * fz * (fz * (fz * 6 - 15) + 10);
        final double INV = 1.0 / (double) Long.MAX_VALUE;
        // cellHash lies in [0, Long.MAX_VALUE], so each corner maps into [-1, 1]. The blend's
        // weights sum to 1, which keeps the result in that range too.
        double v00 = (cellHash(seed, ix, iz) * INV * 2 - 1);
        double v10 = (cellHash(seed, ix + 1, iz) * INV * 2 - 1);
        double v01 = (cellHash(seed, ix, iz + 1) * INV * 2 - 1);
        double v11 = (cellHash(seed, ix + 1, iz + 1) * INV * 2 - 1);
        return v00 * (1 - fx) * (1 - fz) + v10 * fx * (1 - fz) + v01 * (1 - fx) * fz + v11 * fx * fz;
    }

    private static long cellHash(long seed, int x, int z) {
        // The int coordinates widen to long before multiplying, and overflow wraps
        // deterministically.
        long h = seed ^ (x * 5871781006564002453L) ^ (z * 7809847782465536322L);
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        // Clearing the sign bit keeps the result non-negative, which the % 20, the bit masks and
        // the INV scaling all rely on.
        return h & 0x7fff_ffff_ffff_ffffL;
    }
}
