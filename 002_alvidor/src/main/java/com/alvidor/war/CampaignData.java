/*
 * Keeps the world's registry of expeditions as saved data, together with per-owner intel, clash
 * records and a few migration flags. get looks the instance up under KEY, and either reads it with
 * load or creates an empty one. add, remove and putIntel call m_77762_ after changing data; login
 * tracking and the guard counters are only held in memory and are not written. m_7176_ writes each
 * section as a list. If one campaign's save throws, that campaign is logged and left out. load
 * skips each broken campaign, intel or clash entry on its own, so one bad record does not lose the
 * rest.
 */
package com.alvidor.war;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Единый реестр походов мира; хранится в сейве верхнего мира. */
public final class CampaignData extends SavedData {

    /**
     * get finds this data by this key, so changing it means earlier saved data is no longer found.
     */
    private static final String KEY = "kenshi_war";

    /**
     * Insertion order is kept, so all() and saving go through campaigns in the order they were
     * added. Putting an id that is already present replaces the value and keeps its position.
     */
    private final Map<UUID, Campaign> campaigns = new LinkedHashMap<>();

    public static CampaignData get(ServerLevel level) {
        return level.m_7654_()
                .m_129783_()
                .m_8895_()
                .m_164861_(CampaignData::load, CampaignData::new, KEY);
    }

    // ── реестр ────────────────────────────────────────────────────────

    public Collection<Campaign> all() {
        // This returns the live values view, not a copy. Changes made through it skip the m_77762_
        // call that add and remove make.
        return campaigns.values();
    }

    /**
     * Transient and not saved. Long.MIN_VALUE / 2 lets elapsed-time subtraction from it stay
     * inside the long range.
     */
    transient long npcInterceptAt = Long.MIN_VALUE / 2;

    /** id → флаг; в сейве. */
    final Map<UUID, Boolean> legacyPending = new HashMap<>();

    @Nullable
    public Campaign byId(UUID id) {
        return campaigns.get(id);
    }

    public void add(Campaign c) {
        // A campaign with an id that is already present replaces the old entry.
        campaigns.put(c.id, c);
        m_77762_();
    }

    void remove(UUID id) {
        // m_77762_ is called only when something was actually removed.
        if (campaigns.remove(id) != null) {
            m_77762_();
        }
    }

    public List<Campaign> ofOwner(UUID owner) {
        List<Campaign> out = new ArrayList<>();
        for (Campaign c : campaigns.values()) {
            // Calling equals on the argument handles campaigns without an owner, which never
            // match; the owner argument itself must be non-null.
            if (owner.equals(c.owner)) {
                out.add(c);
            }
        }
        return out;
    }

    @Nullable
    public Campaign holding(UUID fighter) {
        // This returns the first campaign, in insertion order, whose roster holds the fighter. It
        // scans every roster.
        for (Campaign c : campaigns.values()) {
            if (c.fighter(fighter) != null) {
                return c;
            }
        }
        return null;
    }

    /** Бойцы всех походов, которые сейчас не развёрнуты в мире. */
    public Set<UUID> foldedIds() {
        // This builds a new set on each call, collecting every rostered fighter whose deployed()
        // is false, across all campaigns.
        Set<UUID> out = new HashSet<>();
        for (Campaign c : campaigns.values()) {
            for (Fighter f : c.roster()) {
                if (!f.deployed()) {
                    out.add(f.id);
                }
            }
        }
        return out;
    }

    // ── присутствие игроков ───────────────────────────────────────────

    private final Map<UUID, Long> onlineSince = new HashMap<>();

    public void noteLogin(UUID player, long now) {
        // A repeated login overwrites the earlier time. This map is not saved, so it is empty
        // after load.
        onlineSince.put(player, now);
    }

    public void noteLogout(UUID player) {
        onlineSince.remove(player);
    }

    @Nullable
    public Long onlineSince(UUID player) {
        return onlineSince.get(player);
    }

    /**
     * Keyed by each clash's id, and written to and read from the clashes list.
     */
    final Map<UUID, Meet.Clash> clashes = new LinkedHashMap<>();

    // ── разведка ──────────────────────────────────────────────────────
    /** владелец → цель → снимок. В сейве — переживает рестарт. */
    private final Map<UUID, Map<UUID, Intel>> intel = new HashMap<>();

