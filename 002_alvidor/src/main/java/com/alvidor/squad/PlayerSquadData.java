package com.alvidor.squad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The save-wide ledger: for each player, the squads they command. */
public final class PlayerSquadData extends SavedData {

    private static final String DATA_KEY = "alvidor_squads";

    private final Map<UUID, List<Squad>> data = new HashMap<>();

    /** Clears the folded flag on the player's squads, queueing any stored members for gradual unfolding. */
    public static void unfoldLegacy(ServerPlayer sp) {
        // Runs on every squad the player has, then marks the store once at the end even if nothing
        // changed.
        PlayerSquadData psd = get(sp.f_8924_);
        for (Squad s : psd.getSquads(sp.m_20148_())) {
            if (s.isFolded() && !s.getFoldedData().isEmpty()) {
                // Queue them for the gradual unfold instead of spawning them all at once.
                List<CompoundTag> toSpawn = new ArrayList<>(s.getFoldedData());
                s.getFoldedData().clear();
                s.setFolded(false);
                // A task already queued for this squad id is replaced. The queue is static; save
                // writes its unspawned members back into their squad.
                UNFOLD_QUEUE.put(s.getId(), new UnfoldTask(sp.m_20148_(), s.getId(), toSpawn));
                continue;
            }
            // A squad marked folded without stored members can't be restored; just unfold it (empty).
            s.setFolded(false);
        }
        psd.m_77762_();
    }

    /** Pending gradual-unfold tasks, keyed by squad id. */
    public static final Map<UUID, UnfoldTask> UNFOLD_QUEUE = new HashMap<>();

    public static class UnfoldTask {
        public final UUID playerUUID;
        public final UUID squadId;
        public final List<CompoundTag> remaining;
        public long lastSpawnTick = 0L;
        public UnfoldTask(UUID player, UUID squad, List<CompoundTag> data) {
            // Takes its own copy, so later changes to the caller's list don't reach the task.
            this.playerUUID = player; this.squadId = squad; this.remaining = new ArrayList<>(data);
        }
    }

    public List<Squad> getSquads(UUID playerUUID) {
        // Creates and stores an empty list for unknown players, so a lookup alone adds an entry
        // that save will write. The returned list is live.
        return data.computeIfAbsent(playerUUID, k -> new ArrayList<>());
    }

    /**
     * Only the map is read-only; the squad lists inside are still the live ones.
     */
    public Map<UUID, List<Squad>> allSquads() { return Collections.unmodifiableMap(data); }

    /** The player's single system squad (the Reserve), created on first use as a city guard squad. */
    public Squad reserve(UUID playerUUID) {
        // Returns the first system squad found; only creates one when none exists.
        for (Squad s : getSquads(playerUUID)) if (s.isSystem()) return s;
        Squad r = new Squad(UUID.randomUUID(),
            SquadNames.of(ServerLifecycleHooks.getCurrentServer(),
                playerUUID, SquadNames.Kind.RETURNED, ""));
        r.setSystem(true);
        r.setCategory(Squad.Category.CITY);
        r.setCityRole(Squad.CityRole.GUARD);
        // Bypasses the squad limit, so a reserve is created even when the player is at capacity.
        addServiceSquad(playerUUID, r);
        return r;
    }

    /**
     * Adds a squad if the player's squad limit leaves room for it. Returns false (deny) when it
     * doesn't.
     */
    public boolean addSquad(UUID playerUUID, Squad squad) {
        List<Squad> squads = getSquads(playerUUID);
        // The limit is judged on the list before this squad is added.
        if (!SquadLimits.squadRoom(squads)) return false;
        squads.add(squad);
        this.m_77762_();
        return true;
    }

    /**
     * Adds a service squad without checking the player's squad limit.
     */
    public void addServiceSquad(UUID playerUUID, Squad squad) {
        getSquads(playerUUID).add(squad);
        this.m_77762_();
    }

    /** The squad this member currently belongs to, or null. */
    @Nullable
    public Squad squadHolding(UUID playerUUID, UUID member) {
        for (Squad s : getSquads(playerUUID)) if (s.getMembers().contains(member)) return s;
        return null;
    }

    /** Members marked as dismissed, kept until taken. */
    private final Set<UUID> dismissed = new HashSet<>();

    public void markDismissed(UUID member) {
        // Duplicate marks are a no-op and don't touch the store.
        if (dismissed.add(member)) this.m_77762_();
    }

