/*
 * Drawing context for one site within one chunk. Block writes go through WorldSlice's clipped
 * setter, which sets a flag when a write lands, and reads outside the chunk return air. The site
 * hash feeds a deterministic noise that also seeds chest loot and mob facing. One mutable position
 * is reused by set, get, chest and spawn.
 */
package com.alvidor.worldgen.landmark;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.feature.WorldSlice;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Холст одной структуры на МИРОВЫХ координатах над колонкой кадра
 * ({@link WorldSlice}). Клипинг по тайлу — внутри {@link WorldSlice#set}.
 */
public final class LandmarkCtx {
    public final WorldGenLevel level;
    /**
     * x0 and z0 are the chunk's minimum world corner; the shift keeps the sign, so chunkX -3 gives
     * x0 -48.
     */
    public final int chunkX, chunkZ, x0, z0;
    /** Место, которое рисуется. */
    public final LandmarkSites.Site site;
    private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
    /**
     * Becomes true only when WorldSlice.set reports a write; LandmarkFeature ORs it into its own
     * result.
     */
    private boolean wrote;

    public LandmarkCtx(WorldGenLevel level, int chunkX, int chunkZ, LandmarkSites.Site site) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.x0 = chunkX << 4;
        this.z0 = chunkZ << 4;
        this.site = site;
    }

    boolean wrote() { return wrote; }

    public boolean inChunk(int wx, int wz) { return WorldSlice.inChunk(chunkX, chunkZ, wx, wz); }

    /** Пишет блок; клипится по тайлу. */
    public void set(int wx, int wy, int wz, BlockState st) {
        if (WorldSlice.set(level, chunkX, chunkZ, mp, wx, wy, wz, st, false)) wrote = true;
    }

    /** Читает блок. Вне тайла — воздух. */
    public BlockState get(int wx, int wy, int wz) {
        if (!inChunk(wx, wz)) return Blocks.f_50016_.m_49966_();
        return level.m_8055_(mp.m_122178_(wx, wy, wz));
    }

    /** Y поверхности дна по карте высот OCEAN_FLOOR_WG. */
    public int ground(int wx, int wz) {
        // The heightmap value minus one; RuinScatter adds one back when it puts a chest on this
        // column.
        return level.m_6924_(
                Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
    }

    /** Детерминированный шум в [0, 1) от хэша площадки, соли и координат. */
    public double h01(long salt, int wx, int wy, int wz) {
        // The salt, then x, y and z are mixed in with rotations and odd multipliers, ending in
        // shift-xor rounds. The top 53 bits divided by 2^53 stay below 1, so the same site, salt
        // and coordinates always give the same number.
        long h = site.hash() ^ salt * 0x9E3779B97F4A7C15L;
        h ^= wx * 7146057691288625177L;
        h = Long.rotateLeft(h, 23) * 0xD6E8FEB86659FD93L;
        h ^= wy * 0x85157AF5L;
        h = Long.rotateLeft(h, 17) * 0x9E3779B97F4A7C15L;
        h ^= wz * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }

    /** Ставит сундук с таблицей лута и детерминированным seed. */
    public void chest(int wx, int wy, int wz, ResourceLocation loot) {
        if (!inChunk(wx, wz)) return; // сундук забирает свой BlockEntity — за тайл нельзя
        set(wx, wy, wz, Blocks.f_50087_.m_49966_());
        mp.m_122178_(wx, wy, wz);
        if (level.m_7702_(mp) instanceof RandomizableContainerBlockEntity be) {
            // The loot seed is the noise for a fixed salt scaled to the long range, so 0.5 gives
            // about 4.6e18 and a chest at the same site and spot gets the same seed.
            be.m_59626_(loot, (long) (h01(0x4C4F4F54L, wx, wy, wz) * Long.MAX_VALUE));
        }
    }

    /** Ставит моба, привязанного к площадке радиусом reach. */
    public void spawn(EntityType<? extends KenshiMobBase> type, double wx, int wy, double wz,
                      FactionId faction) {
        if (!inChunk((int) Math.floor(wx), (int) Math.floor(wz))) return;
        KenshiMobBase e = type.m_20615_(level.m_6018_());
        if (e == null) return;
        // The facing is the noise times 360, so it lies in [0, 360).
        e.m_7678_(wx, wy, wz, (float) (h01(1497454369L, (int) wx, wy, (int) wz) * 360.0), 0f);
        e.m_6518_(level, level.m_6436_(mp.m_122178_((int) wx, wy, (int) wz)),
                MobSpawnType.STRUCTURE, null, null);
        // The faction is set after the spawn initialisation call and before the mob is added to
        // the level. The mob is tied to the site's x and z at height wy, with the landmark's reach
        // as radius.
        e.setFactionId(faction);
        e.m_21530_();
        e.m_21446_(new BlockPos(site.x(), wy, site.z()), site.landmark().reach());
        level.m_7967_(e);
    }
}
