/*
 * Records, for each owner UUID, the chest and barrel positions found in that owner's beacon
 * territory, saved as world data in the overworld so every level shares one instance. rescan adds
 * containers from loaded chunks around a beacon, chestsOf returns only positions still inside the
 * owner's beacon territory and drops the rest, and unregister removes a position from every owner.
 * Beacon-owner lookups per position are kept briefly in a static cache to avoid repeated territory
 * queries.
 */
package com.alvidor.territory;

import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

public final class TerritoryChestRegistry extends SavedData {
    private static final String SAVE_KEY = "kenshi_territory_chests";

    /**
     * Concurrent key sets let chestsOf remove stale entries while other calls add to the same set.
     */
    private final Map<UUID, Set<BlockPos>> byOwner = new ConcurrentHashMap<>();

    private record OwnerCache(ResourceKey<Level> dim, UUID owner, long at) {}

    private static final long BEACON_OWNER_TTL = 100;

    /**
     * Static, so it is shared by every registry and level; because it is keyed by position alone,
     * the stored dimension rejects hits from another level.
     */
    private static final Map<BlockPos, OwnerCache> OWNER_AT_CACHE = new ConcurrentHashMap<>();

    public static void clearAll() {
        OWNER_AT_CACHE.clear();
    }

    // Caches the beacon owner per position for BEACON_OWNER_TTL ticks.
    private static UUID beaconOwnerCached(ServerLevel level, BlockPos p) {
        // Null owners are cached too; an entry written at tick 1000 is reused up to tick 1100 and
        // recomputed at 1101.
        long now = level.m_46467_();
        OwnerCache c = OWNER_AT_CACHE.get(p);
        if (c != null && c.dim().equals(level.m_46472_()) && now - c.at() <= BEACON_OWNER_TTL)
            return c.owner();
        UUID owner = com.alvidor.territory.Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_());
        OWNER_AT_CACHE.put(p, new OwnerCache(level.m_46472_(), owner, now));
        return owner;
    }

    public static TerritoryChestRegistry get(ServerLevel level) {
        // Always uses the overworld's data storage, whatever level is passed, loading saved data
        // or creating an empty registry.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                TerritoryChestRegistry::load, TerritoryChestRegistry::new, SAVE_KEY);
    }

    public void register(UUID owner, BlockPos pos) {
        // Marks the data dirty so the change is saved.
        byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_());
        m_77762_();
    }

    public void unregister(BlockPos pos) {
        boolean changed = false;
        for (Set<BlockPos> set : byOwner.values())
            if (set.remove(pos)) changed = true;
        if (changed) m_77762_();
    }

    /**
     * Returns a new set, or an empty immutable one when the owner has nothing registered.
     */
    public java.util.Set<BlockPos> chestsOf(ServerLevel level, UUID owner) {
        Set<BlockPos> raw = byOwner.get(owner);
        if (raw == null || raw.isEmpty()) return Set.of();
        Set<BlockPos> live = new HashSet<>();
        List<BlockPos> stale = null;
        // Chests no longer inside the owner's territory are dropped from the registry.
        for (BlockPos p : raw) {
            if (owner.equals(beaconOwnerCached(level, p))) { live.add(p); continue; }
            if (stale == null) stale = new java.util.ArrayList<>();
            stale.add(p);
        }
        if (stale != null) { raw.removeAll(stale); m_77762_(); }
        return live;
    }

    public void rescan(ServerLevel level, UUID owner, BlockPos bpos, int radius) {
        Set<BlockPos> set = byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
        boolean changed = false;
        // Converts block bounds to chunk coordinates; for example, x 100 with radius 16 spans
        // chunks 5 to 7.
        int cxMin = (bpos.m_123341_() - radius) >> 4, cxMax = (bpos.m_123341_() + radius) >> 4;
        int czMin = (bpos.m_123343_() - radius) >> 4, czMax = (bpos.m_123343_() + radius) >> 4;
        for (int cx = cxMin; cx <= cxMax; cx++) {
            for (int cz = czMin; cz <= czMax; cz++) {
                // Unloaded chunks are skipped, so a rescan never loads terrain and may miss
                // containers in unloaded chunks.
                if (!LoadedChunks.chunk(level, cx, cz)) continue;
                for (BlockEntity be : level.m_6325_(cx, cz).m_62954_().values()) {
                    // Ownership is not checked here; positions outside the territory are filtered
                    // out later by chestsOf.
                    Block block = level.m_8055_(be.m_58899_()).m_60734_();
                    if ((block instanceof ChestBlock || block instanceof BarrelBlock) && set.add(be.m_58899_().m_7949_()))
                        changed = true;
                }
            }
        }
        if (changed) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag owners = new ListTag();
        byOwner.forEach((owner, positions) -> {
            CompoundTag ot = new CompoundTag();
            ot.m_128362_("Owner", owner);
            ListTag posList = new ListTag();
            for (BlockPos p : positions) posList.add(LongTag.m_128882_(p.m_121878_()));
            ot.m_128365_("Positions", posList);
            owners.add(ot);
        });
        tag.m_128365_("Owners", owners);
        return tag;
    }

    public static TerritoryChestRegistry load(CompoundTag tag) {
        TerritoryChestRegistry d = new TerritoryChestRegistry();
        // 10 = compound tag, 4 = long tag
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ot = owners.m_128728_(i);
            UUID owner = ot.m_128342_("Owner");
            Set<BlockPos> set = ConcurrentHashMap.newKeySet();
            ListTag posList = ot.m_128437_("Positions", 4);
            // Each long is unpacked back into a BlockPos.
            for (int j = 0; j < posList.size(); j++) set.add(BlockPos.m_122022_(((LongTag) posList.get(j)).m_7046_()));
            d.byOwner.put(owner, set);
        }
        return d;
    }

    private TerritoryChestRegistry() {}
}
