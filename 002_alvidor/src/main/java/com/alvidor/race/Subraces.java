/*
 * Loads the subrace table once, during class initialisation, from a classpath JSON file read by
 * Gson into a map keyed by subrace id in file order. A missing or unparsable file is logged and
 * rethrown, so the class cannot initialise and none of its methods can be used. ofProfile bridges
 * RaceProfile ids to table ids through the PROFILE map. get, all, of and playable look entries up
 * by table id or by group.
 */
package com.alvidor.race;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Реестр подрас — загружается из {@code data/alvidor/kenshi_races.json}.
 * Мост {@link RaceProfile#id} → запись таблицы (см. {@link #PROFILE}).
 */
public final class Subraces {

    private Subraces() { }

    /**
     * LinkedHashMap keeps the JSON file order, and all, of and playable return entries in that
     * order.
     */
    private static final Map<String, Subrace> BY_ID = new LinkedHashMap<>();

    static {
        try (InputStream in = Subraces.class
                .getResourceAsStream("/data/alvidor/kenshi_races.json")) {
            // getResourceAsStream returns null when the file is absent, so that case is turned
            // into an exception here.
            if (in == null) throw new IllegalStateException("нет data/alvidor/kenshi_races.json");
            Subrace[] all = new com.google.gson.Gson()
                    .fromJson(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8),
                            Subrace[].class);
            // A duplicate id replaces the earlier entry's value but keeps the first entry's
            // position in the map order.
            for (Subrace s : all) BY_ID.put(s.id, s);
        } catch (Exception e) {
            com.alvidor.AlviDor.LOGGER.error("[race] таблица подрас не загрузилась: {}", e.toString());
            // Throwing from the static initializer makes the class fail to initialise; later uses
            // then fail with NoClassDefFoundError.
            throw new IllegalStateException(e);
        }
    }

    /** RaceProfile.id → id записи в таблице. Формы без записи сюда не входят →
     *  {@link #ofProfile} вернёт null. */
    private static final Map<String, String> PROFILE = Map.ofEntries(
            Map.entry("skeleton", "skeleton"),   Map.entry("skeleton_mk2", "skeleton_p4mkii"),
            Map.entry("soldier", "soldierbot"),  Map.entry("screamer", "screamer_mki"),
            Map.entry("hive", "hive_worker_drone"), Map.entry("hive_warrior", "hive_soldier_drone"),
            Map.entry("hive_prince", "hive_prince"),
            Map.entry("southern_hive", "hive_worker_drone_south_hive"),
            Map.entry("southern_hive_warrior", "hive_soldier_drone_south_hive"),
            Map.entry("southern_hive_prince", "hive_prince_south_hive"),
            Map.entry("shek_male", "shek"),      Map.entry("shek_female", "shek"),
            Map.entry("shek_bandit", "shek"),
            Map.entry("human", "greenlander"),
            Map.entry("cannibal", "cannibal"),   Map.entry("cannibal_skav", "cannibal_skav"),
            Map.entry("fishman", "fishman"),     Map.entry("deadhive", "deadhive_worker"));

    /** Подраса по id РАСЫ-формы (не sid). Прочие формы с префиксом
     *  {@code deadhive} мапятся на deadhive_worker. null = форма без подрасы. */
    public static Subrace ofProfile(String profileId) {
        String id = PROFILE.get(profileId);
        // Deadhive forms without their own mapping, e.g. "deadhive_soldier", fall back to
        // deadhive_worker; plain "deadhive" is already mapped.
        if (id == null && profileId.startsWith("deadhive")) id = "deadhive_worker";
        // Also yields null when the mapped id exists in PROFILE but not in the loaded table.
        return id == null ? null : BY_ID.get(id);
    }

    public static Subrace get(String id) {
        Subrace s = BY_ID.get(id);
        // Unlike ofProfile, an unknown id throws here instead of returning null.
        if (s == null) throw new IllegalArgumentException("неизвестная подраса: " + id);
        return s;
    }

    /**
     * Returns a copy, so changes by the caller do not reach the registry.
     */
    public static List<Subrace> all() { return new ArrayList<>(BY_ID.values()); }

    public static List<Subrace> of(RaceGroup g) {
        List<Subrace> out = new ArrayList<>();
        // group() is resolved per entry, so one entry with an unknown group string makes this
        // throw for any g.
        for (Subrace s : BY_ID.values()) if (s.group().equals(g)) out.add(s);
        return out;
    }

    /** Только playable-подрасы группы. */
    public static List<Subrace> playable(RaceGroup g) {
        List<Subrace> out = new ArrayList<>();
        // Filters the result of of(g), keeping file order.
        for (Subrace s : of(g)) if (s.playable) out.add(s);
        return out;
    }
}
