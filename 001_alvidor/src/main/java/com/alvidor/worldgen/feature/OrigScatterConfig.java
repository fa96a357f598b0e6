/*
 * Loads per-biome scatter rules once from a bundled JSON resource and serves them to the scatter
 * pass by biome. The first forBiome call runs the synchronized load, which parses each biome key
 * and each rule entry. Rules that fail validation are dropped with a log warning, and numeric
 * fields are clamped to usable ranges. The resulting map, which may be empty or partial, is stored
 * in a volatile field and returned on every later call without re-reading the file.
 */
package com.alvidor.worldgen.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.worldgen.KenshiBiomeType;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Data-driven biome scatter rules, read from the bundled resource
 * {@code /data/alvidor/orig_scatter/scatter_rules.json}, for the biome
 * variety pass ({@code OrigScatterFeature}).
 *
 * <p>Says which feature types a biome offers. Features are referenced by
 * {@link OrigFeatureCatalog} id, or directly as a vanilla {@code namespace:id}.
 *
 * <p>Invalid/unknown rules are skipped with a warning, never a startup crash.
 * Loaded once, cached.
 */
public final class OrigScatterConfig {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String PATH = "/data/alvidor/orig_scatter/scatter_rules.json";

    /** Where a rule's anchor must fall. */
    public enum Place { ANYWHERE, NEAR_WATER, LOWLAND, HIGHLAND, NEAR_ROAD }

    /**
     * One scatter rule for a biome.
     *
     * @param def     a {@link OrigFeatureCatalog} entry, or {@code null} if vanilla
     * @param vanilla a vanilla feature id {@code namespace:id}, or {@code null}
     */
    public record Rule(String id, OrigFeatureCatalog.Def def, ResourceLocation vanilla,
                       int cell, double chance, Place place, int clusterMin, int clusterMax,
                       int spread, int spacing, int priority, int minY, int maxY) {
        /**
         * parseRule sets exactly one of def and vanilla, so this also tells callers that def is
         * null.
         */
        public boolean isVanilla() { return vanilla != null; }
    }

    private OrigScatterConfig() {}

    /** Rules for {@code biome}, in config order (priority applied at placement). */
    public static List<Rule> forBiome(KenshiBiomeType biome) {
        // The volatile read skips the lock once loading has finished; only the first callers reach
        // the synchronized load.
        Map<KenshiBiomeType, List<Rule>> c = CACHE == null ? load() : CACHE;
        List<Rule> r = c.get(biome);
        // A biome with no entry gets an immutable empty list, so callers can iterate without a
        // null check.
        return r == null ? List.of() : r;
    }

    /**
     * Written only inside load; once set it is not replaced, so every caller sees the same map.
     */
    private static volatile Map<KenshiBiomeType, List<Rule>> CACHE;

    private static synchronized Map<KenshiBiomeType, List<Rule>> load() {
        // Re-checked under the lock because several threads can see null in forBiome and queue up
        // here; only the first one parses.
        if (CACHE != null) return CACHE;
        EnumMap<KenshiBiomeType, List<Rule>> out = new EnumMap<>(KenshiBiomeType.class);
        try (InputStream in = OrigScatterConfig.class.getResourceAsStream(PATH)) {
            if (in == null) {
                LOG.warn("[KenshiScatter] {} not found — no scatter rules loaded", PATH);
                // A missing resource still caches an empty map, so the lookup is not retried on
                // every chunk.
                return CACHE = out;
            }
            Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseReader(rd).getAsJsonObject();
            JsonObject biomes = root.getAsJsonObject("biomes");
            if (biomes != null) {
                for (Map.Entry<String, JsonElement> e : biomes.entrySet()) {
                    KenshiBiomeType biome = parseBiome(e.getKey());
                    if (biome == null) { LOG.warn("[KenshiScatter] unknown biome '{}' — skipped", e.getKey()); continue; }
                    List<Rule> rules = new ArrayList<>();
                    // A biome value that is not a JSON object throws here, which ends parsing in
                    // the catch below.
                    JsonArray arr = e.getValue().getAsJsonObject().getAsJsonArray("rules");
                    if (arr != null) {
                        for (JsonElement re : arr) {
                            Rule rule = parseRule(re.getAsJsonObject());
                            if (rule != null) rules.add(rule);
                        }
                    }
                    // A biome whose rules were all skipped gets no entry. Keys that normalise to
                    // the same constant (for example "desert" and "DESERT") overwrite each other,
                    // and the later one wins.
                    if (!rules.isEmpty()) out.put(biome, rules);
                }
            }
            int total = out.values().stream().mapToInt(List::size).sum();
            LOG.info("[KenshiScatter] loaded {} rules across {} biomes", total, out.size());
        } catch (Exception ex) {
            LOG.error("[KenshiScatter] failed to parse {}: {}", PATH, ex.toString());
        }
        // If an exception interrupted parsing, the biomes already put into out are kept and
        // cached, and the remaining biomes stay empty.
        return CACHE = out;
    }

    private static KenshiBiomeType parseBiome(String key) {
        // Keys are trimmed and upper-cased with the root locale, so " desert " is looked up as
        // "DESERT" regardless of the system locale.
        try { return KenshiBiomeType.valueOf(key.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { return null; }
    }

    private static Rule parseRule(JsonObject o) {
        String id = str(o, "id", "rule");
        String feature = str(o, "feature", null);
        if (feature == null) { LOG.warn("[KenshiScatter] rule '{}' has no feature — skipped", id); return null; }
        OrigFeatureCatalog.Def def = null;
        ResourceLocation vanilla = null;
        // A colon marks a vanilla namespace:id; anything else must name a catalog entry.
        if (feature.contains(":")) {
            vanilla = ResourceLocation.m_135820_(feature);
            if (vanilla == null) { LOG.warn("[KenshiScatter] bad vanilla id '{}' — skipped", feature); return null; }
        } else {
            def = OrigFeatureCatalog.get(feature);
            if (def == null) { LOG.warn("[KenshiScatter] unknown feature '{}' — skipped", feature); return null; }
        }
        Place place;
        // An unrecognised place string quietly falls back to ANYWHERE instead of dropping the
        // rule.
        try { place = Place.valueOf(str(o, "place", "ANYWHERE").trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ex) { place = Place.ANYWHERE; }
        // Fields are clamped rather than rejected: cell at least 4, chance in [0,1], clusterMax at
        // least clusterMin (clusterMin 3 with clusterMax 1 becomes 3..3), spread at least 0,
        // spacing at least 1. Priority, minY and maxY are taken unchanged.
        int cell = Math.max(4, intv(o, "cell", 100));
        double chance = Math.max(0.0, Math.min(1.0, dbl(o, "chance", 0.5)));
        int clusterMin = Math.max(1, intv(o, "clusterMin", 1));
        int clusterMax = Math.max(clusterMin, intv(o, "clusterMax", clusterMin));
        int spread = Math.max(0, intv(o, "spread", 0));
        int spacing = Math.max(1, intv(o, "spacing", 8));
        int priority = intv(o, "priority", 5);
        int minY = intv(o, "minY", -64), maxY = intv(o, "maxY", 320);
        return new Rule(id, def, vanilla, cell, chance, place, clusterMin, clusterMax,
                spread, spacing, priority, minY, maxY);
    }

    /**
     * Missing keys and JSON nulls give the default. A present value of the wrong type throws out
     * of the caller, and load's catch then stops reading the file.
     */
    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }
    private static int intv(JsonObject o, String k, int def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
    }
    private static double dbl(JsonObject o, String k, double def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : def;
    }
}
