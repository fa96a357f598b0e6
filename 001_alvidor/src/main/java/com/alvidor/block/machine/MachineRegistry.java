package com.alvidor.block.machine;

import com.alvidor.territory.Territories;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved index of every worker machine position, keyed by the owner who placed it.
 *
 * <p>Positions are persisted, so an owner's machines are known even while their chunks are
 * unloaded. Machines that are no longer inside their owner's beacon territory are pruned when
 * read through {@link #machinesOf}.
 */
public final class MachineRegistry extends SavedData {

    private static final String SAVE_KEY = "kenshi_machines";
    private final Map<UUID, Set<BlockPos>> byOwner = new ConcurrentHashMap<>();

    public static MachineRegistry get(ServerLevel level) {
        return level.m_7654_().m_129783_()   // the overworld's storage — one registry for the whole server
                .m_8895_().m_164861_(MachineRegistry::load, MachineRegistry::new, SAVE_KEY);
    }

    public void register(UUID owner, BlockPos pos) {
        // Positions go through m_7949_ both here and in rescan, so both paths store equal entries.
        // The position is not removed from other owners' sets.
        byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_());
        m_77762_();
    }

    public void unregister(BlockPos pos) {
        boolean changed = false;
        // The position is removed from every owner, since rescan can list one machine under
        // several owners. Owner sets left empty stay in the map.
        for (Set<BlockPos> set : byOwner.values()) if (set.remove(pos)) changed = true;
        if (changed) m_77762_();
    }

    /**
     * All of {@code owner}'s machines, checked against the beacons: a machine whose position isn't
     * in {@code owner}'s territory no longer counts and is purged from the index.
     */
    public Set<BlockPos> machinesOf(ServerLevel level, UUID owner) {
        Set<BlockPos> raw = byOwner.get(owner);
        // The empty case returns an immutable set. Otherwise the result is a fresh set, so changes
        // by callers never reach the index.
        if (raw == null || raw.isEmpty()) return Set.of();
        Set<BlockPos> live = new HashSet<>();
        List<BlockPos> stale = null;
        for (BlockPos p : raw) {
            if (owner.equals(
                    Territories.beaconOwnerAt(level, p.m_123341_(), p.m_123343_()))) {
                live.add(p);
            } else {
                if (stale == null) stale = new ArrayList<>();
                stale.add(p);
            }
        }
        // Stale entries are removed after the loop in one batch, with a single dirty mark.
        if (stale != null) { raw.removeAll(stale); m_77762_(); }
        return live;
    }

    /**
     * Backfill: add every machine in loaded chunks within {@code radius} of {@code center} that isn't
     * in {@code owner}'s index yet. Ownership is still checked on read by {@link #machinesOf}.
     */
    public void rescan(ServerLevel level, UUID owner, BlockPos center, int radius) {
        // This creates the owner's set even when no machine is found.
        Set<BlockPos> set = byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
        boolean changed = false;
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity: x = -1 gives chunk -1, and x = 15 gives chunk 0. The scanned area is
        // a square of chunks.
        int minCx = (center.m_123341_() - radius) >> 4, maxCx = (center.m_123341_() + radius) >> 4;
        int minCz = (center.m_123343_() - radius) >> 4, maxCz = (center.m_123343_() + radius) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) for (int cz = minCz; cz <= maxCz; cz++) {
            // loaded chunks only: fetching an unloaded chunk would load or generate it
            if (!LoadedChunks.chunk(level, cx, cz)) continue;
            LevelChunk chunk = level.m_6325_(cx, cz);
            for (BlockEntity be : chunk.m_62954_().values()) {
                if (!(be instanceof AbstractMachineBlockEntity m)) continue;
                // There is no ownership check here. Any machine found joins this owner's set until
                // machinesOf prunes it.
                if (set.add(m.m_58899_().m_7949_())) changed = true;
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
            // Each position is packed into one long and unpacked by the matching BlockPos call in
            // load.
            for (BlockPos p : positions) posList.add(LongTag.m_128882_(p.m_121878_()));
            ot.m_128365_("Positions", posList);
            owners.add(ot);
        });
        tag.m_128365_("Owners", owners);
        return tag;
    }

    public static MachineRegistry load(CompoundTag tag) {
        MachineRegistry reg = new MachineRegistry();
        // 10 and 4 are the NBT type ids for compound and long.
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ot = owners.m_128728_(i);
            UUID owner = ot.m_128342_("Owner");
            Set<BlockPos> set = ConcurrentHashMap.newKeySet();
            ListTag posList = ot.m_128437_("Positions", 4);
            for (int j = 0; j < posList.size(); j++) set.add(BlockPos.m_122022_(((LongTag) posList.get(j)).m_7046_()));
            // A repeated owner entry replaces the earlier one instead of merging with it.
            reg.byOwner.put(owner, set);
        }
        return reg;
    }

    private MachineRegistry() {}
}
