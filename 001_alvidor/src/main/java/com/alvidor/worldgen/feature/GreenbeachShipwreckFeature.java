package com.alvidor.worldgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Procedural shipwreck — a beached hull half-buried in the shoreline sand or gravel. */
public final class GreenbeachShipwreckFeature extends Feature<NoneFeatureConfiguration> {
    private static final long SHIP_SEED = 6001127112882406723L;

    public GreenbeachShipwreckFeature(Codec<NoneFeatureConfiguration> cfg) { super(cfg); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.m_159774_();
        BlockPos origin = ctx.m_159777_();
        RandomSource random = ctx.m_225041_();

        int bx = origin.m_123341_();
        int bz = origin.m_123343_();
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);

        // Only beach-level surface (y ≈ 60–70).
        if (topY < 60 || topY > 70) return false;

        // Require sand or gravel underneath.
        BlockState ground = level.m_8055_(new BlockPos(bx, topY - 1, bz));
        if (!ground.m_60713_(Blocks.f_49992_) && !ground.m_60713_(Blocks.f_49994_)) return false;

        // When rotated, the ship's length runs along x instead of z.
        boolean rotated = random.m_188499_(); // 50 % chance → 90° rotation of whole hull
        buildShip(level, random, bx, topY, bz, rotated);
        return true;
    }

    private void buildShip(WorldGenLevel level, RandomSource random,
                           int cx, int baseY, int cz, boolean rotated) {
        // The order of the random calls here and in the mast loop fixes which ship a given random
        // state produces. Reordering them changes every wreck.
        int shipLen = 16 + random.m_188503_(4);   // 16–19 blocks
        int shipW   = 5;                           // beam width
        int hullH   = 3 + random.m_188503_(2);    // hull side height 3–4
        int mastH   = 6 + random.m_188503_(4);    // mast height 6–9

        int keelY   = baseY - 2;                  // keel sits 2 deep into the sand

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        // Hull — tapered shell, deck open at the top.
        for (int i = 0; i < shipLen; i++) {
            // The hull tapers at both ends. With shipLen 16, halfWidth is 0 at rows 0,1,14,15, 1
            // at rows 2,3,12,13, and 2 (five wide) at rows 4 to 11.
            int halfWidth = i < 2 || i > shipLen - 3 ? 0
                          : (i < 4 || i > shipLen - 5 ? 1 : 2);
            for (int w = -halfWidth; w <= halfWidth; w++) {
                for (int hy = 0; hy <= hullH; hy++) {
                    // Subtracting shipLen/2 centres the hull on the origin, so length 16 spans
                    // offsets -8 to 7.
                    int wx = rotated ? cx + i - shipLen / 2 : cx + w;
                    int wz = rotated ? cz + w                : cz + i - shipLen / 2;
                    int wy = keelY + hy;

                    // Deterministic per-column variety (same for same block pos).
                    long colHash = shipHash((long) wx * 7919L + (long) wz * 3517L + hy);
                    int colRoll = (int)(colHash & 0xFF);

                    boolean isEdge   = Math.abs(w) == halfWidth;
                    boolean isBottom = hy == 0;
                    boolean isTop    = hy == hullH;

                    // Only overwrite air, water, sand or grass.
                    BlockState cur = level.m_8055_(mpos.m_122178_(wx, wy, wz));
                    // This check runs before a block is chosen, so any other block in the way
                    // stays untouched.
                    if (!cur.m_60795_() && !cur.m_60713_(Blocks.f_49990_)
                            && !cur.m_60713_(Blocks.f_49992_) && !cur.m_60713_(Blocks.f_50440_)) continue;

                    BlockState block;
                    if (isBottom) {
                        // Keel row — edges and every fourth row use a different block from the rest.
                        block = (isEdge || (i % 4 == 0))
                              ? Blocks.f_49999_.m_49966_()
                              : Blocks.f_50705_.m_49966_();
                    } else if (isTop) {
                        // Top row — gaps where the column roll is low.
                        if (colRoll < 0x32) continue; // daylight gap
                        block = Blocks.f_50398_.m_49966_();
                    } else if (isEdge && colRoll >= 0x26) {
                        // Hull side — solid unless the column roll is low.
                        block = Blocks.f_50705_.m_49966_();
                    } else if (isEdge) {
                        continue; // gap in the hull side
                    } else {
                        continue; // inside hull — open air (keep transparent)
                    }

                    level.m_7731_(mpos, block, 2);
                }

                // Rails along the outermost columns of the widest section.
                if (Math.abs(w) == 2) {
                    int wx = rotated ? cx + i - shipLen / 2 : cx + w;
                    int wz = rotated ? cz + w                : cz + i - shipLen / 2;
                    mpos.m_122178_(wx, keelY + hullH + 1, wz);
                    // Position hash decides fence vs nothing.
                    if (level.m_8055_(mpos).m_60795_()) {
                        long rail = shipHash((long) wx * 6143L + wz);
                        if ((rail & 0x03) != 0) { // 75 % have fence
                            level.m_7731_(mpos, Blocks.f_50132_.m_49966_(), 2);
                        }
                    }
                }
            }

            // Mast at row 4, and at row shipLen - 5 if rolled true.
            if (i == 4 || (i == shipLen - 5 && random.m_188499_())) {
                int mastX = rotated ? cx + i - shipLen / 2 : cx;
                int mastZ = rotated ? cz : cz + i - shipLen / 2;
                // A third of the masts are snapped.
                boolean fallen = random.m_188503_(3) == 0;
                for (int m = 1; m <= mastH; m++) {
                    mpos.m_122178_(mastX, keelY + hullH + m, mastZ);
                    if (!fallen) {
                        if (level.m_8055_(mpos).m_60795_())
                            level.m_7731_(mpos, Blocks.f_49999_.m_49966_(), 2);
                    } else {
                        // Snapped mast lies flat across the deck.
                        int fallX = rotated ? mastX       : mastX + m;
                        int fallZ = rotated ? mastZ + m   : mastZ;
                        mpos.m_122178_(fallX, keelY + hullH + 1, fallZ);
                        if (level.m_8055_(mpos).m_60795_())
                            level.m_7731_(mpos, Blocks.f_49999_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    private static long shipHash(long v) {
        // Multiplication binds first, so SHIP_SEED is xored with v times the constant.
        long h = SHIP_SEED ^ v * 5871781006564002453L;
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        return h;
    }
}
