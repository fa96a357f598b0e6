package com.alvidor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Справочные пины поверх карты — JSON-сайдкар, парсится один раз
 * в неизменяемые списки и кэшируется по строке.
 *
 * Координаты — БЛОКОВЫЕ, в той же системе что {@code ox/oz/size}.
 */
public final class MapSidecar {

	/** Блоковая точка с подписью. color = 0xAARRGGBB. */
	public record Pin(String name, int x, int z, int color) {}

	/** Пустой сайдкар: нет окна и пинов. */
	public static final MapSidecar EMPTY = new MapSidecar();

	private final int ox, oz, size;              // окно в блоках + квадратный размер поля
	/**
	 * False when ox, oz or size is missing or size <= 0. texelOf and texelsPerBlock divide by
	 * size, so use them only when exact is true.
	 */
	private final boolean exact;                 // нет окна — пины не по чему вернуть в кадр

	private final List<Pin> biomes;              // подпись = имя биома
	private final List<Pin> factions;            // подпись = имя фракции
	private final List<Pin> specials;            // подпись = поле label
	private MapSidecar() { this.ox = this.oz = this.size = 0; this.exact = false; this.biomes = this.factions = this.specials = List.of(); }
	private MapSidecar(final int ox, final int oz, final int size, final boolean exact,
			final List<Pin> biomes, final List<Pin> factions, final List<Pin> specials) {
		this.ox = ox; this.oz = oz; this.size = size; this.exact = exact;
		this.biomes = biomes; this.factions = factions; this.specials = specials;
	}
	public int originX() { return ox; }
	public int originZ() { return oz; }
	public int spanBlocks() { return size; }
	public boolean exact() { return exact; }

	/** Пины биомов; без color — белый. */
	public List<Pin> biomes() { return biomes; }

	/** Пины фракций: name = имя фракции. */
	public List<Pin> factions() { return factions; }

	/** Особые точки; подпись берётся из поля label. */
	public List<Pin> specials() { return specials; }

	// Пересчёт мировых координат в пиксели панели и текстуры.
	public static double pixelsPerBlock(int panelPx, int zoomBlocks) { return panelPx / (2.0 * zoomBlocks); }
	/**
	 * For example, world 300, origin 100, size 400, texPx 512 gives (300-100)/400*512 = 256.
	 */
	public double texelOf(double world, int origin, int texPx) { return (world - origin) / size * texPx;  }
	public double texelsPerBlock(int texPx) { return (double) texPx / size; }

	// ── Парс — один раз на новый JSON, дальше берётся из кэша ──

	/** Последний разобранный JSON — ключ кэша. */
	private static String cachedJson;
	private static MapSidecar cached = EMPTY;

	public static synchronized MapSidecar of(@Nullable String json) {
		// Null also clears the key, so the next JSON is parsed even if it matches the old one.
		if (json == null) { cachedJson = null; return cached = EMPTY; }
		// The same string returns the same instance without parsing again.
		if (json.equals(cachedJson)) return cached;
		cachedJson = json;
		return cached = parse(json);
	}

	static MapSidecar parse(String json) {
		try {
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			boolean exact = root.has("ox") && root.has("oz") && root.has("size");
			int ox = exact ? root.get("ox").getAsInt() : 0;
			int oz = exact ? root.get("oz").getAsInt() : 0;
			int size = exact ? root.get("size").getAsInt() : 0;
			// ox and oz are kept but exact is off, so the pins get no window.
			if (size <= 0) exact = false; // делить не на что
			return new MapSidecar(ox, oz, size, exact,
					pins(root, "biomes", "name", 0xFFFFFFFF),
					pins(root, "factions", "name", 0xFFFFFFFF),
					pins(root, "specials", "label", 0xFFE7A83C)); // золотистый
		} catch (Exception ignored) {} // кривой JSON — пустой сайдкар
		return EMPTY;
	}

	private static List<Pin> pins(JsonObject root, String key, String nameField, int defColor) {
		if (!root.has(key) || !root.get(key).isJsonArray()) return List.of();
		JsonArray arr = root.getAsJsonArray(key);
		List<Pin> out = new ArrayList<>(arr.size());
		for (JsonElement e : arr) {
			if (!e.isJsonObject()) continue;
			JsonObject o = e.getAsJsonObject();
			// Non-object elements and points without x or z are skipped. A non-numeric x or z
			// throws and empties the whole sidecar.
			if (!o.has("x") || !o.has("z")) continue; // координата — не опция
			String name = o.has(nameField) ? o.get(nameField).getAsString() : "";
			int color = o.has("color") ? o.get("color").getAsInt() : defColor;
			out.add(new Pin(name, o.get("x").getAsInt(), o.get("z").getAsInt(), color));
		}
		// The returned list is unmodifiable, so a cached sidecar cannot be changed by callers.
		return List.copyOf(out);
	}
}
