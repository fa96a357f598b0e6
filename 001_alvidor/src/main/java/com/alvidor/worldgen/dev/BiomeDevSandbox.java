/*
 * Rebuilds a square area for biome testing, in two phases. First, either every column is
 * re-sculpted from the mod's terrain density function, using a surface and sub-surface block
 * sampled just outside the square, or the blocks above the current surface are cleared. Then the
 * biome's placed features from the alvidor namespace are re-run over every chunk the square
 * touches, with the supplied random source. The result reports the columns processed, the features
 * found, the chunks visited and the placements that succeeded.
 */
package com.alvidor.worldgen.dev;

import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/**
 * Dev-only biome rebuilder: clears (or re-sculpts) a square area around a
 * point and re-places the mod's own placed features of a given biome there.
 */
public final class BiomeDevSandbox {

    /**
     * Sculpted columns whose terrain height is below this y are filled with water up to and
     * including it.
     */
    private static final int SEA_LEVEL = 63;
    /**
     * Sculpting never writes below this y. For a column with height 40, y 45..63 become water and
     * 64..111 become air, because the top is max(40, 63) + 48.
     */
    private static final int SCULPT_FLOOR = 45;
    /**
     * Used as a margin in both paths: above the higher of terrain height and sea level when
     * sculpting, and above the heightmap value when clearing.
     */
    private static final int CLEAR_ABOVE = 48;

    private BiomeDevSandbox() {}

    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Outcome summary for GM feedback. */
    public record Result(int placements, int features, int chunks, int columns) {}

    /** Surface block and the block beneath it. */
    private record Skin(BlockState top, BlockState sub) {}

