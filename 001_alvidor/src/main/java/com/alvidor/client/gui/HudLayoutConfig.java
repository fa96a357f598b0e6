package com.alvidor.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvidor.AlviDor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Persistent HUD element offsets: a per-id {@code [dx,dy]} map saved to
 * {@code config/alvidor-hud-layout.json}. Each HUD call site reads its offset via
 * {@link #offset} and shifts its base position.
 */
public final class HudLayoutConfig {
    private HudLayoutConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("alvidor-hud-layout.json");

    private static Map<String, double[]> offsets = new LinkedHashMap<>();
    private static boolean loaded = false;

    private static void ensureLoaded() {
        if (!loaded) load();
    }

    public static void load() {
        // Marked loaded before reading, so a failed or missing read is not retried. It leaves an
        // empty map in memory.
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                Map<String, double[]> d = GSON.fromJson(Files.readString(FILE),
                        new TypeToken<LinkedHashMap<String, double[]>>() {}.getType());
                // Gson gives null for an empty file, which is treated as no offsets.
                offsets = d != null ? d : new LinkedHashMap<>();
            } else {
                offsets = new LinkedHashMap<>();
            }
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[AlviDor] HUD layout load failed: {}", e.getMessage());
            offsets = new LinkedHashMap<>();
        }
    }

    public static void save() {
        // Does nothing until something has loaded, so a file that was never read is not
        // overwritten by an empty map.
        if (!loaded) return;
        try {
            Files.writeString(FILE, GSON.toJson(offsets));
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[AlviDor] HUD layout save failed: {}", e.getMessage());
        }
    }

    /** The {@code [dx,dy]} offset for {@code id}; {@code [0,0]} if never moved. */
    public static double[] offset(String id) {
        ensureLoaded();
        double[] v = offsets.get(id);
        // Returns a copy, so callers cannot change the stored array.
        return v != null ? new double[]{v[0], v[1]} : new double[]{0, 0};
    }

    /** Sets an offset; only (0,0) is dropped — any nonzero offset INCLUDING negatives persists. */
    public static void set(String id, double dx, double dy) {
        ensureLoaded();
        // An offset of exactly zero removes the entry. offset() then returns [0,0] for it anyway.
        if (dx == 0 && dy == 0) offsets.remove(id);
        else offsets.put(id, new double[]{dx, dy});
    }

    public static void resetAll() {
        ensureLoaded();
        offsets.clear();
    }

    /** Copy of all current offsets. */
    public static Map<String, double[]> snapshot() {
        ensureLoaded();
        Map<String, double[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : offsets.entrySet())
            out.put(e.getKey(), new double[]{e.getValue()[0], e.getValue()[1]});
        return out;
    }

    /** Replaces all offsets with copies from the given snapshot. */
    public static void restore(Map<String, double[]> snapshot) {
        // Copies each array, so later edits to the snapshot do not reach the live offsets.
        offsets = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : snapshot.entrySet())
            offsets.put(e.getKey(), new double[]{e.getValue()[0], e.getValue()[1]});
    }
}
