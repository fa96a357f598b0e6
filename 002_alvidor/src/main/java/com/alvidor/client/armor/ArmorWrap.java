/*
 * Loads an armor description from a JSON resource together with its unwrap textures, and turns the
 * JSON arrays into records held in public lists for the renderer to read. of(id) reads
 * kenshi_armor/<id>.json and opens the optional blocks texture. It opens the unwrap PNG only when
 * zones are defined, then passes everything to the private constructor. The constructor copies
 * pixels into ARGB int arrays, so both images can be closed as soon as it returns. Results,
 * including failures stored as null, stay in a static cache until clear() empties it, and
 * exists(id) keeps its own cache of whether the JSON is present.
 */
package com.alvidor.client.armor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.client.flight.JetWingsLayer;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Развёртка брони из {@code kenshi_armor/<id>.json}: зоны текстуры, рельеф, детали,
 * кубы, крылья, накладки и ремешки.
 */
public final class ArmorWrap {

    /**
     * Width of the unwrap in pixels: the number of columns one trip around the body covers, and
     * also the row stride into argb.
     */
    private final int around;
    /**
     * Unwrap pixels in ARGB, row-major with stride around; empty when no unwrap image was loaded.
     */
    private final int[] argb;
    /**
     * Maps a zone name to its band of rows in the unwrap; filled from the required zones object,
     * minus head for items whose slot is not head.
     */
    private final Map<String, Zone> zones = new HashMap<>();
    public final List<Relief> relief = new ArrayList<>();

    public record Relief(String zone, float t0, float t1, float grow,
            boolean rigid, String side, boolean metalOnly, float u0, float u1) {
    }

    public record Detail(Kind kind, String zone, float t0, float t1,
            float x0, float x1, float out, float grow, int frame, int fill, int light) {
        public enum Kind {
            BAND, BOX
        }
    }

    public record Hat(float width, float height, float drop, int light, int base, int dark) {
    }

    /** Полоса развёртки: строка начала и высота. */
    private record Zone(int y, int h) {
    }

    /**
     * ax, at and az come from the at vector. base, light and dark stay 0 when absent from the
     * JSON, and no parsed colour can be 0 because parsing always sets full alpha.
     */
    public record Piece(String zone, float ax, float at, float az, float[] from,
            float[] size, float[] fit, float[] rot, String side,
            String style, int base, int light, int dark, int torn, int seed) {
    }

    /** Ремешок между двумя зонами с провисом. */
    public record Link(String a, String b, float at, float sag, int base, int light, int dark) {
    }

    /**
     * u and v are the pixel origin taken from the required two-element uv array.
     */
    public record Block(String zone, float[] from, float[] size, float[] origin,
            float[] rot, float inflate, int u, int v, boolean mirror) {
        /**
         * An angle of exactly 0 on all three axes counts as unrotated.
         */
        public boolean rotated() {
            return rot[0] != 0 || rot[1] != 0 || rot[2] != 0;
        }
    }

    public final List<Detail> details = new ArrayList<>();
    public final List<Block> blocks = new ArrayList<>();
    public final List<Block> wings = new ArrayList<>();
    /**
     * Parallel to wings: entry i is the integer side of wing i, taken from the required side key.
     */
    public final List<Integer> wingSides = new ArrayList<>();
    /**
     * Pixels of the blocks texture in ARGB, row-major with stride blockW; empty, with blockW and
     * blockH both 0, when there is no blocks texture.
     */
    public final int[] blockArgb;
    public final int blockW;
    public final int blockH;
    /**
     * Null unless the JSON has a hat object; a hat key holding any other JSON type also gives
     * null.
     */
    @Nullable
    public final Hat hat;

    @Nullable
    public final String blocksTexture;
    @Nullable
    public final String base;
    /**
     * Each entry must hold at least six numbers, and only the first six are kept.
     */
    public final Map<String, float[]> ref = new HashMap<>();

    public final List<Piece> pieces = new ArrayList<>();

    public final List<Link> links = new ArrayList<>();

    /**
     * Both ends a and b are required; at and sag fall back to 0.85 and 1.5, and the colours fall
     * back to fixed opaque defaults.
     */
    private void links(JsonObject o) {
        if (!o.has("links"))
            return;
        for (JsonElement r : o.getAsJsonArray("links")) {
            JsonObject j = r.getAsJsonObject();
            links.add(new Link(j.get("a").getAsString(), j.get("b").getAsString(),
                    num(j, "at", 0.85f), num(j, "sag", 1.5f),
                    color(j, "base", 0x4E4E54), color(j, "light", 0x7C7C84), color(j, "dark", 0x2C2C32)));
        }
    }

