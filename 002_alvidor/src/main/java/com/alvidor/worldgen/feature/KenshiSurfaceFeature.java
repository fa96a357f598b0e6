package com.alvidor.worldgen.feature;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.facet.ZoneFacets;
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
 * Paints Kenshi surface materials onto each chunk by replacing the top and
 * sub-surface blocks of every column in place; the terrain shape itself is
 * left untouched. Columns whose biome has no registered painter are skipped.
 */
public abstract class KenshiSurfaceFeature extends Feature<NoneFeatureConfiguration> {
    protected KenshiSurfaceFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    /** One painter per biome. */
    public static final Map<KenshiBiomeType, KenshiSurfaceFeature> PAINTERS =
            new EnumMap<>(KenshiBiomeType.class);

    /** Facet slopes only above this Y. */
    private static final int FACET_MIN_Y = 65;

    /** The block this column's painter would put on top; {@code null} if the
     * column's biome has no painter. */
    public static BlockState mapColumnBlock(int blockX, int y, int blockZ) {
        KenshiSurfaceFeature painter = PAINTERS.get(effectiveBiome(blockX, blockZ));
        return painter == null ? null : painter.pickSurface(blockX, y, blockZ);
    }

    /** Distant-terrain variant of {@link #mapColumnBlock}, using the painter's
     * {@link #farSurface}. */
    public static BlockState farColumnBlock(int blockX, int y, int blockZ) {
        KenshiSurfaceFeature painter = PAINTERS.get(effectiveBiome(blockX, blockZ));
        return painter == null ? null : painter.farSurface(blockX, y, blockZ);
    }

    /** Width in blocks of the band along a zone edge where the neighbouring
     * biome may take over columns. */
    private static final double MIX = 170.0;

    /** The biome that paints this column: the domain-warped island biome, except
     * within {@link #MIX} blocks of a zone edge, where patches of the biome across
     * the edge (unless it is sea) reach in, fading out with distance. */
    public static KenshiBiomeType effectiveBiome(int blockX, int blockZ) {
        KenshiBiomeType own = warpedBiome(blockX, blockZ);
        double d = KenshiBiomeComputer.zoneEdgeBlocks(0L, blockX, blockZ);
        // Negative distances and distances of MIX or more are never mixed.
        if (d < 0 || d >= MIX) return own;
        // Direction of the zone boundary from the gradient of the edge distance.
        double gx = KenshiBiomeComputer.zoneEdgeBlocks(0L, blockX + 6, blockZ)
                - KenshiBiomeComputer.zoneEdgeBlocks(0L, blockX - 6, blockZ);
        double gz = KenshiBiomeComputer.zoneEdgeBlocks(0L, blockX, blockZ + 6)
                - KenshiBiomeComputer.zoneEdgeBlocks(0L, blockX, blockZ - 6);
        double gl = Math.hypot(gx, gz);
        // A flat gradient gives no direction, so the column keeps its own biome.
        if (gl < 1e-6) return own;
        // Sample the biome just past the edge.
        double ex = blockX - gx / gl * (d + 10.0);
        double ez = blockZ - gz / gl * (d + 10.0);
        KenshiBiomeType other = KenshiBiomeComputer.biomeAt(0L,
                WorldScale.ISLAND_SCALE, (int) Math.round(ex), (int) Math.round(ez));
        // Sea never spreads across an edge.
        if (other == own || other.isSea()) return own;
        double t = d / MIX;
        // share is 0.5 at the edge, about 0.225 at 85 blocks, and 0 at 170 blocks.
        double share = 0.5 * Math.pow(1.0 - t, 1.15);
        double lobe = 0.5 + 0.5 * KenshiBiomeComputer.fbm(
                1296652364L, blockX / 41.0, blockZ / 41.0, 3) * 1.6;
        // At the edge, share is 0.5, so the neighbour wins wherever the fbm term is negative.
        return lobe < share ? other : own;
    }

