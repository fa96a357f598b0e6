/*
 * Holds one expedition's full state, from muster to return. Fixed identity fields are set once in
 * the constructor. Mutable state includes the fighter roster, the squad ids, the current stage
 * with its start tick and deadline, and a journal capped at 64 entries. advance is the only method
 * here that changes the stage, and it also appends the journal entry. Fields marked transient hold
 * runtime links such as bodies, staff, garrison and watch; save leaves them out, so after load
 * they are back at their defaults. save and load turn the persistent part into an NBT compound and
 * back, using matching keys.
 */
package com.alvidor.war;

import com.alvidor.alife.agent.March;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.trade.Shipment;
import com.alvidor.war.siege.Camp;
import com.alvidor.war.siege.Garrison;
import com.alvidor.war.siege.Staff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Один поход с самого сбора до возврата. */
public final class Campaign {

    // ── роли ──────────────────────────────────────────────────────────

    public enum Kind { RAID, INTERCEPT, SCOUT, RELIEF, CARAVAN }
    public enum Intent { LOOT, CAPTURE }

    /** До какой доли потерь держим строй. */
    public enum Stance {
        /**
         * Each value is the loss fraction at which the formation breaks. CAREFUL breaks once 30%
         * of the starting fighters are gone; TO_THE_END breaks only at 100%.
         */
        CAREFUL(0.3), RESOLUTE(0.6), TO_THE_END(1.0);
        public final double breakAt;
        Stance(double breakAt) { this.breakAt = breakAt; }
    }

    public record Origin(String name, int x, int y, int z) {
        /**
         * A null name becomes "", so save can always write the name string.
         */
        public Origin { name = name == null ? "" : name; }
    }

    /**
     * player and campaign are optional. save writes them only when they are non-null, and load
     * restores null when their keys are absent.
     */
    public record Target(String name, String key, int x, int y, int z, int radius,
                         @Nullable UUID player, @Nullable UUID campaign) {
        public Target {
            name = name == null ? "" : name;
            key = key == null ? "" : key;
        }
    }

    /** Запись журнала: когда, на какую стадию и почему. */
    public record Entry(long tick, Stage stage, String why) {}

    // ── поля ──────────────────────────────────────────────────────────

    public final UUID id;
    public final Kind kind;
    @Nullable
    public final UUID owner;
    public final String faction;
    public final Intent intent;
    public final Stance stance;
    public final Origin origin;
    public final Target target;
    public final Cargo cargo;
    public final int startCount;
    @Nullable
    public Shipment haul;

    /**
     * save writes pace only when it differs from 1.0, and load falls back to 1.0 when the key is
     * missing.
     */
    public double pace = 1.0;

    public boolean forceSiege;

    /** Не сохраняется в сейв. */
    public transient boolean forcedArrive;

    /** Охрана базы в миг выхода (−1 — не знаю). */
    public int guardAtStart = -1;

    public boolean wasLive;

    // ── состояние ─────────────────────────────────────────────────────

    private final List<Fighter> roster = new ArrayList<>();
    /**
     * A LinkedHashSet ignores duplicate ids and keeps insertion order, so save writes squads in
     * the order they were added. squads() returns this set itself, not a copy.
     */
    private final Set<UUID> squads = new LinkedHashSet<>();
    private final List<Entry> journal = new ArrayList<>();
    private Stage stage = Stage.MUSTER;
    private long stageSince;
    /**
     * Long.MAX_VALUE means the stage has no deadline; timedOut and advance both treat it as that
     * sentinel.
     */
    private long stageDeadline = Long.MAX_VALUE;

    public double x;
    public double z;
    @Nullable
    public March march;
    public long lastTick = -1L;
    public boolean ownerGone;
    public boolean won;
    public boolean levy;
    public int legion;
    public boolean ended;
    public boolean scripted;

    public int fallen;

    public Stage stage() { return stage; }
    public long stageSince() { return stageSince; }
    public long stageDeadline() { return stageDeadline; }

    /** Переход на новую стадию — здесь же и запись в журнал. */
    void advance(Stage next, String why, long now, long limitTicks) {
        // The stage, its start tick and the stageWaited counter are reset together, so time
        // already spent in the previous stage does not carry over.
        this.stage = next;
        this.stageSince = now;
        this.stageWaited = 0;
        // Any finite limit gives a deadline at least one tick ahead. With now=1000, a limit of 0
        // gives 1001 and a limit of 200 gives 1200; a limit of Long.MAX_VALUE keeps the deadline
        // open.
        this.stageDeadline = limitTicks == Long.MAX_VALUE ? Long.MAX_VALUE : now + Math.max(1, limitTicks);
        journal.add(new Entry(now, next, why == null ? "" : why));
        // The journal is trimmed oldest-first. When a 65th entry is added, the first entry is
        // removed.
        while (journal.size() > MAX_ENTRIES) {
            journal.remove(0);
        }
    }

    public boolean timedOut(long now) {
        // From the deadline tick onward this is true; with the open sentinel it is never true.
        return stageDeadline != Long.MAX_VALUE && now >= stageDeadline;
    }

