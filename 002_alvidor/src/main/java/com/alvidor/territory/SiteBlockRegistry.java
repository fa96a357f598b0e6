package com.alvidor.territory;

import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkSite;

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
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Shared base for registries of owned site blocks, kept per owner.
 *
 *   - {@link #live}: returns only blocks that still pass {@link WorkSite#owns owns()}; registered
 *     blocks that no longer do are pruned.
 *   - {@link #rescan}: re-discovers and adopts the site's blocks in loaded chunks around a center.
 */
public abstract class SiteBlockRegistry extends SavedData {
    protected final Map<UUID, Set<BlockPos>> byOwner = new ConcurrentHashMap<>();

    public void register(UUID owner, BlockPos pos) {
        // Stored through m_7949_ so a reused mutable position cannot alter an entry. Only a new
        // position marks the data dirty.
        if (byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(pos.m_7949_())) m_77762_();
    }

    public void unregister(BlockPos pos) {
        boolean changed = false;
        // Removes the position from every owner's set. Emptied sets stay in the map.
        for (Set<BlockPos> set : byOwner.values()) if (set.remove(pos)) changed = true;
        if (changed) m_77762_();
    }

    /** How long (in ticks) a positive owns() verdict is trusted. */
    private static final long OWNS_TTL = 100L;
    /**
     * Both caches are keyed by position alone, so a hit must also match the owner.
     */
    private final Map<Long, Long> ownsCacheAt = new ConcurrentHashMap<>();
    private final Map<Long, UUID> ownsCacheWho = new ConcurrentHashMap<>();

    /** Owned blocks that still pass owns(); the ones that don't are pruned from the registry. */
    protected Set<BlockPos> live(ServerLevel level, UUID owner) {
        // A null or unknown owner yields an empty set.
        Set<BlockPos> raw = owner == null ? null : byOwner.get(owner);
        if (raw == null || raw.isEmpty()) return Set.of();
        // Verify every registered block against the world and collect the ones no longer owned.
        boolean stale = false;
        Set<BlockPos> live = new HashSet<>();
        List<BlockPos> dead = null;
        long now = level.m_46467_();
        for (BlockPos p : raw) {
            if (ownsCached(level, owner, p, now)) live.add(p);
            else {
                if (dead == null) dead = new ArrayList<>();
                dead.add(p); stale = true;
            }
        }
        // The raw set is concurrent, so removal happens after the loop, not during it.
        if (dead != null) raw.removeAll(dead);                  // prune outside the iteration
        if (stale) m_77762_();                                   // next save reflects the prune
        return live;
    }

    /** owns() with the short TTL above — positives only (a freshly-broken block must re-verify). */
    private boolean ownsCached(ServerLevel level, UUID owner, BlockPos p, long now) {
        long k = p.m_121878_();
        Long at = ownsCacheAt.get(k);
        // Verified at tick 1000, a block is trusted through tick 1100 inclusive.
        if (at != null && now - at <= OWNS_TTL && owner.equals(ownsCacheWho.get(k))) return true;
        boolean own = WorkSite.owns(level, owner, p);
        if (own) { ownsCacheAt.put(k, now); ownsCacheWho.put(k, owner); }
        else { ownsCacheAt.remove(k); ownsCacheWho.remove(k); }
        return own;
    }

    /** Re-discover AND ADOPT this site's blocks in still-LOADED chunks around the center. */
    public void rescan(ServerLevel level, UUID owner, BlockPos center, int radius) {
        if (owner == null || center == null) return;
        Set<BlockPos> set = byOwner.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
        boolean grew = false;
        // The scan covers a square of chunks. Center x = 10 with radius 20 gives chunks -1 through
        // 1.
        for (int cx = (center.m_123341_() - radius) >> 4; cx <= (center.m_123341_() + radius) >> 4; cx++)
            for (int cz = (center.m_123343_() - radius) >> 4; cz <= (center.m_123343_() + radius) >> 4; cz++) {
                // Unloaded chunks are skipped, so their blocks are neither adopted nor dropped
                // here.
                if (!LoadedChunks.chunk(level, cx, cz)) continue;   // only scan loaded chunks
                LevelChunk c = level.m_6325_(cx, cz);
                List<BlockPos> found = new ArrayList<>();
                collect(level, c, center, found);
                // Already-registered blocks are ignored, so only real additions mark the data
                // dirty.
                for (BlockPos p : found) if (set.add(p.m_7949_())) grew = true;
            }
        if (grew) m_77762_();
    }

    /** Add every site block found in {@code chunk} into {@code found} (unverified —
     * {@link #live} verifies later). Implemented per subclass: which blocks count as this site. */
    protected abstract void collect(ServerLevel level, LevelChunk chunk, BlockPos center, List<BlockPos> found);

    // ---- Persistence: owner UUID -> packed positions ------------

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

    /**
     * Fills the instance a subclass creates and returns it for the subclass's load.
     */
    protected static <T extends SiteBlockRegistry> T loadInto(T d, CompoundTag tag) {
        ListTag owners = tag.m_128437_("Owners", 10);
        for (int i = 0; i < owners.size(); i++) {
            CompoundTag ot = owners.m_128728_(i);
            // Entries without an owner are skipped.
            if (!ot.m_128403_("Owner")) continue;
            Set<BlockPos> set = ConcurrentHashMap.newKeySet();
            // Type 4 selects long tags.
            ListTag posList = ot.m_128437_("Positions", 4);
            for (int j = 0; j < posList.size(); j++) set.add(BlockPos.m_122022_(((LongTag) posList.get(j)).m_7046_()));
            // A later entry for the same owner replaces the earlier one.
            d.byOwner.put(ot.m_128342_("Owner"), set);
        }
        return d;
    }
}
