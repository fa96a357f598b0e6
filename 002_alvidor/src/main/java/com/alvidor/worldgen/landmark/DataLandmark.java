/*
 * Turns each record of a bundled landmarks JSON array into a landmark and draws it into the world
 * one chunk at a time. loadAll parses the records, and the constructor fills the part, debris,
 * inhabitant and loot lists, supplying defaults for missing keys. On each draw call, origin works
 * out a world origin for every part and debris piece and caches it in the shared placed map, so
 * every chunk of a site uses the same base height. draw lays down the parts, then the debris whose
 * footprint touches the current chunk, with optional hook calls before and after; populate then
 * places chests and mobs.
 */
package com.alvidor.worldgen.landmark;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeType;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The data-driven landmark: a sequence of voxel models placed on a site,
 * with scattered debris models, tiered chests and inhabitants.
 * One instance per landmarks.json record.
 *
 * For each part a base height is taken as roughly the one-third-percentile
 * surface height under its footprint (sampled from the density function,
 * so independent of chunk state), and everything is computed as
 * (dx, dz, dy) world offsets from the part origin, so a model may exceed
 * the 16×16 chunk and be drawn from every chunk it touches.
 */
public final class DataLandmark extends Landmark {

    /**
     * One model placement: dx, dz and dy are offsets from the site centre, and rot and band are
     * passed through unchanged to VoxelModel.draw.
     */
    record Part(String model, int dx, int dz, int dy, int rot, int band) {}
    /**
     * A ring of count pieces, each picked from models and placed at a radius between rmin and rmax
     * from the site centre.
     */
    record Debris(List<String> models, int count, int rmin, int rmax, int dy, int band) {}
    /**
     * inside chooses between interior spots and the outer ring; boss packs the spawns near the top
     * of the spot list.
     */
    record Who(String entity, FactionId faction, int count, boolean inside, boolean boss) {}
    record Loot(ResourceLocation table, int count) {}

    private final String id, title;
    private final KenshiBiomeType biome;
    private final int reach, core;
    final List<Part> parts = new ArrayList<>();
    final List<Debris> debris = new ArrayList<>();
    final List<Who> who = new ArrayList<>();
    final List<Loot> loot = new ArrayList<>();
    final String hook; // optional LandmarkHook id
    /** Raw JSON kept for the hook to read its own keys. */
    final JsonObject raw;
    /**
     * Cache of part and debris origins, keyed by site hash times 31 plus an index; each value is
     * {x, baseY + dy, z}. It is concurrent because several chunks of one site may ask for the same
     * key.
     */
    private final Map<Long, int[]> placed =
        new ConcurrentHashMap<>();

    /**
     * Missing required keys (id, title, biome, reach, model, entity, faction, table) or unknown
     * enum names throw here; loadAll then logs that record and skips it.
     */
    private DataLandmark(JsonObject o) {
        this.raw = o;
        this.id = o.get("id").getAsString();
        this.title = o.get("title").getAsString();
        this.biome = KenshiBiomeType.valueOf(o.get("biome").getAsString());
        this.reach = o.get("reach").getAsInt();
        // Without a core key the core radius equals reach.
        this.core = o.has("core") ? o.get("core").getAsInt() : reach;
        this.hook = o.has("hook") ? o.get("hook").getAsString() : null;
        for (var e : arr(o, "parts")) {
            JsonObject p = e.getAsJsonObject();
            parts.add(new Part(p.get("model").getAsString(),
                i(p, "dx", 0), i(p, "dz", 0), i(p, "dy", 0),
                i(p, "rot", 0), i(p, "band", 6)));
        }
        for (var e : arr(o, "debris")) {
            JsonObject p = e.getAsJsonObject();
            List<String> ms = new ArrayList<>();
            for (var m : p.getAsJsonArray("models")) ms.add(m.getAsString());
            debris.add(new Debris(ms, i(p, "count", 10),
                i(p, "rmin", 20), i(p, "rmax", reach - 20),
                i(p, "dy", -1), i(p, "band", 4)));
        }
        for (var e : arr(o, "inhabitants")) {
            JsonObject p = e.getAsJsonObject();
            who.add(new Who(p.get("entity").getAsString(),
                FactionId.valueOf(p.get("faction").getAsString()),
                i(p, "count", 4),
                !p.has("where") || p.get("where").getAsString().equals("inside"),
                p.has("boss") && p.get("boss").getAsBoolean()));
        }
        for (var e : arr(o, "loot")) {
            JsonObject p = e.getAsJsonObject();
            loot.add(new Loot(new ResourceLocation(p.get("table").getAsString()),
                i(p, "count", 3)));
        }
    }

    /**
     * An absent array key yields an empty array, so the loops above simply run zero times.
     */
    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static int i(JsonObject o, String k, int def) {
        return o.has(k) ? o.get(k).getAsInt() : def;
    }

    /** Surface height under a point, from the terrain density function. */
    static int groundAt(int x, int z) { return TDF.surfaceHeightAt(x, z); }

