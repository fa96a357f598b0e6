package com.alvidor.crime;

import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide wanted ledger, jail and escape state, and per-authority offence dossiers,
 * persisted in SavedData.
 *
 * <p>Each {@link Entry} is one charge, carrying when it happened ({@code time}), where
 * ({@code placeKey/placeName}) and which {@link LawAuthority} logged it. Queries are
 * answered per authority. Paying a fine clears that authority's payable charges only.</p>
 */
public class CrimeData extends SavedData {

    /** The offence catalogue, each with its jail time, expiry and fine. */
    public enum Crime {
        ASSAULT(1800),
        ASSAULT_GUARD(2400),
        MURDER(6000),
        THEFT(1200),
        PETTY_THEFT(600),
        VANDALISM(1200),
        WEAPON_THREAT(1800),
        TRESPASS(1200),
        JAILBREAK(2400),
        FENCING_STOLEN_GOODS(1800),
        NARKO_SPAWN(72000);

        /** Jail time this one crime adds to a sentence (game ticks). */
        public final int jailTicks;

        Crime(int jailTicks) { this.jailTicks = jailTicks; }

        public String titleKey() { return "alvidor.crime." + this.name().toLowerCase(); }

        /** Ticks until the authority stops chasing this charge. {@link Long#MAX_VALUE} never expires. */
        public long expireTicks() {
            return switch (this) {
                // These never expire and are the grave crimes; payable() relies on the same pair.
                case MURDER, JAILBREAK -> Long.MAX_VALUE;
                // A day is 24000 ticks, so 7 * 24000 = 168000 ticks and 3 * 24000 = 72000 ticks.
                case ASSAULT, ASSAULT_GUARD -> 7 * 24000L;
                case NARKO_SPAWN -> 3 * 24000L;
                default -> 3 * 24000L;
            };
        }

        /** Murder and jailbreak: the charges that never expire and can't be paid off. */
        public boolean grave() { return this == MURDER || this == JAILBREAK; }

        /** True for the minor offences a fine can clear. Grave charges and
         *  {@link #NARKO_SPAWN} can't be paid off. */
        public boolean payable() { return !grave() && this != NARKO_SPAWN; }

        /** Kats due to settle this charge by fine. Zero for charges that can't be paid off. */
        public int fineKats() {
            // No default branch, so a new Crime constant will not compile until it is given a fine
            // here.
            return switch (this) {
                case MURDER, JAILBREAK -> 0;
                case ASSAULT -> 150;
                case ASSAULT_GUARD -> 250;
                case THEFT -> 120;
                case PETTY_THEFT -> 60;
                case VANDALISM -> 100;
                case WEAPON_THREAT -> 150;
                case TRESPASS -> 80;
                case FENCING_STOLEN_GOODS -> 150;
                case NARKO_SPAWN -> 0;
            };
        }
    }

    /** One charge on a sheet: where it was committed ({@code placeKey}/{@code placeName}),
     *  which {@code authority} logged it, the crime, when, and when it expires. */
    public record Entry(String placeKey, String placeName, LawAuthority authority,
                        Crime crime, long time, long expireAt) {}

    /** How many offences one authority has on record for one player, and when the last one
     *  was logged. */
    private record Dossier(int count, long lastAt) {}