    public void putIntel(UUID owner, Intel i) {
        // A newer snapshot for the same owner and target replaces the older one.
        intel.computeIfAbsent(owner, k -> new HashMap<>()).put(i.target(), i);
        m_77762_();
    }

    @Nullable
    public Intel intel(UUID owner, UUID target) {
        // Returns null when the owner has no intel or has none for that target.
        Map<UUID, Intel> m = intel.get(owner);
        return m == null ? null : m.get(target);
    }

    /** Убирает сведения о походах, которых больше нет. */
    void pruneIntel() {
        for (Map<UUID, Intel> m : intel.values()) {
            // Intel is kept only while its target id is a current campaign id. Owner maps left
            // empty are then removed.
            m.keySet().removeIf(id -> !campaigns.containsKey(id));
        }
        intel.values().removeIf(Map::isEmpty);
    }

    // ── сейв ──────────────────────────────────────────────────────────

    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        ListTag list = new ListTag();
        for (Campaign c : campaigns.values()) {
            // If one campaign's save throws, it is logged and left out, and the other campaigns
            // are still written.
            try {
                list.add(c.save());
            } catch (RuntimeException e) {
                WarLog.broken("запись похода " + c.id + " не сохранена", e);
            }
        }
        out.m_128365_("campaigns", list);
        ListTag il = new ListTag();
        // The nested owner-to-target map is flattened into one list, with the owner id added to
        // each entry. load groups the entries back by that key.
        for (var e : intel.entrySet()) {
            for (Intel i : e.getValue().values()) {
                CompoundTag t = i.save();
                t.m_128362_("owner", e.getKey());
                il.add(t);
            }
        }
        out.m_128365_("intel", il);
        ListTag kl = new ListTag();
        for (Meet.Clash k : clashes.values()) {
            kl.add(k.save());
        }
        out.m_128365_("clashes", kl);
        out.m_128379_("legacyMigrated", legacyMigrated);
        out.m_128379_("hubOpening", hubOpening);
        CompoundTag lp = new CompoundTag();
        // Pending flags are stored under the UUID's string form.
        legacyPending.forEach((id, drop) -> lp.m_128379_(id.toString(), drop));
        out.m_128365_("legacyPending", lp);
        return out;
    }

    /**
     * These guard fields and the guard findings are not written by m_7176_, so they reset whenever
     * the data is loaded.
     */
    long guardCheckedAt = Long.MIN_VALUE;
    long guardViolationsTotal;

    final List<String> guardFindings = new ArrayList<>();

    boolean legacyMigrated;
    boolean hubOpening;

    public static CampaignData load(CompoundTag tag) {
        CampaignData d = new CampaignData();
        for (Tag t : tag.m_128437_("campaigns", 10)) {
            try {
                Campaign c = Campaign.load((CompoundTag) t);
                d.campaigns.put(c.id, c);
            } catch (RuntimeException e) {
                // один битый поход не уносит с собой остальные
                WarLog.broken("битая запись похода пропущена", e);
            }
        }
        for (Tag t : tag.m_128437_("intel", 10)) {
            // A bad intel entry, such as one whose owner key cannot be read, is logged and
            // skipped.
            try {
                CompoundTag c = (CompoundTag) t;
                Intel i = Intel.load(c);
                d.intel.computeIfAbsent(c.m_128342_("owner"), k -> new HashMap<>()).put(i.target(), i);
            } catch (RuntimeException e) {
                WarLog.broken("битые сведения разведки пропущены", e);
            }
        }
        for (Tag t : tag.m_128437_("clashes", 10)) {
            try {
                Meet.Clash k = Meet.Clash.load((CompoundTag) t);
                d.clashes.put(k.id, k);
            } catch (RuntimeException e) {
                WarLog.broken("битая запись встречи пропущена", e);
            }
        }
        d.legacyMigrated = tag.m_128471_("legacyMigrated");
        d.hubOpening = tag.m_128471_("hubOpening");
        CompoundTag lp = tag.m_128469_("legacyPending");
        // Keys that do not parse as a UUID are skipped silently.
        for (String k : lp.m_128431_()) {
            try {
                d.legacyPending.put(UUID.fromString(k), lp.m_128471_(k));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return d;
    }
}
