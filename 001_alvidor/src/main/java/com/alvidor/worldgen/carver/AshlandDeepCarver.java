/*
 * Carves underground spheres into the Ashlands crust, driven only by chunk coordinates. For each
 * target chunk, m_213788_ visits the 3×3 source chunks around it. carveFromOrigin hashes each
 * source chunk to decide whether it owns a sphere and to derive its centre and radius, and
 * carveSphere writes only the part inside the target chunk. No world seed, random source or shared
 * state is read, so a sphere spanning several chunks is carved the same way from every side. A
 * final layer at LAVA_LEVEL swaps f_49991_ lying under f_50627_ for f_50450_.
 */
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
 * Ashlands deep-scar carver.
 *
 * One hashed sphere per 16×16 source chunk; ~10% of source chunks emit an
 * underground cavity. Carved blocks below {@code LAVA_LEVEL} become lava, the
 * rest air.
 */
public final class AshlandDeepCarver extends WorldCarver<CarverConfiguration> {
    private static final int RADIUS_MIN     = 6;
    private static final int RADIUS_MAX     = 10;
    private static final int Y_MIN_SPAWN    = -50;
    private static final int Y_MAX_SPAWN    = 15;
    // carved blocks below this Y are filled with lava
    private static final int LAVA_LEVEL     = 0;

    /**
     * Masking off the sign bit maps a hash onto 0..Long.MAX_VALUE, and this bound is about one
     * tenth of that range.
     */
    private static final long SPAWN_THRESHOLD =  922337203685477632L;    // ~10%
    private static final long MIX_X           = 5871781006564002453L;
    private static final long MIX_Z           = 7809847782465536322L;
    private static final long DEEP_SEED       = 0x4153485F44454550L;     // "ASH_DEEP"

    public AshlandDeepCarver(Codec<CarverConfiguration> codec) {
        super(codec);
    }

    @Override public boolean m_214133_(CarverConfiguration config, RandomSource random) { return true; }
    @Override public int m_65073_() { return 1; }

    @Override
    public boolean m_213788_(CarvingContext ctx, CarverConfiguration config, ChunkAccess chunk,
                             Function<BlockPos, Holder<Biome>> biomeGetter, RandomSource random,
                             Aquifer aquifer, ChunkPos chunkPos, CarvingMask mask) {
        int minY = ctx.m_142201_();
        int maxY = minY + ctx.m_142208_();
        // Neighbours one chunk away are enough: a centre lies inside its own chunk and the radius
        // is at most 10, so a sphere reaches at most 10 blocks past its chunk.
        for (int dcx = -1; dcx <= 1; dcx++) {
            for (int dcz = -1; dcz <= 1; dcz++) {
                carveFromOrigin(config, chunk, chunkPos, mask,
                        chunkPos.f_45578_ + dcx, chunkPos.f_45579_ + dcz, minY, maxY);
            }
        }
        return true;
    }

    private void carveFromOrigin(CarverConfiguration config, ChunkAccess chunk,
                                 ChunkPos target, CarvingMask mask, int ocx, int ocz,
                                 int minY, int maxY) {
        long h = chunkHash(ocx, ocz);
        if ((h & 0x7FFF_FFFF_FFFF_FFFFL) > SPAWN_THRESHOLD) return;

        // With i = 0, mix simply rehashes h, giving a second value whose bit fields set the
        // sphere's position and size.
        long s = mix(h, 0);
        int sx = ocx * 16 + (int) Math.abs(s % 16);
        // % 65 leaves -64..64 and abs folds it to 0..64, so sy spans -50..14 and never reaches
        // Y_MAX_SPAWN; in the same way r spans 6..10 and the x and z offsets 0..15.
        int sy = Y_MIN_SPAWN + (int) Math.abs((s >> 8) % (Y_MAX_SPAWN - Y_MIN_SPAWN));
        int sz = ocz * 16 + (int) Math.abs((s >> 16) % 16);
        int r  = RADIUS_MIN + (int) Math.abs((s >> 24) % (RADIUS_MAX - RADIUS_MIN + 1));

        carveSphere(config, chunk, target, mask, sx, sy, sz, r,
                target.m_45604_(), target.m_45605_(), minY, maxY);
    }

