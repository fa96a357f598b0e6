package com.alvidor.law;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.alife.WorldSim;
import com.alvidor.factions.FactionId;
import com.alvidor.polity.PolityRef;
import com.alvidor.worldgen.city.CitySites;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level store of each player polity's law code, plus a static cache of NPC faction codes read
 * from JSON. Player statutes keep their insertion order, and an amended statute keeps its list
 * position.
 */
public final class LawCodes extends SavedData {

    private static final String SAVE_KEY = "kenshi_law_codes";

    /** The stored statutes of each player polity, by its root. */
    private final Map<UUID, List<Statute>> player = new HashMap<>();

    /**
     * One shared instance is stored under SAVE_KEY. An existing save is read through load;
     * otherwise the no-argument constructor makes an empty store.
     */
    public static LawCodes get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                LawCodes::load, LawCodes::new, SAVE_KEY);
    }

    /** The stored code of {@code p}: the player's statutes or the NPC faction's; empty otherwise. */
    public List<Statute> code(PolityRef p) {
        if (p.isPlayer()) return player.getOrDefault(p.player(), List.of());
        if (p.isNpc()) return npc(p.npc());
        return List.of();
    }

    /** The player code that is actually in force - the previous one until the edited statute is due. */
    public List<Statute> enforced(PolityRef side, long now) {
        var current = code(side);
        var older = side.isPlayer() ? previous.get(side.player()) : null;
        if (older == null) return current;
        var effective = new ArrayList<Statute>(current.size());
        // Only an enabled statute that is still pending is swapped for its held version. Without a
        // held version the pending statute stays in the list, and callers skip it through
        // active(now). Disabled statutes pass through unchanged.
        for (var statute : current) effective.add(statute.enabled && !statute.active(now)
                ? older.getOrDefault(statute.id, statute) : statute);
        return effective;
    }

    /** The code in force {@code now}: in a city case the city faction's code stands in while the player has no statute in force, else {@link #enforced}. */
    public List<Statute> enforcedAt(ServerLevel level, PolityRef side, @Nullable String placeKey, long now) {
        var own = enforced(side, now);
        // Non-player sides and places that are not city cases always get their own code.
        if (!side.isPlayer() || !LawCourt.cityCase(placeKey)) return own;
        // any statute of the player's own that is in force takes precedence
        for (var s : own) {
            if (s.active(now)) return own;
        }
        // The city's faction is cached per place key. A key with no city is cached as NONE and
        // stays NONE for this instance's life.
        var origin = ORIGIN.computeIfAbsent(placeKey, k -> {
            CitySites.City city = WorldSim.cityByKey(level, k);
            return city == null ? FactionId.NONE : city.faction().toFactionId();
        });
        // With no city faction the player's code is returned, even though none of its statutes are
        // in force.
        return origin == FactionId.NONE ? own : npc(origin);
    }

    /**
     * Instance cache only; it is never written to the save.
     */
    private final Map<String, FactionId> ORIGIN = new HashMap<>();

    /** A new or amended statute binds only after this many ticks (one in-game day). */
    public static final long DELAY = 24_000;

    /** Whether some statute in force {@code now} has state. */
    public boolean hasStateStatutes(PolityRef p, long now) {
        // Goes through enforced, so a statute amended but not yet due counts by its older version.
        for (var s : enforced(p, now)) {
            if (s.active(now) && s.hasState()) return true;
        }
        return false;
    }

    /** {@link #hasStateStatutes} by the place the plaintiff is in, see {@link #enforcedAt}. */
    public boolean hasStateStatutes(ServerLevel level, PolityRef p, @Nullable String placeKey, long now) {
        for (var s : enforcedAt(level, p, placeKey, now)) {
            if (s.active(now) && s.hasState()) return true;
        }
        return false;
    }

    /** Old versions of statutes that are stored but not enforced because their replacement is still delayed. */
    private final Map<UUID, Map<String, Statute>> previous = new HashMap<>();

    /** Stores a player statute; an enabled one binds after {@link #DELAY}. Returns an error key or null. */
    public String put(UUID root, Statute st, long now) {
        // Nothing is changed until the statute passes validation.
        String err = st.sanitize();
        if (err != null) return err;
        var list = player.computeIfAbsent(root, k -> new ArrayList<>());
        Statute old = null;
        for (var s : list) if (s.id.equals(st.id)) old = s;
        // The cap only blocks new ids: at 16 statutes an existing statute can still be replaced.
        if (old == null && list.size() >= MAX_STATUTES) return "alvidor.law.err.too_many";
        // An empty id gets the first 8 characters of a random UUID.
        if (st.id.isEmpty()) st.id = UUID.randomUUID().toString().substring(0, 8);
        // Disabling drops any held version. Otherwise the old one is kept only if it was already
        // in force; if it was itself pending, the version held before it stays.
        if (!st.enabled) removePrevious(root, st.id);
        else if (old != null && old.active(now)) previous.computeIfAbsent(root, key -> new HashMap<>()).put(st.id, old);
        // For example, now = 1000 gives activeFrom = 25000. A disabled statute takes effect at
        // once.
        st.activeFrom = st.enabled ? now + DELAY : now;
        if (old != null) list.set(list.indexOf(old), st); else list.add(st);
        m_77762_();
        return null;
    }

    public boolean remove(UUID root, String id) {
        var list = player.get(root);
        // Returns false if the root has no code or no statute with that id.
        if (list == null || !list.removeIf(s -> s.id.equals(id))) return false;
        if (list.isEmpty()) player.remove(root);
        removePrevious(root, id);
        m_77762_();
        return true;
    }

    /**
     * Moves the code stored under {@code from} to {@code to}, replacing whatever was under
     * {@code to}, and repoints polity conditions that named the old key.
     */
    public void rekey(UUID from, UUID to) {
        // Without this guard, removing under from and then under to would wipe the code.
        if (from.equals(to)) return;
        var list = player.remove(from);
        var older = previous.remove(from);
        // Whatever was stored under to is discarded, not merged.
        player.remove(to);
        previous.remove(to);
        if (list != null) player.put(to, list);
        if (older != null) previous.put(to, older);
        var was = PolityRef.player(from).key();
        var now = PolityRef.player(to).key();
        // Every stored code, including held versions, has conditions naming the old polity key
        // repointed.
        Consumer<Statute> fix = st -> st.groups.forEach(g -> g.forEach(c -> {
            if (c.kind.arg == Cond.Arg.POLITY && c.arg.equals(was)) c.arg = now;
        }));
        player.values().forEach(l -> l.forEach(fix));
        previous.values().forEach(m -> m.values().forEach(fix));
        m_77762_();
    }

    private void removePrevious(UUID root, String id) {
        var older = previous.get(root);
        if (older == null) return;
        older.remove(id);
        if (older.isEmpty()) previous.remove(root);
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        var l = new ListTag();
        // Held versions are written only for roots that have a current code.
        player.forEach((root, list) -> {
            var t = new CompoundTag();
            t.m_128362_("root", root);
            var sl = new ListTag();
            for (var s : list) sl.add(s.save());
            t.m_128365_("s", sl);
            var older = previous.get(root);
            if (older != null) {
                var history = new ListTag();
                older.values().forEach(statute -> history.add(statute.save()));
                t.m_128365_("previous", history);
            }
            l.add(t);
        });
        tag.m_128365_("Codes", l);
        return tag;
    }

    public static LawCodes load(CompoundTag tag) {
        var d = new LawCodes();
        // 10 is the NBT compound tag type, so entries of any other type are ignored.
        for (Tag t : tag.m_128437_("Codes", 10)) {
            var c = (CompoundTag) t;
            // a code is addressed by its root - one without it cannot be keyed
            if (!c.m_128403_("root")) continue;
            var list = new ArrayList<Statute>();
            for (Tag st : c.m_128437_("s", 10)) {
                list.add(Statute.load((CompoundTag) st));
            }
            var root = c.m_128342_("root");
            // A root whose list is empty is not stored, but its held versions still are.
            if (!list.isEmpty()) d.player.put(root, list);
            for (Tag item : c.m_128437_("previous", 10)) {
                Statute statute = Statute.load((CompoundTag) item);
                d.previous.computeIfAbsent(root, key -> new HashMap<>()).put(statute.id, statute);
            }
        }
        return d;
    }

    // ========== the codes of the NPC factions ==========

    /** Most statutes a player code may hold. */
    public static final int MAX_STATUTES = 16;

    /**
     * Shared by every level and instance. Emptied by reload and clearNpcCache, then refilled
     * lazily.
     */
    private static final Map<FactionId, List<Statute>> NPC = new EnumMap<>(FactionId.class);

    /**
     * The code of an NPC faction, read from the data pack law/ (or from the jar when no pack
     * copies are loaded) and cached. Factions that are not lawful get an empty code.
     */
    public static synchronized List<Statute> npc(FactionId f) {
        var c = NPC.get(f);
        // The cached list is an unmodifiable copy.
        if (c == null) NPC.put(f, c = List.copyOf(loadNpc(f)));
        return c;
    }

    public static boolean lawful(FactionId f) {
        return f != FactionId.NONE && f != FactionId.PLAYER && !f.isRaider() && !f.isHidden();
    }

    /** The copies the data pack shipped with the last reload - {@code null} means "read the jar". */
    @Nullable private static Map<String, JsonElement> dataPack;

    /**
     * Even an empty map is non-null, so after a reload the jar is no longer read.
     */
    static synchronized void reload(Map<String, JsonElement> files) {
        dataPack = Map.copyOf(files);
        NPC.clear();
    }

    private static List<Statute> loadNpc(FactionId f) {
        if (!lawful(f)) return List.of();
        var name = f.name().toLowerCase(Locale.ROOT);
        var statutes = new LinkedHashMap<String, Statute>();
        // The shared "_organized" code is used when the faction's own file is missing or fails to
        // read.
        if (!readResource(name, new HashSet<>(), statutes)) {
            readResource("_organized", new HashSet<>(), statutes);
        }
        return List.copyOf(statutes.values());
    }

    private static boolean readResource(String name, Set<String> parents, Map<String, Statute> out) {
        // Names are limited to lowercase letters, digits, _, / and -. parents holds the current
        // include chain, so a cycle stops at its repeat. The entry is removed on exit.
        if (!name.matches("[a-z0-9_/-]+") || !parents.add(name)) return false;
        try {
            var resource = source(name);
            if (resource == null) return false;
            // The included file is read first, so the including file overrides statutes with the
            // same id. A failed include is ignored.
            if (resource.has("include")) readResource(resource.get("include").getAsString(), parents, out);
            for (var e : resource.getAsJsonArray("statutes")) {
                try {
                    var s = fromJson(e.getAsJsonObject());
                    // NPC statutes are keyed by id, so a blank id is rejected.
                    String err = s.id.isBlank() ? "id" : s.sanitize();
                    if (err != null) {
                        AlviDor.LOGGER.warn("[law] {}: статья {} пропущена ({})", name, s.id, err);
                        continue;
                    }
                    out.put(s.id, s);
                } catch (RuntimeException ex) {
                    AlviDor.LOGGER.error("[law] неверная статья в {}", name, ex);
                }
            }
            return true;
        } catch (Exception ex) {
            AlviDor.LOGGER.error("[law] не прочитан свод {}", name, ex);
            return false;
        } finally {
            parents.remove(name);
        }
    }

    private static JsonObject source(String name) throws IOException {
        if (dataPack != null) {
            var f = dataPack.get(name);
            // While data pack copies are loaded, the jar is never consulted, even for names the
            // pack lacks.
            return f == null ? null : f.getAsJsonObject();
        }
        try (InputStream in = LawCodes.class.getResourceAsStream("/data/alvidor/law/" + name + ".json")) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Builds a statute from its JSON form. */
    public static Statute fromJson(JsonObject o) {
        // Missing string fields become "". A statute without groups or steps throws, and
        // readResource skips it.
        var s = new Statute();
        s.id = str(o, "id");
        s.name = str(o, "name");
        s.desc = str(o, "desc");
        s.reason = str(o, "reason");
        // strict enums: an unknown where/whom/punish throws, and the statute is skipped
        if (o.has("where")) s.where = Statute.Where.valueOf(str(o, "where"));
        if (o.has("whom")) s.whom = Statute.Whom.valueOf(str(o, "whom"));
        if (o.has("punish")) s.punish = Statute.Punish.valueOf(str(o, "punish"));
        for (var g : o.getAsJsonArray("groups")) {
            var group = new ArrayList<Cond>();
            for (var ce : g.getAsJsonArray()) {
                var c = ce.getAsJsonObject();
                group.add(new Cond(Cond.Kind.valueOf(str(c, "kind")),
                        c.has("not") && c.get("not").getAsBoolean(), str(c, "arg"),
                        c.has("num") ? c.get("num").getAsInt() : 0));
            }
            s.groups.add(group);
        }
        s.warnSeconds = o.has("warn") ? o.get("warn").getAsInt() : 0;
        JsonArray steps = o.getAsJsonArray("steps");
        for (var se : steps) {
            var t = se.getAsJsonObject();
            s.steps.add(new Step(Step.Kind.valueOf(str(t, "kind")),
                    t.has("amount") ? t.get("amount").getAsInt() : 0,
                    t.has("hours") ? t.get("hours").getAsInt() : 0,
                    t.has("next") ? Step.Next.valueOf(str(t, "next")) : Step.Next.NONE,
                    t.has("due") ? t.get("due").getAsInt() : 24));
        }
        return s;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    /** Drops every loaded code and the data pack copies. */
    public static synchronized void clearNpcCache() {
        // Afterwards, npc reads the jar again until the next reload.
        dataPack = null;
        NPC.clear();
    }
}
