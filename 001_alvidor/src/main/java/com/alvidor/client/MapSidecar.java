package com.alvidor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Разобранный server-side sidecar JSON карты мира. Содержит покрытие
 * карты в блоках ({@code ox, oz, size}) и набор пинов городов, деревень,
 * биомов, фракций и спец-зон. Блок переводится в texel как
 * {@code (bx - ox) / size * texPx} (см. {@link #texelOf}).
 *
 * <p>Парсер безопасен к сценарию до-sidecar (пустой ответ) — получим
 * {@link #EMPTY}, потребители проверяют {@link #exact()}.
 *
 * <p><b>Схема:</b>
 * <pre>
 * {
 *   "ox": ..., "oz": ..., "size": ...,   // покрытие в блоках
 *   "cities":   [{"name":"...","x":0,"z":0,"color":...},...],
 *   "villages": [...], "biomes": [...], "factions": [...],  // как cities
 *   "specials": [{"label":"...","x":0,"z":0,"color":...},...]
 * }
 * </pre>
 *
 * Экземпляр неизменяем; {@link #of} парсит один раз на JSON-строку.
 */
public final class MapSidecar {

    /** Пин на карте — имя + блочная позиция + цвет ARGB. */
    public record Pin(String name, int x, int z, int color) {}

    /** Пустой sidecar — до прихода ответа от сервера. */
    public static final MapSidecar EMPTY = new MapSidecar();

    /**
     * On EMPTY or non-exact data the size is 0. texelOf and texelsPerBlock divide by it, so their
     * results mean something only when exact() is true.
     */
    private final int ox, oz, size;
    private final boolean exact;
    private final List<Pin> cities;
    private final List<Pin> villages;
    private final List<Pin> biomes;
    private final List<Pin> factions;
    private final List<Pin> specials;

    private MapSidecar() {
        this.ox = 0; this.oz = 0; this.size = 0;
        this.exact = false;
        this.cities = List.of();
        this.villages = List.of();
        this.biomes = List.of();
        this.factions = List.of();
        this.specials = List.of();
    }

    private MapSidecar(int ox, int oz, int size, boolean exact,
                       List<Pin> cities, List<Pin> villages,
                       List<Pin> biomes, List<Pin> factions,
                       List<Pin> specials) {
        this.ox = ox;
        this.oz = oz;
        this.size = size;
        this.exact = exact;
        this.cities = cities;
        this.villages = villages;
        this.biomes = biomes;
        this.factions = factions;
        this.specials = specials;
    }

    public int originX() { return ox; }
    public int originZ() { return oz; }
    public int spanBlocks() { return size; }
    public boolean exact() { return exact; }

    public List<Pin> cities() { return cities; }
    public List<Pin> villages() { return villages; }
    public List<Pin> biomes() { return biomes; }
    public List<Pin> factions() { return factions; }
    public List<Pin> specials() { return specials; }

    /**
     * Single-entry cache. A different string replaces it.
     */
    @Nullable private static String cachedJson;
    private static MapSidecar cached = EMPTY;

    /** Парсит (или берёт из одиночного кэша) sidecar JSON. Безопасно
     *  на неизвестном формате. */
    public static synchronized MapSidecar of(@Nullable String json) {
        // A null string also resets the cache to EMPTY.
        if (json == null) { cachedJson = null; cached = EMPTY; return cached; }
        if (json.equals(cachedJson)) return cached;
        cachedJson = json;
        cached = parse(json);
        return cached;
    }

    // -------- Реализация парсера --------

    static MapSidecar parse(String json) {
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // All three keys are needed. The size <= 0 check below also clears exact.
            boolean exact = root.has("ox") && root.has("oz") && root.has("size");
            int ox = exact ? root.get("ox").getAsInt() : 0;
            int oz = exact ? root.get("oz").getAsInt() : 0;
            int size = exact ? root.get("size").getAsInt() : 0;
            if (size <= 0) exact = false;
            return new MapSidecar(ox, oz, size, exact,
                    pins(root, "cities",   "name",  0xFFF0C040),
                    pins(root, "villages", "name",  0xFFB0A070),
                    pins(root, "biomes",   "name",  0xFFFFFFFF),
                    pins(root, "factions", "name",  0xFFFFFFFF),
                    pins(root, "specials", "label", 0xFFE7A83C));
        } catch (Exception ignored) {
            // Any error, such as a non-object root or a non-numeric field, returns EMPTY and drops
            // every pin list with it.
            return EMPTY; // не ломаемся на неизвестном формате — fallback на player-pos origin
        }
    }

    private static List<Pin> pins(JsonObject root, String key, String nameField, int defColor) {
        // A missing key or a key that is not an array gives an empty list.
        if (!root.has(key) || !root.get(key).isJsonArray()) return List.of();
        JsonArray arr = root.getAsJsonArray(key);
        List<Pin> out = new ArrayList<>(arr.size());
        for (JsonElement e : arr) {
            // Entries that are not objects or lack x or z are skipped. A missing name becomes ""
            // and a missing colour uses defColor.
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            if (!o.has("x") || !o.has("z")) continue;
            String name = o.has(nameField) ? o.get(nameField).getAsString() : "";
            int color = o.has("color") ? o.get("color").getAsInt() : defColor;
            out.add(new Pin(name, o.get("x").getAsInt(), o.get("z").getAsInt(), color));
        }
        // The returned list is immutable, which keeps the instance unchangeable.
        return List.copyOf(out);
    }

    /** Коэффициент проекции: пикселей на блок при заданном {@code zoomBlocks}. */
    public static double pixelsPerBlock(int panelPx, int zoomBlocks) {
        // zoomBlocks = полу-размах ROI в блоках; весь диаметр = 2*zoomBlocks
        return panelPx / (2.0 * zoomBlocks);
    }

    /** Проекция: блок -> texel в диапазоне {@code [0, texPx]}. */
    public double texelOf(double world, int origin, int texPx) {
        // Example: origin -2000, size 4000, texPx 1024 and world 0 give texel 512. Points outside
        // the coverage fall outside [0, texPx].
        return (world - origin) / size * texPx;
    }

    /** Texel-per-block при заданном размере текстуры вдоль одной оси. */
    public double texelsPerBlock(int texPx) {
        // Example: 1024 px over 4000 blocks gives 0.256 texels per block.
        return (double) texPx / size;
    }
}