    private void carveSphere(CarverConfiguration config, ChunkAccess chunk,
                             ChunkPos target, CarvingMask mask,
                             int sx, int sy, int sz, int r,
                             int txMin, int tzMin, int minY, int maxY) {
        int rSq = r * r;
        // Clip to the target chunk's 16 columns; a sphere that misses them in x or z returns
        // before any block is read.
        int xLo = Math.max(sx - r, txMin), xHi = Math.min(sx + r, txMin + 15);
        if (xLo > xHi) return;
        int zLo = Math.max(sz - r, tzMin), zHi = Math.min(sz + r, tzMin + 15);
        if (zLo > zHi) return;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

        // The two lowest layers and the top layer are never carved. Each layer is a disc of radius
        // sqrt(r²−dy²); at dy = ±r that is zero and the layer is skipped, so r = 6 carves only dy
        // −5..5.
        for (int ay = Math.max(sy - r, minY + 2); ay <= Math.min(sy + r, maxY - 1); ay++) {
            int dy = ay - sy;
            int xzRSq = rSq - dy * dy;
            if (xzRSq <= 0) continue;
            double xzR = Math.sqrt(xzRSq);
            int axLo = Math.max(sx - (int) xzR, txMin), axHi = Math.min(sx + (int) xzR, txMin + 15);
            int azLo = Math.max(sz - (int) xzR, tzMin), azHi = Math.min(sz + (int) xzR, tzMin + 15);
            for (int ax = axLo; ax <= axHi; ax++) {
                int dx = ax - sx;
                for (int az = azLo; az <= azHi; az++) {
                    int dz = az - sz;
                    // The square bounding box is trimmed here to the round disc.
                    if ((long) dx * dx + (long) dz * dz > xzRSq) continue;
                    mpos.m_122178_(ax, ay, az);
                    BlockState state = chunk.m_8055_(mpos);
                    // Blocks of type f_50752_, blocks for which m_60795_ holds, and blocks failing
                    // the replaceable check all stay as they are; only written blocks are marked
                    // in the mask, in chunk-local x and z.
                    if (state.m_60713_(Blocks.f_50752_) || state.m_60795_()) continue;
                    // Honour the config's replaceable block tag.
                    if (!m_224910_(config, state)) continue;
                    chunk.m_6978_(mpos, ay < LAVA_LEVEL ? Blocks.f_49991_.m_49966_() : f_64980_, false);
                    mask.m_187585_(ax - txMin, ay, az - tzMin);
                }
            }
        }

        // At y=LAVA_LEVEL, across the sphere's disc: where that block is f_50627_ and
        // lava sits right under it, replace the lava with f_50450_.
        int ay = LAVA_LEVEL;
        int dy = ay - sy;
        int xzRSq = rSq - dy * dy;
        // Nothing to do when the sphere does not reach this layer; for sy = −20 and r = 8, 64 −
        // 400 is negative.
        if (xzRSq <= 0) return;
        double xzR = Math.sqrt(xzRSq);
        int axLo = Math.max(sx - (int) xzR, txMin), axHi = Math.min(sx + (int) xzR, txMin + 15);
        int azLo = Math.max(sz - (int) xzR, tzMin), azHi = Math.min(sz + (int) xzR, tzMin + 15);
        BlockPos.MutableBlockPos floor = new BlockPos.MutableBlockPos();
        for (int ax = axLo; ax <= axHi; ax++) {
            for (int az = azLo; az <= azHi; az++) {
                int dx = ax - sx, dz = az - sz;
                if ((long) dx * dx + (long) dz * dz > xzRSq) continue;
                mpos.m_122178_(ax, ay, az);
                floor.m_122178_(ax, ay - 1, az);
                // Reads the chunk as it stands at these two layers, not only the blocks this
                // sphere carved.
                if (chunk.m_8055_(mpos).m_60713_(Blocks.f_50627_)
                        && chunk.m_8055_(floor).m_60713_(Blocks.f_49991_)) {
                    chunk.m_6978_(floor, Blocks.f_50450_.m_49966_(), false);
                }
            }
        }
    }

    private static long chunkHash(int cx, int cz) {
        // Coordinates times fixed constants, then a splitmix64-style finalizer; a given pair
        // always gives the same hash.
        long h = DEEP_SEED ^ ((long) cx * MIX_X) ^ ((long) cz * MIX_Z);
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return h;
    }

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
