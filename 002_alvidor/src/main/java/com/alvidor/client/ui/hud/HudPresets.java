/*
 * Defines three HUD presets as parallel tables, one array per KenshiClientConfig flag and one slot
 * per preset index. apply copies a column into the live config fields and saves, and current scans
 * the columns in order for an exact match with those same fields. Both methods read and write only
 * KenshiClientConfig's static fields, so a preset stays "current" only until any single flag is
 * changed elsewhere.
 */
package com.alvidor.client.ui.hud;

import com.alvidor.config.KenshiClientConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * HUD layout presets. A preset is a bundle of the existing HUD flags;
 * {@link #apply(int)} writes and saves them, and {@link #current()} reads them
 * back to find the matching preset, or {@link #CUSTOM} when none matches.
 */
@OnlyIn(Dist.CLIENT)
public final class HudPresets {
    private HudPresets() {}

    /**
     * The index into this array is the column into every table below, so adding a name needs an
     * entry in each array or apply will throw for the new index.
     */
    public static final String[] NAMES = {"informative", "balanced", "immersive"};

    /** Sentinel returned by {@link #current()} when flags match no preset. */
    public static final int CUSTOM = NAMES.length;

    // target: 0=full, 2=off
    private static final int[] BODY  = {0, 1, 1};
    private static final int[] BARS  = {0, 1, 2};
    private static final boolean[] NUMBERS = {true, true, false};
    /**
     * Immersive sets 2, the value HudLayer treats as off for the target readout.
     */
    private static final int[] TARGET = {0, 0, 2};
    private static final boolean[] TARGET_FIGHT = {true, false, false};
    /**
     * Several tables (EDGES, TITLE, WANTED, STAMINA, SQUADS, EFFECTS, MOUNT) are true in all three
     * presets, so turning any of them off makes current() return CUSTOM.
     */
    private static final boolean[] EDGES  = {true, true, true};
    private static final boolean[] MINIMAP = {true, true, false};
    private static final boolean[] COMPASS = {true, true, false};
    private static final boolean[] TITLE  = {true, true, true};
    private static final boolean[] SKILL_POPUPS = {true, true, false};
    private static final boolean[] WANTED = {true, true, true};
    private static final boolean[] STAMINA = {true, true, true};
    private static final boolean[] CITY_INFO = {true, true, false};
    private static final boolean[] AREA_INFO = {true, true, false};
    private static final boolean[] SQUADS = {true, true, true};
    private static final boolean[] EFFECTS = {true, true, true};
    private static final boolean[] MOUNT = {true, true, true};
    private static final boolean[] STATUS = {true, true, false};
    private static final boolean[] SKILL_TAG = {true, true, false};

    /**
     * Out-of-range input, including CUSTOM (3), returns without touching the config, so passing
     * current()'s result straight back is harmless.
     */
    public static void apply(int p) {
        if (p < 0 || p >= NAMES.length) return;
        KenshiClientConfig.hudBody = BODY[p];
        KenshiClientConfig.hudBars = BARS[p];
        KenshiClientConfig.hudBarNumbers = NUMBERS[p];
        KenshiClientConfig.hudTarget = TARGET[p];
        KenshiClientConfig.hudTargetInFight = TARGET_FIGHT[p];
        KenshiClientConfig.hudEdges = EDGES[p];
        KenshiClientConfig.hudMinimap = MINIMAP[p];
        KenshiClientConfig.hudCompass = COMPASS[p];
        KenshiClientConfig.hudBiomeTitle = TITLE[p];
        KenshiClientConfig.hudSkillXp = SKILL_POPUPS[p];
        KenshiClientConfig.hudWanted = WANTED[p];
        KenshiClientConfig.hudStamina = STAMINA[p];
        KenshiClientConfig.hudCityInfo = CITY_INFO[p];
        KenshiClientConfig.hudAreaInfo = AREA_INFO[p];
        KenshiClientConfig.hudSquads = SQUADS[p];
        KenshiClientConfig.hudEffects = EFFECTS[p];
        KenshiClientConfig.hudMount = MOUNT[p];
        KenshiClientConfig.hudStatus = STATUS[p];
        KenshiClientConfig.hudSkill = SKILL_TAG[p];
        // Saved once, after every field is written, so the stored config never holds a
        // half-applied preset.
        KenshiClientConfig.save();
    }

    /** Which preset the live flags match, or {@link #CUSTOM}. */
    public static int current() {
        for (int p = 0; p < NAMES.length; p++) {
            // BARS differs in each column (0, 1, 2), so at most one preset can match and scan
            // order never matters.
            if (KenshiClientConfig.hudBody == BODY[p]
                && KenshiClientConfig.hudBars == BARS[p]
                && KenshiClientConfig.hudBarNumbers == NUMBERS[p]
                && KenshiClientConfig.hudTarget == TARGET[p]
                && KenshiClientConfig.hudTargetInFight == TARGET_FIGHT[p]
                && KenshiClientConfig.hudEdges == EDGES[p]
                && KenshiClientConfig.hudMinimap == MINIMAP[p]
                && KenshiClientConfig.hudCompass == COMPASS[p]
                && KenshiClientConfig.hudBiomeTitle == TITLE[p]
                && KenshiClientConfig.hudSkillXp == SKILL_POPUPS[p]
                && KenshiClientConfig.hudWanted == WANTED[p]
                && KenshiClientConfig.hudStamina == STAMINA[p]
                && KenshiClientConfig.hudCityInfo == CITY_INFO[p]
                && KenshiClientConfig.hudAreaInfo == AREA_INFO[p]
                && KenshiClientConfig.hudSquads == SQUADS[p]
                && KenshiClientConfig.hudEffects == EFFECTS[p]
                && KenshiClientConfig.hudMount == MOUNT[p]
                && KenshiClientConfig.hudStatus == STATUS[p]
                && KenshiClientConfig.hudSkill == SKILL_TAG[p]) return p;
        }
        // Example: the balanced flags with hudMinimap switched to false match no column and land
        // here.
        return CUSTOM;
    }
}
