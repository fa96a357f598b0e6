package com.alvidor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alvidor.AlviDor;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Выравнивание положения плаща на теле по ключу расы.
 *
 * Фиты хранятся в {@code config/alvidor-cloaks.json}; записи из файла имеют приоритет,
 * недостающие ключи заполняются дефолтами (человекоподобные, CANNIBAL, раса улья и скелеты).
 * Раса без записи получает фит DEFAULT (см. {@link #of(String)}) или его копию под своим
 * ключом (см. {@link #own(String)}).
 */
public final class CloakFit {

    private CloakFit() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("alvidor-cloaks.json");

    /** Ключ общего фита по умолчанию (также для {@code null}-расы). */
    public static final String DEFAULT_KEY = "DEFAULT";

    /**
     * Положение плаща на игроке.
     *   x, y, z — смещение плаща
     *   pitch   — наклон плаща, градусы
     *   scale   — множитель размера
     */
    public static final class Fit {
        public double x     = 0.0;
        public double y     = 0.0;
        public double z     = 0.19;
        public double pitch = 6.0;
        public double scale = 1.0;

        public Fit() {}
        public Fit(double x, double y, double z, double pitch, double scale) {
            this.x = x; this.y = y; this.z = z; this.pitch = pitch; this.scale = scale;
        }
        public Fit copy() { return new Fit(x, y, z, pitch, scale); }

        @Override public String toString() {
            return String.format(Locale.ROOT, "x=%.3f y=%.3f z=%.3f pitch=%.1f scale=%.2f",
                    x, y, z, pitch, scale);
        }
    }

    /** Фиты по ключу расы, в порядке добавления. */
    private static final Map<String, Fit> FITS = new LinkedHashMap<>();
    private static boolean loaded = false;

    /**
     * Returns the stored Fit itself. For a race with no entry this is the shared DEFAULT, so
     * editing it changes the fit for every race without its own entry.
     */
    public static synchronized Fit of(String raceKey) {
        if (!loaded) load();
        Fit f = FITS.get(raceKey == null ? DEFAULT_KEY : raceKey);
        return f != null ? f : FITS.computeIfAbsent(DEFAULT_KEY, k -> new Fit());
    }

    /**
     * Возвращает фит по ключу или, если такого нет, сразу СОЗДАЁТ его как копию
     * DEFAULT-а.
     */
    public static synchronized Fit own(String raceKey) {
        if (!loaded) load();
        String key = raceKey == null ? DEFAULT_KEY : raceKey;
        // Unlike of, this stores a separate copy under the race key, so editing it leaves DEFAULT
        // unchanged.
        return FITS.computeIfAbsent(key, k -> of(DEFAULT_KEY).copy());
    }

    public static synchronized Map<String, Fit> all() {
        if (!loaded) load();
        // The map is a new copy, but the Fit objects inside are the stored ones.
        return new LinkedHashMap<>(FITS);
    }

    /** Заполняем дефолтами только тех, кого в файле НЕТ. */
    private static void seedDefaults() {
        Fit human    = new Fit( 0.00, 0.00, 0.24, 6.0, 1.00);
        // раса улья и скелеты: ниже по y и дальше по z
        Fit hive     = new Fit( 0.00, -0.20, 0.29, 6.0, 1.00);
        Fit cannibal = new Fit( 0.00, 0.10, 0.24, 6.0, 1.00);

        for (String r : new String[]{ "HUMAN", "SHEK_MALE", "SHEK_FEMALE", "CANNIBAL_SKAV", "FISHMAN" }) {
            // Each race gets its own copy so that no two keys share one mutable Fit.
            FITS.putIfAbsent(r, human.copy());
        }
        FITS.putIfAbsent("CANNIBAL", cannibal.copy());
        for (String r : new String[]{ "SKELETON", "SKELETON_MK2", "SOLDIER", "SCREAMER",
                "HIVE", "HIVE_WARRIOR", "HIVE_PRINCE", "DEADHIVE", "SOUTHERN_HIVE" }) {
            FITS.putIfAbsent(r, hive.copy());
        }
        // DEFAULT is always present after a load, so of() never needs its own fallback Fit.
        FITS.putIfAbsent(DEFAULT_KEY, human.copy());   // generic — заведомо есть
    }

    /** Перечитать с диска. */
    public static synchronized void load() {
        // Set before reading, so a missing or broken file is not re-read on every call.
        loaded = true;
        // Clearing first drops in-memory edits that were never saved.
        FITS.clear();
        try {
            if (Files.exists(FILE)) {
                Map<String, Fit> read = GSON.fromJson(Files.readString(FILE),
                        new TypeToken<LinkedHashMap<String, Fit>>() {}.getType());
                // File entries go in first. seedDefaults then fills only the keys the file lacks,
                // so the file wins.
                if (read != null) FITS.putAll(read);
            }
        } catch (Exception e) {
            // An unreadable file leaves only the defaults, and a later save() overwrites the file
            // with them.
            AlviDor.LOGGER.warn("[CloakFit] не читается {}: {}", FILE, e.toString());
        }
        seedDefaults();   // докинуть дефолты без затирания записей из файла
    }

    /** Сохранить текущий in-memory словарик на диск. */
    public static synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // Writes the whole map, seeded defaults included, so after one save the file lists
            // every default race.
            Files.writeString(FILE, GSON.toJson(FITS));
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[CloakFit] не пишется {}: {}", FILE, e.toString());
        }
    }
}