    public List<Entry> journal() {
        // The view is read-only but live, so it reflects entries added later by advance.
        return Collections.unmodifiableList(journal);
    }

    private static final int MAX_ENTRIES = 64;

    @Nullable
    public Camp camp;

    /** Тела не сохраняются в сейв. */
    public final transient Map<UUID, KenshiMobBase> bodies = new HashMap<>();
    @Nullable
    public transient Staff staff;
    @Nullable
    public transient Garrison garrison;
    public transient final Map<UUID, float[]> watch = new HashMap<>();

    /**
     * A start of Long.MIN_VALUE / 2 keeps now minus keptAt inside the long range for non-negative
     * ticks, which Long.MIN_VALUE would not.
     */
    public transient long keptAt = Long.MIN_VALUE / 2;
    public transient long watchedAt;
    /** −1 — не отсчитывается. */
    public transient long unreadySince = -1L;
    public transient long stageWaited;

    // ── производное ───────────────────────────────────────────────────

    public Campaign(UUID id, Kind kind, @Nullable UUID owner, String faction, Intent intent,
                    Stance stance, Origin origin, Target target, Cargo cargo, int startCount) {
        this.id = id;
        this.kind = kind;
        this.owner = owner;
        this.faction = faction;
        this.intent = intent;
        this.stance = stance;
        this.origin = origin;
        this.target = target;
        this.cargo = cargo;
        this.startCount = startCount;
        // The current position starts at the origin's block coordinates. load later overwrites it
        // with the saved x and z.
        this.x = origin.x();
        this.z = origin.z();
    }

    public List<Fighter> roster() {
        return Collections.unmodifiableList(roster);
    }

    public void enlist(Fighter f) {
        // A fighter whose id is already on the roster is not added again. The check is a linear
        // scan through fighter.
        if (fighter(f.id) == null) {
            roster.add(f);
        }
    }

    @Nullable
    public Fighter fighter(UUID id) {
        // Linear search by id; returns null when no fighter has that id.
        for (Fighter f : roster) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    @Nullable
    Fighter remove(UUID id) {
        // Removes the first fighter with a matching id and returns it, or returns null when there
        // is none.
        for (int i = 0; i < roster.size(); i++) {
            if (roster.get(i).id.equals(id)) {
                return roster.remove(i);
            }
        }
        return null;
    }

    public int alive() {
        // Alive counts roster fighters plus the haul's hired hands, if a haul exists.
        return roster.size() + (haul == null ? 0 : haul.hired);
    }

    public boolean isWar() {
        return kind != Kind.CARAVAN;
    }

    public double losses() {
        // This is the share of the starting count no longer on the roster. With startCount 10 and
        // 4 fighters left, it is 0.6. A startCount of zero or below gives 0 instead of dividing.
        return startCount <= 0 ? 0 : 1.0 - (double) roster.size() / startCount;
    }

    /**
     * До какой доли потерь держим строй: легион — всегда до конца, поход
     * игрока — по {@link Stance}, остальные — по доктрине фракции.
     */
    public double breakAt() {
        // Any non-zero legion overrides both the stance and the faction doctrine.
        if (legion != 0) {
            return 1.0;
        }
        // A player-owned expedition uses its chosen stance; one without an owner uses its
        // faction's doctrine.
        return owner != null ? stance.breakAt : WarDoctrine.breakAt(FactionId.fromString(faction));
    }

    public Set<UUID> squads() {
        return squads;
    }

    public boolean ofPlayer() {
        return owner != null;
    }

    // ── сейв ──────────────────────────────────────────────────────────

    public CompoundTag save() {
        // Optional parts (owner, haul, march, camp, target player and campaign) are written only
        // when present. scripted and forceSiege are written only when true, and pace only when it
        // is not 1.0.
        CompoundTag t = new CompoundTag();
        t.m_128362_("id", id);
        t.m_128359_("kind", kind.name());
        if (owner != null) {
            t.m_128362_("owner", owner);
        }
        t.m_128359_("faction", faction);
        t.m_128359_("intent", intent.name());
        t.m_128359_("stance", stance.name());

        CompoundTag o = new CompoundTag();
        o.m_128359_("name", origin.name());
        o.m_128405_("x", origin.x());
        o.m_128405_("y", origin.y());
        o.m_128405_("z", origin.z());
        t.m_128365_("origin", o);

        CompoundTag g = new CompoundTag();
        g.m_128359_("name", target.name());
        g.m_128359_("key", target.key());
        g.m_128405_("x", target.x());
        g.m_128405_("y", target.y());
        g.m_128405_("z", target.z());
        g.m_128405_("r", target.radius());
        if (target.player() != null) {
            g.m_128362_("player", target.player());
        }
        if (target.campaign() != null) {
            g.m_128362_("campaign", target.campaign());
        }
        t.m_128365_("target", g);

        t.m_128365_("cargo", cargo.save());
        if (haul != null) {
            t.m_128365_("haul", haul.save());
        }
        t.m_128405_("start", startCount);

        ListTag rs = new ListTag();
        // Roster and journal are written in list order, so load rebuilds them in the same order.
        for (Fighter f : roster) {
            rs.add(f.save());
        }
        t.m_128365_("roster", rs);

        ListTag sq = new ListTag();
        for (UUID s : squads) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("id", s);
            sq.add(e);
        }
        t.m_128365_("squads", sq);

        ListTag js = new ListTag();
        for (Entry e : journal) {
            CompoundTag j = new CompoundTag();
            j.m_128356_("t", e.tick());
            j.m_128359_("s", e.stage().name());
            j.m_128359_("w", e.why());
            js.add(j);
        }
        t.m_128365_("journal", js);

        t.m_128359_("stage", stage.name());
        t.m_128356_("since", stageSince);
        // The deadline is stored as-is, including the Long.MAX_VALUE open sentinel, so an open
        // stage stays open after load.
        t.m_128356_("deadline", stageDeadline);
        t.m_128347_("x", x);
        t.m_128347_("z", z);
        if (march != null) {
            t.m_128365_("march", march.save());
        }
        t.m_128356_("lastTick", lastTick);
        t.m_128379_("ownerGone", ownerGone);
        t.m_128379_("won", won);
        t.m_128379_("levy", levy);
        t.m_128405_("legion", legion);
        t.m_128379_("ended", ended);
        if (scripted) {
            t.m_128379_("scripted", true);
        }
        if (pace != 1.0) {
            t.m_128347_("pace", pace);
        }
        if (forceSiege) {
            t.m_128379_("forceSiege", true);
        }
        // guardAtStart is written even when it is −1, which means unknown.
        t.m_128405_("guard0", guardAtStart);
        t.m_128379_("wasLive", wasLive);
        t.m_128405_("fallen", fallen);
        if (camp != null) {
            t.m_128365_("camp", camp.save());
        }
        return t;
    }

