/*
 * Keeps the positions of chests and barrels found on player territories, saved once per server
 * under a single key. SiteBlockRegistry calls collect to scan a chunk, and live(level, owner)
 * returns the stored positions for an owner. chestsOf and tradeChestsOf split those positions into
 * ordinary containers and TradeChestBlock positions.
 */
package com.alvidor.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Реестр сундуков и бочек на территориях игроков.
 */
public final class TerritoryChestRegistry extends SiteBlockRegistry {
    private static final String SAVE_KEY = "kenshi_territory_chests";

    /**
     * The registry is always loaded through the server's m_129783_ level, so every dimension
     * shares one instance. It is loaded from SAVE_KEY when present, and created otherwise.
     */
    public static TerritoryChestRegistry get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
            .m_164861_(TerritoryChestRegistry::load, TerritoryChestRegistry::new, SAVE_KEY);
    }

    /**
     * When LoadedChunks.block is false, the position is kept as stored without reading its block.
     * Other positions skip trade chests and are mapped through ChestLink.canonical, and the
     * LinkedHashSet merges positions that map to the same place while keeping their order.
     */
    public java.util.Set<BlockPos> chestsOf(ServerLevel level, java.util.UUID owner) {
        java.util.Set<BlockPos> all = live(level, owner);
        java.util.Set<BlockPos> out = new java.util.LinkedHashSet<>(all.size());
        for (BlockPos p : all) {
            if (!com.alvidor.util.LoadedChunks.block(level, p)) { out.add(p); continue; }
            if (level.m_8055_(p).m_60734_() instanceof com.alvidor.trade.TradeChestBlock)
                continue;
            out.add(com.alvidor.lock.ChestLink.canonical(level, p));
        }
        return out;
    }

    public java.util.List<BlockPos> tradeChestsOf(ServerLevel level, java.util.UUID owner) {
        // Only positions passing LoadedChunks.block can be confirmed as trade chests; others are
        // left out, and positions are not canonicalised.
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (BlockPos p : live(level, owner)) {
            if (com.alvidor.util.LoadedChunks.block(level, p)
                    && level.m_8055_(p).m_60734_()
                        instanceof com.alvidor.trade.TradeChestBlock)
                out.add(p);
        }
        return out;
    }

    @Override
    protected void collect(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk,
                           BlockPos center, java.util.List<BlockPos> out) {
        // Сундуки и бочки ищем среди BlockEntity чанка.
        for (net.minecraft.world.level.block.entity.BlockEntity blockEntity
                : chunk.m_62954_().values()) {
            // The test uses the block at the entity's position, so any block that extends
            // ChestBlock or BarrelBlock is collected.
            net.minecraft.world.level.block.Block block =
                level.m_8055_(blockEntity.m_58899_()).m_60734_();
            if (block instanceof net.minecraft.world.level.block.ChestBlock
                    || block instanceof net.minecraft.world.level.block.BarrelBlock) {
                out.add(blockEntity.m_58899_());
            }
        }
    }

    /* ---------- SavedData ---------- */

    public static TerritoryChestRegistry load(CompoundTag tag) {
        // Restores the stored state into a fresh instance through SiteBlockRegistry.loadInto.
        return loadInto(new TerritoryChestRegistry(), tag);
    }

    /**
     * Instances come only from get and load, which keeps one registry per save.
     */
    private TerritoryChestRegistry() {}

}
