/*
 * Estimates an item's blade dimensions in blocks from its item-model JSON and textures on the
 * class path, caching one result per item. `of` consults the cache and otherwise calls `compute`,
 * which resolves the item's registry id and runs the same uncached routine `ofModel` uses.
 * `computeModel` measures with `solid` when the loader mentions separate_transforms and a base
 * object exists, and with `sprite` otherwise. Both scale by `handScale`. Every failure becomes the
 * `NONE` sentinel, which public callers see as null.
 */
package com.alvidor.combat.swing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Форма оружия в блоках: длина от рукояти до кончика, полу-ширина и полу-толщина лезвия,
 * и {@code bladeFrom} — доля длины от рукояти до начала лезвия. Считается по модели предмета:
 * по элементам {@code elements} или по непрозрачным пикселям спрайта.
 */
public final class WeaponShape {
    private WeaponShape() {}

    public record Shape(float length, float halfWidth, float halfThick, float bladeFrom) {}

    /**
     * A ConcurrentHashMap cannot hold null values, so a failed measurement is stored as `NONE` and
     * the item is not measured again on later calls.
     */
    private static final Map<Item, Shape> CACHE = new ConcurrentHashMap<>();
    private static final Shape NONE = new Shape(0f, 0f, 0f, 0f);

    /** Форма по предмету (с кэшем); null — модель предмета не дала формы. */
    @Nullable
    public static Shape of(Item item) {
        Shape s = CACHE.computeIfAbsent(item, WeaponShape::compute);
        return s == NONE ? null : s;
    }

    private static Shape compute(Item item) {
        Shape s = ofModel(BuiltInRegistries.f_257033_.m_7981_(item));
        return s == null ? NONE : s;
    }

    /** Форма по id item-модели, без кэша; null — модель не дала формы. */
    @Nullable
    public static Shape ofModel(ResourceLocation id) {
        Shape s = computeModel(id);
        return s == NONE ? null : s;
    }

    private static Shape computeModel(ResourceLocation id) {
        // Any exception from reading or interpreting the JSON or image ends here as `NONE` instead
        // of propagating, for example a malformed file or an element lacking from/to.
        try {
            JsonObject model = json("/assets/" + id.m_135827_() + "/models/item/" + id.m_135815_() + ".json");
            if (model == null) {
                return NONE;
            }
            if (model.has("loader") && model.get("loader").getAsString().contains("separate_transforms")
                    && model.has("base")) {
                Shape s = solid(model.getAsJsonObject("base"));
                return s == null ? NONE : s;
            }
            Shape s = sprite(model);
            return s == null ? NONE : s;
        } catch (Exception e) {
            return NONE;
        }
    }