    /** The island biome pattern sampled at a noise-warped position. */
    private static KenshiBiomeType warpedBiome(int blockX, int blockZ) {
        double is = WorldScale.ISLAND_SCALE;
        // The warp has two layers: weight 13 at 0.05 of the island scale, and weight 7 at the
        // finer 0.016.
        double wx = blockX + 13.0 * KenshiBiomeComputer.fbm(1112297028L,
                blockX / (is * 0.05), blockZ / (is * 0.05), 3)
                + 7.0 * KenshiBiomeComputer.fbm(1112297029L,
                blockX / (is * 0.016), blockZ / (is * 0.016), 2);
        double wz = blockZ + 13.0 * KenshiBiomeComputer.fbm(1112297030L,
                blockX / (is * 0.05), blockZ / (is * 0.05), 3)
                + 7.0 * KenshiBiomeComputer.fbm(1112297031L,
                blockX / (is * 0.016), blockZ / (is * 0.016), 2);
        return KenshiBiomeComputer.biomeAt(0L,
                WorldScale.ISLAND_SCALE, (int) Math.round(wx), (int) Math.round(wz));
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        // Shifting floors toward negative infinity, so the origin rounds down to the chunk corner;
        // for example, -1 becomes -16.
        int baseX = (origin.m_123341_() >> 4) << 4;
        int baseZ = (origin.m_123343_() >> 4) << 4;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        for (int dx = 0; dx < 16; dx++) {
            int x = baseX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int z = baseZ + dz;
                // The heightmap gives the row above the top block, hence the -1.
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                if (top < level.m_141937_()) continue;

                // Skip down past anything that isn't natural terrain.
                int bottom = level.m_141937_();
                while (top > bottom) {
                    mp.m_122178_(x, top, z);
                    if (isTerrain(level.m_8055_(mp))) break;
                    top--;
                }
                // The column holds no terrain above the minimum build height, so it is left alone.
                if (top <= bottom) continue;

                mp.m_122178_(x, top, z);
                BlockState topState = level.m_8055_(mp);
                if (!topState.m_280296_() || topState.m_60713_(Blocks.f_50752_)) continue;

                KenshiBiomeType eb = effectiveBiome(x, z);
                KenshiSurfaceFeature painter = PAINTERS.get(eb);
                if (painter == null) continue;

                // High, steep columns take the zone's slope rock instead of
                // the painter's surface.
                BlockState rock = (top > FACET_MIN_Y)
                        ? ZoneFacets.slopeRock(eb, x, z) : null;
                boolean facet = rock != null && steep(level, x, z, top);
                BlockState paint = facet ? rock : painter.pickSurface(x, top, z);
                // A null paint leaves both the cap and the subsurface untouched.
                if (paint == null) continue;
                level.m_7731_(mp, paint, 2);
                placed = true;

                // Subsurface: replace solid blocks under the cap, stopping at
                // the first non-solid block or bedrock.
                int depth = facet ? 3 : painter.subsurfaceDepth();
                for (int d = 1; d <= depth; d++) {
                    int y = top - d;
                    if (y < level.m_141937_()) break;
                    mp.m_122178_(x, y, z);
                    BlockState b = level.m_8055_(mp);
                    if (!b.m_280296_() || b.m_60713_(Blocks.f_50752_)) break;
                    level.m_7731_(mp, facet ? rock
                            : painter.strata(paint, d, x, y, z), 2);
                }
            }
        }
        return placed;
    }

    /** True where the ocean-floor height differs by 3 or more across the
     * column's neighbours along either axis. */
    private static boolean steep(WorldGenLevel level, int x, int z, int top) {
        int e = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x + 1, z);
        int w = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x - 1, z);
        int s = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z + 1);
        int n = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z - 1);
        return Math.max(Math.abs(e - w), Math.abs(s - n)) >= 3;
    }

    /** Surface block for this column; {@code y} lets variants stripe. */
    protected abstract BlockState pickSurface(int blockX, int y, int blockZ);

    /** Surface block for distant terrain; defaults to {@link #pickSurface}. */
    protected BlockState farSurface(int blockX, int y, int blockZ) {
        return pickSurface(blockX, y, blockZ);
    }

    /** Material just under the surface; defaults to matching the cap. */
    protected BlockState subsurface(BlockState surface) {
        return surface;
    }

    /** Material for the block {@code depthBelow} blocks under the surface
     * ({@code surface} is this column's cap); defaults to {@link #subsurface}. */
    protected BlockState strata(BlockState surface, int depthBelow, int blockX, int y, int blockZ) {
        return subsurface(surface);
    }

    /**
     * Painters override this to change how many rows under the cap are replaced.
     */
    protected int subsurfaceDepth() { return 3; }

    // ---- shared deterministic noise -------------------------------------

    /** Fractional Brownian motion noise at block coordinates divided by
     * {@code scale}, salted by {@code seed}. */
    protected static double fbm(long seed, int blockX, int blockZ, double scale, int octaves) {
        return KenshiBiomeComputer.fbm(seed, blockX / scale, blockZ / scale, octaves);
    }

    /** True where the magnitude of a seeded noise field is below
     * {@code threshold} — for scattered flecks/patches. */
    protected static boolean speckle(long seed, int blockX, int blockZ, double scale, double threshold) {
        // A smaller threshold gives sparser flecks. The magnitude test marks the regions where the
        // noise is near zero.
        return Math.abs(fbm(seed, blockX, blockZ, scale, 2)) < threshold;
    }

    // ---- shared surface-state sets --------------------------------------

    private static final Set<Block> TERRACOTTA = Set.of(
            Blocks.f_50352_, Blocks.f_50287_, Blocks.f_50288_, Blocks.f_50289_,
            Blocks.f_50290_, Blocks.f_50291_, Blocks.f_50292_, Blocks.f_50293_,
            Blocks.f_50294_, Blocks.f_50295_, Blocks.f_50296_, Blocks.f_50297_,
            Blocks.f_50298_, Blocks.f_50299_, Blocks.f_50300_, Blocks.f_50301_,
            Blocks.f_50302_);

    /**
     * The set is built on first use. Racing threads may each build an equal set; volatile
     * publishes the set only once it is fully filled.
     */
    private static volatile Set<Block> KENSHI_GROUND;

    private static Set<Block> kenshiGround() {
        Set<Block> g = KENSHI_GROUND;
        if (g == null) {
            Set<Block> s = new HashSet<>();
            s.add(KenshiBlocks.BLACK_SAND.get()); s.add(KenshiBlocks.WHITE_SAND.get());
            s.add(KenshiBlocks.RED_SAND.get());   s.add(KenshiBlocks.GOLDEN_SAND.get());
            s.add(KenshiBlocks.GREY_SAND.get());  s.add(KenshiBlocks.ASH_SAND.get());
            s.add(KenshiBlocks.RUST_SAND.get());
            s.add(KenshiBlocks.PINK_SAND.get());   s.add(KenshiBlocks.PINK_SANDSTONE.get());
            s.add(KenshiBlocks.DRY_DIRT.get());    s.add(KenshiBlocks.RED_DRY_DIRT.get());
            s.add(KenshiBlocks.DUSTY_DIRT.get());  s.add(KenshiBlocks.GREY_DIRT.get());
            s.add(KenshiBlocks.DARK_MUD.get());
            KENSHI_GROUND = g = s;
        }
        return g;
    }

    /**
     * True for blocks that count as natural terrain and may be repainted:
     * blocks in the terrain tags, a fixed set of natural rock blocks,
     * terracotta, and the Kenshi ground blocks.
     */
    static boolean isTerrain(BlockState s) {
        // This state is never terrain and returns before any tag test.
        if (s.m_60795_()) return false;
        if (s.m_204336_(BlockTags.f_13061_) || s.m_204336_(BlockTags.f_13029_)) return true;
        if (s.m_204336_(BlockTags.f_144274_)
                && !s.m_60713_(Blocks.f_152544_)) return true; // tagged blocks, except the canopy block
        if (s.m_60713_(Blocks.f_49994_) || s.m_60713_(Blocks.f_50129_)
                || s.m_60713_(Blocks.f_220864_) || s.m_60713_(Blocks.f_220843_)
                || s.m_60713_(Blocks.f_50062_) || s.m_60713_(Blocks.f_50394_)
                || s.m_60713_(Blocks.f_50471_) || s.m_60713_(Blocks.f_50473_)
                || s.m_60713_(Blocks.f_50064_) || s.m_60713_(Blocks.f_50396_)) return true;
        Block b = s.m_60734_();
        // Any block not matched above or here is treated as non-terrain and skipped past.
        return TERRACOTTA.contains(b) || kenshiGround().contains(b);
    }
}
