package com.alvidor.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.factions.FactionId;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Имена из {@code /data/alvidor/names/factions.json} — по фракции и роду
 * ("m"/"f"); "u" — общие для обоих. Пулы собираются как m+u / f+u (ключи
 * могут отсутствовать). {@link #roll} ставит имя и запоминает префикс,
 * {@link #onFaction} переименовывает при смене фракции.
 */
public final class KenshiNames {

    /**
     * Null until pools() first runs, then never replaced, even when reading failed and the map is
     * empty. Row 0 holds male names and row 1 female.
     */
    private static Map<FactionId, String[][]> factionPools; // [row0=m, row1=f] на фракцию

    private KenshiNames() {
    }

    /** Имя для фракции/рода; null — фракции нет в каталоге или пул пуст. */
    public @Nullable
    static String ofFaction(FactionId f, Gender g, RandomSource rng) {
        String[][] p = pools().get(f);
        if (p == null) return null;
        // Any gender other than FEMALE reads the male row.
        String[] l = p[g == Gender.FEMALE ? 1 : 0];
        // An empty row returns null instead of drawing an index from a zero bound.
        return l.length == 0 ? null : l[rng.m_188503_(l.length)];
    }

    /**
     * Даёт мобу случайное имя: {@code prefix}+имя, null — без префикса.
     * Префикс запоминается в {@code autoNamePrefix} — на случай смены фракции ({@link #onFaction}).
     */
    public static void roll(KenshiMobBase mob, @Nullable String prefix, RandomSource rng) {
        mob.m_6593_(Component.m_237113_(
                (prefix == null ? "" : prefix) + mob.randomName(rng)));
        mob.autoNamePrefix = prefix == null ? "" : prefix;
    }

    /**
     * Сменил фракцию: авто-именованный моб на первом тике (f_19797_==0) получает новое имя
     * с прежним префиксом. Только на сервере и только при реальной смене фракции.
     */
    static void onFaction(KenshiMobBase mob, FactionId was) {
        if (mob.autoNamePrefix == null) return;                 // имя не авто — не наше
        if (mob.f_19797_ != 0) return;                          // не первый тик
        if (mob.getFactionId() == was) return;
        if (mob.m_9236_().m_5776_()) return;  // клиент — имя несёт сервер
        // Reuses the stored prefix; roll() writes the same prefix back.
        roll(mob, mob.autoNamePrefix, mob.m_217043_());
    }

    /**
     * Synchronized so that concurrent first calls read the file only once. Whatever map results is
     * cached, so a failed read is not retried.
     */
    private static synchronized Map<FactionId, String[][]> pools() {
        if (factionPools != null) return factionPools;
        Map<FactionId, String[][]> out = new EnumMap<>(FactionId.class);
        // A missing resource gives a null stream, which makes the reader constructor throw; the
        // catch below then leaves the map with only the entries added so far.
        try (InputStream in = KenshiNames.class.getResourceAsStream("/data/alvidor/names/factions.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Каждая фракция собирает своё: m = m∪u, f = f∪u. Пустой пул → ofFaction вернёт null.
            // Неизвестные ключи фракций пропускаются.
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                FactionId f;
                // Keys must match a FactionId constant name exactly, including case.
                try { f = FactionId.valueOf(e.getKey()); } catch (IllegalArgumentException x) { continue; }
                JsonObject o = e.getValue().getAsJsonObject();
                List<String> m = list(o, "m");
                List<String> fe = list(o, "f");
                List<String> u = list(o, "u");
                // Duplicates are kept, so a name listed in both m and u is drawn twice as often.
                // For example, m=["A"] and u=["A","B"] give the pool ["A","A","B"].
                m.addAll(u);
                fe.addAll(u);
                out.put(f, new String[][]{m.toArray(String[]::new), fe.toArray(String[]::new)});
            }
        } catch (Exception x) {
            // A bad entry stops the loop part way through. Factions already put stay in the map,
            // and that partial map is cached.
            AlviDor.LOGGER.error("[names] names/factions.json не прочитан: {}", x.toString());
        }
        return factionPools = out;
    }

    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        // A value that is not an array, or an element that is not a string, throws here and aborts
        // the whole load in pools().
        if (o.has(key)) for (JsonElement v : o.getAsJsonArray(key)) out.add(v.getAsString());
        return out;
    }

    // ── СКЕЛЕТЫ ──────────────────────────────────────────────────────────────
    // Угловатые согласные-столкновения. Односложные + 2-слога с рваным стыком.
    private static final String[] SKELETON_NAMES = {
            "Varr", "Krell", "Stob", "Durn", "Hex", "Neel", "Brun", "Grif",
            "Tark", "Shard", "Rust", "Grit", "Null", "Dusk", "Blunt", "Scorn",
            "Flux", "Bane", "Edge", "Wrath"
    };

    // ── ШЕКИ ────────────────────────────────────────────────────────────────
    // Мужские и женские раздельно; часть имён есть в обоих списках.
    private static final String[] SHEK_NAMES_MALE = {
            "Agnu", "Burn", "Garn", "Ko-Ro", "Argon", "Moll", "Seto",
            "Tinfist", "Esata", "Okran", "Bura", "Dagra", "Koth", "Ner",
            "Rugga", "Vang", "Doran", "Shiv", "Borsh", "Krall",
    };
    private static final String[] SHEK_NAMES_FEMALE = {
            "Seto", "Esata", "Moll", "Vok", "Kana", "Dara", "Greva",
            "Shana", "Rina", "Tova", "Kema", "Lurna", "Arva", "Drena",
            "Vira", "Brega", "Slova", "Torva", "Kriva", "Merna",
    };

    /** Мужское имя шека — RandomSource-overload. */
    public static String randomShekMale(RandomSource rng) {
        // The name arrays are fixed and non-empty, so every index drawn from [0, length) is valid.
        return SHEK_NAMES_MALE[rng.m_188503_(SHEK_NAMES_MALE.length)];
    }
    /** Женское имя шека — RandomSource-overload. */
    public static String randomShekFemale(RandomSource rng) {
        return SHEK_NAMES_FEMALE[rng.m_188503_(SHEK_NAMES_FEMALE.length)];
    }
    /** Скелет — RandomSource-overload. */
    public static String randomSk(RandomSource rng) {
        return SKELETON_NAMES[rng.m_188503_(SKELETON_NAMES.length)];
    }
    /** Скелет — Random-overload. */
    public static String randomSk(Random rng) {
        return SKELETON_NAMES[rng.nextInt(SKELETON_NAMES.length)];
    }

    // ── УЛЬИ ────────────────────────────────────────────────────────────────
    private static final String[] HIVE_NAMES = {
            "Vok", "Kesh", "Thrun", "Zix", "Wex", "Oss", "Brel", "Frin",
            "Olm", "Drev", "Ponk", "Snek", "Kriv", "Agnu", "Lunk", "Shek",
            "Tenk", "Wend", "Er'nid", "Nid",
    };

    /** Улей — RandomSource-overload. */
    public static String randomHive(RandomSource rng) {
        return HIVE_NAMES[rng.m_188503_(HIVE_NAMES.length)];
    }
    /** Улей — Random-overload. */
    public static String randomHive(Random rng) {
        return HIVE_NAMES[rng.nextInt(HIVE_NAMES.length)];
    }

    // ── ЛЮДИ ────────────────────────────────────────────────────────────────
    // Кенши-стиль mix-of-eastern: short + memorable, 1-2 syllables.
    private static final String[] HUMAN_NAMES = {
            "Shaku", "Tako", "Skinner", "Jinsei", "Masaru", "Stin", "Bark", "Benjie",
            "Senshi", "Spike", "Jurgen", "Lars", "Khalid", "Zepp", "Jin", "Finn",
            "Logan", "Jared", "Harp", "Gardner", "Terran", "Jaffar", "Eon", "Max",
            "Feck", "Nines", "Kole", "Horace", "Takao", "Hiroto",
    };

    // Женские — короткие общеизвестные имена.
    private static final String[] HUMAN_NAMES_FEMALE = {
            "Ruka", "Mira", "Sana", "Kana", "Yui", "Rin", "Aster", "Nia",
            "Vess", "Tara", "Kiba", "Rei", "Suri", "Hana", "Mei", "Zola",
            "Petra", "Isa", "Onna", "Seto",
    };

    /** Человек — RandomSource-overload. */
    public static String randomHuman(RandomSource rng) {
        return HUMAN_NAMES[rng.m_188503_(HUMAN_NAMES.length)];
    }

    /** Женское имя человека — RandomSource-overload. */
    public static String randomHumanFemale(RandomSource rng) {
        return HUMAN_NAMES_FEMALE[rng.m_188503_(HUMAN_NAMES_FEMALE.length)];
    }

    /** Женское имя человека — Random-overload. */
    public static String randomHumanFemale(Random rng) {
        return HUMAN_NAMES_FEMALE[rng.nextInt(HUMAN_NAMES_FEMALE.length)];
    }

    /** Shek male — Random-overload. */
    public static String randomShekMale(Random rng) {
        return SHEK_NAMES_MALE[rng.nextInt(SHEK_NAMES_MALE.length)];
    }
    /** Shek female — Random-overload. */
    public static String randomShekFemale(Random rng) {
        return SHEK_NAMES_FEMALE[rng.nextInt(SHEK_NAMES_FEMALE.length)];
    }
    /** Human — Random-overload. */
    public static String randomHuman(Random rng) {
        return HUMAN_NAMES[rng.nextInt(HUMAN_NAMES.length)];
    }
}
