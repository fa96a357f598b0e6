package com.alvidor.territory;

import com.alvidor.work.WorkSite;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Постоянные рабочие станции на земле хозяина: печи и верстаки в радиусе
 * его рабочей площадки. Пересканируется лениво, не чаще раза в {@link #RESCAN_TTL} тиков.
 */
public final class FixedStationRegistry extends SiteBlockRegistry {

    public static FixedStationRegistry get(ServerLevel level) {
        // Data lives in the overworld storage whatever level is passed, so every level shares one
        // registry.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(FixedStationRegistry::load, FixedStationRegistry::new, SAVE_KEY);
    }

    public static FixedStationRegistry load(CompoundTag tag) {
        return loadInto(new FixedStationRegistry(), tag);
    }

    /** Минимальный промежуток между пересканами одного хозяина, в тиках. */
    private static final long RESCAN_TTL = 1200L;

    /**
     * This is kept only in memory, so after a restart each owner rescans on the first call.
     */
    private final Map<UUID, Long> lastRescan = new ConcurrentHashMap<>();

    /**
     * Станции хозяина; если с прошлого скана прошло больше {@link #RESCAN_TTL}
     * тиков, сперва пересканировать радиус его рабочей площадки.
     */
    public Set<BlockPos> stationsOf(ServerLevel level, UUID owner) {
        if (owner == null) return Set.of();
        long now = level.m_46467_();
        Long last = lastRescan.get(owner);
        // The comparison is strict. With the last scan at tick 1000, the next rescan happens at
        // tick 2201 or later.
        if (last == null || now - last > RESCAN_TTL) {
            // The time is stamped before the anchor check, so an owner without an anchor also
            // waits out the TTL.
            lastRescan.put(owner, now);
            BlockPos center = WorkSite.anchor(level, owner);
            if (center != null) rescan(level, owner, center, WorkSite.radius(level, owner));
        }
        return live(level, owner);
    }

    /**
     * Печи — по блок-сущностям чанка; верстаки — перебором блоков в слое
     * от 8 ниже до 16 выше центра.
     */
    @Override
    protected void collect(ServerLevel level,
                           LevelChunk chunk,
                           BlockPos center, List<BlockPos> out) {
        for (BlockEntity be
                : chunk.m_62954_().values()) {
            if (be instanceof AbstractFurnaceBlockEntity) out.add(be.m_58899_());
        }
        int cx = chunk.m_7697_().f_45578_, cz = chunk.m_7697_().f_45579_;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // cx << 4 is the chunk's lowest block coordinate. Chunk 3 covers x 48..63.
        for (int x = cx << 4; x < (cx << 4) + 16; x++) {
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                // This is 25 layers, inclusive at both ends: 16*16*25 = 6400 lookups per chunk.
                for (int y = center.m_123342_() - 8; y <= center.m_123342_() + 16; y++) {
                    p.m_122178_(x, y, z);
                    if (chunk.m_8055_(p).m_60734_() == Blocks.f_50091_)
                        out.add(p.m_7949_());
                }
            }
        }
    }

    private static final String SAVE_KEY = "kenshi_fixed_stations";

    private FixedStationRegistry() {}
}
