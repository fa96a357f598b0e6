package com.alvidor.worldgen.facet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Участки внутри биомов. Координаты колонки искажаются шумом, затем ищется
 * ближайший центр ячейки (сетка {@link #CELL} блоков); хеш ячейки выбирает
 * участок биома по долям {@code share}. Вес участка плавно спадает к границе
 * между двумя ближайшими центрами. Данные берутся из JSON-ресурса.
 */
public final class ZoneFacets {

    private ZoneFacets() {}

    /**
     * Профиль рельефа участка: {@code none} - ровный кусок; {@code dunes}
     * - гряды дюн; {@code knolls} - холмы по гребневому шуму;
     * {@code wadi} - русло вдоль нулевой изолинии шума;
     * {@code pan} - неглубокая ровная впадина;
     * {@code swells} - пологие волны шума;
     * {@code hummocks} - мелкие кочки по частому шуму;
     * {@code mounds} - редкие пригорки.
     */
    public enum Relief { NONE, DUNES, KNOLLS, WADI, PAN, SWELLS, HUMMOCKS, MOUNDS }

    /**
     * @param share доля площади 0..1
     * @param flat блоки покрытия (null = painter, сам ничего не ставит)
     * @param weights веса блоков покрытия
     * @param slope склоновый камень
     * @param relief профиль рельефа, см. {@link Relief}
     */
    public record Facet(double share, @Nullable BlockState[] flat, double[] weights, @Nullable BlockState slope, Relief relief) {
        public boolean painter() { return flat == null; }
    }

    /** index - индекс участка, facet - его данные, weight - 0..1 сила участка (ядро -> граница). */
    public record Hit(int index, Facet facet, double weight) {}

    @Nullable
    public static Facet[] of(KenshiBiomeType b) {
        Map<KenshiBiomeType, Facet[]> d = DATA;
        if (d == null) d = load();
        return d.get(b);
    }

    /** Какой участок биома накрыл колонку и насколько он близок к своему ядру; null, если участков меньше двух. */
    @Nullable
    public static Hit at(KenshiBiomeType b, int x, int z) {
        Facet[] fs = of(b);
        if (fs == null || fs.length < 2) return null;
        // варп координат: границы участков извиваются
        double wx = x + KenshiBiomeComputer.fbm(77246115435586L, x / 97.0, z / 97.0, 2) * 46.0;
        double wz = z + KenshiBiomeComputer.fbm(77246115435633L, x / 97.0, z / 97.0, 2) * 46.0;
        // ближайший и второй по близости центр в 3x3 соседних ячейках
        int gx = (int) Math.floor(wx / CELL), gz = (int) Math.floor(wz / CELL);
        double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
        long best = 0;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            // The biome ordinal salts the hash, so each biome gets its own cell layout.
            long h = hash(gx + dx, gz + dz, b.ordinal());
            // Each centre lies 0.15..0.85 of a cell from its cell's corner, because u stays below
            // 1.
            double px = (gx + dx + 0.15 + 0.7 * u(h, 0)) * CELL;
            double pz = (gz + dz + 0.15 + 0.7 * u(h, 16)) * CELL;
            double d = Math.hypot(wx - px, wz - pz);
            // A new nearest point pushes the old one down to second place, so d1 <= d2 always
            // holds. best keeps the hash of the nearest cell.
            if (d < d1) { d2 = d1; d1 = d; best = h; }
            else if (d < d2) d2 = d;
        }
        // Bits 32..47 choose the facet, apart from the bits 0..31 that placed the centre. Shares
        // are summed in array order: with {0.5, 0.3, 0.2} and r = 0.65, the index is 1. If the
        // shares sum below 1 and r lands past them, idx keeps the last facet.
        double r = u(best, 32), acc = 0;
        int idx = fs.length - 1;
        for (int i = 0; i < fs.length; i++) { acc += fs[i].share(); if (r < acc) { idx = i; break; } }
        // вес растёт с разрывом между двумя ближайшими центрами, сглаженно
        double w = Math.min(1.0, (d2 - d1) * 0.5 / EDGE);
        w = w * w * (3 - 2 * w);
        return new Hit(idx, fs[idx], w);
    }

    /**
     * Biomes with no facets or only one facet report index 0.
     */
    public static int index(KenshiBiomeType b, int x, int z) {
        Hit h = at(b, x, z);
        return h == null ? 0 : h.index();
    }

    /**
     * Склоновый камень участка: только у профилей KNOLLS, HUMMOCKS и MOUNDS
     * и только при весе не ниже 0.35. null = painter, граница или другой профиль.
     */
    @Nullable
    public static BlockState slopeRock(KenshiBiomeType b, int x, int z) {
        Hit h = at(b, x, z);
        // The 0.35 cut keeps slope rock out of the outer transition strip. Painter facets have no
        // slope block.
        if (h == null || h.facet().painter() || h.weight() < 0.35) return null;
        return switch (h.facet().relief()) {
            case KNOLLS, HUMMOCKS, MOUNDS -> h.facet().slope();
            default -> null;
        };
    }

    /** Форма участка: добавка к высоте ({@code add}) и выравнивание ({@code flat}). */
    public record Shape(double add, double flat) { public static final Shape NONE = new Shape(0, 0); }

    /**
     * Форма рельефа участка в колонке, умноженная на вес участка;
     * {@link Shape#NONE}, если участка нет или его вес нулевой.
     */
    public static Shape shape(KenshiBiomeType b, int x, int z) {
        Hit h = at(b, x, z);
        // A column exactly on a boundary has weight 0 and gets no shape.
        if (h == null || h.weight() <= 0) return Shape.NONE;
        double w = h.weight();
        return switch (h.facet().relief()) {
            case NONE -> Shape.NONE;
            // дюны: пилообразный профиль поперёк медленно поворачивающегося направления
            case DUNES -> {
                // a is an angle in radians that drifts over about 400 blocks. t projects the
                // column onto that direction with one ridge every 38 blocks, and the second fbm
                // bends the crests by up to 1.6 periods per unit of noise.
                double a = KenshiBiomeComputer.fbm(77246115435522L, x / 400.0, z / 400.0, 1) * 1.1;
                double t = (x * Math.cos(a) + z * Math.sin(a)) / 38.0
                        + KenshiBiomeComputer.fbm(77246115435521L, x / 55.0, z / 55.0, 2) * 1.6;
                double p = t - Math.floor(t);
                // This is an asymmetric sawtooth: it rises over 72% of the period and falls over
                // 28%. Both p = 0.36 and p = 0.86 give 0.5.
                double prof = p < 0.72 ? p / 0.72 : (1 - p) / 0.28;
                // высота гребней плавно меняется
                double crest = 0.55 + 0.45 * (0.5 + 0.5 * KenshiBiomeComputer.fbm(77246115435520L, x / 90.0, z / 90.0, 2));
                yield new Shape(w * 6.5 * prof * prof * crest, 0);
            }
            // русло вдоль нулевой изолинии шума, углубление по весу
            case WADI -> {
                double n = Math.abs(KenshiBiomeComputer.fbm(77246115435554L, x / 150.0, z / 150.0, 3));
                // cut is 1 where the noise is 0 and fades to 0 at |n| >= 0.07, so the channel
                // follows the zero contour.
                double cut = 1 - smooth(0, 0.07, n);
                yield new Shape(-w * 4.5 * cut, 0);
            }
            case PAN -> new Shape(-w * 2.5, w * 0.8); // неглубокая ровная впадина
            case SWELLS -> new Shape(w * 4.5 * KenshiBiomeComputer.fbm(77246115435730L, x / 75.0, z / 75.0, 2), 0);
            // мелкие кочки по частому гребневому шуму
            case HUMMOCKS -> new Shape(w * 3.5 * KenshiBiomeComputer.ridgedFbm(77246115435714L, x / 16.0, z / 16.0, 2), 0);
            case KNOLLS -> {
                double r = KenshiBiomeComputer.ridgedFbm(77246115435570L, x / 34.0, z / 34.0, 3);
                // Only ridged values above 0.42 raise the ground, rescaled so that r = 1 gives
                // 8*w. For example, r = 0.71 gives 4*w.
                yield new Shape(w * 8.0 * Math.max(0, r - 0.42) / 0.58, 0);
            }
            // пригорки: купола вокруг точек сетки 48 блоков, высота 6-10
            case MOUNDS -> {
                // The fixed salt 7 gives every biome the same mound layout. Centres sit 0.2..0.8
                // into a cell and radii are 14..26. A point two cells away is at least 1.2*48 =
                // 57.6 blocks off, so the 3x3 search covers every mound that can reach the column.
                double c = 48.0;
                int gx = (int) Math.floor(x / c), gz = (int) Math.floor(z / c);
                double best = 0;
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    long hh = hash(gx + dx, gz + dz, 7);
                    if (u(hh, 48) > 0.55) continue; // часть точек пуста, не ровная сетка
                    double px = (gx + dx + 0.2 + 0.6 * u(hh, 0)) * c;
                    double pz = (gz + dz + 0.2 + 0.6 * u(hh, 16)) * c;
                    double rad = 14 + 12 * u(hh, 32);
                    double dd = Math.hypot(x - px, z - pz) / rad;
                    // Where mounds overlap, the taller one wins; heights are not added.
                    if (dd < 1) best = Math.max(best, (1 - dd * dd) * (6 + 4 * u(hh, 40)));
                }
                yield new Shape(w * best, 0);
            }
        };
    }

    private static double smooth(double a, double b, double v) {
        // The input is clamped, so values outside a..b give exactly 0 or 1.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** Размер ячейки участков в блоках. */
    public static final int CELL = 256;
    /** Ширина переходной полосы на границе участков. */
    private static final double EDGE = 56.0;
    /**
     * SEED enters every cell hash, so changing it moves every facet and mound layout.
     */
    private static final long SEED = 0x464143455453L;
    private static final String PATH = "/data/alvidor/zone_facets.json";
    /**
     * This is written only once, after the map is fully built. of() reads it without taking the
     * lock.
     */
    private static volatile Map<KenshiBiomeType, Facet[]> DATA;

    // ---- стабильный хеш ячейки ----

    private static long hash(int x, int z, int salt) {
        // The salt occupies the top 16 bits and the coordinates are multiplied by odd constants.
        // The SplitMix64 finaliser then spreads the bits. There is no Random state, so a cell
        // hashes the same on every run.
        long h = SEED ^ ((long) x * 0x9E3779B97F4A7C15L) ^ ((long) z * 0xC2B2AE3D27D4EB4FL) ^ ((long) salt << 48);
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** 16 бит хеша начиная с бита shift, в диапазоне [0, 1). */
    private static double u(long h, int shift) { return ((h >>> shift) & 0xFFFF) / 65536.0; }

    // ---- загрузка JSON (кэш) ----

    private static synchronized Map<KenshiBiomeType, Facet[]> load() {
        // This re-check under the lock stops a second thread that waited here from loading again.
        if (DATA != null) return DATA;
        Map<KenshiBiomeType, Facet[]> out = new EnumMap<>(KenshiBiomeType.class);
        // A missing resource or a read error still caches the map, empty or partly filled, and no
        // later call retries.
        try (InputStream in = ZoneFacets.class.getResourceAsStream(PATH)) {
            if (in == null) {
                AlviDor.LOGGER.warn("[facets] {} нет - биомы без участков", PATH);
            } else {
                JsonObject biomes = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("biomes");
                for (var e : biomes.entrySet()) {
                    final KenshiBiomeType b;
                    // Keys that are not KenshiBiomeType names are skipped.
                    try { b = KenshiBiomeType.valueOf(e.getKey()); } catch (IllegalArgumentException ignored) { continue; }
                    JsonArray arr = e.getValue().getAsJsonObject().getAsJsonArray("facets");
                    Facet[] fs = new Facet[arr.size()];
                    // JSON order sets both the facet index and the order in which shares are
                    // summed.
                    for (int i = 0; i < fs.length; i++) fs[i] = facet(arr.get(i).getAsJsonObject());
                    out.put(b, fs);
                }
            }
        } catch (Exception ex) { AlviDor.LOGGER.error("[facets] {} не прочитан: {}", PATH, ex.toString()); }
        DATA = out;
        return out;
    }

    private static Facet facet(JsonObject o) {
        // share is required. If it is missing, the exception ends the whole load.
        double share = o.get("share").getAsDouble();
        if (o.has("painter") && o.get("painter").getAsBoolean())
            return new Facet(share, null, new double[0], null, Relief.NONE);
        JsonArray fl = o.getAsJsonArray("flat"), ws = o.getAsJsonArray("weights");
        BlockState[] flat = new BlockState[fl.size()];
        double[] w = new double[fl.size()];
        for (int i = 0; i < flat.length; i++) {
            flat[i] = block(fl.get(i).getAsString());
            // Missing weights default to 0.2; extra weights are ignored.
            w[i] = i < ws.size() ? ws.get(i).getAsDouble() : 0.2;
        }
        Relief r;
        // relief is case-insensitive. If it is absent or unknown, it becomes NONE.
        try { r = Relief.valueOf(o.get("relief").getAsString().toUpperCase(Locale.ROOT)); }
        catch (Exception ex) { r = Relief.NONE; }
        // slope is required on non-painter facets; without it the load stops.
        return new Facet(share, flat, w,
                block(o.get("slope").getAsString()), r);
    }

    private static BlockState block(String id) {
        Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        if (b == Blocks.f_50016_) b = Blocks.f_50069_; // неизвестный id - запасной блок
        return b.m_49966_();
    }
}
