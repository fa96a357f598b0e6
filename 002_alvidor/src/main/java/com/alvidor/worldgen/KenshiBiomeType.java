package com.alvidor.worldgen;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Зоны мира Kenshi: английское имя для показа, цвет зоны на карте и ключ биома.
 * <p>
 * Ключ биома — {@code alvidor:<имя константы в нижнем регистре>}, у океана — {@code minecraft:ocean}.
 */
public enum KenshiBiomeType {
    /**
     * Declaration order matters. Ordinals are what kenshi_layout.bin stores per pixel, and
     * {@link KenshiBiomeComputer} draws its random pool from every constant before KIRIGIRI_ISLE,
     * so the ordinary land zones come first, then the override and sea zones.
     */
    BAST                ("Bast",                 0xB89A6A),
    GREAT_DESERT        ("Great Desert",         0xD8B878),
    VENGE               ("Venge",                0x8A4A3A),
    ASHLANDS            ("Ashlands",             0x5A5550),
    DEADLANDS           ("Deadlands",            0x4A4238),
    THE_BLACK_DESERT    ("The Black Desert",     0x2E2B28),
    GREY_DESERT         ("Grey Desert",          0x9A968C),
    IRON_VALLEYS        ("Iron Valleys",         0x7A5A48),
    SWAMP               ("Swamp",                0x4A6A3A),
    FLOODLANDS          ("Floodlands",           0x5A7A5A),
    FLAT_LAGOON         ("Flat Lagoon",          0x6AA0A0),
    SOUTH_WETLANDS      ("South Wetlands",       0x5E7E48),
    LEVIATHAN_COAST     ("Leviathan Coast",      0x9A9070),
    OKRANS_VALLEY       ("Okran's Valley",       0xA8A060),
    OKRANS_PRIDE        ("Okran's Pride",        0xB8A870),
    OKRANS_GULF         ("Okran's Gulf",         0xB86A40),
    ARM_OF_OKRAN        ("Arm of Okran",         0xA89A80),
    GREENBEACH          ("Greenbeach",           0x7AA858),
    SKINNERS_ROAM       ("Skinner's Roam",       0xA89880),
    STENN_DESERT        ("Stenn Desert",         0xC8A868),
    THE_EYE             ("The Eye",              0x8A7A6A),
    DARKFINGER          ("Darkfinger",           0x5A6048),
    SINKUUN             ("Sinkuun",              0x8A8A70),
    SHUN                ("Shun",                 0x6A8A50),
    SONOROUS_DARK       ("Sonorous Dark",        0x6A5A70),
    THE_OUTLANDS        ("The Outlands",         0xA08A68),
    THE_IRON_TRAIL      ("The Iron Trail",       0x7A6A5A),
    SPIDER_PLAINS       ("Spider Plains",        0x9A8A6A),
    ROYAL_VALLEY        ("Royal Valley",         0x8AA060),
    REBIRTH             ("Rebirth",              0xB0A888),
    WEND                ("Wend",                 0x90A070),
    GREYSHELF           ("Greyshelf",            0x8A8A88),
    THE_CRAGS           ("The Crags",            0x807468),
    SPINE_CANYON        ("Spine Canyon",         0xA0785A),
    HOWLER_MAZE         ("Howler Maze",          0x786A5A),
    THE_PITS            ("The Pits",             0x6A5A48),
    BONEFIELDS          ("Bonefields",           0xC8C0A8),
    HIGH_BONEFIELDS     ("High Bonefields",      0xD8D0B8),
    THE_HOOK            ("The Hook",             0xA89060),
    FOG_ISLANDS         ("Fog Islands",          0xA0A8B0),
    FISHMAN_ISLAND      ("Fishman Island",       0x6A9A88),
    RAPTOR_ISLAND       ("Raptor Island",        0x7A9A60),
    NORTHERN_COAST      ("Northern Coast",       0x90A8A0),
    HIDDEN_FOREST       ("Hidden Forest",        0x4A7A40),
    STORMGAP_COAST      ("Stormgap Coast",       0x8098A0),
    SKIMSANDS           ("Skimsands",            0xD0B890),
    VAIN                ("Vain",                 0xB8A078),
    DREG                ("Dreg",                 0x7A6A50),
    BORDER_ZONE         ("Border Zone",          0xB09068),
    BURNING_FOREST      ("Burning Forest",       0x8A4A2A),
    STOBES_GARDEN       ("Stobe's Garden",       0x7A9A58),
    BERSERKER_COUNTRY   ("Berserker Country",    0x9A6A4A),
    SNIPER_VALLEY       ("Sniper Valley",        0x8A7A5A),
    STOBES_GAMBLE       ("Stobe's Gamble",       0x8A8A60),
    THE_PITS_EAST       ("The Pits East",        0x6A5848),
    CHEATERS_RUN        ("Cheater's Run",        0x7A6048),
    THE_GRID            ("The Grid",             0x9A9A90),
    SHEM                ("Shem",                 0xB0A070),
    CANNIBAL_PLAINS     ("Cannibal Plains",      0x9A8A50),
    ARACH               ("Arach",                0x6A4A5A),
    FORBIDDEN_ISLE      ("Forbidden Isle",       0x5A6A6A),
    HENG                ("Heng",                 0xC0A070),
    OBEDIENCE           ("Obedience",            0x7A6A60),
    PURPLE_SANDS        ("Purple Sands",         0x8A6A9A),
    THE_CRATER          ("The Crater",           0x8A7060),
    THE_SHRIEKING_FOREST("The Shrieking Forest", 0x5A5A40),
    THE_UNWANTED_ZONE   ("The Unwanted Zone",    0x6A6050),
    WATCHERS_RIM        ("Watcher's Rim",        0x9A8A78),
    // --- не из случайного пула ---
    /** Остров поверх базового биома (KirigiriIsle). */
    KIRIGIRI_ISLE       ("Kirigiri Isle",        0xB0B8C0),
    OCEAN               ("Ocean",                0x2A5A8A),
    /** Море за краем карты в континентальном мире (DarkWaters). */
    DARK_WATERS         ("Dark Waters",          0x10202A);

    private final String displayName;
    private final int tint;
    /** Built on first use, so loading the enum does not touch the registries. */
    private volatile ResourceKey<Biome> biomeKey;

    KenshiBiomeType(String displayName, int tint) {
        this.displayName = displayName;
        this.tint = tint;
    }

    /** Английское имя зоны для показа. */
    public String displayName() {
        return displayName;
    }

    /** Цвет зоны на карте, 0xRRGGBB. */
    public int tint() {
        return tint;
    }

    /** Море: океан и Тёмные воды. */
    public boolean isSea() {
        return this == OCEAN || this == DARK_WATERS;
    }

    /** Ключ биома этой зоны в реестре биомов. */
    public ResourceKey<Biome> getBiomeKey() {
        ResourceKey<Biome> k = biomeKey;
        if (k == null) {
            // The ocean uses the vanilla biome, which KenshiBiomeSource also takes as its fallback.
            ResourceLocation id = this == OCEAN
                    ? new ResourceLocation("minecraft", "ocean")
                    : new ResourceLocation("alvidor", name().toLowerCase(Locale.ROOT));
            k = ResourceKey.m_135785_(Registries.f_256952_, id);
            biomeKey = k;
        }
        return k;
    }
}
