package com.alvidor.alife.agent;

import com.alvidor.alife.econ.Stockpile;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One simulated group: its kind, faction, home, position, roster and orders,
 * with its persistence to and from NBT.
 */
public final class Agent {

    /** The behaviour an agent runs. */
    public enum Kind { PATROL, ARMY, CARAVAN, RELIEF, DRIFTER }

    public final UUID id;
    public final Kind kind;
    public WorldFaction faction;
    public FactionId factionId;
    public String homeKey;
    public boolean homeTown;
    public double homeX;
    public double homeZ;

    public double x;
    public double z;
    /**
     * The heading starts as the unit vector along +x; load() overwrites it from the save.
     */
    public double dirX = 1.0;
    public double dirZ = 0.0;

    /** Who stands in the column, and how well. */
    public final Roster roster;

    /** A number that names the whole group, stable per agent. */
    public final long groupId;

    /** Whether the group currently stands in the world. Not serialized. */
    public transient boolean materialized;

    /** Last tick the agent was stepped through. Transient: reset after a restart. */
    public transient long lastStepTick = Long.MIN_VALUE;

    /** The agent is off the board but not dead. Persisted, with {@link #frozenAt}. */
    public boolean frozen;

    /** Game tick the freeze began, or -1 when unknown. */
    public long frozenAt = -1;

    /** Game tick the agent first found nothing near it loaded, or {@link Long#MIN_VALUE}. Runtime state only. */
    public transient long farSince = Long.MIN_VALUE;

    /** The war order, or null when the agent is not an army. */
    public ArmyOrder army;

    /** The surface leg in progress, or null. */
    public March march;

    /** Tick the agent arrived at its destination, or -1 on the road. */
    public long arrivedAtTick = -1;

    /** Where a travelling agent is bound: a settlement key, or "" for open ground. */
    public String destKey = "";
    /**
     * destX and destZ are saved even when destKey is empty, so an open-ground destination survives
     * a reload.
     */
    public double destX;
    public double destZ;

    /** The leg in progress is the return march. */
    public boolean homeward;

    /** Goods carried by the agent. */
    public final Stockpile cargo = new Stockpile();

    public int kats;

    /** The shipment this agent belongs to, or null. */
    public UUID shipmentId;

    /** The agent's trait, or "" when none. */
    public String trait = "";

    public int visits;

    /** The settlement this agent exists to protect, or "" when none. */
    public String protects = "";

    /** Earliest tick of the next respawn. Not serialized. */
    public transient long respawnAfterTick = Long.MIN_VALUE;

    /** The intent rendered into the world. Not serialized. */
    public final transient com.alvidor.mob.Intent intent =
            new com.alvidor.mob.Intent();

    /** Set while the agent is being rerouted; cleared by {@link #travelTo}. */
    public transient boolean rerouting;

    /** Game tick the walker began skipping, or MIN_VALUE. */
    public transient long skippedAt = Long.MIN_VALUE;

    public transient boolean eager;

    public transient int packKats;

    /** The simulated time the agent last fought; starts far in the past. */
    public transient long lastFightTick = -(1L << 61);

    /** The members currently off-stage. */
    public final transient List<Member> folded = new ArrayList<>();

    /** Whether the group is scattered; cleared on leaving the world. */
    public transient boolean scattered;
    /** Tick the scatter began. */
    public transient long scatteredAt;
    /** The point a scattered group gathers at. */
    public transient double anchorX, anchorZ;
    /** Tick until which the group holds; reset on leaving the world. */
    public transient long steadfastUntil = Long.MIN_VALUE;

    /** @return the embodied members — the column a player can see and kill. */
    public List<Member> embodied() {
        // Keeps roster order. A folded member is matched by identity, so only that exact object is
        // left out.
        List<Member> out = new ArrayList<>(roster.size());
        for (Member m : roster.view()) if (!isFolded(m)) out.add(m);
        return out;
    }

    /**
     * Compares by reference, not equals: a separate member with the same values does not count as
     * folded.
     */
    public boolean isFolded(Member m) {
        for (Member f : folded) if (f == m) return true;
        return false;
    }

    /**
     * Replaces the embodied members with the live ones, keeping the folded
     * members that are still in the roster.
     */
    public void syncEmbodied(List<Member> live) {
        // Drop folded members no longer in the roster.
        folded.removeIf(f -> { for (Member m : roster.view()) if (m == f) return false; return true; });
        // Live members come first and the folded ones follow, so the roster ends with the
        // off-stage members. An embodied member missing from live leaves the roster.
        List<Member> all = new ArrayList<>(live);
        all.addAll(folded);
        roster.replaceWith(all);
    }