    /**
     * A player with no charges has no key here; removeIf, expireTick and load remove empty lists
     * so isWantedAnywhere can test presence alone.
     */
    private final Map<UUID, List<Entry>> wanted = new HashMap<>();
    /** uuid -> game time their imprisonment ends. */
    private final Map<UUID, Long> jailedUntil = new HashMap<>();
    /** uuid -> the authority whose cell they're held in. */
    private final Map<UUID, LawAuthority> jailAuthority = new HashMap<>();
    /** uuid -> where the sentence was passed. */
    private final Map<UUID, String> jailPlaceKey = new HashMap<>();
    /**
     * Kept in step with jailPlaceKey: set together in jail and removed together in settleServed.
     */
    private final Map<UUID, String> jailPlaceName = new HashMap<>();
    /** Anti-flood: key -> last-recorded game time, so rapid hits = one crime. */
    private final Map<String, Long> lastCharge = new HashMap<>();
    /** uuid -> the authority whose jail they escaped, and where. Cleared by {@link #clearEscape}. */
    private final Map<UUID, LawAuthority> escapedFrom = new HashMap<>();
    /**
     * Set with escapedFrom in markEscaped and removed with it in clearEscape.
     */
    private final Map<UUID, String> escapedPlaceKey = new HashMap<>();
    private final Map<UUID, String> escapedPlaceName = new HashMap<>();
    /** uuid -> the sentence left when they escaped (game ticks), saved so it survives a restart. */
    private final Map<UUID, Integer> escapeDebt = new HashMap<>();
    /** uuid -> authority key -> dossier. */
    private final Map<UUID, Map<String, Dossier>> dossiers = new HashMap<>();

    /** Every span of this many ticks since the last logged offence forgives one counted offence. */
    private static final long OFFENCE_FORGET_TICKS = 48_000L;

