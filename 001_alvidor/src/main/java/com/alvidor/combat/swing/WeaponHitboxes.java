package com.alvidor.combat.swing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Хитбоксы оружия по иду предмета.
 *
 * Два слоя: заданные коробки по идам и фоллбек для всего остального.
 * Хранятся в {@code alvidor_weapon_hitboxes.json}: файл перечитывается при
 * изменении, а фоллбек для нового оружия дописывается в карту и сохраняется.
 */
public final class WeaponHitboxes {

    private WeaponHitboxes() {}

    /** Дефолтная полуширина/плотность коробки, если для оружия не задано своей. */
    public static final double DEFAULT_THICKNESS = 0.28D;

    /** Пределы полуширины и плотности. */
    private static final float MIN_HALF = 0.02F;
    private static final float MAX_HALF = 1.5F;

    /**
     * Коробка оружия.
     *
     * {@code along} — где по ленте сидит рамка (0 = у перекрестья, 1 = остриё);
     * {@code length} — длина рамки в долях ленты; {@code width}/{@code thick} —
     * полуширина и плотность.
     */
    public static final class Box {
        public float along = 0.5F;
        public float length = 1.0F;
        public float width = (float) DEFAULT_THICKNESS;
        public float thick = (float) DEFAULT_THICKNESS;

        /**
         * Gson builds boxes through this constructor, so fields missing from the JSON keep the
         * defaults above (0.5, 1.0, 0.28, 0.28).
         */
        public Box() {}

        public Box(float along, float length, float width, float thick) {
            this.along = along;
            this.length = length;
            this.width = width;
            this.thick = thick;
        }

        /** Независимая копия коробки. */
        public Box copy() {
            return new Box(along, length, width, thick);
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Карта id → коробка. Стартует с {@link #defaults}, затем заменяется содержимым файла. */
    private static Map<String, Box> byItem = defaults();
    /**
     * -1 never equals a real modification time, so the first call always reads the file.
     */
    private static long lastMod = -1L;
    private static boolean dirty;

    /**
     * Встроенные коробки под геометрию клинков. Если файла нет, эта карта
     * записывается в него заново.
     */
    private static Map<String, Box> defaults() {
        Map<String, Box> m = new LinkedHashMap<>();
        m.put("alvidor:saber",          new Box(0.60F, 0.85F, 0.22F, 0.16F));
        m.put("alvidor:cleaver",        new Box(0.65F, 0.70F, 0.32F, 0.22F));
        m.put("alvidor:club",           new Box(0.75F, 0.55F, 0.30F, 0.30F));
        m.put("alvidor:heavy_jitte",    new Box(0.70F, 0.70F, 0.26F, 0.26F));
        m.put("alvidor:plank",          new Box(0.55F, 1.00F, 0.45F, 0.30F));
        return m;
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("alvidor_weapon_hitboxes.json");
    }

    /**
     * Коробка предмета по иду. Если для ида коробки нет, берётся фоллбек и
     * записывается в карту, чтобы уйти в файл.
     *
     * Пустой стек (без ида) получает фоллбек, в карту он не пишется.
     */
    public static Box get(ItemStack stack) {
        reloadIfChanged();
        String id = idOf(stack);
        if (id == null) return fallback();
        Box b = byItem.get(id);
        if (b == null) {
            b = fallback();
            // Запоминаем тот же объект, что возвращаем, и помечаем карту к сохранению.
            byItem.put(id, b);
            dirty = true;
        }
        // The returned box is the map's own instance. Changes made to it stay in the map and are
        // written on the next save.
        return b;
    }

    /** Фоллбек: рамка на всю ленту с дефолтной шириной и плотностью. */
    private static Box fallback() {
        return new Box(0.5F, 1.0F, (float) DEFAULT_THICKNESS, (float) DEFAULT_THICKNESS);
    }

    public static String idOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? null : id.toString();
    }

    /** Полуширина, зажатая в пределы. */
    public static double halfWidth(ItemStack stack) {
        return clamp(get(stack).width);
    }

    /** Плотность (полуширина по нормали), зажатая в пределы. */
    public static double halfThick(ItemStack stack) {
        return clamp(get(stack).thick);
    }

    private static double clamp(float v) {
        // Clamps to [0.02, 1.5]; for example, a width of 2.0 gives 1.5. The stored value is left
        // unchanged.
        return Math.max(MIN_HALF, Math.min(MAX_HALF, v));
    }

    /**
     * Участок ленты, который покрывает рамка: {@code [lo, hi]} в долях ленты [0,1]
     * (0 у перекрестья, 1 остриё). Фоллбек-коробка покрывает всю ленту.
     */
    public static float[] segmentRange(ItemStack stack) {
        Box b = get(stack);
        // Length is first held to [0.02, 1]. Saber: along 0.60 and length 0.85 give half 0.425 and
        // the range [0.175, 1.0], with the upper end cut at the tip.
        float half = Math.max(MIN_HALF, Math.min(1.0F, b.length)) * 0.5F;
        float c = Math.max(0.0F, Math.min(1.0F, b.along));
        return new float[] { Math.max(0.0F, c - half), Math.min(1.0F, c + half) };
    }

    // ── Файл ─────────────────────────────────────────────────────────────────

    private static void reloadIfChanged() {
        try {
            Path f = file();
            // A missing file is recreated from the current in-memory map, including any ids added
            // since start.
            if (!Files.exists(f)) { save(); return; }
            long m = Files.getLastModifiedTime(f).toMillis();
            if (m == lastMod) return;
            // This is recorded before parsing, so a file that fails to parse is not read again
            // until it changes.
            lastMod = m;
            try (Reader r = Files.newBufferedReader(f)) {
                Type type = new TypeToken<LinkedHashMap<String, Box>>() {}.getType();
                // A successful load replaces the map whole, so ids added by get() but not yet
                // saved are dropped from memory.
                Map<String, Box> loaded = GSON.fromJson(r, type);
                // Пустой или битый файл не сносит текущую карту.
                if (loaded != null && !loaded.isEmpty()) byItem = loaded;
            }
        } catch (Exception ignored) {}
    }

    public static void save() {
        try {
            Path f = file();
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f)) {
                GSON.toJson(byItem, w);
            }
            // Taking the new modification time stops the next reloadIfChanged from reading back
            // this same write.
            lastMod = Files.getLastModifiedTime(f).toMillis();
            dirty = false;
        } catch (Exception ignored) {}
    }

    public static void saveIfDirty() {
        // If a save fails, dirty stays set and the write is tried again on the next call.
        if (dirty) save();
    }
}
