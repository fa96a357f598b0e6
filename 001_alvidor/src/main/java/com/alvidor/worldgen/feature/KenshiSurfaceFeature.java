package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Base for the biome-surface painters. It walks the chunk's columns, finds the
 * real surface, and repaints the top + sub-strata with per-biome material.
 *
 * Subclasses supply:
 *  - {@link #pickSurface(int,int,int)} — the top block for a biome/column
 *    (or {@code null} to leave it untouched).
 *  - {@link #subsurface(BlockState)} — what the blocks below become
 *    (defaults to the surface block itself, i.e. a solid column).
 *  - a per-biome entry into the {@link #PAINTERS} registry.
 */
public abstract class KenshiSurfaceFeature extends Feature<NoneFeatureConfiguration> {

    protected KenshiSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /** Surface block the biome's painter gives this column, or null to leave it. */
    public static BlockState mapColumnBlock(int x, int y, int z) {
        // Returns null both when the warped biome has no registered painter and when that painter
        // declines the column.
        KenshiSurfaceFeature p = PAINTERS.get(effectiveBiome(x, z));
        return p == null ? null : p.pickSurface(x, y, z);
    }

    /** Biome at a domain-warped position so the painters follow a patchy
     *  layout rather than the raw biome lattice. */
    static KenshiBiomeType effectiveBiome(int x, int z) {
        // There are two warp layers: a broad one divided by s * 0.05 and scaled by 13, and a finer
        // one divided by s * 0.016 and scaled by 7. Each axis uses its own seeds, so the x and z
        // offsets are independent.
        double s = WorldScale.ISLAND_SCALE;
        double wx = x + KenshiBiomeComputer.fbm(1112297028L, x / (s * 0.05), z / (s * 0.05), 3) * 13.0
                   + KenshiBiomeComputer.fbm(1112297029L, x / (s * 0.016), z / (s * 0.016), 2) * 7.0;
        double wz = z + KenshiBiomeComputer.fbm(1112297030L, x / (s * 0.05), z / (s * 0.05), 3) * 13.0
                   + KenshiBiomeComputer.fbm(1112297031L, x / (s * 0.016), z / (s * 0.016), 2) * 7.0;
        return KenshiBiomeComputer.biomeAt(0, WorldScale.ISLAND_SCALE, (int)Math.round(wx), (int)Math.round(wz));
    }
    /** Registered painters, keyed by the biome whose material they apply. */
    public static final Map<KenshiBiomeType, KenshiSurfaceFeature> PAINTERS =
            new EnumMap<>(KenshiBiomeType.class);

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // This snaps to the chunk's minimum corner. The arithmetic shift floors, so x = -17 gives
        // -32 and x = 37 gives 32.
        int startX = (origin.m_123341_() >> 4) << 4;
        int startZ = (origin.m_123343_() >> 4) << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // All 256 columns of the chunk are painted, wherever in the chunk the origin lies.
        for (int dx = 0; dx < 16; dx++) {
            int bx = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int bz = startZ + dz;
                // The heightmap gives the first free y above the topmost
                // collidable block; step down onto that block.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
                // A heightmap at or below the minimum y means the column is empty.
                if (y < level.m_141937_()) continue;
                int minY = level.m_141937_();
                // Walk down off non-terrain blocks (e.g. placed structures) so
                // they don't get repainted as ground. Stop at the first terrain block.
                while (y > minY) {
                    mp.m_122178_(bx, y, bz);
                    if (isTerrain(level.m_8055_(mp))) break;
                    y--;
                }
                // Reaching minY means no terrain was found, so the column is skipped; the bottom
                // block is never painted.
                if (y <= minY) continue;
                mp.m_122178_(bx, y, bz);
                BlockState solid = level.m_8055_(mp);
                // The top block must pass m_280296_ and must not be Blocks.f_50752_; otherwise the
                // column is left as it is.
                if (!solid.m_280296_() || solid.m_60713_(Blocks.f_50752_)) continue;

                // The biome is looked up per column from the warped position, so one chunk can mix
                // several painters.
                KenshiSurfaceFeature painter = PAINTERS.get(effectiveBiome(bx, bz));
                if (painter == null) continue;
                BlockState top = painter.pickSurface(bx, y, bz);
                if (top == null) continue;

                level.m_7731_(mp, top, 2);
                placed = true;

                // Strata stop at the first block failing the same test as the top, so gaps or the
                // excluded block cut the column short of depth.
                int depth = painter.subsurfaceDepth();
                for (int d = 1; d <= depth; d++) {
                    int by = y - d;
                    if (by < level.m_141937_()) break;
                    mp.m_122178_(bx, by, bz);
                    BlockState b = level.m_8055_(mp);
                    // Stop at the first non-solid or excluded block below.
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    // d runs from 1 to depth, which matches the depthBelow range that strata
                    // documents.
                    level.m_7731_(mp, painter.strata(top, d, bx, by, bz), 2);
                }
            }
        }
        return placed;
    }

    /** @return the top block for this biome/column, or null to leave it alone. */
    protected abstract BlockState pickSurface(int x, int y, int z);

    /** Block placed 1+ below the surface. Defaults to a solid copy of the
     *  surface. */
    protected BlockState subsurface(BlockState top) { return top; }

    /** Block placed at {@code depthBelow} under the surface ({@code 1..subsurfaceDepth()}).
     *  Defaults to {@link #subsurface(BlockState)}; painters override this
     *  to vary the block by depth or position. */
    protected BlockState strata(BlockState top, int depthBelow, int x, int y, int z) { return subsurface(top); }

    /** Under-surface strata depth. */
    protected int subsurfaceDepth() { return 3; }

    // ---- noise helpers shared by the painters -------------------------------

    protected static double fbm(long seed, int x, int z, double scale, int octaves) {
        return KenshiBiomeComputer.fbm(seed, x / scale, z / scale, octaves);
    }

    protected static boolean speckle(long seed, int x, int z, double scale, double frac) {
        // True where the two-octave noise magnitude is below frac; a larger frac marks more
        // columns.
        return Math.abs(fbm(seed, x, z, scale, 2)) < frac;
    }

    // ---- "is this ground?" classification -----------------------------------
    // A surface is a terrain-tagged block, one of a fixed set of vanilla ground
    // blocks, terracotta, or a Kenshi ground block.

    /** Vanilla terracotta blocks, counted as ground. */
    private static final Set<Block> TERRACOTTA = Set.of(
            Blocks.f_50352_, Blocks.f_50287_, Blocks.f_50288_,
            Blocks.f_50289_, Blocks.f_50290_, Blocks.f_50291_,
            Blocks.f_50292_, Blocks.f_50293_, Blocks.f_50294_,
            Blocks.f_50295_, Blocks.f_50296_, Blocks.f_50297_,
            Blocks.f_50298_, Blocks.f_50299_, Blocks.f_50300_,
            Blocks.f_50301_, Blocks.f_50302_);

    /** Kenshi ground blocks, built lazily on first use. */
    private static volatile Set<Block> KENSHI_GROUND;
    /** Kenshi ground blocks counted as terrain. */
    private static Set<Block> kenshiGround() {
        // The volatile field is read once, and the set is only published after it is fully filled.
        // Concurrent first calls may each build a set, but every build holds the same blocks. The
        // get() calls run on first use, not at class load.
        Set<Block> g = KENSHI_GROUND;
        if (g == null) {
            g = new HashSet<>();
            g.add(KenshiBlocks.BLACK_SAND.get());
            g.add(KenshiBlocks.WHITE_SAND.get());
            g.add(KenshiBlocks.RED_SAND.get());
            g.add(KenshiBlocks.GOLDEN_SAND.get());
            g.add(KenshiBlocks.GREY_SAND.get());
            g.add(KenshiBlocks.ASH_SAND.get());
            g.add(KenshiBlocks.RUST_SAND.get());
            g.add(KenshiBlocks.PINK_SAND.get());
            g.add(KenshiBlocks.PINK_SANDSTONE.get());
            g.add(KenshiBlocks.DRY_DIRT.get());
            g.add(KenshiBlocks.RED_DRY_DIRT.get());
            g.add(KenshiBlocks.DUSTY_DIRT.get());
            g.add(KenshiBlocks.GREY_DIRT.get());
            g.add(KenshiBlocks.DARK_MUD.get());
            KENSHI_GROUND = g;
        }
        return g;
    }

    /** True if this block counts as ground the painters may repaint. */
    static boolean isTerrain(BlockState s) {
        // Air never counts as terrain.
        if (s.m_60795_()) return false;
        // Terrain tags.
        if (s.m_204336_(BlockTags.f_13061_) || s.m_204336_(BlockTags.f_13029_)) return true;
        // Members of this tag count, except one excluded block.
        if (s.m_204336_(BlockTags.f_144274_) && !s.m_60713_(Blocks.f_152544_)) return true;
        // Specific vanilla ground blocks.
        if (s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_50129_) || s.m_60713_(Blocks.f_220864_)
                || s.m_60713_(Blocks.f_220843_) || s.m_60713_(Blocks.f_50062_) || s.m_60713_(Blocks.f_50394_)
                || s.m_60713_(Blocks.f_50471_) || s.m_60713_(Blocks.f_50473_) || s.m_60713_(Blocks.f_50064_)
                || s.m_60713_(Blocks.f_50396_)) return true;
        // Terracotta and Kenshi ground blocks.
        Block b = s.m_60734_();
        return TERRACOTTA.contains(b) || kenshiGround().contains(b);
    }
}