    public static CrimeData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CrimeData::load, CrimeData::new, "kenshi_crime");
    }

    /** Add a charge to {@code player}'s list for {@code authority}. Anti-flood: the SAME
     *  authority+crime within 200 ticks counts once — not keyed on the place. Murder is
     *  never collapsed. */
    public boolean addCrime(UUID player, String placeKey, String placeName,
                            LawAuthority authority, Crime crime, long now) {
        if (authority == null || authority.isNone()) return false;
        // The key leaves out the place, so the same crime against the same authority at two places
        // inside the window still collapses to one charge.
        String k = player + "|" + authority.key() + "|" + crime.name();
        // Murder neither reads nor writes the flood map, so every murder is logged and does not
        // start a window for later ones.
        if (crime != Crime.MURDER) {
            Long last = this.lastCharge.get(k);
            // Within 200 ticks (10 s at 20 ticks per second) the repeat is dropped whole: no
            // entry, no dossier bump, and the stored time is not refreshed, so a steady stream of
            // hits still lands one charge every 200 ticks.
            if (last != null && now - last < 200L) return false;     // <10s apart -> one charge
            this.lastCharge.put(k, now);
        }
        // Never-expiring crimes keep the MAX_VALUE sentinel instead of adding to now, which would
        // overflow.
        long expireAt = crime.expireTicks() == Long.MAX_VALUE ? Long.MAX_VALUE : now + crime.expireTicks();
        this.wanted.computeIfAbsent(player, u -> new ArrayList<>())
                .add(new Entry(placeKey, placeName, authority, crime, now, expireAt));
        noteOffence(player, authority, now);
        this.m_77762_();
        return true;
    }

    /**
     * Returns the stored list itself when the player has charges, so changes made through it
     * change this data.
     */
    public List<Entry> wantedOf(UUID player) { return this.wanted.getOrDefault(player, List.of()); }

    // ---- The dossier ----

    private void noteOffence(UUID player, LawAuthority authority, long now) {
        Map<String, Dossier> m = this.dossiers.computeIfAbsent(player, u -> new HashMap<>());
        // The decayed count is stored and lastAt reset, so forgiveness earned so far is locked in.
        // Example: count 3 with 2 spans elapsed becomes a stored count of 2 at now.
        m.put(authority.key(), new Dossier(offenceCount(player, authority, now) + 1, now));
    }

    /** Offences {@code authority} has on record for {@code player}, minus one for every
     *  {@link #OFFENCE_FORGET_TICKS} elapsed since the last one. */
    public int offenceCount(UUID player, LawAuthority authority, long now) {
        Map<String, Dossier> m = this.dossiers.get(player);
        if (m == null || authority == null || authority.isNone()) return 0;
        Dossier d = m.get(authority.key());
        if (d == null) return 0;
        // Forgiveness is whole spans since the last offence, floored at zero; a clock running
        // backwards forgives nothing. Example: count 3, 100000 ticks later gives 100000 / 48000 =
        // 2 forgiven, so 1.
        long forgotten = Math.max(0, now - d.lastAt()) / OFFENCE_FORGET_TICKS;
        return (int) Math.max(0, d.count() - forgotten);
    }

    // ---- Per-authority summaries ----

    /** Total jail ticks this {@code authority} currently demands (sum of its charges' own jail). */
    public int totalJailTicks(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int sum = 0;
        // NARKO_SPAWN alone adds 72000 ticks, so one such charge outweighs many minor ones.
        for (Entry e : wantedOf(player)) if (authority.equals(e.authority())) sum += e.crime().jailTicks;
        return sum;
    }

    public boolean isWantedBy(UUID player, LawAuthority authority) {
        // Works as a wanted test only because every crime has a positive jailTicks.
        return totalJailTicks(player, authority) > 0;
    }

    /** Whether {@code authority} holds a warrant for a {@code crime} specifically. */
    public boolean hasCrime(UUID player, LawAuthority authority, Crime crime) {
        if (authority == null || authority.isNone()) return false;
        for (Entry e : wantedOf(player)) {
            if (authority.equals(e.authority()) && e.crime() == crime) return true;
        }
        return false;
    }

    /** How many grave offences {@code authority} holds against {@code player}. */
    public int graveCount(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int n = 0;
        for (Entry e : wantedOf(player)) if (authority.equals(e.authority()) && e.crime().grave()) n++;
        return n;
    }

    /** How many charges {@code authority} currently logs against {@code player}. */
    public int openCount(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int n = 0;
        for (Entry e : wantedOf(player)) if (authority.equals(e.authority())) n++;
        return n;
    }

    /** Kats owed to {@code authority} to wipe the payable charges it logs against {@code
     *  player}; charges that can't be paid off are excluded. 0 means a fine clears nothing. */
    public int fineCost(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return 0;
        int sum = 0;
        for (Entry e : wantedOf(player)) {
            if (authority.equals(e.authority()) && e.crime().payable()) sum += e.crime().fineKats();
        }
        return sum;
    }

    /** Clear every payable charge {@code authority} logs against {@code player}. Charges that
     *  can't be paid off and any jail sentence stay. */
    public void payFine(UUID player, LawAuthority authority) {
        // Grave and NARKO_SPAWN charges, jail state and the dossier all stay; only the wanted list
        // shrinks.
        removeIf(player, e -> authority.equals(e.authority()) && e.crime().payable());
    }

    /** Whether {@code player} has any open charge with any authority. */
    public boolean isWantedAnywhere(UUID player) {
        return !wanted.getOrDefault(player, List.of()).isEmpty();
    }

    /** uuid -> total jail ticks demanded by {@code authority}. */
    public Map<UUID, Integer> wantedBy(LawAuthority authority) {
        Map<UUID, Integer> out = new HashMap<>();
        if (authority == null || authority.isNone()) return out;
        for (Map.Entry<UUID, List<Entry>> e : this.wanted.entrySet()) {
            int sum = 0;
            for (Entry en : e.getValue()) if (authority.equals(en.authority())) sum += en.crime().jailTicks;
            if (sum > 0) out.put(e.getKey(), sum);
        }
        return out;
    }

    /** Drop every charge {@code authority} holds. Returns whether anything was removed. */
    public boolean pardon(UUID player, LawAuthority authority) {
        if (authority == null || authority.isNone()) return false;
        // The dossier is not touched, so the authority still remembers past offences.
        return removeIf(player, e -> authority.equals(e.authority()));
    }

    /** Drop every charge committed in place {@code placeKey}. */
    public boolean pardonAtPlace(UUID player, String placeKey) {
        return removeIf(player, e -> e.placeKey().equals(placeKey));
    }

    private boolean removeIf(UUID player, java.util.function.Predicate<Entry> pred) {
        List<Entry> l = this.wanted.get(player);
        if (l == null) return false;
        boolean changed = l.removeIf(pred);
        // Drops the emptied list so the no-empty-lists rule on wanted holds.
        if (l.isEmpty()) this.wanted.remove(player);
        if (changed) this.m_77762_();
        return changed;
    }

    // ---- Jail ----

    /** A sentence at {@code authority}: drops that authority's charges and jails until
     *  {@code untilGameTime}, recording whose cell it is and where it was passed. */
    public void jail(UUID player, LawAuthority authority, String placeKey, String placeName,
                     long untilGameTime) {
        // Charges from other authorities stay; escape state is not touched here.
        removeIf(player, e -> authority.equals(e.authority()));        // the record is served out
        this.jailedUntil.put(player, untilGameTime);
        this.jailAuthority.put(player, authority);
        this.jailPlaceKey.put(player, placeKey);
        this.jailPlaceName.put(player, placeName);
        this.m_77762_();
    }

    /**
     * Releases everyone whose sentence is up and who hasn't escaped; escapees keep their
     * jail state until {@link #clearEscape}.
     *
     * @return who was just released, and the authority that held them
     */
    public Map<UUID, LawAuthority> settleServed(long now) {
        Map<UUID, LawAuthority> out = new HashMap<>();
        // Iterates a copy because the loop removes from jailedUntil.
        for (Map.Entry<UUID, Long> e : new HashMap<>(this.jailedUntil).entrySet()) {
            if (e.getValue() > now) continue;
            // Escapees stay in the jail maps, so their entry is looked at again on every call
            // until clearEscape runs.
            if (this.escapedFrom.containsKey(e.getKey())) continue;   // escape owns this one's release
            LawAuthority a = this.jailAuthority.remove(e.getKey());
            this.jailedUntil.remove(e.getKey());
            this.jailPlaceKey.remove(e.getKey());
            this.jailPlaceName.remove(e.getKey());
            this.m_77762_();
            // Jail state with no authority is still cleared but is not reported as a release.
            if (a != null && !a.isNone()) out.put(e.getKey(), a);
        }
        return out;
    }

    /**
     * 0 means not jailed, so a test of jailedUntil greater than now is false for anyone never
     * jailed.
     */
    public long jailedUntil(UUID player) { return this.jailedUntil.getOrDefault(player, 0L); }

    /** The authority currently holding {@code player}: the one escaped from, else the one
     *  whose sentence is still running, else {@link LawAuthority#NONE}. */
    public LawAuthority activeSentence(UUID player, long now) {
        LawAuthority esc = this.escapedFrom.get(player);
        // The escape mark wins over the clock, so an escapee is still held after the original
        // sentence time has passed.
        if (esc != null) return esc;
        if (jailedUntil(player) > now) {
            LawAuthority a = this.jailAuthority.get(player);
            if (a != null) return a;
        }
        return LawAuthority.NONE;
    }

    /** Name of the place the sentence was passed, or a generic translation key. */
    public String jailPlaceName(UUID player) {
        // The fallback is a translation key, not a place name.
        return this.jailPlaceName.getOrDefault(player, "alvidor.city_generic");
    }

    /** Key of the place the sentence was passed, or null. */
    public String jailPlaceKeyOf(UUID player) { return this.jailPlaceKey.get(player); }

    // ---- Escape (jailbreak) ----

    /** Mark {@code player} as an escapee from {@code authority}'s cell and snapshot the
     *  remaining sentence as debt so it survives a restart. No-op without an authority or
     *  if already marked for that authority. */
    public void markEscaped(UUID player, LawAuthority authority, String placeKey, String placeName,
                            long now) {
        // Re-marking for the same authority is ignored so the first debt snapshot stands; a
        // different authority overwrites the mark, place and debt.
        if (authority == null || authority.isNone() || authority.equals(this.escapedFrom.get(player))) return;
        // A player not jailed reads 0 from jailedUntil, and a sentence already run out is floored,
        // so the debt is 0 rather than negative.
        int debt = (int) Math.max(0, jailedUntil(player) - now);
        this.escapedFrom.put(player, authority);
        this.escapedPlaceKey.put(player, placeKey);
        this.escapedPlaceName.put(player, placeName);
        this.escapeDebt.put(player, debt);
        this.m_77762_();
    }

    /** Sentence left when the player escaped, 0 if none. */
    public int escapeDebtOf(UUID player) { return this.escapeDebt.getOrDefault(player, 0); }

    /** Forgets the escape mark, its place and its debt. */
    public void clearEscape(UUID player) {
        this.escapedFrom.remove(player);
        this.escapedPlaceKey.remove(player);
        this.escapedPlaceName.remove(player);
        this.escapeDebt.remove(player);
        this.m_77762_();
    }

    /** Wipes the player's charges, jail state, escape state and dossiers. */
    public void clearAllForPlayer(UUID player) {
        // Uses a non-short-circuit OR so every map is cleared whatever the earlier results.
        boolean changed = wanted.remove(player) != null;
        changed |= jailedUntil.remove(player) != null;
        changed |= jailAuthority.remove(player) != null;
        changed |= jailPlaceKey.remove(player) != null;
        changed |= jailPlaceName.remove(player) != null;
        changed |= escapedFrom.remove(player) != null;
        changed |= escapedPlaceKey.remove(player) != null;
        changed |= escapedPlaceName.remove(player) != null;
        changed |= escapeDebt.remove(player) != null;
        changed |= dossiers.remove(player) != null;
        if (changed) m_77762_();
    }

    /** Drop expired charges; returns players whose entry set changed. */
    public Set<UUID> expireTick(long now) {
        Set<UUID> changed = new HashSet<>();
        Iterator<Map.Entry<UUID, List<Entry>>> it = this.wanted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<Entry>> e = it.next();
            List<Entry> l = e.getValue();
            int before = l.size();
            // Never-expiring charges are kept by the sentinel test, not by comparison.
            l.removeIf(en -> en.expireAt() != Long.MAX_VALUE && now >= en.expireAt());
            if (l.size() != before) {
                changed.add(e.getKey());
                // Removing through the iterator is the only way to drop the map entry during this
                // loop.
                if (l.isEmpty()) it.remove();
            }
        }
        if (!changed.isEmpty()) this.m_77762_();
        return changed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        this.wanted.forEach((uuid, list) -> {
            CompoundTag p = new CompoundTag();
            p.m_128362_("Id", uuid);
            ListTag crimes = new ListTag();
            for (Entry e : list) {
                CompoundTag c = new CompoundTag();
                c.m_128359_("Place", e.placeKey());
                c.m_128359_("PlaceName", e.placeName());
                c.m_128359_("Auth", e.authority().key());
                c.m_128359_("Crime", e.crime().name());
                c.m_128356_("Time", e.time());
                c.m_128356_("Expire", e.expireAt());
                crimes.add(c);
            }
            p.m_128365_("Crimes", crimes);
            players.add(p);
        });
        tag.m_128365_("Wanted", players);
        tag.m_128365_("Jailed", longMap(this.jailedUntil));
        CompoundTag ja = new CompoundTag();
        // Authorities are saved by key and read back with LawAuthority.parse.
        this.jailAuthority.forEach((uuid, a) -> ja.m_128359_(uuid.toString(), a.key()));
        tag.m_128365_("JailAuth", ja);
        tag.m_128365_("JailPlaceKey", stringMap(this.jailPlaceKey));
        tag.m_128365_("JailPlaceName", stringMap(this.jailPlaceName));
        CompoundTag ea = new CompoundTag();
        this.escapedFrom.forEach((uuid, a) -> ea.m_128359_(uuid.toString(), a.key()));
        tag.m_128365_("EscapedAuth", ea);
        tag.m_128365_("EscapedPlaceKey", stringMap(this.escapedPlaceKey));
        tag.m_128365_("EscapedPlaceName", stringMap(this.escapedPlaceName));
        CompoundTag ed = new CompoundTag();
        this.escapeDebt.forEach((uuid, d) -> ed.m_128405_(uuid.toString(), d));
        tag.m_128365_("EscapeDebt", ed);
        ListTag dos = new ListTag();
        this.dossiers.forEach((uuid, m) -> {
            // Empty dossier maps are not written, so load never sees an empty Rows entry.
            if (m.isEmpty()) return;
            CompoundTag p = new CompoundTag();
            p.m_128362_("Id", uuid);
            CompoundTag rows = new CompoundTag();
            m.forEach((authKey, d) -> {
                CompoundTag r = new CompoundTag();
                r.m_128405_("N", d.count());
                r.m_128356_("T", d.lastAt());
                rows.m_128365_(authKey, r);
            });
            p.m_128365_("Rows", rows);
            dos.add(p);
        });
        tag.m_128365_("Dossiers", dos);
        return tag;
    }

    private static CompoundTag stringMap(Map<UUID, String> src) {
        CompoundTag t = new CompoundTag();
        src.forEach((uuid, v) -> t.m_128359_(uuid.toString(), v));
        return t;
    }

    private static CompoundTag longMap(Map<UUID, Long> src) {
        CompoundTag t = new CompoundTag();
        src.forEach((uuid, v) -> t.m_128356_(uuid.toString(), v));
        return t;
    }

    /** Recovers a player authority from a legacy {@code settlement:<uuid>} place key;
     *  anything else yields {@link LawAuthority#NONE}. */
    private static LawAuthority fromLegacyPlaceKey(String placeKey) {
        // Only settlement keys carry a player id; any other place key or a malformed id gives
        // NONE.
        if (placeKey != null && placeKey.startsWith("settlement:")) {
            try {
                return LawAuthority.ofPlayer(UUID.fromString(
                        placeKey.substring("settlement:".length())));
            } catch (IllegalArgumentException e) {
                return LawAuthority.NONE;
            }
        }
        return LawAuthority.NONE;
    }

    public static CrimeData load(CompoundTag tag) {
        CrimeData d = new CrimeData();
        for (Tag t : tag.m_128437_("Wanted", 10)) {
            CompoundTag p = (CompoundTag) t;
            UUID id = p.m_128342_("Id");
            List<Entry> list = new ArrayList<>();
            for (Tag ct : p.m_128437_("Crimes", 10)) {
                CompoundTag c = (CompoundTag) ct;
                Crime crime;
                // A crime name not in this enum is skipped rather than failing the load.
                try { crime = Crime.valueOf(c.m_128461_("Crime")); } catch (IllegalArgumentException ignored) { continue; }
                // Older saves used City and CityName for the place.
                String placeKey = c.m_128441_("Place") ? c.m_128461_("Place") : c.m_128461_("City");
                String placeName = c.m_128441_("PlaceName") ? c.m_128461_("PlaceName") : c.m_128461_("CityName");
                LawAuthority auth = readAuthority(c, placeKey);
                // A charge with no readable authority is dropped, so every loaded entry has a real
                // authority.
                if (auth.isNone()) continue;            // unattributable -> not a live charge
                // Older charges without Expire get one from their recorded time and the crime's
                // current expiry.
                long expireAt = c.m_128441_("Expire") ? c.m_128454_("Expire")
                        : crime.expireTicks() == Long.MAX_VALUE ? Long.MAX_VALUE : c.m_128454_("Time") + crime.expireTicks();
                list.add(new Entry(placeKey, placeName, auth, crime, c.m_128454_("Time"), expireAt));
            }
            // Empty lists are not stored, matching the rule kept by removeIf and expireTick.
            if (!list.isEmpty()) d.wanted.put(id, list);
        }
        readLongMap(tag.m_128469_("Jailed"), d.jailedUntil);
        // Older saves used JailCityKey and JailCityName.
        readStringMap(tag.m_128469_(tag.m_128441_("JailPlaceKey") ? "JailPlaceKey" : "JailCityKey"), d.jailPlaceKey);
        readStringMap(tag.m_128469_(tag.m_128441_("JailPlaceName") ? "JailPlaceName" : "JailCityName"), d.jailPlaceName);
        CompoundTag ja = tag.m_128469_("JailAuth");
        for (String k : ja.m_128431_()) uuid(k, u -> {
            LawAuthority a = LawAuthority.parse(ja.m_128461_(k));
            // A jail authority that parses to NONE is dropped, leaving the jail time without an
            // authority; settleServed still clears it.
            if (!a.isNone()) d.jailAuthority.put(u, a);
        });
        // Escapee markers: newer saves store a serialized authority; older saves stored a place key.
        CompoundTag ea = tag.m_128469_("EscapedAuth");
        // An empty EscapedAuth is read as an older save and the legacy EscapedCity tags are tried;
        // a new save with no escapees takes this path and finds nothing.
        if (ea.m_128456_()) {
            CompoundTag old = tag.m_128469_("EscapedCity");
            for (String k : old.m_128431_()) uuid(k, u -> {
                LawAuthority a = fromLegacyPlaceKey(old.m_128461_(k));
                // The legacy place key doubles as the escape place key.
                if (!a.isNone()) { d.escapedFrom.put(u, a); d.escapedPlaceKey.put(u, old.m_128461_(k)); }
            });
            readStringMap(tag.m_128469_("EscapedCityName"), d.escapedPlaceName);
        } else {
            for (String k : ea.m_128431_()) uuid(k, u -> {
                LawAuthority a = LawAuthority.parse(ea.m_128461_(k));
                if (!a.isNone()) d.escapedFrom.put(u, a);
            });
            readStringMap(tag.m_128469_("EscapedPlaceKey"), d.escapedPlaceKey);
            readStringMap(tag.m_128469_("EscapedPlaceName"), d.escapedPlaceName);
        }
        // Restore the saved escape debt so a restart doesn't forgive the remaining sentence.
        CompoundTag ed = tag.m_128469_("EscapeDebt");
        for (String k : ed.m_128431_()) uuid(k,
                u -> d.escapeDebt.put(u, ed.m_128451_(k)));
        for (Tag t : tag.m_128437_("Dossiers", 10)) {
            CompoundTag p = (CompoundTag) t;
            CompoundTag rows = p.m_128469_("Rows");
            Map<String, Dossier> m = new HashMap<>();
            for (String authKey : rows.m_128431_()) {
                CompoundTag r = rows.m_128469_(authKey);
                m.put(authKey, new Dossier(r.m_128451_("N"), r.m_128454_("T")));
            }
            if (!m.isEmpty()) d.dossiers.put(p.m_128342_("Id"), m);
        }
        // Runs after both escape branches so any debt whose player has no escape mark is dropped.
        d.escapeDebt.keySet().retainAll(d.escapedFrom.keySet());   // debt without a mark is noise
        return d;
    }

    /** A charge's authority: the {@code Auth} key, else the legacy {@code Faction} enum,
     *  else whatever can still be read off the legacy place key, else
     *  {@link LawAuthority#NONE} (the charge is dropped on load). */
    private static LawAuthority readAuthority(CompoundTag c, String placeKey) {
        // A present Auth key is final even if it parses to NONE; no legacy fallback is tried.
        if (c.m_128441_("Auth")) return LawAuthority.parse(c.m_128461_("Auth"));
        if (c.m_128441_("Faction")) {
            try {
                FactionId f = FactionId.valueOf(c.m_128461_("Faction"));
                LawAuthority a = LawAuthority.of(f);
                if (!a.isNone()) return a;
            } catch (IllegalArgumentException ignored) { /* unknown faction name */ }
        }
        return fromLegacyPlaceKey(placeKey);
    }

    private static void uuid(String key, java.util.function.Consumer<UUID> fn) {
        try {
            // Tag keys that are not valid UUIDs are skipped silently.
            fn.accept(UUID.fromString(key));
        } catch (IllegalArgumentException ignored) { }
    }

    private static void readStringMap(CompoundTag src, Map<UUID, String> dst) {
        for (String k : src.m_128431_()) uuid(k, u -> dst.put(u, src.m_128461_(k)));
    }

    private static void readLongMap(CompoundTag src, Map<UUID, Long> dst) {
        for (String k : src.m_128431_()) uuid(k, u -> dst.put(u, src.m_128454_(k)));
    }
}