    /** Moves some embodied members off-stage. */
    public void foldInto(List<Member> keep, List<Member> fold) {
        // Same pruning as syncEmbodied, so a folded member that has left the roster is not put
        // back.
        folded.removeIf(f -> { for (Member m : roster.view()) if (m == f) return false; return true; });
        // The order is keep, then the old folded, then the new fold. Embodied members in neither
        // keep nor fold drop out of the roster. folded grows only after the roster holds the new
        // members.
        List<Member> all = new ArrayList<>(keep);
        all.addAll(folded);
        all.addAll(fold);
        roster.replaceWith(all);
        folded.addAll(fold);
    }

    /** Removes the last embodied member. */
    public void removeEmbodiedOne() {
        // Scans from the end and skips folded members. If no member is embodied, or the roster is
        // empty, nothing changes.
        List<Member> view = roster.view();
        for (int i = view.size() - 1; i >= 0; i--) {
            if (isFolded(view.get(i))) continue;
            List<Member> keep = new ArrayList<>(view);
            keep.remove(i);
            roster.replaceWith(keep);
            return;
        }
    }

    /** Removes the members with the given body id; returns whether any was found. */
    public boolean removeBody(java.util.UUID bodyId) {
        if (bodyId == null) return false;
        List<Member> keep = new ArrayList<>(roster.view());
        // Removes every member with that body id, not just the first. A miss leaves both roster
        // and folded untouched.
        if (!keep.removeIf(m -> bodyId.equals(m.bodyId()))) return false;
        // Keeps folded a subset of the roster.
        folded.removeIf(m -> bodyId.equals(m.bodyId()));
        roster.replaceWith(keep);
        return true;
    }

    /** Replaces the member with the same body id, keeping its rank. */
    public void refreshBody(Member fresh) {
        java.util.UUID id = fresh.bodyId();
        // A member with no body id cannot be matched and is ignored.
        if (id == null) return;
        List<Member> all = new ArrayList<>(roster.view());
        for (int i = 0; i < all.size(); i++) {
            if (!id.equals(all.get(i).bodyId())) continue;
            Member old = all.get(i);
            // Rank comes from the old member; race, skill, condition and body come from the fresh
            // one. Only the first match is replaced.
            fresh = new Member(fresh.race(), fresh.skill(), old.rank(),
                    fresh.condition(), fresh.body(), fresh.limbs());
            all.set(i, fresh);
            // The folded entry is swapped for the new object. isFolded matches by identity, so
            // without the swap the replacement would count as embodied.
            for (int f = 0; f < folded.size(); f++) if (folded.get(f) == old) folded.set(f, fresh);
            roster.replaceWith(all);
            return;
        }
    }

    /** The group leaves the world; the roster stays. */
    public void leaveWorld() {
        materialized = false;
        // With folded empty, every roster member counts as embodied again until the next fold.
        folded.clear();
        scattered = false;
        steadfastUntil = Long.MIN_VALUE;
    }

    public Agent(UUID id, Kind kind, WorldFaction faction, FactionId factionId, String homeKey,
                 boolean homeTown, double homeX, double homeZ, double x, double z, Roster roster) {
        this.id = id;
        this.kind = kind;
        this.faction = faction;
        this.factionId = factionId;
        // A null home key is kept as "", so save() can write it.
        this.homeKey = homeKey == null ? "" : homeKey;
        this.homeTown = homeTown;
        this.homeX = homeX;
        this.homeZ = homeZ;
        this.x = x;
        this.z = z;
        // A null roster becomes an empty one, so roster is never null.
        this.roster = roster == null ? new Roster() : roster;
        // Never zero: the low bit is always set.
        this.groupId = id.getLeastSignificantBits() | 1L;
    }

    /** @return the group's strength. */
    public int members() {
        return roster.size();
    }

    public boolean arrived() {
        // -1 marks the road. Any tick from 0 up counts as arrived.
        return arrivedAtTick >= 0;
    }

    public void travelTo(String key, double x, double z, boolean home) {
        destKey = key == null ? "" : key;
        destX = x;
        destZ = z;
        homeward = home;
        // Any leg in progress is dropped and the arrival mark is reset.
        march = null;
        arrivedAtTick = -1;
        // A new destination clears any reroute, skip and intent stage.
        rerouting = false;
        skippedAt = Long.MIN_VALUE;
        intent.toStage(-1, 0L);
    }

