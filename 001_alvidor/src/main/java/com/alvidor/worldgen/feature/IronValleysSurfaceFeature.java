/*
 * Paints Iron Valleys ground by overriding the KenshiSurfaceFeature hooks, then hollows
 * noise-shaped voids under the painted columns. pickSurface picks the top block from two fbm
 * fields, and strata and subsurfaceDepth set the layers beneath it. m_142674_ runs the base paint
 * first, then walks all 256 columns of the 16×16 chunk that holds the origin. Columns whose
 * computed biome is not IRON_VALLEYS are skipped, so the carve stays inside the biome even when
 * the chunk crosses a border. Each cell that passes the filters becomes CAVE_AIR, or one of the
 * eight COPPER states where isStitch also holds.
 */
package com.alvidor.worldgen.feature;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Iron Valleys surface and carve.
 *
 * <p>Surface: basalt, stone zones and cobblestone veins via {@link #pickSurface}.
 * Subsurface: basalt for 3 blocks then plain stone via {@link #strata} / {@link #subsurfaceDepth}.
 *
 * <p>Carve: after the base paint, bubbly voids are hollowed out below the surface, and thin
 * stitch lines running through them are filled with copper blocks instead of air.
 */
public final class IronValleysSurfaceFeature extends KenshiSurfaceFeature {

    // Noise seeds.
    private static final long N_ZONE    = 3_194_017_737_635_211_132L;
    private static final long N_VEIN    = 2_899_256_826_598_489_759L;
    /**
     * C1–C3 seed the three isHole slices and S1 and S2 seed the two isStitch fields; C1 also salts
     * the copper variant hash in the carve.
     */
    private static final long C1        = 314_979_866_161L;
    private static final long C2        = 314_979_866_162L;
    private static final long C3        = 314_979_866_163L;
    private static final long S1        = 314_980_914_225L;
    private static final long S2        = 314_980_914_226L;

    // Surface pick materials.
    private static final BlockState BASALT    = Blocks.f_50137_.m_49966_();
    private static final BlockState STONE     = Blocks.f_50069_.m_49966_();
    private static final BlockState COBBL     = Blocks.f_50652_.m_49966_();
    // Carve materials.
    private static final BlockState CAVE_AIR  = Blocks.f_50627_.m_49966_();
    /**
     * Eight entries, matching the & 7 mask that indexes this array in the carve.
     */
    private static final BlockState[] COPPER  = {
            Blocks.f_152504_.m_49966_(),
            Blocks.f_152503_.m_49966_(),
            Blocks.f_152502_.m_49966_(),
            Blocks.f_152501_.m_49966_(),
            Blocks.f_152510_.m_49966_(),
            Blocks.f_152509_.m_49966_(),
            Blocks.f_152508_.m_49966_(),
            Blocks.f_152507_.m_49966_(),
    };

    public IronValleysSurfaceFeature(Codec<NoneFeatureConfiguration> c) { super(c); }

    // ------------------------------------------------------------------
    //  Surface + subsurface strategy
    // ------------------------------------------------------------------

    @Override
    protected BlockState pickSurface(int x, int y, int z) {
        // zone is tested before vein, so wherever zone exceeds 0.4 the result is STONE even on a
        // vein line.
        double zone = fbm(N_ZONE, x, z, 95.0, 3);
        double vein = fbm(N_VEIN, x, z, 15.0, 2);
        if (zone > 0.4)              return STONE;
        // Cobblestone needs |vein| below 0.05, a thin band around the field's zero crossing; e.g.
        // vein -0.03 with zone 0.1 gives COBBL, while zone 0.5 gives STONE whatever vein is.
        if (Math.abs(vein) < 0.05)  return COBBL;
        return BASALT;
    }

    @Override
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) {
        // Depths below 3 get basalt and deeper ones get stone; top, x, y and z are ignored, so the
        // layering is the same in every column.
        return (depthBelow < 3) ? BASALT : STONE;
    }

    @Override
    protected int subsurfaceDepth() { return 4; }

    // ------------------------------------------------------------------
    //  Placement: surface paint from the base class, then the void carve.
    // ------------------------------------------------------------------

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // Paint surface + subsurface + decoration via KenshiSurfaceFeature.
        boolean painted = super.m_142674_(ctx);

        WorldGenLevel level = ctx.m_159774_();
        // Shifting right then left by 4 clears the low four bits and rounds down to a multiple of
        // 16; e.g. -5 becomes -16 and 37 becomes 32, so the loops cover the whole chunk containing
        // the origin.
        int startX = (ctx.m_159777_().m_123341_() >> 4) << 4;
        int startZ = (ctx.m_159777_().m_123343_() >> 4) << 4;
        int minY   = level.m_141937_();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // The biome is recomputed per column with the constant seed 0L and ISLAND_SCALE,
                // so only IRON_VALLEYS columns are carved.
                if (KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, bx, bz)
                        != KenshiBiomeType.IRON_VALLEYS) continue;
                // The heightmap value is one above the topmost block, so subtracting 1 starts the
                // scan on that block as it stands after the base paint.
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz) - 1;
                // The carve reaches at most 46 blocks below top and never goes lower than six
                // above minY; e.g. top 70 gives guard 24, and top -20 with minY -64 gives -58.
                int guard = Math.max(minY + 6, top - 46);

                // ---- Bubbly-void carve --------
                for (int y = top; y >= guard; y--) {
                    mp.m_122178_(bx, y, bz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_280296_())                      continue;
                    if (cur.m_60713_(Blocks.f_50752_))          continue;
                    // The scan runs from top down to guard inclusive, and only cells inside
                    // isHole's void are rewritten. Stitch cells take COPPER[(int)(cellHash(C1, x,
                    // y) ^ z) & 7]: the mask keeps the low three bits, giving an index from 0 to
                    // 7, and the same position always gets the same variant.
                    if (!isHole(bx, y, bz))                    continue;
                    // Stitch check first — vein stitches split holes into lanes.
                    if (isStitch(bx, y, bz)) {
                        // Copper vein cell.
                        level.m_7731_(mp,
                                COPPER[(int) (KenshiBiomeComputer.cellHash(C1, bx, y) ^ bz) & 7],
                                2);
                    } else {
                        // Main air void.
                        level.m_7731_(mp, CAVE_AIR, 2);
                    }
                }
            }
        }
        // The carve's writes do not affect the return value; only the base paint's result is
        // reported.
        return painted;
    }

    // ------------------------------------------------------------------
    //  Noise helpers
    // ------------------------------------------------------------------

    private static boolean isHole(int x, int y, int z) {
        double s = 8.5;
        // Three fbm slices on the xz, xy and yz planes, each with coordinates divided by 8.5, are
        // summed in absolute value. A cell is a hole only where all three are near zero at once;
        // e.g. 0.1 + 0.1 + 0.1 = 0.3 passes, but 0.2 + 0.1 + 0.05 = 0.35 fails.
        double a = KenshiBiomeComputer.fbm(C1, x / s, z / s, 3);
        double b = KenshiBiomeComputer.fbm(C2, x / s, y / s, 3);
        double c = KenshiBiomeComputer.fbm(C3, y / s, z / s, 3);
        return Math.abs(a) + Math.abs(b) + Math.abs(c) < 0.34;
    }

    private static boolean isStitch(int x, int y, int z) {
        double s = 15.0;
        // Both inputs mix y into z or x at weight 0.7, so the zero bands lean through the
        // vertical. A stitch needs |f1| and |f2| both below 0.06, the crossing of two thin sheets,
        // which gives narrow lines rather than slabs.
        double f1 = KenshiBiomeComputer.fbm(S1, x / s, (z * 0.7 + y * 0.7) / s, 3);
        double f2 = KenshiBiomeComputer.fbm(S2, (x * 0.7 + y * 0.7) / s, z / s, 3);
        return Math.abs(f1) < 0.06 && Math.abs(f2) < 0.06;
    }
}
