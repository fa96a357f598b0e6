package com.alvidor.squad;

import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlayerSquadData extends SavedData {

    private static final String DATA_KEY = "alvidor_squads";

    /** Per-player squad storage. */
    private final Map<UUID, List<Squad>> data = new HashMap<>();

    public List<Squad> getSquads(UUID playerUUID) {
        // Even a plain lookup stores an empty list for an unseen player, and that empty entry is
        // then written out on save.
        return data.computeIfAbsent(playerUUID, k -> new ArrayList<>());
    }

    /** Read-only view of every player's squads. */
    public java.util.Map<java.util.UUID, java.util.List<com.alvidor.squad.Squad>> allSquads() {
        // Only the outer map rejects changes; the per-player lists inside stay mutable.
        return java.util.Collections.unmodifiableMap(data);
    }

    /** Adds a Squad and triggers a SavedData dirty-mark so it persists. Enforces a per-player cap. */
    public void addSquad(UUID playerUUID, Squad squad) {
        List<Squad> squads = getSquads(playerUUID);
        // Cap: 10 squads per player
        if (squads.size() >= 10) return;
        // Reached only below the cap; at 10 squads the call leaves both the list and the mark
        // untouched.
        squads.add(squad);
        m_77762_();
    }

    public void removeSquad(UUID playerUUID, UUID squadId) {
        // Marked even when no squad had that id.
        getSquads(playerUUID).removeIf(s -> s.getId().equals(squadId));
        m_77762_();
    }

    public Squad findSquad(UUID playerUUID, UUID squadId) {
        return getSquads(playerUUID).stream()
                .filter(s -> s.getId().equals(squadId))
                .findFirst().orElse(null);
    }

    /**
     * Keep {@code squad.members} consistent when a dormant recruit is hydrated:
     * the pre-hydration UUID becomes stale; the new {@link KenshiMobBase} carries a
     * fresh UUID that must be added.
     */
    public static void reconcileUnfoldedUuid(
            net.minecraft.server.level.ServerLevel level,
            java.util.UUID owner, java.util.UUID oldUuid,
            com.alvidor.entity.KenshiMobBase newMob) {
        // A null owner or an unchanged UUID leaves nothing to reconcile; oldUuid itself must be
        // non-null.
        if (owner == null || oldUuid.equals(newMob.m_20148_())) return;
        newMob.getSquadId().ifPresent(sid -> {
            PlayerSquadData psd = PlayerSquadData.get(level);
            Squad s = psd.findSquad(owner, sid);
            if (s == null) return;
            boolean hadOld = s.getMembers().remove(oldUuid);
            // The new UUID is added only once, so a repeated call leaves no duplicate; the mark
            // fires only if the list changed.
            boolean addedNew = !s.getMembers().contains(newMob.m_20148_());
            if (addedNew) s.getMembers().add(newMob.m_20148_());
            if (hadOld || addedNew) psd.m_77762_();
        });
    }

    /**
     * Demote every CITY squad owned by {@code playerUUID} to SORTIE. Skips any
     * squad with members currently on a raid march or in a siege operation.
     * Returns whether any squad changed.
     */
    public boolean demoteCityToSortie(net.minecraft.server.level.ServerLevel level, java.util.UUID playerUUID) {
        boolean changed = false;
        for (Squad s : getSquads(playerUUID)) {
            if (s.getCategory() != Squad.Category.CITY) continue;
            // Squads with a member on a march or in a siege keep CITY and do not count as changed.
            if (isRaidingAway(level, playerUUID, s)) continue;
            s.setCategory(Squad.Category.SORTIE);
            changed = true;
        }
        if (changed) m_77762_();
        return changed;
    }

    /** Quick "is one of these recruits currently on a raid / war-walk" check. */
    private static boolean isRaidingAway(net.minecraft.server.level.ServerLevel level,
                                          java.util.UUID owner, Squad s) {
        // Only one march per owner is checked. Owner must be non-null because of owner.equals
        // below.
        com.alvidor.entity.siege.RaidMarchEntity march =
                com.alvidor.entity.siege.RaidMarchSim.findMarch(level, owner);
        if (march != null) {
            for (java.util.UUID m : s.getMembers()) {
                if (march.hasMember(m)) return true;
            }
        }
        com.alvidor.entity.siege.SiegeData sd =
                com.alvidor.entity.siege.SiegeData.get(level);
        for (com.alvidor.entity.siege.SiegeDirector.Operation op : sd.operations) {
            // A squad counts as away if any single member is among the operation's troops.
            if (owner.equals(op.ownerPlayer)
                    && s.getMembers().stream().anyMatch(op.troops::contains)) {
                return true;
            }
        }
        return false;
    }

    // ── SavedData persistence ─────────────────────────────────────────────────

    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        net.minecraft.nbt.ListTag playersList = new net.minecraft.nbt.ListTag();
        for (Map.Entry<UUID, List<Squad>> entry : data.entrySet()) {
            CompoundTag pe = new CompoundTag();
            // Each player becomes one compound holding a "player" UUID and a "squads" list; load
            // reads the same keys back.
            pe.m_128362_("player", entry.getKey());
            net.minecraft.nbt.ListTag squads = new net.minecraft.nbt.ListTag();
            for (Squad s : entry.getValue()) {
                CompoundTag st = s.save();
                // Members still queued for the gradual unfold are not in the world yet; they are
                // written back folded, so a crash before the queue drains keeps them.
                UnfoldTask u = UNFOLD_QUEUE.get(s.getId());
                if (u != null && !u.remaining.isEmpty()) {
                    st.m_128437_("foldedData", 10).addAll(u.remaining);
                    if (s.getMembers().isEmpty()) st.m_128379_("folded", true);
                }
                squads.add(st);
            }
            pe.m_128365_("squads", squads);
            playersList.add(pe);
        }
        out.m_128365_("players", playersList);
        return out;
    }

    public static PlayerSquadData load(CompoundTag tag) {
        PlayerSquadData d = new PlayerSquadData();
        // Load does not apply the 10-squad cap, so every stored squad comes back.
        net.minecraft.nbt.ListTag players = tag.m_128437_("players", 10);
        for (net.minecraft.nbt.Tag t : players) {
            CompoundTag pe     = (CompoundTag) t;
            UUID        pUUID  = pe.m_128342_("player");
            net.minecraft.nbt.ListTag squads = pe.m_128437_("squads", 10);
            for (net.minecraft.nbt.Tag st : squads) {
                d.getSquads(pUUID).add(Squad.load((CompoundTag) st));
            }
        }
        return d;
    }

    public static PlayerSquadData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(PlayerSquadData::load, PlayerSquadData::new, DATA_KEY);
    }

    public static PlayerSquadData get(ServerLevel level) {
        // Delegates to the server form, so every level yields the same instance under DATA_KEY.
        return get(level.m_7654_());
    }

    // ── Unfold queue ──────────────────────────────────────────────────────────

    /** Pending unfold tasks: dormant squad-mates still waiting to be spawned. */
    public static final java.util.Map<UUID, UnfoldTask> UNFOLD_QUEUE = new java.util.HashMap<>();

    /** Inner task data — remaining dormant tags + the tick of the last spawn. */
    public static class UnfoldTask {
        public final UUID playerUUID;
        public final UUID squadId;
        public final List<CompoundTag> remaining;
        /**
         * Stays 0 until the first spawn records a tick.
         */
        public long lastSpawnTick = 0L;
        public UnfoldTask(UUID player, UUID squad, List<CompoundTag> data) {
            this.playerUUID = player;
            this.squadId    = squad;
            // Copies the list, so draining remaining leaves the caller's list untouched.
            this.remaining  = new ArrayList<>(data);
        }
    }
}
