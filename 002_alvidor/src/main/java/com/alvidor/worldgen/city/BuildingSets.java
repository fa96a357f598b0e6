/*
 * Holds a fixed, read-only catalogue of building sets, each tying an id to a shell, a role and
 * three size numbers. Everything is static data built once at class load, with no methods that
 * look up or change it, so any search by id, shell or role must scan ALL. Each id is "kc_" plus
 * the shell, an underscore and the role.
 */
package com.alvidor.worldgen.city;

import java.util.List;

/**
 * Каталог наборов зданий: id, оболочка (shell), роль и габариты W, L, H.
 */
public final class BuildingSets {

    /**
     * The private constructor keeps this holder of static data from being instantiated.
     */
    private BuildingSets() {
    }

    /**
     * Being a record, two Set values are equal only when all six components match. In every shell,
     * w and l are the same across roles, while h can change with the role.
     */
    public record Set(String id, String shell, String role, int w, int l, int h) {
    }

    /**
     * List.of gives an unmodifiable list in declaration order, grouped by shell, with 53 entries;
     * adding a null entry would throw at class load. Not every shell has all six roles: swamp_a
     * and swamp_b have house, works, store and shop, and swamp_c has only house, works and store,
     * so a shell-and-role search can come back empty. Example: kc_dome_bar has shell "dome", role
     * "bar" and sizes 43, 50, 27, while the other dome roles have h 30.
     */
    public static final List<Set> ALL = List.of(
            // ═══ Барак ═══
            new Set("kc_barak_house",  "barak", "house",   46, 28, 18),
            new Set("kc_barak_bar",    "barak", "bar",     46, 28, 18),
            new Set("kc_barak_shop",   "barak", "shop",    46, 28, 18),
            new Set("kc_barak_store",  "barak", "store",   46, 28, 18),
            new Set("kc_barak_works",  "barak", "works",   46, 28, 18),
            new Set("kc_barak_heavy",  "barak", "heavy",   46, 28, 18),
            // ═══ Длинный Дом ═══
            new Set("kc_dlinnodom_house", "dlinnodom", "house", 22, 32, 18),
            new Set("kc_dlinnodom_bar",   "dlinnodom", "bar",   22, 32, 18),
            new Set("kc_dlinnodom_shop",  "dlinnodom", "shop",  22, 32, 18),
            new Set("kc_dlinnodom_store", "dlinnodom", "store", 22, 32, 18),
            new Set("kc_dlinnodom_works", "dlinnodom", "works", 22, 32, 18),
            new Set("kc_dlinnodom_heavy", "dlinnodom", "heavy", 22, 32, 19),
            // ═══ Купол ═══
            new Set("kc_dome_house",   "dome",   "house",   43, 50, 30),
            new Set("kc_dome_bar",     "dome",   "bar",     43, 50, 27),
            new Set("kc_dome_shop",    "dome",   "shop",    43, 50, 30),
            new Set("kc_dome_store",   "dome",   "store",   43, 50, 30),
            new Set("kc_dome_works",   "dome",   "works",   43, 50, 30),
            new Set("kc_dome_heavy",   "dome",   "heavy",   43, 50, 30),
            // ═══ Лаба ═══
            new Set("kc_laba_house",   "laba",   "house",   31, 36, 34),
            new Set("kc_laba_bar",     "laba",   "bar",     31, 36, 27),
            new Set("kc_laba_shop",    "laba",   "shop",    31, 36, 34),
            new Set("kc_laba_store",   "laba",   "store",   31, 36, 34),
            new Set("kc_laba_works",   "laba",   "works",   31, 36, 27),
            new Set("kc_laba_heavy",   "laba",   "heavy",   31, 36, 34),
            // ═══ Топи ═══
            new Set("kc_swamp_a_house", "swamp_a", "house", 14, 17, 13),
            new Set("kc_swamp_a_works", "swamp_a", "works", 14, 17, 11),
            new Set("kc_swamp_a_store", "swamp_a", "store", 14, 17, 13),
            new Set("kc_swamp_a_shop",  "swamp_a", "shop",  14, 17, 13),
            new Set("kc_swamp_b_house", "swamp_b", "house", 19, 17, 14),
            new Set("kc_swamp_b_works", "swamp_b", "works", 19, 17, 12),
            new Set("kc_swamp_b_store", "swamp_b", "store", 19, 17, 14),
            new Set("kc_swamp_b_shop",  "swamp_b", "shop",  19, 17, 14),
            new Set("kc_swamp_c_house", "swamp_c", "house", 10, 20, 14),
            new Set("kc_swamp_c_works", "swamp_c", "works", 10, 20, 12),
            new Set("kc_swamp_c_store", "swamp_c", "store", 10, 20, 14),
            new Set("kc_swamp_hall_house", "swamp_hall", "house", 35, 40, 15),
            new Set("kc_swamp_hall_bar",   "swamp_hall", "bar",   35, 40, 13),
            new Set("kc_swamp_hall_shop",  "swamp_hall", "shop",  35, 40, 15),
            new Set("kc_swamp_hall_store", "swamp_hall", "store", 35, 40, 15),
            new Set("kc_swamp_hall_works", "swamp_hall", "works", 35, 40, 15),
            new Set("kc_swamp_hall_heavy", "swamp_hall", "heavy", 35, 40, 20),
            // ═══ Башня ═══
            new Set("kc_tower_house", "tower", "house", 25, 21, 35),
            new Set("kc_tower_bar",   "tower", "bar",   25, 21, 35),
            new Set("kc_tower_shop",  "tower", "shop",  25, 21, 35),
            new Set("kc_tower_store", "tower", "store", 25, 21, 35),
            new Set("kc_tower_works", "tower", "works", 25, 21, 35),
            new Set("kc_tower_heavy", "tower", "heavy", 25, 21, 35),
            // ═══ Улитка ═══
            new Set("kc_ulitka_house", "ulitka", "house", 38, 30, 26),
            new Set("kc_ulitka_bar",   "ulitka", "bar",   38, 30, 26),
            new Set("kc_ulitka_shop",  "ulitka", "shop",  38, 30, 26),
            new Set("kc_ulitka_store", "ulitka", "store", 38, 30, 26),
            new Set("kc_ulitka_works", "ulitka", "works", 38, 30, 26),
            new Set("kc_ulitka_heavy", "ulitka", "heavy", 38, 30, 26)
    );
}