    /** Ресурс мода как {@link JsonObject}; null — ресурса нет. */
    @Nullable
    private static JsonObject json(String path) throws IOException {
        // A missing resource yields null, while a present but malformed file throws and is turned
        // into `NONE` by `computeModel`.
        try (InputStream in = WeaponShape.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Масштаб «от 3-го лица, правая рука» из display модели; без него — 0.85 по всем осям. */
    private static float[] handScale(JsonObject model) {
        // Indices 0, 1 and 2 are the x, y and z scales. `sprite` uses x for width and z for
        // thickness, while `solid` uses z for width and x for thickness.
        float[] sc = {0.85f, 0.85f, 0.85f};
        if (model.has("display") && model.getAsJsonObject("display").has("thirdperson_righthand")) {
            JsonObject t = model.getAsJsonObject("display").getAsJsonObject("thirdperson_righthand");
            if (t.has("scale")) {
                JsonArray s = t.getAsJsonArray("scale");
                for (int i = 0; i < 3; i++) {
                    sc[i] = s.get(i).getAsFloat();
                }
            }
        }
        return sc;
    }

    /** Спрайт layer0: скан непрозрачных пикселей вдоль диагонали спрайта (левый нижний угол → правый верхний). */
    @Nullable
    private static Shape sprite(JsonObject model) throws IOException {
        if (!model.has("textures") || !model.getAsJsonObject("textures").has("layer0")) {
            return null;
        }
        ResourceLocation tex = new ResourceLocation(
                model.getAsJsonObject("textures").get("layer0").getAsString());
        BufferedImage img;
        try (InputStream in = WeaponShape.class.getResourceAsStream(
                "/assets/" + tex.m_135827_() + "/textures/" + tex.m_135815_() + ".png")) {
            if (in == null) {
                return null;
            }
            img = ImageIO.read(in);
        }
        if (img == null) {
            return null;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // Model units per pixel, since the sprite always spans 16 units: a 16-pixel-wide sprite
        // gives 1 and a 32-pixel one gives 0.5.
        float px = 16f / w;

        // Пиксели в координатах модели (v вверх), повёрнутые на 45°: вдоль и поперёк диагонали.
        List<float[]> pts = new ArrayList<>(); // {вдоль, поперёк}
        float aMin = Float.MAX_VALUE, aMax = -Float.MAX_VALUE;
        for (int py = 0; py < h; py++) {
            for (int pxx = 0; pxx < w; pxx++) {
                if (((img.getRGB(pxx, py) >>> 24) & 0xFF) < 16) {
                    continue;
                }
                float u = (pxx + .5f) * px;
                float v = (h - py - .5f) * px;
                // Example for a 16×16 sprite: the bottom-left pixel (0,15) maps to u=v=0.5 and
                // along≈0.71, while the top-right pixel (15,0) maps to u=v=15.5 and along≈21.92.
                float along = (u + v) * 0.70710678f;
                float across = (u - v) * 0.70710678f;
                pts.add(new float[]{along, across});
                aMin = Math.min(aMin, along);
                aMax = Math.max(aMax, along);
            }
        }
        // Pixels with alpha below 16 were skipped above. This rejects sprites with fewer than four
        // opaque pixels or a diagonal extent under two units.
        if (pts.size() < 4 || aMax - aMin < 2f) {
            return null;
        }
        // Slices are one unit long. The +1 keeps index (int)(along-aMin) in bounds when the range
        // is a whole number, where (int) and ceil agree.
        int slices = (int) Math.ceil(aMax - aMin) + 1;
        float[] lo = new float[slices];
        float[] hi = new float[slices];
        Arrays.fill(lo, Float.MAX_VALUE);
        Arrays.fill(hi, -Float.MAX_VALUE);
        for (float[] p : pts) {
            int s = (int) (p[0] - aMin);
            lo[s] = Math.min(lo[s], p[1]);
            hi[s] = Math.max(hi[s], p[1]);
        }
        float[] width = new float[slices];
        for (int i = 0; i < slices; i++) {
            // Slices without pixels keep lo above hi and get width 0. Otherwise px·0.7071 is added
            // so a single-pixel slice still has a positive width.
            width[i] = hi[i] >= lo[i] ? hi[i] - lo[i] + px * 0.7071f : 0f;
        }
        // Гарда — самый широкий срез в первых 40% длины.
        int guard = 0;
        // The strict comparison keeps the earliest of equally wide slices, and guard stays 0 when
        // nothing beats slice 0.
        for (int i = 0; i < slices * 0.4f; i++) {
            if (width[i] > width[guard]) {
                guard = i;
            }
        }
        // Ширина лезвия — медиана непустых срезов от 40% длины до кончика.
        List<Float> blade = new ArrayList<>();
        for (int i = (int) (slices * 0.4f); i < slices; i++) {
            if (width[i] > 0f) {
                blade.add(width[i]);
            }
        }
        if (blade.isEmpty()) {
            return null;
        }
        blade.sort(Float::compare);
        // This is the upper median: with four widths it takes the third smallest.
        float bladeW = blade.get(blade.size() / 2);
        float[] sc = handScale(model);
        float grip = aMin + 2f; // точка хвата — в 2 px от края спрайта
        // Length runs from the grip to the farthest pixel. In the example above with the default
        // scale, (21.92 − 2.71) × 0.85 / 16 ≈ 1.02 blocks.
        float len = (aMax - grip) * sc[1] / 16f;
        // The blade start is the slice after the guard, measured from the grip as a fraction of
        // the grip-to-tip distance and clamped to 0..0.9. A guard at slice 5 gives (5 + 1 − 2) /
        // 19.21 ≈ 0.21.
        float from = Math.max(0f, Math.min(0.9f, (aMin + guard + 1f - grip) / Math.max(1f, aMax - grip)));
        // Thickness is always one model unit before scaling.
        return new Shape(len, 0.5f * bladeW * sc[0] / 16f, 0.5f * sc[2] / 16f, from);
    }

    /** Модель из кубов: лезвие вдоль Y от точки хвата y=8, ширина — по Z, толщина — по X. */
    @Nullable
    private static Shape solid(JsonObject base) {
        if (!base.has("elements")) {
            return null;
        }
        float[] sc = handScale(base);
        float grip = 8f;
        float top = -Float.MAX_VALUE;
        List<float[]> els = new ArrayList<>(); // {x0,y0,z0,x1,y1,z1}
        for (JsonElement e : base.getAsJsonArray("elements")) {
            JsonObject el = e.getAsJsonObject();
            JsonArray f = el.getAsJsonArray("from");
            JsonArray t = el.getAsJsonArray("to");
            float[] b = {f.get(0).getAsFloat(), f.get(1).getAsFloat(), f.get(2).getAsFloat(),
                    t.get(0).getAsFloat(), t.get(1).getAsFloat(), t.get(2).getAsFloat()};
            els.add(b);
            top = Math.max(top, b[4]);
        }
        // At least one unit of model must rise above height 8, otherwise there is no shape.
        if (top <= grip + 1f) {
            return null;
        }
        // Each one-unit slice is sampled at its centre, grip + k + 0.5, and takes the union of x
        // and z extents of every element whose inclusive y range contains that point. Slices no
        // element reaches get 0.
        int n = (int) Math.ceil(top - grip);
        float[] zw = new float[n];
        float[] xw = new float[n];
        for (int k = 0; k < n; k++) {
            float y = grip + k + 0.5f;
            float z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE, x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
            for (float[] b : els) {
                if (y < b[1] || y > b[4]) {
                    continue;
                }
                z0 = Math.min(z0, b[2]);
                z1 = Math.max(z1, b[5]);
                x0 = Math.min(x0, b[0]);
                x1 = Math.max(x1, b[3]);
            }
            zw[k] = z1 >= z0 ? z1 - z0 : 0f;
            xw[k] = x1 >= x0 ? x1 - x0 : 0f;
        }
        // Гарда — самый широкий срез в нижней трети, заметно шире медианы; её исключаем из ширины лезвия.
        float med = median(zw, n / 3, n);
        int guard = -1;
        for (int k = 0; k < n / 3; k++) {
            // A candidate must exceed 1.4 × med (for example more than 2.8 when med is 2), and >=
            // lets the later of equally wide candidates win.
            if (zw[k] > med * 1.4f && (guard < 0 || zw[k] >= zw[guard])) {
                guard = k;
            }
        }
        int from = guard < 0 ? 0 : guard + 1;
        float halfW = 0.5f * median(zw, from, n) * sc[2] / 16f;
        // Thickness is at least 0.5 model units before scaling.
        float halfT = Math.max(0.5f, 0.5f * median(xw, from, n)) * sc[0] / 16f;
        // Example: top 24 gives n = 16. A guard at k = 2 gives from = 3, a blade start of 3/16 ≈
        // 0.19 and, at the default scale, a length of 0.85 blocks.
        return new Shape(n * sc[1] / 16f, halfW, halfT, Math.min(0.9f, (float) from / n));
    }

    /**
     * Takes the upper median of the positive values in a[from..to), with the bounds clamped to the
     * array. It returns 1 when there are none, so an unmeasurable width still counts as one unit.
     */
    private static float median(float[] a, int from, int to) {
        List<Float> v = new ArrayList<>();
        for (int i = Math.max(0, from); i < Math.min(a.length, to); i++) {
            if (a[i] > 0f) {
                v.add(a[i]);
            }
        }
        if (v.isEmpty()) {
            return 1f;
        }
        v.sort(Float::compare);
        return v.get(v.size() / 2);
    }
}