    public boolean takeDismissed(UUID member) {
        // Consumes the mark: only the first take for a member returns true.
        if (!dismissed.remove(member)) return false;
        this.m_77762_();
        return true;
    }

    /** Members marked as purged, kept until taken. */
    private final Set<UUID> purged = new HashSet<>();

    public void markPurged(UUID member) {
        if (purged.add(member)) this.m_77762_();
    }

    public boolean takePurged(UUID member) {
        if (!purged.remove(member)) return false;
        this.m_77762_();
        return true;
    }

    public void removeSquad(UUID playerUUID, UUID squadId) {
        // Absent ids are ignored, but the store is marked either way.
        getSquads(playerUUID).removeIf(s -> s.getId().equals(squadId));
        this.m_77762_();
    }

    public Squad findSquad(UUID playerUUID, UUID squadId) {
        // Returns null when the player has no squad with that id.
        return getSquads(playerUUID).stream().filter(s -> s.getId().equals(squadId)).findFirst().orElse(null);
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
     * Demotes the player's city squads to Sortie, except those out on campaign. Returns true if
     * anything was demoted.
     */
    public boolean demoteCityToSortie(ServerLevel level, UUID playerUUID) {
        boolean changed = false;
        for (Squad s : getSquads(playerUUID)) {
            if (s.getCategory() != Squad.Category.CITY) continue;
            // Campaign squads keep the City category; only squads at home are demoted.
            if (isRaidingAway(level, playerUUID, s)) continue;         // on campaign → not actually home
            s.setCategory(Squad.Category.SORTIE);
            changed = true;
        }
        if (changed) this.m_77762_();
        return changed;
    }

    /** True if this squad is out on campaign. */
    private static boolean isRaidingAway(ServerLevel level, UUID owner, Squad s) {
        // Only the squad's campaign flag decides; level and owner are not consulted.
        return s.onCampaign();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, List<Squad>> entry : data.entrySet()) {
            CompoundTag pTag = new CompoundTag();
            pTag.m_128362_("player", entry.getKey());
            ListTag squads = new ListTag();
            for (Squad s : entry.getValue()) {
                CompoundTag st = s.save();
                // Members still queued for the gradual unfold are not in the world yet; they are
                // written back folded, as a refold would, so a crash before the queue drains keeps them.
                UnfoldTask u = UNFOLD_QUEUE.get(s.getId());
                if (u != null && !u.remaining.isEmpty()) {
                    st.m_128437_("foldedData", 10).addAll(u.remaining);
                    if (s.getMembers().isEmpty()) st.m_128379_("folded", true);
                }
                squads.add(st);
            }
            pTag.m_128365_("squads", squads);
            list.add(pTag);
        }
        tag.m_128365_("players", list);
        // The dismissed and purged lists are omitted when empty, so load must accept their
        // absence.
        if (!dismissed.isEmpty()) {
            ListTag gone = new ListTag();
            for (UUID id : dismissed) gone.add(NbtUtils.m_129226_(id));
            tag.m_128365_("dismissed", gone);
        }
        if (!purged.isEmpty()) {
            ListTag gone = new ListTag();
            for (UUID id : purged) gone.add(NbtUtils.m_129226_(id));
            tag.m_128365_("purged", gone);
        }
        return tag;
    }

    public static PlayerSquadData load(CompoundTag tag) {
        PlayerSquadData d = new PlayerSquadData();
        ListTag list = tag.m_128437_("players", 10);
        for (Tag t : list) {
            CompoundTag pTag = (CompoundTag) t;
            UUID pUUID = pTag.m_128342_("player");
            ListTag squads = pTag.m_128437_("squads", 10);
            // Appends through getSquads, so each player found in the save gets a list even with no
            // squads.
            for (Tag st : squads) d.getSquads(pUUID).add(Squad.load((CompoundTag) st));
        }
        for (Tag t : tag.m_128437_("dismissed", 11))
            d.dismissed.add(NbtUtils.m_129233_(t));
        for (Tag t : tag.m_128437_("purged", 11))
            d.purged.add(NbtUtils.m_129233_(t));
        return d;
    }

    /** Fetch (or lazily create) the per-save squad store, kept in the overworld's data storage. */
    public static PlayerSquadData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerSquadData::load, PlayerSquadData::new, DATA_KEY);
    }

    public static PlayerSquadData get(ServerLevel level) {
        // Every dimension resolves to the same server-wide store.
        return get(level.m_7654_());
    }
}