    // a fixed-seed instance: footprint base must depend only on coordinates
    private static final KenshiTerrainDensityFunction TDF =
        new KenshiTerrainDensityFunction(0L, WorldScale.ISLAND_SCALE);

    /**
     * Reads the bundled resource once. A missing resource gives an empty list, and a file that
     * fails to parse is logged and also gives an empty list.
     */
    static List<Landmark> loadAll() {
        List<Landmark> out = new ArrayList<>();
        try (InputStream in = DataLandmark.class
                .getResourceAsStream("/data/alvidor/landmarks/landmarks.json")) {
            if (in == null) return out;
            for (var e : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                try {
                    out.add(new DataLandmark(e.getAsJsonObject()));
                } catch (Exception ex) {
                    AlviDor.LOGGER.error(
                        "[Landmark] запись не читается: {}", e, ex);
                }
            }
        } catch (Exception ex) {
            AlviDor.LOGGER.error(
                "[Landmark] landmarks.json не читается", ex);
        }
        return out;
    }

    @Override public String id() { return id; }
    @Override public String title() { return title; }
    @Override public KenshiBiomeType biome() { return biome; }
    @Override public int reach() { return reach; }
    @Override public int core() { return core; }

    /** World origin of a part — cached per (site, part) so consecutive
     *  chunks see the same base. */
    int[] origin(LandmarkSites.Site s, int idx, String model,
                        int dx, int dz, int dy, int rot) {
        // computeIfAbsent runs the height sampling once per key; later chunks reuse the stored
        // result even if the model is drawn again.
        return placed.computeIfAbsent(s.hash() * 31L + idx, k -> {
            VoxelModel m = VoxelModel.get(model);
            int w = m.w(rot), d = m.d(rot);
            // The footprint is centred on site plus (dx, dz): w 40 at dx 0 gives ox = site.x - 20.
            int ox = s.x() + dx - w / 2, oz = s.z() + dz - d / 2;
            List<Integer> hs = new ArrayList<>();
            // With w 40 and d 20, step is 4, so the grid has 10 × 5 = 50 samples; at most sizes
            // step stays at 3.
            int step = Math.max(3, Math.max(w, d) / 10);
            for (int x = ox; x < ox + w; x += step)
                for (int z = oz; z < oz + d; z += step)
                    hs.add(TDF.surfaceHeightAt(x, z));
            hs.sort(Integer::compare);
            // From the sorted list, index size/3 is used: with 50 samples that is the 17th lowest
            // height, so the model sits low and hanging edges are less likely.
            int base = hs.get(hs.size() / 3); // lower third — low-biased
            return new int[] { ox, base + dy, oz };
        });
    }

    @Override
    public void draw(LandmarkCtx c) {
        LandmarkSites.Site s = c.site;
        // The hook is looked up on every draw call; a null hook id, or a lookup that returns null,
        // skips both the before and the after calls.
        LandmarkHook h = hook == null ? null : LandmarkHook.of(hook);
        if (h != null) h.before(c, this); // runs before the parts are drawn
        for (int k = 0; k < parts.size(); k++) {
            Part p = parts.get(k);
            int[] o = origin(s, k, p.model(), p.dx(), p.dz(), p.dy(), p.rot());
            VoxelModel.get(p.model()).draw(c, o[0], o[1], o[2], p.rot(), p.band());
        }
        // Debris cache keys start at 1000 and count upward across all debris groups, which keeps
        // them apart from part indices 0, 1, 2 and so on.
        int n = 1000;
        for (Debris db : debris) {
            for (int i = 0; i < db.count(); i++) {
                double a = c.h01(0xDEB1, i, n, 0) * Math.PI * 2;
                double r = db.rmin() + c.h01(0xDEB2, i, n, 1) * (db.rmax() - db.rmin());
                String model = db.models().get((int)(c.h01(0xDEB3, i, n, 2) * db.models().size()));
                int rot = (int)(c.h01(0xDEB4, i, n, 3) * 4);
                int dx = (int)(Math.cos(a) * r), dz = (int)(Math.sin(a) * r);
                VoxelModel m = VoxelModel.get(model);
                // Only pieces whose rotated footprint overlaps the current 16×16 chunk get an
                // origin and a draw, so no origin is computed for far-away pieces.
                if (overlaps(c, s.x() + dx - m.w(rot) / 2, s.z() + dz - m.d(rot) / 2,
                             m.w(rot), m.d(rot))) {
                    int[] o = origin(s, n, model, dx, dz, db.dy(), rot);
                    m.draw(c, o[0], o[1], o[2], rot, db.band());
                }
                n++;
            }
        }
        if (h != null) h.after(c, this); // runs after parts and debris
        populate(c);
    }

    /**
     * Inclusive test of a w×d rectangle against the chunk columns x0..x0+15 and z0..z0+15.
     */
    private static boolean overlaps(LandmarkCtx c, int ox, int oz, int w, int d) {
        return ox <= c.x0 + 15 && ox + w - 1 >= c.x0
            && oz <= c.z0 + 15 && oz + d - 1 >= c.z0;
    }

