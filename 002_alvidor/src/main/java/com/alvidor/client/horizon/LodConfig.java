/*
 * Loads the far-horizon settings from lod.json into public static fields that the rest of the
 * horizon code reads directly. load() reads the file once, clamps each value in apply() and falls
 * back to factory values if reading fails. A file stamped with an older settings revision is
 * replaced by factory values that keep its haze range, and the result is written back at once.
 * save() writes through collect() only after load() or defaults() has run. Two helpers format live
 * status lines from the horizon GPU, data, renderer and column classes.
 */
package com.alvidor.client.horizon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvidor.AlviDor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Настройки дальнего горизонта. Хранятся в {@code config/alvidor/lod.json}.
 */
@OnlyIn(Dist.CLIENT)
public final class LodConfig {

    private LodConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static boolean enabled;
    /** Дистанция в БЛОКАХ (512..16384). */
    public static int radiusBlocks;
    public static boolean slopeShading;
    /** Начало и конец дымки в блоках. */
    public static int hazeStart;
    public static int hazeEnd;

    /**
     * Set by load() and defaults(); save() refuses to write until one of them has run, so the
     * all-zero field values never overwrite the file.
     */
    private static boolean loaded;

    /**
     * Версия формы настроек. lod.json с меньшей версией сбрасывается на заводские
     * с сохранением дымки.
     */
    private static final int SETTINGS_REV = 7;

    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve("alvidor");
    }

    private static Path file() {
        return dir().resolve("lod.json");
    }

    /**
     * Field initialisers are the factory values. settingsRev starts at 0, so a file without that
     * field, or any fresh Data, counts as older than SETTINGS_REV; only collect() stamps the
     * current revision.
     */
    private static final class Data {
        boolean enabled = true;
        int radiusBlocks = 12288;
        boolean slopeShading = true;
        int hazeStart = 48;
        int hazeEnd = 2450;
        int settingsRev = 0;
    }

    /** Прочитать файл один раз. */
    public static void load() {
        if (loaded) return;
        // Marked before reading, so a failed or reset read is not retried on the next call.
        loaded = true;

        boolean reset = false;
        Data data = new Data();
        try {
            Path f = file();
            if (Files.exists(f)) {
                Data read = GSON.fromJson(Files.readString(f), Data.class);
                // A null result from Gson, as for an empty file, keeps the factory Data.
                if (read != null) data = read;
                // Example: a file with settingsRev 5, hazeStart 100 and hazeEnd 3000 becomes
                // factory values with haze 100..3000, and reset triggers a save that stamps
                // revision 7.
                if (read != null && read.settingsRev < SETTINGS_REV) {
                    // Старая форма настроек: сбрасываем на заводские, оставив диапазон дымки.
                    AlviDor.LOGGER.warn("[horizon] lod.json из старой сборки - сброшен на заводские (дымка сохранена)");
                    Data fresh = new Data();
                    fresh.hazeStart = read.hazeStart;
                    fresh.hazeEnd = read.hazeEnd;
                    data = fresh;
                    reset = true;
                }
            }
        } catch (Exception e) {
            // Any failure, whether I/O or malformed JSON, gives full factory values; reset stays
            // false, so the unreadable file is left on disk as it is.
            AlviDor.LOGGER.warn("[horizon] lod.json не прочитался ({}), берём заводские", e.getMessage());
            data = new Data();
        }

        apply(data);
        // Saving after apply() writes the clamped values, not the raw ones from the file.
        if (reset) save();
    }

    /** Заводские значения без чтения файла. */
    public static void defaults() {
        // Marks the settings as loaded, so a later load() skips the file and a later save() may
        // overwrite it with these factory values.
        loaded = true;
        apply(new Data());
    }

    public static void save() {
        if (!loaded) return;
        try {
            Files.createDirectories(dir());
            Files.writeString(file(), GSON.toJson(collect()));
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[horizon] lod.json не записался: {}", e.getMessage());
        }
    }

    private static void apply(Data d) {
        enabled = d.enabled;
        // Out-of-range values are pulled to the nearest bound rather than rejected, e.g. 40000
        // becomes 16384.
        radiusBlocks = clamp(d.radiusBlocks, 512, 16384);
        slopeShading = d.slopeShading;
        hazeStart = clamp(d.hazeStart, 0, 4096);
        // hazeStart must be assigned first, because hazeEnd's lower bound is hazeStart + 64.
        // Example: start 4096 and end 100 give end 4160. Since start is at most 4096, this bound
        // never exceeds 16384.
        hazeEnd = clamp(d.hazeEnd, hazeStart + 64, 16384);
    }

    private static Data collect() {
        Data d = new Data();
        // Stamping the current revision stops the next load() from treating the saved file as old.
        d.settingsRev = SETTINGS_REV;
        d.enabled = enabled;
        d.radiusBlocks = radiusBlocks;
        d.slopeShading = slopeShading;
        d.hazeStart = hazeStart;
        d.hazeEnd = hazeEnd;
        return d;
    }

    /** Строки состояния горизонта. */
    public static String[] liveStatus() {
        // Ensures the settings are read even if this status call comes first.
        load();
        return new String[] {
                "материк: " + HorizonData.status(),
                "участков в кадре: " + HorizonRenderer.lastCount()
                        + ", нарисовано " + HorizonRenderer.lastCalls(),
                String.format("сеток на видеокарте: %d (%.1f МБ), строится %d",
                        HorizonGpu.loaded(), HorizonGpu.bytes() / 1048576.0, HorizonGpu.queued()),
        };
    }

    /** Состояние памяти горизонта одной строкой. */
    public static String memoryStatus() {
        // Locale.ROOT keeps a dot as the decimal separator, unlike the default-locale format in
        // liveStatus(). Dividing by 1048576 turns bytes into megabytes.
        return String.format(Locale.ROOT,
                "даль: сеток %d (%.0f МБ видео), строится %d, чанков у шва %d",
                HorizonGpu.loaded(), HorizonGpu.bytes() / 1048576.0,
                HorizonGpu.queued(), HorizonColumns.known());
    }

    private static int clamp(int v, int min, int max) {
        // Expects min <= max; otherwise every value below min returns min.
        return v < min ? min : v > max ? max : v;
    }
}
