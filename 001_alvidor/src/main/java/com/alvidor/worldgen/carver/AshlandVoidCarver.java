package com.alvidor.worldgen.carver;

import com.mojang.serialization.Codec;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.carver.CarverConfiguration;
import net.minecraft.world.level.levelgen.carver.CarvingContext;
import net.minecraft.world.level.levelgen.carver.WorldCarver;

/**
 * Ashlands rectangular void-corridor carver.
 *
 * Distinct aesthetic from the deep-scar carver: long, narrow, box-shaped
 * cuts through the crust. One hashed corridor per 16×16 source chunk;
 * not every chunk emits one.
 */
public final class AshlandVoidCarver extends WorldCarver<CarverConfiguration> {
    // Prism corridor parameters — longer, narrower than AshlandDeepCarver's scar.
    private static final int CORRIDOR_MIN_LEN  = 10;
    private static final int CORRIDOR_MAX_LEN  = 18;
    private static final int CORRIDOR_MIN_WID  = 2;
    private static final int CORRIDOR_MAX_WID  = 4;
    private static final int CORRIDOR_MIN_HGT  = 3;
    private static final int CORRIDOR_MAX_HGT  = 4;

    // Each source chunk has this fraction chance to emit a corridor.
    private static final long SPAWN_THRESHOLD = 3228180212899171328L;  // ~35%

    // Carved blocks below this Y are filled with lava.
    private static final int LAVA_LEVEL  = 8;

    // Vertical bounds where corridors may sit.
    private static final int Y_MIN_SPAWN = -10;
    private static final int Y_MAX_SPAWN = 28;

    // Distinct from AshlandDeepCarver to avoid hash-correlated placement.
    private static final long RUIN_SEED = 0x52554E53_414C4153L;  // "RUNSALAS"
    private static final long MIX_X     = 5871781006564002453L;
    private static final long MIX_Z     = 7809847782465536322L;

    public AshlandVoidCarver(Codec<CarverConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_214133_(CarverConfiguration config, RandomSource random) {
        // Always enabled — the per-source-chunk hash check inside carveFromOrigin gates
        // actual placement.
        return true;
    }

    @Override public int m_65073_() { return 1; }

    @Override
    public boolean m_213788_(CarvingContext ctx, CarverConfiguration config,
                             ChunkAccess chunk, Function<BlockPos, Holder<Biome>> biomeGetter,
                             RandomSource random, Aquifer aquifer, ChunkPos chunkPos,
                             CarvingMask mask) {
        int minY = ctx.m_142201_();
        int maxY = minY + ctx.m_142208_();

        // Scan the 3×3 neighbouring source chunks (including self) so a corridor
        // whose AABB crosses the target chunk boundary still gets carved into it.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                carveFromOrigin(config, chunk, chunkPos, mask,
                        chunkPos.f_45578_ + ox, chunkPos.f_45579_ + oz, minY, maxY);
            }
        }
        return true;
    }

    /**
     * Hash the source chunk; if it emits a corridor, carve its AABB into {@code mask}.
     * Only AABB cells inside the target chunk (and inside minY/maxY and not air)
     * actually get written.
     */
    private void carveFromOrigin(CarverConfiguration config, ChunkAccess chunk,
                                 ChunkPos target, CarvingMask mask,
                                 int ocx, int ocz, int minY, int maxY) {
        long h = chunkHash(ocx, ocz);
        if ((h & 0x7FFF_FFFF_FFFF_FFFFL) > SPAWN_THRESHOLD) return;

        int txMin = target.m_45604_();
        int tzMin = target.m_45605_();

        // Each field of the packed hash drives one corridor dimension/position axis.
        long s = mix(h, 0);
        int cx = ocx * 16 + (int) Math.abs( s        & 0xF);
        int cy = Y_MIN_SPAWN + (int) Math.abs((s >> 4) % (Y_MAX_SPAWN - Y_MIN_SPAWN));
        int cz = ocz * 16 + (int) Math.abs((s >> 8)  & 0xF);
        int len = CORRIDOR_MIN_LEN + (int) Math.abs((s >> 12) % (CORRIDOR_MAX_LEN - CORRIDOR_MIN_LEN + 1));
        int wid = CORRIDOR_MIN_WID + (int) Math.abs((s >> 16) % (CORRIDOR_MAX_WID - CORRIDOR_MIN_WID + 1));
        int hgt = CORRIDOR_MIN_HGT + (int) Math.abs((s >> 18) % (CORRIDOR_MAX_HGT - CORRIDOR_MIN_HGT + 1));
        boolean ns = ((s >> 20) & 1) == 0;  // N-S axis vs E-W axis

        carveBox(config, chunk, mask, cx, cy, cz, len, wid, hgt, ns, txMin, tzMin, minY, maxY);
    }

    private void carveBox(CarverConfiguration config, ChunkAccess chunk,
                          CarvingMask mask, int cx, int cy, int cz,
                          int len, int wid, int hgt, boolean northSouth,
                          int txMin, int tzMin, int minY, int maxY) {
        int halfLen = len / 2;
        int halfWid = wid / 2;

        int x0, x1, z0, z1;
        if (northSouth) {
            x0 = cx - halfWid;  x1 = cx + halfWid;
            z0 = cz - halfLen;  z1 = cz + halfLen;
        } else {
            x0 = cx - halfLen;  x1 = cx + halfLen;
            z0 = cz - halfWid;  z1 = cz + halfWid;
        }

        // Clip XZ to target chunk bounds.
        int axLo = Math.max(x0, txMin);
        int axHi = Math.min(x1, txMin + 15);
        int azLo = Math.max(z0, tzMin);
        int azHi = Math.min(z1, tzMin + 15);
        if (axLo > axHi || azLo > azHi) return;

        int ayLo = Math.max(cy, minY + 2);
        int ayHi = Math.min(cy + hgt, maxY - 1);
        if (ayLo > ayHi) return;

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        for (int ay = ayLo; ay <= ayHi; ay++) {
            // Below LAVA_LEVEL the corridor fills with lava, above it with the carver's air.
            BlockState fill = ay < LAVA_LEVEL ? Blocks.f_49991_.m_49966_()
                                              : f_64980_;
            for (int ax = axLo; ax <= axHi; ax++) {
                for (int az = azLo; az <= azHi; az++) {
                    mpos.m_122178_(ax, ay, az);
                    BlockState cur = chunk.m_8055_(mpos);
                    if (cur.m_60713_(Blocks.f_50752_) || cur.m_60795_()) continue;
                    if (!m_224910_(config, cur)) continue;
                    chunk.m_6978_(mpos, fill, false);
                    mask.m_187585_(ax - txMin, ay, az - tzMin);
                }
            }
        }
    }

    private static long chunkHash(int cx, int cz) {
        long h = RUIN_SEED ^ ((long) cx * MIX_X) ^ ((long) cz * MIX_Z);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }

    /** Independent fields from a single seed via splitmix64. */
    private static long mix(long seed, int i) {
        long h = seed ^ (i * 0x9E3779B97F4A7C15L);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }
}