    /**
     * Linear scan; a zone matches whether it is the first or the second end of a link.
     */
    public boolean hasLinks(String zone) {
        for (Link l : links)
            if (l.a().equals(zone) || l.b().equals(zone))
                return true;
        return false;
    }

    /** Три числа по ключу; без ключа все три равны {@code def}. */
    private static float[] vec(JsonObject j, String k, float def) {
        if (!j.has(k))
            return new float[] { def, def, def };
        JsonArray a = j.getAsJsonArray(k);
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    public boolean hasPieces(String zone) {
        for (Piece p : pieces)
            if (p.zone().equals(zone))
                return true;
        return false;
    }

    private static float num(JsonObject j, String k, float def) {
        return j.has(k) ? j.get(k).getAsFloat() : def;
    }

    /**
     * A present key is parsed as hex. A missing key yields def with full alpha added, so def is
     * written as plain RGB.
     */
    private static int color(JsonObject j, String k, int def) {
        return j.has(k) ? color(j, k) : 0xFF000000 | def;
    }

    /**
     * The text may carry a leading # because it is stripped, so #A0B0C0 gives 0xFFA0B0C0. A
     * missing key returns only the alpha byte, which is why Detail colours left out become
     * 0xFF000000 rather than 0.
     */
    private static int color(JsonObject j, String k) {
        if (!j.has(k))
            return 0xFF000000;
        return 0xFF000000 | Integer.parseInt(j.get(k).getAsString().replace("#", ""), 16);
    }

    /** Металл помечен полупрозрачной альфой от 128 до 254. */
    public static boolean isMetal(int argb) {
        // Example: alpha 192 counts as metal, while fully opaque 255 and anything under 128 do
        // not.
        int a = argb >>> 24;
        return a >= 128 && a < 255;
    }

    public boolean hasDetails(String zone) {
        for (Detail d : details)
            if (d.zone().equals(zone))
                return true;
        return false;
    }

    /**
     * around, zones and relief are read without has() checks, so a file lacking any of them throws
     * here and of() records null. img and blocks are only read, never kept, which lets of() close
     * them on return.
     */
    private ArmorWrap(JsonObject o, @Nullable NativeImage img, @Nullable NativeImage blocks) {
        blocksTexture = o.has("blocks_texture") ? o.get("blocks_texture").getAsString() : null;
        around = o.get("around").getAsInt();
        base = o.has("base") ? o.get("base").getAsString() : null;
        if (o.has("ref"))
            for (var e : o.getAsJsonObject("ref").entrySet()) {
                var a = e.getValue().getAsJsonArray();
                float[] b = new float[6];
                for (int i = 0; i < 6; i++)
                    b[i] = a.get(i).getAsFloat();
                ref.put(e.getKey(), b);
            }
        // A null img gives an empty array; of() passes null only when zones is empty, so sample()
        // finds no zone and never indexes it.
        argb = argbOf(img);
        for (var e : o.getAsJsonObject("zones").entrySet()) {
            JsonObject z = e.getValue().getAsJsonObject();
            zones.put(e.getKey(), new Zone(z.get("y").getAsInt(), z.get("h").getAsInt()));
        }

        // Зона головы остаётся только у предметов для слота головы
        var item = o.has("item") ? o.getAsJsonObject("item") : null;
        // An item object without slot keeps the head zone.
        if (item != null && item.has("slot") && !"head".equals(item.get("slot").getAsString()))
            zones.remove("head");
        for (JsonElement r : o.getAsJsonArray("relief")) {
            JsonObject j = r.getAsJsonObject();
            relief.add(new Relief(
                    j.get("zone").getAsString(),
                    j.get("t0").getAsFloat(), j.get("t1").getAsFloat(),
                    j.get("grow").getAsFloat(),
                    j.has("rigid") && j.get("rigid").getAsBoolean(),
                    j.has("side") ? j.get("side").getAsString() : "auto",
                    j.has("only") && j.get("only").getAsString().equals("metal"),
                    num(j, "u0", 0f), num(j, "u1", 1f)));
        }
        if (o.has("hat") && o.get("hat").isJsonObject()) {
            JsonObject c = o.getAsJsonObject("hat");
            hat = new Hat(num(c, "width", 2.6f), num(c, "height", 0.34f), num(c, "drop", 3.0f),
                    color(c, "light", 0xD6B76A), color(c, "base", 0xB8964C), color(c, "dark", 0x7E6230));
        } else
            hat = null;
        if (o.has("details"))
            for (JsonElement r : o.getAsJsonArray("details")) {
                JsonObject j = r.getAsJsonObject();
                // kind is upper-cased with Locale.ROOT, so band maps to BAND, and any other name
                // throws from valueOf.
                details.add(new Detail(
                        Detail.Kind.valueOf(j.get("kind").getAsString().toUpperCase(Locale.ROOT)),
                        j.get("zone").getAsString(),
                        j.get("t0").getAsFloat(), j.get("t1").getAsFloat(),
                        num(j, "x0", -1f), num(j, "x1", 1f),
                        num(j, "out", 0f), num(j, "grow", 0f),
                        color(j, "frame"), color(j, "fill"), color(j, "light")));
            }
        links(o);
        blockW = blocks == null ? 0 : blocks.m_84982_();
        blockH = blocks == null ? 0 : blocks.m_85084_();
        blockArgb = argbOf(blocks);
        if (o.has("blocks"))
            for (JsonElement r : o.getAsJsonArray("blocks")) {
                JsonObject j = r.getAsJsonObject();
                var uv = j.getAsJsonArray("uv");
                // Each block needs a zone and a two-element uv; missing vectors default to zeros.
                this.blocks.add(new Block(j.get("zone").getAsString(),
                        vec(j, "from", 0f), vec(j, "size", 0f), vec(j, "origin", 0f),
                        vec(j, "rot", 0f), num(j, "inflate", 0f),
                        uv.get(0).getAsInt(), uv.get(1).getAsInt(),
                        j.has("mirror") && j.get("mirror").getAsBoolean()));
            }
        if (o.has("wings"))
            for (JsonElement r : o.getAsJsonArray("wings")) {
                JsonObject j = r.getAsJsonObject();
                var uv = j.getAsJsonArray("uv");
                // Wings are always tied to the body zone, since no zone key is read for them.
                wings.add(new Block("body", vec(j, "from", 0f), vec(j, "size", 0f),
                        vec(j, "origin", 0f), vec(j, "rot", 0f), num(j, "inflate", 0f),
                        uv.get(0).getAsInt(), uv.get(1).getAsInt(),
                        j.has("mirror") && j.get("mirror").getAsBoolean()));
                // Added in the same iteration as the wing, so both lists keep equal length and
                // matching indexes.
                wingSides.add(j.get("side").getAsInt());
            }
        if (o.has("pieces"))
            for (JsonElement r : o.getAsJsonArray("pieces")) {
                JsonObject j = r.getAsJsonObject();
                // size defaults to ones; the other vectors default to zeros.
                float[] at = vec(j, "at", 0f), from = vec(j, "from", 0f), size = vec(j, "size", 1f),
                        fit = vec(j, "fit", 0f), rot = vec(j, "rot", 0f);
                String zone = j.get("zone").getAsString();
                String side = j.has("side") ? j.get("side").getAsString() : "upper";
                String style = j.has("style") ? j.get("style").getAsString() : "cloth";
                int base = j.has("base") ? color(j, "base") : 0;
                int light = j.has("light") ? color(j, "light") : 0;
                int dark = j.has("dark") ? color(j, "dark") : 0;
                int torn = j.has("torn") ? j.get("torn").getAsInt() : 0;
                // The default seed depends on how many pieces, mirrored copies included, came
                // before: the first piece gives 3, and after one mirrored piece the next gives
                // 2*7+3 = 17.
                int seed = j.has("seed") ? j.get("seed").getAsInt() : pieces.size() * 7 + 3;
                pieces.add(new Piece(zone, at[0], at[1], at[2], from, size, fit, rot,
                        side, style, base, light, dark, torn, seed));
                // Зеркальная копия на другую сторону: right_ <-> left_, X и повороты отражены
                if (j.has("mirror") && j.get("mirror").getAsBoolean()) {
                    // substring(6) and substring(5) cut the right_ and left_ prefixes, so
                    // right_arm becomes left_arm; zones without either prefix keep their name.
                    String mz = zone.startsWith("right_") ? "left_" + zone.substring(6)
                            : zone.startsWith("left_") ? "right_" + zone.substring(5) : zone;
                    // X flips around the box's far edge: from x 1 with size 2 spans 1..3 and
                    // becomes -3..-1. The size and fit arrays are the same objects in both pieces,
                    // and the copy takes seed+11 so its seed differs.
                    pieces.add(new Piece(mz, -at[0], at[1], at[2],
                            new float[] { -from[0] - size[0], from[1], from[2] }, size, fit,
                            new float[] { rot[0], -rot[1], -rot[2] },
                            side, style, base, light, dark, torn, seed + 11));
                }
            }
    }

    /** ABGR из NativeImage в ARGB. */
    private static int[] argbOf(@Nullable NativeImage img) {
        // Keeps alpha and green and swaps the low and third bytes, so 0xFF112233 becomes
        // 0xFF332211; the signed shift by 16 is masked, so sign bits do not leak in.
        int[] out = new int[img == null ? 0 : img.m_84982_() * img.m_85084_()];
        for (int y = 0; img != null && y < img.m_85084_(); y++)
            for (int x = 0; x < img.m_84982_(); x++) {
                int abgr = img.m_84985_(x, y);
                out[y * img.m_84982_() + x] = (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
            }
        return out;
    }

    public boolean hasBlocks(String zone) {
        for (Block b : blocks)
            if (b.zone().equals(zone))
                return true;
        return false;
    }

    public boolean has(String zone) {
        return zones.containsKey(zone);
    }

    /**
     * Цвет развёртки в точке: u — доля обхода вокруг тела, t — доля вдоль зоны.
     * Вне зоны — 0.
     */
    public int sample(String zone, float u, float t) {
        Zone z = zones.get(zone);
        if (z == null || t < 0 || t > 1)
            return 0;
        // floorMod wraps u into one revolution: with around 64, u -0.25 gives column 48 and u 1.0
        // gives column 0.
        int x = Math.floorMod((int) Math.floor(u * around), around);
        // t of exactly 1 would land one row past the zone, so it is clamped to the last row; with
        // zone y 10, h 8 and t 0.5 the pixel comes from row 14.
        int y = Math.min(z.h - 1, (int) (t * z.h));
        return argb[(z.y + y) * around + x];
    }

    /**
     * Holds null for ids that failed to load, so failures are not retried until clear().
     */
    private static final Map<String, ArmorWrap> CACHE = new HashMap<>();

    /** {@code null}, если развёртку не удалось загрузить; результат кэшируется. */
    @Nullable
    public static ArmorWrap of(String id) {
        // containsKey, not a null test on get, so a cached null is returned without reloading.
        if (CACHE.containsKey(id))
            return CACHE.get(id);
        ArmorWrap w = null;
        var rm = Minecraft.m_91087_().m_91098_();
        var json = new ResourceLocation("alvidor", "kenshi_armor/" + id + ".json");
        var png = new ResourceLocation("alvidor", "kenshi_armor/" + id + ".png");
        try (var jr = new InputStreamReader(rm.m_215595_(json), StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(jr).getAsJsonObject();
            // The blocks stream is opened before the zone check so it can be closed by the try below
            // on every path. A null resource is allowed there.
            var bin = o.has("blocks_texture")
                    ? rm.m_215595_(new ResourceLocation("alvidor",
                            "kenshi_armor/blocks/" + o.get("blocks_texture").getAsString() + ".png"))
                    : null;
            // blocks can be closed when this block exits because the constructor has already
            // copied its pixels into blockArgb.
            try (bin; NativeImage blocks = bin != null ? NativeImage.m_85058_(bin) : null) {
                // Без зон текстура развёртки не нужна
                if (o.getAsJsonObject("zones").size() == 0)
                    w = new ArmorWrap(o, null, blocks);
                else
                    try (var in = rm.m_215595_(png); NativeImage img = NativeImage.m_85058_(in)) {
                        // Once zones exist the unwrap PNG is required; a missing PNG throws, and
                        // the id is cached as null.
                        w = new ArmorWrap(o, img, blocks);
                    }
            }
        } catch (Exception e) {
            // Any failure, from a missing resource to malformed JSON, ends here and leaves w null.
            AlviDor.LOGGER.error("[armor] нет развёртки брони {}: {}", id, e.toString());
        }
        CACHE.put(id, w);
        return w;
    }

    /** Наличие json развёртки, кэшируется по id. */
    private static final Map<String, Boolean> EXISTS = new HashMap<>();

    /**
     * Checks only that the JSON resource exists, not that it parses, so of() can still return null
     * for an id reported as existing; false results are cached too.
     */
    public static boolean exists(String id) {
        return EXISTS.computeIfAbsent(id,
                k -> Minecraft.m_91087_().m_91098_()
                        .m_213713_(
                                new ResourceLocation("alvidor",
                                        "kenshi_armor/" + k + ".json"))
                        .isPresent())
                .booleanValue();
    }

    /**
     * Empties both caches and calls JetWingsLayer.clear(), so the next of() or exists() call reads
     * the resources again.
     */
    static void clear() {
        CACHE.clear();
        EXISTS.clear();
        JetWingsLayer.clear();
    }
}