    /** Why this band is afoot, by kind. */
    public com.alvidor.mob.Intent.Reason reason() {
        // There is no default branch, so a new Kind must be mapped here or this switch stops
        // compiling.
        return switch (kind) {
            case ARMY -> com.alvidor.mob.Intent.Reason.RAID;
            case RELIEF -> com.alvidor.mob.Intent.Reason.RELIEF;
            case CARAVAN -> com.alvidor.mob.Intent.Reason.CARAVAN;
            case PATROL -> com.alvidor.mob.Intent.Reason.PATROL;
            case DRIFTER -> com.alvidor.mob.Intent.Reason.TRAVEL;
        };
    }

    /** The war order an army agent carries. */
    public static final class ArmyOrder {
        public int targetCx, targetCz, targetFlatY, targetRadius;
        public String targetName = "";
        public WorldFaction targetFaction = WorldFaction.WILDERNESS;
        public boolean capture;
        public String originCityKey = "";
        public int originCx, originCz, originFlatY;
        /** Per-resource shares from the origin. */
        public final Map<String, Integer> originShares = new HashMap<>();
        public UUID targetPlayer;
        public UUID ownerPlayer;
        /** One of {@link #STEEL_MAIN}, {@link #STEEL_RECLAIM}, {@link #STEEL_PUNISH}, or 0 for none. */
        public int steelRing;
        /** Host power multiplier (1.0 normal). */
        public double powerMult = 1.0;
        public long resolveAtTick = -1;
        public int troopsAtStart;
        public boolean scouted;

        public boolean beacon;
        /** The raid squad's id, or null. */
        public java.util.UUID raidSquad;

        /** Siege engines carried with the host. */
        public final List<com.alvidor.entity.siege.CatapultTier> engines = new ArrayList<>();
        public int turrets;
        public boolean fleeing;
        public boolean holding;
        public boolean machineBroken;

        public boolean raid2;
        public int awaySortie, awayCity;

        public static final int STEEL_MAIN = 1, STEEL_RECLAIM = 2, STEEL_PUNISH = 3;

