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
 * Per-biome scatter rule table.
 *
 * <p>Each {@link KenshiBiomeType} (zone) carries a list of {@link Rule}s. A rule names the
 * feature to place (a catalog def or a vanilla feature id), a {@link Place placement} filter, a
 * macro-cell size and a per-cell chance, plus cluster, spacing, priority, y-band and facet
 * settings; the placer ({@link OrigScatterFeature}) consumes them. Loaded from
 * {@code data/alvidor/orig_scatter/scatter_rules.json}.
 */
public final class OrigScatterConfig {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * The leading slash makes getResourceAsStream look the path up from the classpath root instead
     * of this class's package.
     */
    private static final String PATH = "/data/alvidor/orig_scatter/scatter_rules.json";

    private OrigScatterConfig() {}

    /** Extra placement filter applied to a rule's anchor. */
    public enum Place {
        /** no extra filter. */
        ANYWHERE,
        /** water at or above sea level within a few blocks. */
        NEAR_WATER,
        /** low ground. */
        LOWLAND,
        /** high ground. */
        HIGHLAND,
        /** close to a road edge, but not on it. */
        NEAR_ROAD
    }

    /** One placeable rule for a zone. */
    public record Rule(
            String id,
            /** catalog feature for a non-vanilla rule; null when {@link #vanilla} is set. */
            OrigFeatureCatalog.Def def,
            /** vanilla feature id when this rule places a Minecraft feature; null otherwise —
             *  mutually exclusive with {@link #def}. */
            ResourceLocation vanilla,
            int cell,
            double chance,
            Place place,
            int clusterMin,
            int clusterMax,
            int spread,
            int spacing,
            int priority,
            int minY,
            int maxY,
            int facet
    ) {
        /** @return true when this rule places a vanilla feature rather than a catalog def. */
        public boolean isVanilla() { return vanilla != null; }
    }

    /**
     * Stays null until the first forBiome call and is then set once. It is volatile so other
     * threads see the fully built map.
     */
    private static volatile Map<KenshiBiomeType, List<Rule>> CACHE;

    /** All rules for a zone (empty list if none). */
    public static List<Rule> forBiome(KenshiBiomeType biome) {
        // The field is read once into a local so the null check and the lookup use the same map.
        Map<KenshiBiomeType, List<Rule>> c = CACHE;
        if (c == null) c = load();
        List<Rule> r = c.get(biome);
        return r == null ? List.of() : r;
    }

    /**
     * Only one thread parses. Callers that were waiting get the map the first one built.
     */
    private static synchronized Map<KenshiBiomeType, List<Rule>> load() {
        if (CACHE != null) return CACHE;
        EnumMap<KenshiBiomeType, List<Rule>> out = new EnumMap<>(KenshiBiomeType.class);
        try (InputStream in = OrigScatterConfig.class.getResourceAsStream(PATH)) {
            // A missing file caches an empty map and is never looked up again, so every zone gets
            // no rules.
            if (in == null) {
                LOG.warn("[KenshiScatter] {} not found — no scatter rules loaded", PATH);
                CACHE = out;
                return CACHE;
            }
            Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseReader(rd).getAsJsonObject();
            JsonObject biomes = root.getAsJsonObject("biomes");
            if (biomes != null) {
                // Keys are trimmed and upper-cased. If two keys name the same zone, the later one
                // that has rules replaces the earlier one.
                for (Map.Entry<String, JsonElement> e : biomes.entrySet()) {
                    KenshiBiomeType biome = parseBiome(e.getKey());
                    if (biome == null) {
                        LOG.warn("[KenshiScatter] unknown biome '{}' — skipped", e.getKey());
                        continue;
                    }
                    List<Rule> rules = new ArrayList<>();
                    JsonArray arr = e.getValue().getAsJsonObject().getAsJsonArray("rules");
                    if (arr != null) {
                        for (JsonElement re : arr) {
                            Rule rule = parseRule(re.getAsJsonObject());
                            if (rule != null) rules.add(rule);
                        }
                    }
                    // Zones left with no valid rules are not stored, and forBiome returns an empty
                    // list for them.
                    if (!rules.isEmpty()) out.put(biome, rules);
                }
            }
            int total = out.values().stream().mapToInt(List::size).sum();
            LOG.info("[KenshiScatter] loaded {} rules across {} biomes", total, out.size());
        } catch (Exception ex) {
            LOG.error("[KenshiScatter] failed to parse {}: {}", PATH, ex.toString());
        }
        CACHE = out;
        return CACHE;
    }

    private static KenshiBiomeType parseBiome(String key) {
        try {
            return KenshiBiomeType.valueOf(key.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static Rule parseRule(JsonObject o) {
        String id = str(o, "id", "rule");
        String feature = str(o, "feature", null);
        if (feature == null) {
            LOG.warn("[KenshiScatter] rule '{}' has no feature — skipped", id);
            return null;
        }
        OrigFeatureCatalog.Def def = null;
        ResourceLocation vanilla = null;
        // A colon makes the feature a vanilla id; otherwise it is a catalog name. Exactly one of
        // def and vanilla ends up set.
        if (feature.contains(":")) {
            vanilla = ResourceLocation.m_135820_(feature);
            if (vanilla == null) {
                LOG.warn("[KenshiScatter] bad vanilla id '{}' — skipped", feature);
                return null;
            }
        } else {
            def = OrigFeatureCatalog.get(feature);
            if (def == null) {
                LOG.warn("[KenshiScatter] unknown feature '{}' — skipped", feature);
                return null;
            }
        }
        // An unrecognised place value falls back to ANYWHERE without a warning.
        Place place;
        try {
            place = Place.valueOf(str(o, "place", "ANYWHERE").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            place = Place.ANYWHERE;
        }
        // Floors and clamps apply here. For example, clusterMin 3 with clusterMax 1 becomes 3 and
        // 3, and a chance of 1.7 becomes 1.0.
        int cell = Math.max(4, intv(o, "cell", 100));
        double chance = Math.max(0.0, Math.min(1.0, dbl(o, "chance", 0.5)));
        int clusterMin = Math.max(1, intv(o, "clusterMin", 1));
        int clusterMax = Math.max(clusterMin, intv(o, "clusterMax", clusterMin));
        int spread = Math.max(0, intv(o, "spread", 0));
        int spacing = Math.max(1, intv(o, "spacing", 8));
        int priority = intv(o, "priority", 5);
        // minY and maxY are not clamped and both ends are inclusive. If minY is greater than maxY,
        // every position is rejected.
        int minY = intv(o, "minY", -64);
        int maxY = intv(o, "maxY", 320);
        // A negative facet (the default is -1) turns off the facet filter.
        int facet = intv(o, "facet", -1);
        return new Rule(id, def, vanilla, cell, chance, place, clusterMin, clusterMax, spread, spacing, priority,
                minY, maxY, facet);
    }

    /**
     * A missing or JSON-null key gives the default. A value that can't be read as the type throws,
     * and the exception ends the whole load.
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