    public static Campaign load(CompoundTag t) {
        CompoundTag o = t.m_128469_("origin");
        CompoundTag g = t.m_128469_("target");
        // Enum fields are read with valueOf, which throws IllegalArgumentException for an unknown
        // name. CampaignData.load catches that per record and skips only this campaign.
        Campaign c = new Campaign(
                t.m_128342_("id"),
                Kind.valueOf(t.m_128461_("kind")),
                t.m_128403_("owner") ? t.m_128342_("owner") : null,
                t.m_128461_("faction"),
                Intent.valueOf(t.m_128461_("intent")),
                Stance.valueOf(t.m_128461_("stance")),
                new Origin(o.m_128461_("name"), o.m_128451_("x"), o.m_128451_("y"), o.m_128451_("z")),
                new Target(g.m_128461_("name"), g.m_128461_("key"),
                        g.m_128451_("x"), g.m_128451_("y"), g.m_128451_("z"), g.m_128451_("r"),
                        g.m_128403_("player") ? g.m_128342_("player") : null,
                        g.m_128403_("campaign") ? g.m_128342_("campaign") : null),
                Cargo.load(t.m_128469_("cargo")),
                t.m_128451_("start"));
        if (t.m_128441_("haul")) {
            c.haul = Shipment.load(t.m_128469_("haul"));
        }
        // Fighters are added straight to the roster, without enlist's duplicate check.
        for (Tag e : t.m_128437_("roster", 10)) {
            c.roster.add(Fighter.load((CompoundTag) e));
        }
        for (Tag e : t.m_128437_("squads", 10)) {
            c.squads.add(((CompoundTag) e).m_128342_("id"));
        }
        for (Tag e : t.m_128437_("journal", 10)) {
            CompoundTag j = (CompoundTag) e;
            c.journal.add(new Entry(j.m_128454_("t"), Stage.valueOf(j.m_128461_("s")), j.m_128461_("w")));
        }
        // The stage is restored directly rather than through advance, so no journal entry is added
        // and stageWaited stays 0.
        c.stage = Stage.valueOf(t.m_128461_("stage"));
        c.stageSince = t.m_128454_("since");
        c.stageDeadline = t.m_128454_("deadline");
        c.x = t.m_128459_("x");
        c.z = t.m_128459_("z");
        c.march = t.m_128441_("march") ? March.load(t.m_128469_("march")) : null;
        c.lastTick = t.m_128454_("lastTick");
        c.ownerGone = t.m_128471_("ownerGone");
        c.won = t.m_128471_("won");
        c.levy = t.m_128471_("levy");
        c.legion = t.m_128451_("legion");
        c.ended = t.m_128471_("ended");
        c.scripted = t.m_128471_("scripted");
        c.pace = t.m_128441_("pace") ? t.m_128459_("pace") : 1.0;
        c.forceSiege = t.m_128471_("forceSiege");
        // A missing guard0 key restores the unknown value −1 rather than 0.
        c.guardAtStart = t.m_128441_("guard0") ? t.m_128451_("guard0") : -1;
        c.wasLive = t.m_128471_("wasLive");
        c.fallen = t.m_128451_("fallen");
        if (t.m_128441_("camp")) {
            c.camp = Camp.load(t.m_128469_("camp"));
        }
        return c;
    }
}
