/*
 * Keeps six fixed name lists and returns one name drawn at random from whichever list the caller
 * asks for. Each list has a picker taking Minecraft's RandomSource and a twin taking
 * java.util.Random. Both index the array with a draw bounded by its length, so names can be added
 * or removed without changing the methods.
 */
package com.alvidor.entity;

import java.util.Random;

import net.minecraft.util.RandomSource;

public final class KenshiNames {

    /**
     * The private constructor blocks instances; every member is static.
     */
    private KenshiNames() {}

    /**
     * Twenty entries, read by both randomSk overloads.
     */
    private static final String[] SKELETON_NAMES = {
            "Varr", "Krell", "Stob", "Durn", "Hex", "Neel", "Brun", "Grif",
            "Tark", "Shard", "Rust", "Grit", "Null", "Dusk", "Blunt", "Scorn",
            "Flux", "Bane", "Edge", "Wrath"
    };

    /**
     * Seto, Esata and Moll appear in both Shek lists, so a name alone does not show which list it
     * came from.
     */
    private static final String[] SHEK_NAMES_MALE = {
            "Agnu", "Burn", "Garn", "Ko-Ro", "Argon", "Moll", "Seto", "Tinfist",
            "Esata", "Okran", "Bura", "Dagra", "Koth", "Ner", "Rugga", "Vang",
            "Doran", "Shiv", "Borsh", "Krall"
    };

    private static final String[] SHEK_NAMES_FEMALE = {
            "Seto", "Esata", "Moll", "Vok", "Kana", "Dara", "Greva", "Shana",
            "Rina", "Tova", "Kema", "Lurna", "Arva", "Drena", "Vira", "Brega",
            "Slova", "Torva", "Kriva", "Merna"
    };

    private static final String[] HIVE_NAMES = {
            "Vok", "Kesh", "Thrun", "Zix", "Wex", "Oss", "Brel", "Frin",
            "Olm", "Drev", "Ponk", "Snek", "Kriv", "Agnu", "Lunk", "Shek",
            "Tenk", "Wend", "Er'nid", "Nid"
    };

    /**
     * This list has thirty entries against twenty in the others, so a given name here comes up
     * about once in 30 draws rather than once in 20.
     */
    private static final String[] HUMAN_NAMES = {
            "Shaku", "Tako", "Skinner", "Jinsei", "Masaru", "Stin", "Bark",
            "Benjie", "Senshi", "Spike", "Jurgen", "Lars", "Khalid", "Zepp",
            "Jin", "Finn", "Logan", "Jared", "Harp", "Gardner", "Terran",
            "Jaffar", "Eon", "Max", "Feck", "Nines", "Kole", "Horace",
            "Takao", "Hiroto"
    };

    /**
     * Seto and Kana also appear in the Shek lists.
     */
    private static final String[] HUMAN_NAMES_FEMALE = {
            "Ruka", "Mira", "Sana", "Kana", "Yui", "Rin",
            "Aster", "Nia", "Vess", "Tara",
            "Kiba", "Rei", "Suri", "Hana", "Mei",
            "Zola", "Petra", "Isa", "Onna", "Seto"
    };

    public static String randomShekMale(RandomSource rng) {
        // The draw is bounded by the array length, so the index lands from 0 to 19 here and never
        // falls outside the array.
        return SHEK_NAMES_MALE[rng.m_188503_(SHEK_NAMES_MALE.length)];
    }

    public static String randomShekFemale(RandomSource rng) {
        return SHEK_NAMES_FEMALE[rng.m_188503_(SHEK_NAMES_FEMALE.length)];
    }

    public static String randomSk(RandomSource rng) {
        return SKELETON_NAMES[rng.m_188503_(SKELETON_NAMES.length)];
    }

    public static String randomHive(RandomSource rng) {
        return HIVE_NAMES[rng.m_188503_(HIVE_NAMES.length)];
    }

    public static String randomHuman(RandomSource rng) {
        return HUMAN_NAMES[rng.m_188503_(HUMAN_NAMES.length)];
    }

    public static String randomHumanFemale(RandomSource rng) {
        return HUMAN_NAMES_FEMALE[rng.m_188503_(HUMAN_NAMES_FEMALE.length)];
    }

    /**
     * These overloads read the same arrays as the RandomSource ones. nextInt(n) returns 0 to n
     * minus one and throws if the bound is zero.
     */
    public static String randomSk(Random rng) { return SKELETON_NAMES[rng.nextInt(SKELETON_NAMES.length)]; }
    public static String randomHive(Random rng) { return HIVE_NAMES[rng.nextInt(HIVE_NAMES.length)]; }
    public static String randomHumanFemale(Random rng) { return HUMAN_NAMES_FEMALE[rng.nextInt(HUMAN_NAMES_FEMALE.length)]; }
    public static String randomShekMale(Random rng) { return SHEK_NAMES_MALE[rng.nextInt(SHEK_NAMES_MALE.length)]; }
    public static String randomShekFemale(Random rng) { return SHEK_NAMES_FEMALE[rng.nextInt(SHEK_NAMES_FEMALE.length)]; }
    public static String randomHuman(Random rng) { return HUMAN_NAMES[rng.nextInt(HUMAN_NAMES.length)]; }
}
