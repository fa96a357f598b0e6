/*
 * Tracks, per owner UUID, positions of furnace-type stations and saves them as an "Owners" list of
 * per-owner position lists. Positions come in through register or through rescan, which sweeps
 * loaded chunks around the owner's beacon. stationsOf throttles those rescans per owner and, on
 * each read, drops positions whose column is outside the owner's claim. Both maps are concurrent.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-owner set of processing-station positions (furnaces) inside the owner's beacon radius, stored as
 * overworld SavedData. Positions are registered directly, found by periodic rescans of loaded chunks
 * around the beacon, and revalidated against the owner's claim by {@link #stationsOf} whenever read. */
public final class FixedStationRegistry extends SavedData {
    private static final String SAVE_KEY = "kenshi_fixed_stations";

    private FixedStationRegistry() {}

    public static FixedStationRegistry get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                FixedStationRegistry::load, FixedStationRegistry::new, SAVE_KEY);
    }

    private final Map<UUID, Set<BlockPos>> byOwner = new ConcurrentHashMap<>();

    public void register(UUID owner, BlockPos pos) {
        // Adds to a concurrent key set created on first use; a position already present leaves the
        // set unchanged, though the data is still marked changed.
        byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_());
        m_77762_();
    }

    public void unregister(BlockPos pos) {
        boolean changed = false;
        // The position is removed from every owner's set, since the caller does not say which
        // owner held it.
        for (Set<BlockPos> set : byOwner.values()) {
            if (set.remove(pos)) changed = true;
        }
        if (changed) m_77762_();
    }

    public void rescan(ServerLevel level, UUID owner, BlockPos bpos, int radius) {
        Set<BlockPos> set = byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
        boolean changed = false;
        // Arithmetic shift floors negative coordinates to chunk indices: with x = -5 and radius
        // 20, -25 >> 4 = -2 and 15 >> 4 = 0, so chunks -2..0 are swept. Whole chunks are covered,
        // so positions past the radius can be added; stationsOf drops any outside the owner's
        // claim.
        int cxMin = (bpos.m_123341_() - radius) >> 4, cxMax = (bpos.m_123341_() + radius) >> 4;
        int czMin = (bpos.m_123343_() - radius) >> 4, czMax = (bpos.m_123343_() + radius) >> 4;
        for (int cx = cxMin; cx <= cxMax; cx++) for (int cz = czMin; cz <= czMax; cz++) {
            // Chunks that LoadedChunks.chunk rejects are skipped; stations there are only picked
            // up by a later rescan or by register.
            if (!LoadedChunks.chunk(level, cx, cz)) continue;
            LevelChunk chunk = level.m_6325_(cx, cz);
            // Furnace-type block entities anywhere in the chunk, then plain furnace blocks in a
            // vertical band around the beacon.
            for (BlockEntity be : chunk.m_62954_().values()) {
                if (be instanceof AbstractFurnaceBlockEntity
                        && set.add(be.m_58899_().m_7949_())) changed = true;
            }
            for (int x = cx << 4; x < (cx << 4) + 16; x++) for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                // 25 layers, from 8 below to 16 above the beacon, in every column of the chunk:
                // 6,400 block reads per chunk.
                for (int y = bpos.m_123342_() - 8; y <= bpos.m_123342_() + 16; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.m_8055_(p).m_60734_() == Blocks.f_50091_
                            && set.add(p)) changed = true;
                }
            }
        }
        // set.add is true only for new positions, so a rescan that finds nothing new does not mark
        // the data changed; rescan never removes positions.
        if (changed) m_77762_();
    }

    /**
     * Minimum ticks between rescans for one owner; lastRescan is not saved, so the first
     * stationsOf after a load always rescans.
     */
    private static final long RESCAN_TTL = 1200;
    private final Map<UUID, Long> lastRescan = new ConcurrentHashMap<>();

    /** Station positions of an owner that still lie in the owner's claim; positions outside it are removed
     * from storage. Rescans around the owner's beacon at most once every {@link #RESCAN_TTL} ticks. */
    public Set<BlockPos> stationsOf(ServerLevel level, UUID owner) {
        long now = level.m_46467_();
        Long last = lastRescan.get(owner);
        // Strictly greater: with last = 1000, now = 2200 does not rescan (difference 1200), but
        // 2201 does.
        if (last == null || now - last > RESCAN_TTL) {
            // Recorded before the beacon check, so an owner without a beacon is throttled the same
            // way.
            lastRescan.put(owner, now);
            BlockPos beacon = TerritoryData.get(level).beaconOf(owner);
            if (beacon != null) rescan(level, owner, beacon, Territories.beaconRadius(level, owner));
        }
        Set<BlockPos> raw = byOwner.get(owner);
        if (raw == null || raw.isEmpty()) return Set.of();
        Set<BlockPos> live = new HashSet<>();
        List<BlockPos> stale = null;
        for (BlockPos p : raw) {
            // Only x and z are checked, so a position stays live at any height inside the owner's
            // claim.
            if (owner.equals(Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_()))) live.add(p);
            else (stale == null ? stale = new ArrayList<>() : stale).add(p);
        }
        // Stale positions are removed from storage as a side effect; the returned set is a new
        // HashSet, so changes a caller makes to it do not reach storage.
        if (stale != null) { raw.removeAll(stale); m_77762_(); }
        return live;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        var owners = new ListTag();
        byOwner.forEach((owner, positions) -> {
            var ownerTag = new CompoundTag();
            ownerTag.m_128362_("Owner", owner);
            var posList = new ListTag();
            for (BlockPos p : positions) posList.add(LongTag.m_128882_(p.m_121878_()));
            ownerTag.m_128365_("Positions", posList);
            owners.add(ownerTag);
        });
        tag.m_128365_("Owners", owners);
        return tag;
    }

    public static FixedStationRegistry load(CompoundTag tag) {
        FixedStationRegistry registry = new FixedStationRegistry();
        // Type 10 selects compound entries, and type 4 the long entries written by m_7176_.
        var owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            var ownerTag = owners.m_128728_(i);
            UUID owner = ownerTag.m_128342_("Owner");
            Set<BlockPos> set = ConcurrentHashMap.newKeySet();
            var posList = ownerTag.m_128437_("Positions", 4);
            for (int j = 0; j < posList.size(); j++) set.add(BlockPos.m_122022_(((LongTag) posList.get(j)).m_7046_()));
            registry.byOwner.put(owner, set);
        }
        return registry;
    }
}