    /**
     * rank 0.05 gives _epic, 0.2 gives _rare, 0.5 gives _common, and 0.7 or more gives _junk.
     */
    private static String tier(double rank) {
        return rank < 0.10 ? "_epic" : rank < 0.30 ? "_rare"
             : rank < 0.70 ? "_common" : "_junk";
    }

    /**
     * Runs on every draw call and rebuilds the interior spot list from the cached part origins.
     */
    private void populate(LandmarkCtx c) {
        LandmarkSites.Site s = c.site;
        // Inside spots are sorted by their fourth component, highest first;
        // the first chests take the first spots and the best tiers.
        List<int[]> inside = new ArrayList<>();
        for (int k = 0; k < parts.size(); k++) {
            Part p = parts.get(k);
            VoxelModel m = VoxelModel.get(p.model());
            int[] o = origin(s, k, p.model(), p.dx(), p.dz(), p.dy(), p.rot());
            for (int[] sp : m.spots)
                inside.add(m.toWorld(sp, o[0], o[1], o[2], p.rot()));
        }
        // Orders spots by their fourth component, descending, so index 0 is the highest-ranked
        // spot.
        inside.sort((a, b) -> Integer.compare(b[3], a[3]));

        int total = 0;
        for (Loot l : loot) total += l.count();
        int rank = 0;
        int used = 0;
        for (Loot l : loot) {
            for (int i = 0; i < l.count(); i++, rank++) {
                // Ranks are spread over 0 to 0.95. With 5 chests the values are 0, 0.2375, 0.475,
                // 0.7125 and 0.95, giving epic, rare, common, junk, junk, and with 10 spots they
                // take spots 0, 2, 4, 7 and 9.
                double tnorm = total <= 1 ? 0 : (double) rank / (total - 1) * 0.95;
                // Tier follows the chest's position in the overall order.
                String tier = tier(tnorm);
                // The tier suffix is added to the table's second component, so a loot entry names
                // a family of tier-suffixed tables.
                var table = new ResourceLocation(l.table().m_135827_(),
                    l.table().m_135815_() + tier);
                if (!inside.isEmpty()) {
                    int[] sp = inside.get(Math.min(inside.size() - 1,
                        (int)(tnorm * inside.size())));
                    c.chest(sp[0], sp[1], sp[2], table);
                } else {
                    // No interior spots: deterministic ring 12–32 blocks out.
                    double a = c.h01(0x10C7, i, rank, 0) * Math.PI * 2;
                    // Radius falls between 12 and 32 blocks; a chest is placed only when its
                    // column lies in this chunk, one block above the ground.
                    double r = 12 + 20 * c.h01(0x10C8, i, rank, 1);
                    int x = s.x() + (int)(Math.cos(a) * r);
                    int z = s.z() + (int)(Math.sin(a) * r);
                    if (c.inChunk(x, z)) c.chest(x, c.ground(x, z) + 1, z, table);
                }
            }
        }
        for (Who w : who) {
            EntityType<? extends KenshiMobBase> type = (EntityType<? extends KenshiMobBase>) ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation(w.entity()));
            // Entity ids not found in the registry are skipped without logging.
            if (type == null) continue;
            for (int i = 0; i < w.count(); i++) {
                if (w.inside() && !inside.isEmpty()) {
                    // Bosses cluster at the start of the spot list; others
                    // spread evenly along it.
                    double q = w.boss() ? 0.02 * i
                                        : (i + 0.5) / w.count();
                    // Starts at offset +1 and adds used % 3 (0 to 2), clamped to the last spot.
                    // With 20 spots, a non-boss with q 0.125 lands at index 3, 4 or 5; bosses (q
                    // 0, 0.02 and so on) crowd indices 1 to 3.
                    int idx = Math.min(inside.size() - 1,
                        (int)(q * inside.size()) + 1 + (used++ % 3));
                    int[] sp = inside.get(idx);
                    c.spawn(type, sp[0] + 0.5, sp[1], sp[2] + 0.5, w.faction());
                } else {
                    // used++ here means the radius line below reads the value already incremented.
                    double a = c.h01(0x57A0, i, used++, 0) * Math.PI * 2;
                    // Outdoor mobs are placed 0.3 to 0.7 of reach from the centre; with reach 100
                    // that is 30 to 70 blocks.
                    double r = reach * (0.3 + 0.4 * c.h01(0x57A1, i, used, 1));
                    int x = s.x() + (int)(Math.cos(a) * r);
                    int z = s.z() + (int)(Math.sin(a) * r);
                    // As with chests, only positions in the current chunk spawn, so each mob is
                    // spawned by at most the one chunk that contains it.
                    if (c.inChunk(x, z))
                        c.spawn(type, x + 0.5, c.ground(x, z) + 1, z + 0.5, w.faction());
                }
            }
        }
    }
}