    /**
     * Samples the surface on a ring just outside the area and returns the most
     * common solid top block (ignoring bedrock and stone) with its sub-block,
     * or null if nothing usable was found.
     */
    private static Skin sampleSkin(ServerLevel level, int x0, int x1, int z0, int z1) {
        // Sampling six blocks outside the square keeps the old contents of the area, which are
        // about to be replaced, out of the vote.
        final int ring = 6;
        // With radius 8 around x=0, x runs from -14 to 14 in steps of 4, which gives 8 x values
        // and two ring points for each.
        final int stepXZ = 4;
        // A point whose top block would sit on the lowest build layer is ignored.
        int minY = level.m_141937_() + 1;
        List<int[]> pts = new ArrayList<>();
        for (int x = x0 - ring; x <= x1 + ring; x += stepXZ) {
            pts.add(new int[]{x, z0 - ring});
            pts.add(new int[]{x, z1 + ring});
        }
        for (int z = z0 - ring; z <= z1 + ring; z += stepXZ) {
            pts.add(new int[]{x0 - ring, z});
            pts.add(new int[]{x1 + ring, z});
        }
        Map<BlockState, Integer> tally = new HashMap<>();
        Map<BlockState, BlockState> subOf = new HashMap<>();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int[] p : pts) {
            // The WORLD_SURFACE heightmap gives the first y above the highest block, so
            // subtracting 1 addresses the top block itself.
            int sy = level.m_6924_(Heightmap.Types.WORLD_SURFACE, p[0], p[1]) - 1;
            if (sy < minY) continue;
            mp.m_122178_(p[0], sy, p[1]);
            BlockState st = level.m_8055_(mp);
            if (st.m_280296_() && !st.m_60713_(Blocks.f_50752_) && !st.m_60713_(Blocks.f_50069_)) {
                tally.merge(st, 1, Integer::sum);
                mp.m_122178_(p[0], sy - 1, p[1]);
                BlockState below = level.m_8055_(mp);
                // Only the first sub-block seen for each top block is kept. A sub-block that fails
                // the same test is replaced by stone.
                subOf.putIfAbsent(st, below.m_280296_() && !below.m_60713_(Blocks.f_50752_) ? below : STONE);
            }
        }
        // The caller falls back to stone for both layers when this returns null.
        if (tally.isEmpty()) return null;
        BlockState best = null;
        int bestN = -1;
        // Because the comparison is strict, a tie goes to whichever entry the HashMap yields
        // first.
        for (Map.Entry<BlockState, Integer> e : tally.entrySet()) {
            if (e.getValue() > bestN) {
                bestN = e.getValue();
                best = e.getKey();
            }
        }
        return new Skin(best, subOf.getOrDefault(best, STONE));
    }

    /**
     * Rebuild the square of the given radius around {@code center}: either
     * re-sculpt the terrain from the density function or just clear everything
     * above the surface, then run the biome's alvidor placed features over
     * every chunk touched.
     */
    public static Result rebuild(ServerLevel level, RandomSource rand, KenshiBiomeSource bs, KenshiBiomeType biome,
            BlockPos center, int radius, boolean sculptTerrain) {
        ChunkGenerator gen = level.m_7726_().m_8481_();
        int x0 = center.m_123341_() - radius;
        int x1 = center.m_123341_() + radius;
        int z0 = center.m_123343_() - radius;
        int z1 = center.m_123343_() + radius;
        int columns = 0;
        if (sculptTerrain) {
            KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
            Skin skin = sampleSkin(level, x0, x1, z0, z1);
            BlockState topBlk = skin != null ? skin.top() : STONE;
            BlockState subBlk = skin != null ? skin.sub() : STONE;
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    // The column's target height comes only from the density function, not from
                    // the existing blocks.
                    int h = tdf.surfaceHeightAt(x, z);
                    int top = Math.max(h, SEA_LEVEL) + CLEAR_ABOVE;
                    for (int y = SCULPT_FLOOR; y <= top; y++) {
                        BlockState want;
                        // Layering: water or air above h, the sampled top block at h, three
                        // sub-block layers from h-3 to h-1, and stone below that.
                        if (y > h) {
                            want = y <= SEA_LEVEL ? WATER : AIR;
                        } else if (y == h) {
                            want = topBlk;
                        } else if (y >= h - 3) {
                            want = subBlk;
                        } else {
                            want = STONE;
                        }
                        mp.m_122178_(x, y, z);
                        // Unchanged positions are skipped, so re-running the rebuild on the same
                        // area writes only the differences.
                        if (level.m_8055_(mp) != want) {
                            level.m_7731_(mp, want, 18);
                        }
                    }
                    columns++;
                }
            }
        } else {
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    int surf = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                    for (int y = surf; y <= surf + CLEAR_ABOVE; y++) {
                        mp.m_122178_(x, y, z);
                        // Only positions that are not already air are written.
                        if (!level.m_8055_(mp).m_60795_()) {
                            level.m_7731_(mp, AIR, 18);
                        }
                    }
                    columns++;
                }
            }
        }
        Registry<Biome> biomeReg = level.m_9598_().m_175515_(Registries.f_256952_);
        // If the biome key is not registered, the terrain changes stay, but no features run and
        // zero chunks are reported.
        Holder<Biome> holder = biomeReg.m_203636_(biome.getBiomeKey()).orElse(null);
        if (holder == null) {
            return new Result(0, 0, 0, columns);
        }
        // The biome's generation settings are read through the modifiable biome info, so the
        // features it lists are the ones collected here.
        BiomeGenerationSettings genSettings = holder.m_203334_().modifiableBiomeInfo().get()
                .generationSettings();
        // Only the mod's own placed features are re-run.
        List<PlacedFeature> placed = new ArrayList<>();
        for (HolderSet<PlacedFeature> step : genSettings.m_47818_()) {
            for (Holder<PlacedFeature> pf : step) {
                ResourceLocation id = pf.m_203543_().map(k -> k.m_135782_()).orElse(null);
                // Only ids in the alvidor namespace are kept. Holders without a key are
                // skipped, as are features from any other namespace.
                if (id != null && id.m_135827_().equals("alvidor")) {
                    placed.add(pf.m_203334_());
                }
            }
        }
        // A one-element array lets the lambda below increment the count.
        int[] placedRuns = {0};
        PlacementContext pctx = new PlacementContext(level, gen, Optional.empty());
        // An arithmetic shift floors toward negative infinity, so x0=-8 gives chunk -1 and x1=8
        // gives chunk 0, which makes the square two chunks wide.
        int cx0 = x0 >> 4;
        int cx1 = x1 >> 4;
        int cz0 = z0 >> 4;
        int cz1 = z1 >> 4;
        int chunks = (cx1 - cx0 + 1) * (cz1 - cz0 + 1);
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // Each chunk starts from its minimum corner at the bottom build height. The
                // modifiers then derive the actual positions from it.
                BlockPos origin = new BlockPos(cx << 4, level.m_141937_(), cz << 4);
                for (PlacedFeature pf : placed) {
                    ConfiguredFeature<?, ?> cf = pf.f_191775_().m_203334_();
                    // Positions flow through the modifiers in order. Each modifier can expand,
                    // move or drop every position.
                    Stream<BlockPos> stream = Stream.of(origin);
                    // Apply the placement modifiers, skipping the biome filter.
                    for (PlacementModifier m : pf.f_191776_()) {
                        // The biome filter is skipped so that features still run where the world's
                        // recorded biome differs from the one being rebuilt.
                        if (m instanceof BiomeFilter) continue;
                        PlacementModifier mod = m;
                        stream = stream.flatMap(p -> {
                            try {
                                // A modifier that throws drops only the position it was applied
                                // to. The stream is lazy, so this runs during the forEach below.
                                return mod.m_213676_(pctx, rand, p);
                            } catch (Exception e) {
                                return Stream.empty();
                            }
                        });
                    }
                    stream.forEach(p -> {
                        try {
                            // Only placements that report success are counted. A throwing feature
                            // adds nothing and does not stop the remaining positions.
                            if (cf.m_224953_(level, gen, rand, p)) {
                                placedRuns[0]++;
                            }
                        } catch (Exception e) {
                            // a failing feature placement is skipped
                        }
                    });
                }
            }
        }
        // The features value is the number of alvidor features collected, not multiplied by the
        // number of chunks.
        return new Result(placedRuns[0], placed.size(), chunks, columns);
    }
}
