package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A low coral deck rising a few blocks off the ground — a coralised debris
 * pile with no trunk, no frond axis and no leaf canopy. Each plateau is an
 * irregular blocky oval with a noisy fringe, a sparse fan layer perching on
 * top, and skirt blocks running down into the ground below.
 */
public final class KenshiCoralPlateauFeature extends Feature<NoneFeatureConfiguration> {

    private static final BlockState[] REEF_BLOCKS = {
            Blocks.f_50580_.m_49966_(), Blocks.f_50581_.m_49966_(),
            Blocks.f_50582_.m_49966_(), Blocks.f_50583_.m_49966_(),
            Blocks.f_50579_.m_49966_(), Blocks.f_50453_.m_49966_(),
            Blocks.f_152497_.m_49966_(),
    };

    private static final BlockState[] REEF_FANS = {
            Blocks.f_50548_.m_49966_().m_61124_(BlockStateProperties.f_61362_, false),
            Blocks.f_50549_.m_49966_().m_61124_(BlockStateProperties.f_61362_, false),
            Blocks.f_50550_.m_49966_().m_61124_(BlockStateProperties.f_61362_, false),
            Blocks.f_50551_.m_49966_().m_61124_(BlockStateProperties.f_61362_, false),
            Blocks.f_50547_.m_49966_().m_61124_(BlockStateProperties.f_61362_, false),
    };

    public KenshiCoralPlateauFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        return SafeGen.surfacePlace(ctx, KenshiCoralPlateauFeature::spawnAt);
    }

    public static boolean spawnAt(WorldGenLevel level, RandomSource rand, int bx, int baseY, int bz) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        boolean placed = false;

        // Plateau shape: flat oval deck, broader than tall.
        int rX = 10 + rand.m_188503_(16);
        int rZ = 8 + rand.m_188503_(14);
        int plateauH = 5 + rand.m_188503_(10);
        // Drawn once before any loop, so the fringe hash is fixed for this plateau and unaffected
        // by the per-block draws that follow.
        long seed = rand.m_188505_();

        // Skirt: fill air and water below the oval, up to 12 blocks down, so
        // the deck grows out of the floor instead of floating.
        for (int dx = -rX; dx <= rX; dx++) {
            for (int dz = -rZ; dz <= rZ; dz++) {
                // Normalised ellipse test, e.g. rX 10, rZ 8 at (5,4): 0.25 + 0.25 = 0.5, inside.
                double oval = (double) (dx * dx) / (rX * rX) + (double) (dz * dz) / (rZ * rZ);
                if (oval > 1.0D) continue;
                for (int fy = baseY - 1; fy >= baseY - 12; fy--) {
                    mp.m_122178_(bx + dx, fy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)) break; // land
                    placed |= SafeGen.setBlock(level, bx, bz, mp, bx + dx, fy, bz + dz,
                            REEF_BLOCKS[Math.abs(dx + dz * 3) % REEF_BLOCKS.length]);
                }
            }
        }

        // Deck layers up to a flat cap.
        for (int dy = 0; dy < plateauH; dy++) {
            int wy = baseY + dy;
            if (wy >= 319) break;
            for (int dx = -rX; dx <= rX; dx++) {
                for (int dz = -rZ; dz <= rZ; dz++) {
                    double oval = (double) (dx * dx) / (rX * rX) + (double) (dz * dz) / (rZ * rZ);
                    if (oval > 1.0D) continue;
                    // Noisy fringe: only some perimeter columns survive, hashed
                    // by position so every layer keeps the same silhouette.
                    if (oval > 0.75D) {
                        // The hash uses dx, dz and seed only, not dy, which is why each layer
                        // drops the same columns.
                        long h = (long) dx * 0x9E3779B1L ^ (long) dz * 0x6C62272EL ^ seed;
                        // The low 8 bits map to 0..1.
                        float noise = (float) ((h & 0xFF) / 255.0D);
                        // edgeT goes from 0 at oval 0.75 to 1 at the rim. At oval 0.875 it is 0.5,
                        // so a column is dropped when noise is below 0.35.
                        float edgeT = (float) ((oval - 0.75D) / 0.25D);
                        if (noise < edgeT * 0.7f) continue;
                    }
                    BlockState bs = REEF_BLOCKS[rand.m_188503_(REEF_BLOCKS.length)];
                    mp.m_122178_(bx + dx, wy, bz + dz);
                    BlockState cur = level.m_8055_(mp);
                    // Only air, water and one other block are replaced. Anything else already
                    // there is left as it is.
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_) && !cur.m_60713_(Blocks.f_50440_)) continue;
                    placed |= SafeGen.setBlock(level, bx, bz, mp, bx + dx, wy, bz + dz, bs);
                }
            }
        }

        // Sparse fans perching on the deck cap — the coral's only soft parts.
        int topY = baseY + plateauH;
        if (topY < 319) {
            for (int dx = -rX + 1; dx < rX; dx++) {
                for (int dz = -rZ + 1; dz < rZ; dz++) {
                    double oval = (double) (dx * dx) / (rX * rX) + (double) (dz * dz) / (rZ * rZ);
                    // Roughly one cell in five inside oval 0.85 gets a fan.
                    if (oval > 0.85D || rand.m_188503_(5) != 0) continue;
                    mp.m_122178_(bx + dx, topY, bz + dz);
                    if (!level.m_8055_(mp).m_60795_()) continue;
                    placed |= SafeGen.setBlock(level, bx, bz, mp, bx + dx, topY, bz + dz,
                            REEF_FANS[rand.m_188503_(REEF_FANS.length)]);
                }
            }
        }

        return placed;
    }
}
