/*
 * Loads every JSON file under the data folder "talk" on each data reload and publishes the result
 * as one immutable Snapshot that readers fetch through get(). A Forge event registers a fresh
 * listener per reload. apply walks the files: in the "alvidor" namespace a file whose path is
 * "swaps" maps swap names to node lists, and every other file holds an array of rules, each
 * indexed by id and by each of its events. Static helpers parse nodes recursively, along with
 * their conditions, references, intents and moods. The finished maps are copied and swapped in
 * with one write.
 */
package com.alvidor.talk;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobSpeech;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reads {@code data/alvidor/talk/*.json} rules and word swaps into an
 * immutable {@link Snapshot}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TalkLibrary extends SimpleJsonResourceReloadListener {

    /**
     * Volatile, so a thread calling get() after a reload sees the whole new Snapshot; it starts
     * empty, so lookups before the first load return empty results instead of null.
     */
    private static volatile Snapshot current = new Snapshot(Map.of(), Map.of(), Map.of());
    private static final Gson GSON = new Gson();

    public static Snapshot get() { return current; }

    public TalkLibrary() { super(GSON, "talk"); }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // A new listener is added on every reload event, so each reload parses into fresh local
        // maps.
        event.addListener(new TalkLibrary());
    }

    /**
     * Delegates to apply, so both entry points parse the same way.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager rm,
                           ProfilerFiller profiler) {
        apply(files, rm, profiler);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager rm,
                         ProfilerFiller profiler) {
        Map<TalkEvent, List<Rule>> byEvent = new EnumMap<>(TalkEvent.class);
        Map<String, Node[]> swaps = new HashMap<>();
        // If two rules share an id, the later one replaces the earlier here, but both stay in the
        // byEvent lists.
        Map<String, Rule> byId = new HashMap<>();
        // Counts event names that match no TalkEvent constant; it is only reported in the log
        // line.
        int unknownEvents = 0;

        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            // Entries whose m_135827_() is not "alvidor" are skipped, so other packs' talk
            // files never join these rules.
            if (!e.getKey().m_135827_().equals("alvidor")) continue;
            JsonElement root = e.getValue();
            // The swaps file must be a JSON object of name to node array; each entry becomes the
            // alternatives that TalkLine picks from when an argument name is not one of its
            // built-in cases.
            if (e.getKey().m_135815_().equals("swaps")) {
                for (Map.Entry<String, JsonElement> s : root.getAsJsonObject().entrySet()) {
                    swaps.put(s.getKey(), nodes(s.getValue().getAsJsonArray()));
                }
                continue;
            }
            // Every non-swaps file must be a JSON array of rule objects; Gson's getAsJsonArray
            // throws on any other shape, which aborts this apply.
            for (JsonElement el : root.getAsJsonArray()) {
                JsonObject ruleObj = el.getAsJsonObject();
                Set<TalkEvent> evs = EnumSet.noneOf(TalkEvent.class);
                for (JsonElement ev : ruleObj.getAsJsonArray("ev")) {
                    // Unknown event names are skipped one by one; for example ["COMBAT", "TYPO"]
                    // keeps COMBAT if it exists and adds one to unknownEvents.
                    try { evs.add(TalkEvent.valueOf(ev.getAsString())); }
                    catch (IllegalArgumentException ex) { unknownEvents++; }
                }
                // A rule with no recognised event is dropped entirely and never reaches byId.
                if (evs.isEmpty()) continue;
                List<Set<String>> who = new ArrayList<>();
                if (ruleObj.has("who")) {
                    // Each inner array becomes one tag set, so "who" is a list of alternatives; an
                    // absent key leaves the list empty.
                    for (JsonElement w : ruleObj.getAsJsonArray("who")) {
                        Set<String> tags = new HashSet<>();
                        for (JsonElement t : w.getAsJsonArray()) tags.add(t.getAsString());
                        who.add(Set.copyOf(tags));
                    }
                }
                // Defaults when keys are absent: chance and permanent chance 100, repeat hours 0,
                // target type null, both flags false, and an empty node array when "n" is missing.
                Rule rule = new Rule(ruleObj.get("id").getAsString(),
                        Set.copyOf(evs), List.copyOf(who), conds(ruleObj), refs(ruleObj),
                        f(ruleObj, "ch", 100f), f(ruleObj, "chp", 100f), f(ruleObj, "rep", 0f),
                        ruleObj.has("tt") ? ruleObj.get("tt").getAsString() : null,
                        ruleObj.has("fe") && ruleObj.get("fe").getAsBoolean(),
                        ruleObj.has("one") && ruleObj.get("one").getAsBoolean(),
                        nodes(ruleObj.getAsJsonArray("n")),
                        mood(ruleObj));
                byId.put(rule.id(), rule);
                // A rule listing several events is added to each event's list as the same Rule
                // instance.
                for (TalkEvent ev : evs) byEvent.computeIfAbsent(ev, k -> new ArrayList<>()).add(rule);
            }
        }
        // Lists are made immutable before publishing, so readers cannot change the shared
        // snapshot.
        byEvent.replaceAll((k, v) -> List.copyOf(v));
        current = new Snapshot(Map.copyOf(byEvent), Map.copyOf(swaps), Map.copyOf(byId));
        AlviDor.LOGGER.info("[talk] loaded {} rules, {} word swaps ({} unknown events skipped)",
                byId.size(), swaps.size(), unknownEvents);
    }

    // ---- parsing ----

    private static Node[] nodes(JsonArray arr) {
        // A missing array yields no nodes, so a node without "x" is a leaf and a rule without "n"
        // has nothing to say.
        if (arr == null) return new Node[0];
        Node[] out = new Node[arr.size()];
        for (int i = 0; i < out.length; i++) out[i] = node(arr.get(i).getAsJsonObject());
        return out;
    }

    private static Node node(JsonObject obj) {
        String[] args = new String[0];
        if (obj.has("a")) {
            JsonArray a = obj.getAsJsonArray("a");
            args = new String[a.size()];
            for (int i = 0; i < args.length; i++) args[i] = a.get(i).getAsString();
        }
        Set<Intent> intents = EnumSet.noneOf(Intent.class);
        if (obj.has("fx")) {
            for (JsonElement f : obj.getAsJsonArray("fx")) {
                // Several effects collapse into a set; for example ["KNOCKOUT", "FLAG_TEMP_ENEMY",
                // "RUN_AWAY"] becomes {ATTACK, FLEE}.
                Intent mapped = switch (f.getAsString()) {
                    case "ATTACK_CHASE_FOREVER", "ATTACK_STAY_NEAR_HOME", "ATTACK_IF_NO_COEXIST",
                         "FLAG_TEMP_ENEMY", "KNOCKOUT" -> Intent.ATTACK;
                    case "CRIME_ALARM", "MASSIVE_ALARM" -> Intent.ALARM;
                    case "RUN_AWAY" -> Intent.FLEE;
                    case "ARREST_TARGET" -> Intent.ARREST;
                    case "FLAG_TEMP_ALLY" -> Intent.HELP;
                    case "GO_HOME" -> Intent.LEAVE;
                    default -> null; // other effects imply no intent
                };
                if (mapped != null) intents.add(mapped);
            }
        }
        Speaker sp;
        // Both a missing "s" and an unrecognised speaker name fall back to ME.
        try { sp = Speaker.valueOf(obj.has("s") ? obj.get("s").getAsString() : "ME"); }
        catch (IllegalArgumentException e) { sp = Speaker.ME; }
        // Defaults: zero variants, length 30, chance 100, score 0, repeat 0, and no mood or loop;
        // child nodes come from "x" through nodes, which recurses back here.
        return new Node(obj.get("id").getAsString(), sp,
                obj.has("k") ? obj.get("k").getAsInt() : 0,
                obj.has("len") ? obj.get("len").getAsInt() : 30,
                args, conds(obj), refs(obj),
                f(obj, "ch", 100f), obj.has("sc") ? obj.get("sc").getAsInt() : 0,
                f(obj, "rep", 0f), intents.isEmpty() ? Set.of() : Set.copyOf(intents),
                nodes(obj.getAsJsonArray("x")), mood(obj),
                obj.has("loop") && obj.get("loop").getAsBoolean());
    }

    /** Optional per-line emotion, read from the {@code "mood"} key. */
    private static KenshiMobSpeech.Mood mood(JsonObject obj) {
        if (!obj.has("mood")) return null;
        // Matching is case-insensitive through a ROOT-locale upper-case, and an unknown mood name
        // gives null, the same as an absent key.
        try { return KenshiMobSpeech.Mood.valueOf(obj.get("mood").getAsString().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }

    private static Cond[] conds(JsonObject obj) {
        if (!obj.has("c")) return new Cond[0];
        JsonArray a = obj.getAsJsonArray("c");
        Cond[] out = new Cond[a.size()];
        for (int i = 0; i < out.length; i++) {
            JsonArray c = a.get(i).getAsJsonArray();
            // Each condition is an array [name, who, cmp, value, optional tag]; for example ["hp",
            // "t", "<", 0.5] gives name hp, TARGET, LT, 0.5 and a null tag. An unknown who code
            // falls back to ME and an unknown comparison to EQ.
            int who = switch (c.get(1).getAsString()) {
                case "t" -> Cond.TARGET; case "i1" -> Cond.INT1; case "i2" -> Cond.INT2;
                case "i3" -> Cond.INT3; case "w" -> Cond.WATCHER; default -> Cond.ME; };
            int cmp = switch (c.get(2).getAsString()) {
                case "<" -> Cond.LT; case ">" -> Cond.GT; default -> Cond.EQ; };
            // Interning makes equal names and tags share one String instance across all loaded
            // conditions.
            out[i] = new Cond(c.get(0).getAsString().intern(), who, cmp, c.get(3).getAsFloat(),
                    c.size() > 4 ? c.get(4).getAsString().intern() : null);
        }
        return out;
    }

    private static Refs refs(JsonObject obj) {
        // Objects without "r" share the single NONE instance, whose specificity is 0.
        if (!obj.has("r")) return Refs.NONE;
        JsonObject r = obj.getAsJsonObject("r");
        // Keys: "mf", "tf" and "town" hold faction names, while "mr", "tr" and "ntr" hold free
        // strings.
        return new Refs(factions(r, "mf"), factions(r, "tf"), factions(r, "town"),
                strs(r, "mr"), strs(r, "tr"), strs(r, "ntr"));
    }

    private static Set<FactionId> factions(JsonObject r, String k) {
        if (!r.has(k)) return Set.of();
        Set<FactionId> out = EnumSet.noneOf(FactionId.class);
        for (JsonElement e : r.getAsJsonArray(k)) {
            try { out.add(FactionId.valueOf(e.getAsString())); } catch (IllegalArgumentException ignored) {}
        }
        // For example ["NOPE"] yields {X666666} rather than an empty set, so a list whose names
        // are all unknown still counts in specificity.
        return out.isEmpty() ? EnumSet.of(FactionId.X666666) : Set.copyOf(out); // uncategorized ≠ matches-all
    }

    private static Set<String> strs(JsonObject r, String k) {
        if (!r.has(k)) return Set.of();
        Set<String> out = new HashSet<>();
        for (JsonElement e : r.getAsJsonArray(k)) out.add(e.getAsString());
        return Set.copyOf(out);
    }

    /**
     * Reads an optional float, returning d when the key is absent.
     */
    private static float f(JsonObject obj, String k, float d) { return obj.has(k) ? obj.get(k).getAsFloat() : d; }

    // ---- data ----

    /** Condition {@code who} and {@code cmp} codes. */
    public record Cond(String name, int who, int cmp, float value, String tag) {
        /**
         * These who codes match the parser's letters: "t" maps to TARGET, "i1" to "i3" to INT1 to
         * INT3, "w" to WATCHER, and anything else to ME.
         */
        public static final int ME = 0, TARGET = 1, INT1 = 2, INT2 = 3, INT3 = 4, WATCHER = 5;
        public static final int EQ = 0, LT = 1, GT = 2;
    }

    /** Reference lists, resolved once at load. */
    public record Refs(Set<FactionId> myFaction, Set<FactionId> targetFaction,
                       Set<FactionId> town, Set<String> myRace, Set<String> targetRace,
                       Set<String> noTargetRace) {
        static final Refs NONE = new Refs(Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());

        /**
         * Counts how many of the six lists are non-empty, from 0 to 6; a rule setting only "mf"
         * and "tr" scores 2.
         */
        int specificity() {
            return (myFaction.isEmpty() ? 0 : 1) + (targetFaction.isEmpty() ? 0 : 1)
                    + (town.isEmpty() ? 0 : 1) + (myRace.isEmpty() ? 0 : 1)
                    + (targetRace.isEmpty() ? 0 : 1) + (noTargetRace.isEmpty() ? 0 : 1);
        }
    }

    /** One line in a conversation tree; nested {@code next} are the reply paths. */
    public record Node(String id, Speaker speaker, int variants, int length, String[] args,
                       Cond[] conds, Refs refs, float chance, int score, float repeatHours,
                       Set<Intent> intents, Node[] next, KenshiMobSpeech.Mood mood,
                       boolean loop) {
        /** Conditions, references and score added up. */
        public int specificity() {
            // For example two conditions, references scoring 1 and "sc" 3 give 6.
            return conds.length + refs.specificity() + score;
        }
    }

    public enum Speaker { ME, TARGET, INT1, INT2, INT3, SQUAD }

    /** What a node's effects commit the speaker to. */
    public enum Intent { ATTACK, ALARM, FLEE, ARREST, HELP, LEAVE }

    public record Rule(String id, Set<TalkEvent> events, List<Set<String>> who, Cond[] conds,
                       Refs refs, float chance, float chancePermanent, float repeatHours,
                       String targetType, boolean forEnemies, boolean oneAtATime,
                       Node[] nodes, KenshiMobSpeech.Mood mood) {
        public int specificity() {
            // A non-empty "who" adds exactly 1 however many tag sets it holds; for example one
            // condition, no references and three tag sets give 2.
            return conds.length + refs.specificity() + (who.isEmpty() ? 0 : 1);
        }
    }

    public record Snapshot(Map<TalkEvent, List<Rule>> byEvent, Map<String, Node[]> swaps,
                           Map<String, Rule> byId) {
        /**
         * An event with no rules returns an empty list, never null.
         */
        public List<Rule> rules(TalkEvent e) { return byEvent.getOrDefault(e, List.of()); }
    }

}