        /**
         * Optional keys are written only when they differ from the value load() falls back to, so
         * an absent key and a default value read back the same.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("tcx", targetCx);
            t.m_128405_("tcz", targetCz);
            t.m_128405_("tfy", targetFlatY);
            t.m_128405_("tr", targetRadius);
            t.m_128359_("tname", targetName);
            t.m_128359_("twf", targetFaction.name());
            t.m_128379_("capture", capture);
            t.m_128359_("originKey", originCityKey);
            t.m_128405_("ocx", originCx);
            t.m_128405_("ocz", originCz);
            t.m_128405_("ofy", originFlatY);
            CompoundTag sh = new CompoundTag();
            for (var e : originShares.entrySet()) sh.m_128405_(e.getKey(), e.getValue());
            t.m_128365_("shares", sh);
            if (targetPlayer != null) t.m_128362_("tplayer", targetPlayer);
            if (ownerPlayer != null) t.m_128362_("oplayer", ownerPlayer);
            if (steelRing != 0) t.m_128405_("steel", steelRing);
            // The comparison is exact: only a multiplier of exactly 1.0 is left out, and load()
            // keeps 1.0 when the key is missing.
            if (powerMult != 1.0) t.m_128347_("power", powerMult);
            t.m_128356_("resolveAt", resolveAtTick);
            t.m_128405_("troops0", troopsAtStart);
            if (scouted) t.m_128379_("scouted", true);
            if (beacon) t.m_128379_("beacon", true);
            // The two away counts are saved only with raid2; without it, load() reads them as 0.
            if (raid2) {
                t.m_128379_("raid2", true);
                t.m_128405_("awayS", awaySortie);
                t.m_128405_("awayC", awayCity);
            }
            if (raidSquad != null) t.m_128362_("rsquad", raidSquad);
            if (!engines.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Each tier is followed by a comma, so two tiers give "A,B,". load() skips the
                // empty piece after the last comma.
                for (var e : engines) sb.append(e.name()).append(',');
                t.m_128359_("engines", sb.toString());
            }
            if (turrets != 0) t.m_128405_("turrets", turrets);
            if (fleeing) t.m_128379_("flee", true);
            if (holding) t.m_128379_("hold", true);
            return t;
        }

        static ArmyOrder load(CompoundTag t) {
            ArmyOrder o = new ArmyOrder();
            o.targetCx = t.m_128451_("tcx");
            o.targetCz = t.m_128451_("tcz");
            o.targetFlatY = t.m_128451_("tfy");
            o.targetRadius = t.m_128451_("tr");
            o.targetName = t.m_128461_("tname");
            // An unknown faction name falls back to WILDERNESS instead of failing the load.
            o.targetFaction = faction(t.m_128461_("twf"));
            o.capture = t.m_128471_("capture");
            o.originCityKey = t.m_128461_("originKey");
            o.originCx = t.m_128451_("ocx");
            o.originCz = t.m_128451_("ocz");
            o.originFlatY = t.m_128451_("ofy");
            CompoundTag sh = t.m_128469_("shares");
            for (String k : sh.m_128431_()) o.originShares.put(k, sh.m_128451_(k));
            if (t.m_128403_("tplayer")) o.targetPlayer = t.m_128342_("tplayer");
            if (t.m_128403_("oplayer")) o.ownerPlayer = t.m_128342_("oplayer");
            o.steelRing = t.m_128451_("steel");
            if (t.m_128441_("power")) o.powerMult = t.m_128459_("power");
            // A missing key gives -1, the same as the field's initial value.
            o.resolveAtTick = t.m_128441_("resolveAt") ? t.m_128454_("resolveAt") : -1L;
            o.troopsAtStart = t.m_128451_("troops0");
            o.scouted = t.m_128471_("scouted");
            o.beacon = t.m_128471_("beacon");
            o.raid2 = t.m_128471_("raid2");
            o.awaySortie = t.m_128451_("awayS");
            o.awayCity = t.m_128451_("awayC");
            if (t.m_128403_("rsquad")) o.raidSquad = t.m_128342_("rsquad");
            // A missing key gives "", whose single empty piece is skipped. Names that match no
            // tier are dropped without failing the load.
            for (String e : t.m_128461_("engines").split(","))
                if (!e.isEmpty()) try {
                    o.engines.add(com.alvidor.entity.siege.CatapultTier.valueOf(e));
                } catch (IllegalArgumentException ignored) {}
            o.turrets = t.m_128451_("turrets");
            o.fleeing = t.m_128471_("flee");
            o.holding = t.m_128471_("hold");
            return o;
        }
    }

    /**
     * faction and factionId must be non-null here, since both are written by name. groupId and the
     * transient fields are not written; groupId is rebuilt from id on load.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("kind", kind.name());
        t.m_128359_("wf", faction.name());
        t.m_128359_("fid", factionId.name());
        t.m_128359_("home", homeKey);
        t.m_128379_("town", homeTown);
        t.m_128347_("hx", homeX);
        t.m_128347_("hz", homeZ);
        t.m_128347_("x", x);
        t.m_128347_("z", z);
        t.m_128347_("dx", dirX);
        t.m_128347_("dz", dirZ);
        ListTag ros = new ListTag();
        for (Member m : roster.view()) {
            CompoundTag mt = new CompoundTag();
            mt.m_128359_("r", m.race());
            mt.m_128405_("s", m.skill());
            mt.m_128405_("k", m.rank());
            // Full condition is left out and reads back as 1. A value above 1 is also left out and
            // also reads back as 1.
            if (m.condition() < 1f) mt.m_128350_("c", m.condition());
            if (m.body() != null) mt.m_128365_("b", m.body());
            if (m.limbs() != null) {
                net.minecraft.nbt.ListTag w = new net.minecraft.nbt.ListTag();
                // Stored as a list of float tags; load() reads it back with list type 5.
                for (float f : m.limbs()) w.add(net.minecraft.nbt.FloatTag.m_128566_(f));
                mt.m_128365_("w", w);
            }
            ros.add(mt);
        }
        t.m_128365_("roster", ros);
        if (army != null) t.m_128365_("army", army.save());
        if (march != null) t.m_128365_("march", march.save());
        // Always written, so -1 (on the road) survives a reload.
        t.m_128356_("arrived", arrivedAtTick);
        // An empty destination is left out and reads back as "".
        if (!destKey.isEmpty()) t.m_128359_("dest", destKey);
        t.m_128347_("destX", destX);
        t.m_128347_("destZ", destZ);
        if (homeward) t.m_128379_("homeward", true);
        if (!cargo.isEmpty()) {
            CompoundTag c = new CompoundTag();
            for (var e : cargo.view().entrySet()) c.m_128405_(e.getKey(), e.getValue());
            t.m_128365_("cargo", c);
        }
        if (kats != 0) t.m_128405_("kats", kats);
        if (shipmentId != null) t.m_128362_("shipment", shipmentId);
        if (!trait.isEmpty()) t.m_128359_("trait", trait);
        if (visits != 0) t.m_128405_("visits", visits);
        if (!protects.isEmpty()) t.m_128359_("protects", protects);
        // frozenAt is saved only with the flag, so an unfrozen agent loads with -1.
        if (frozen) {
            t.m_128379_("frozen", true);
            t.m_128356_("frozenAt", frozenAt);
        }
        return t;
    }

    /**
     * @return the agent, or null when the row is unusable: no id, an unknown
     *         kind, or an army without its order.
     */
    public static Agent load(CompoundTag t) {
        // Without an id the agent cannot be rebuilt, so the row is dropped.
        if (!t.m_128403_("id")) return null;
        Kind kind;
        try {
            kind = Kind.valueOf(t.m_128461_("kind"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        FactionId fid;
        try {
            // An unknown faction id falls back to NONE rather than dropping the agent, unlike an
            // unknown kind.
            fid = FactionId.valueOf(t.m_128461_("fid"));
        } catch (IllegalArgumentException e) {
            fid = FactionId.NONE;
        }
        Roster r = new Roster();
        // 10 is the NBT compound tag type, so each entry can be cast to CompoundTag.
        for (net.minecraft.nbt.Tag raw : t.m_128437_("roster", 10)) {
            CompoundTag mt = (CompoundTag) raw;
            float[] w = null;
            if (mt.m_128441_("w")) {
                // 5 is the NBT float tag type, matching the FloatTag entries save() writes.
                net.minecraft.nbt.ListTag lt = mt.m_128437_("w", 5);
                w = new float[lt.size()];
                for (int i = 0; i < w.length; i++) w[i] = lt.m_128775_(i);
            }
            // A missing "c" means full condition, since save() omits it at 1.
            r.add(new Member(mt.m_128461_("r"), mt.m_128451_("s"), mt.m_128451_("k"),
                    mt.m_128441_("c") ? mt.m_128457_("c") : 1f,
                    mt.m_128441_("b") ? mt.m_128469_("b") : null, w));
        }
        // The constructor derives groupId from the loaded id, so the same UUID always yields the
        // same group number.
        Agent a = new Agent(t.m_128342_("id"), kind, faction(t.m_128461_("wf")), fid,
                t.m_128461_("home"), t.m_128471_("town"), t.m_128459_("hx"),
                t.m_128459_("hz"), t.m_128459_("x"), t.m_128459_("z"), r);
        a.dirX = t.m_128459_("dx");
        a.dirZ = t.m_128459_("dz");
        if (t.m_128441_("army")) a.army = ArmyOrder.load(t.m_128469_("army"));
        // An ARMY must carry its order.
        if (kind == Kind.ARMY && a.army == null) return null;
        // Older saves wrote the march and arrival tick inside the order.
        CompoundTag legacy = t.m_128469_("army");
        // The top-level key wins; the copy inside the order is read only when that key is absent.
        // With no "army" key the legacy compound is empty and the fallbacks find nothing.
        if (t.m_128441_("march")) a.march = March.load(t.m_128469_("march"));
        else if (legacy.m_128441_("march")) a.march = March.load(legacy.m_128469_("march"));
        a.arrivedAtTick = t.m_128441_("arrived") ? t.m_128454_("arrived")
                : (legacy.m_128441_("arrived") ? legacy.m_128454_("arrived") : -1L);
        // dest is absent when it was empty, so this yields "".
        a.destKey = t.m_128461_("dest");
        a.destX = t.m_128459_("destX");
        a.destZ = t.m_128459_("destZ");
        a.homeward = t.m_128471_("homeward");
        CompoundTag c = t.m_128469_("cargo");
        for (String k : c.m_128431_()) a.cargo.add(k, c.m_128451_(k));
        a.kats = t.m_128451_("kats");
        a.shipmentId = t.m_128403_("shipment") ? t.m_128342_("shipment") : null;
        a.trait = t.m_128461_("trait");
        a.visits = t.m_128451_("visits");
        a.protects = t.m_128461_("protects");
        a.frozen = t.m_128471_("frozen");
        a.frozenAt = t.m_128441_("frozenAt") ? t.m_128454_("frozenAt") : -1L;
        return a;
    }

    /**
     * Used for both agent and order factions. Any unknown or empty name gives WILDERNESS.
     */
    static WorldFaction faction(String name) {
        try {
            return WorldFaction.valueOf(name);
        } catch (IllegalArgumentException e) {
            return WorldFaction.WILDERNESS;
        }
    }
}
