package com.alvidor.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Registry of all locked chests in a world. Each locked position is
 * stored as its long block-pos ID, paired with the UUID of the key
 * that opens it and the lock's tier.
 */
public class LockRegistry extends SavedData {

    /**
     * Fields are mutable: markBroken and repair edit the stored instance in place.
     */
    public static final class Lock {
        public UUID keyId;
        /** A broken lock no longer blocks opening until repaired. */
        public boolean broken;
        /** Tier of this lock. Saves without a stored tier load as SIMPLE. */
        public LockTier tier = LockTier.SIMPLE;
        Lock(UUID keyId, LockTier tier) { this.keyId = keyId; this.tier = tier; }
    }

    private static final String DATA_NAME = "alvidor_locks";

    private final Map<Long, Lock> locks = new HashMap<>();

    public static LockRegistry get(ServerLevel level) {
        DimensionDataStorage storage = level.m_7654_().m_129783_().m_8895_();
        return storage.m_164861_(LockRegistry::load, LockRegistry::new, DATA_NAME);
    }

    @Nullable public Lock at(BlockPos pos) {
        return locks.get(pos.m_121878_());
    }

    /** True if pos has an UNBROKEN lock - i.e. a key is still required to open it. */
    public boolean isBlocking(BlockPos pos) {
        Lock l = at(pos);
        return l != null && !l.broken;
    }

    /** True if a lock entry exists at pos (broken or not). */
    public boolean hasAny(BlockPos pos) {
        return locks.containsKey(pos.m_121878_());
    }

    /**
     * Overwrites any existing entry at pos, which also clears a broken flag.
     */
    public void place(BlockPos pos, UUID keyId, LockTier tier) {
        locks.put(pos.m_121878_(), new Lock(keyId, tier));
        m_77762_();
    }

    public void remove(BlockPos pos) {
        // m_77762_ is called only when an entry really existed, so removing an unlocked position
        // changes nothing.
        if (locks.remove(pos.m_121878_()) != null) {
            m_77762_();
        }
    }

    public void markBroken(BlockPos pos) {
        Lock l = at(pos);
        // Does nothing when there is no lock or it is already broken, and repair mirrors this, so
        // repeated calls never call m_77762_ again.
        if (l != null && !l.broken) {
            l.broken = true;
            m_77762_();
        }
    }

    /** Reverses markBroken. */
    public void repair(BlockPos pos) {
        Lock l = at(pos);
        if (l != null && l.broken) {
            l.broken = false;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        locks.forEach((posLong, lock) -> {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", posLong);
            t.m_128362_("Key", lock.keyId);
            // Broken is written only when set; unbroken locks store no flag.
            if (lock.broken) t.m_128379_("Broken", true);
            // Tiers are saved by name, not ordinal, so reordering the enum keeps old saves intact.
            t.m_128359_("Tier", lock.tier.name());
            list.add(t);
        });
        tag.m_128365_("Locks", list);
        return tag;
    }

    public static LockRegistry load(CompoundTag tag) {
        LockRegistry data = new LockRegistry();
        ListTag list = tag.m_128437_("Locks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            LockTier tier = LockTier.SIMPLE;
            if (t.m_128441_("Tier")) {
                // An unknown tier name, for example a renamed constant, leaves the tier as SIMPLE
                // instead of failing the load.
                try { tier = LockTier.valueOf(t.m_128461_("Tier")); }
                catch (IllegalArgumentException ignored) {}
            }
            Lock lock = new Lock(t.m_128342_("Key"), tier);
            lock.broken = t.m_128471_("Broken");
            // If two entries share a Pos, the later one in the list wins.
            data.locks.put(t.m_128454_("Pos"), lock);
        }
        return data;
    }
}
