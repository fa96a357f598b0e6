package com.alvidor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvidor.AlviDor;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-only preferences stored in {@code config/alvidor-client.json}.
 */
public final class KenshiClientConfig {
    private KenshiClientConfig() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class load, from the config directory.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("alvidor-client.json");

    /** Enable the blood particles & splatter VFX. */
    public static boolean bloodEnabled = true;
    /** Blood detail: 0 Off, 1 Low, 2 Medium (default), 3 High. */
    public static int bleedDetail = 2;
    /** Soft combat lock-on: the camera gently biases toward a nearby hostile while you fight. */
    public static boolean combatLockOn = false;
    /** 3rd-person over-the-shoulder camera (offset behind + right) instead of centered behind you. */
    public static boolean shoulderCamera = true;
    /** Render the first-person arm with your actual character model instead of the vanilla hand. */
    public static boolean firstPersonBody = true;
    /** FPS camera-motion intensity 0-100 (default 35). */
    public static int fpCameraMotion = 35;
    /** FPS hand/weapon size 40-100 % (default 70). */
    public static int fpHandScale = 70;
    /** Fixed camera values for the crawling and knocked-out views. */
    public static final double crawlCamY = 0.63;
    public static final double crawlArmPitch = -2.9;
    public static final double koCamY = 0.15;
    public static final double koCamBack = 2.5;
    public static final double koCamUp = 2.0;
    public static final double koCamSide = 0.0;
    public static final double koCamPitch = 0.0;
    public static final double koOrbitYaw = 0.0;
    /** Hull culling — skip rendering mobs/NPCs clearly hidden behind terrain/buildings. */
    public static boolean occlusionCulling = true;
    /** Client ragdoll physics. */
    public static boolean ragdoll = true;
    /** HUD: minimap. */
    public static boolean hudMinimap = true;
    /** HUD: area info. */
    public static boolean hudAreaInfo = true;
    /** HUD: show "you are here" arrow on minimap/area map. */
    public static boolean mapShowPlayer = true;
    /** HUD: biome / area name on entry. */
    public static boolean hudBiomeTitle = true;
    /** HUD: skill XP progress bar. */
    public static boolean hudSkillXp = true;
    /** HUD: wanted stars. */
    public static boolean hudWanted = true;
    // --- modular HUD layout ---
    /** Per-limb body HUD display mode (see {@link #SHOW_ALWAYS} / {@link #SHOW_WHEN_NEEDED} / {@link #SHOW_OFF}). */
    public static final int SHOW_ALWAYS = 0, SHOW_WHEN_NEEDED = 1, SHOW_OFF = 2;
    /** Body limb block: 0 - always, 1 - only when needed, 2 - hidden. */
    public static int hudBody = 1;
    /** HP / Stamina bars display mode (same values as {@link #hudBody}). */
    public static int hudBars = 1;
    /** Always show exact HP / Stamina numbers under the bars (and in the crawl line). */
    public static boolean hudBarNumbers = true;
    /** Combat-target panel: 0 - full panel, 1 - name only (in a fight), 2 - hidden. */
    public static final int TARGET_FULL = 0, TARGET_NAME = 1, TARGET_OFF = 2;
    /** Target panel display mode (TARGET_FULL default). */
    public static int hudTarget = 0;
    /** Show the target panel while in a fight. */
    public static boolean hudTargetInFight = true;
    /** Damage-edge vignette (red flashes when the player takes hits). */
    public static boolean hudEdges = true;
    /** Compass strip. */
    public static boolean hudCompass = true;
    /** Stamina gauge. */
    public static boolean hudStamina = true;
    /** HUD: city / settlement info. */
    public static boolean hudCityInfo = true; 
    /** HUD: active status effects under the bars. */
    public static boolean hudEffects = true;
    /** HUD: the mounted animal's own bars under yours. */
    public static boolean hudMount = true;
    /** HUD: crawl / KO status line under the bars. */
    public static boolean hudStatus = true;
    /** HUD: the skills-panel hint line. */
    public static boolean hudSkill = true;
    /** HUD master scale slider (0.6 - 1.6), default 1.0. */
    public static double hudScale = 1.0;
    /** Squad panel. */
    public static boolean hudSquads = true;
    /** Whether the intro guide has already been shown. */
    public static boolean introGuideSeen = false;
    /** The bottom keybind hints on every screen. Off = hidden entirely. */
    public static boolean showKeybindHints = true;
    /** Character screen in ALT toggle mode (press to open/close) instead of hold. */
    public static boolean altToggle = false;
    /** True once the stored config is version 14 or later; derived on load, never saved. */
    public static boolean squadKeyMoved = true;

    // Walk animation tuning
    /** Playback-rate multiplier applied on top of measured speed (0.1..10). */
    public static double animStepSpeed = 1.7;
    /** Crossfade length in seconds around gait transitions (0.01..2). */
    public static double animBlendSeconds = 0.15;
    /** Smoothed speed (blocks/s) threshold for the fast-walk gait (0.05..3). */
    public static double animWalkFastAt = 0.05;
    /** Smoothed speed (blocks/s) threshold for the sprint gait (0.05..3). */
    public static double animSprintAt = 0.6;
    /**
     * Per-emote gait overrides ({@code "emoteId=fast|sprint,..."}). Empty = no overrides.
     */
    public static String animGaits = "";
    /** Emote-compass size step (-1/0/1 → small/medium/big). */
    public static int uiSizeStep = 0;
    /** Master GUI-size slider (0..5). */
    public static double uiScale = 0.0;

    /**
     * {min, max} range for hudScale, read by clamp on load.
     */
    public static final double[] RNG_hudScale = { 0.6, 1.6 };

    private static double clampD(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

    /**
     * save does nothing until load has run, so the defaults can't overwrite a file that hasn't
     * been read yet.
     */
    private static boolean loaded = false;

    /**
     * Field names are the JSON keys. Keys missing from the file keep these initializers, which can
     * differ from the static defaults (animStepSpeed 1.0 here vs 1.7, hudBarNumbers false vs
     * true).
     */
    private static final class Data {
        /**
         * Files from older formats carry a lower number, and load compares against it to migrate.
         * save always writes a fresh Data, so every saved file is stamped with this value.
         */
        int version = 14;         // current config format version
        boolean bloodEnabled = true;
        int bleedDetail = 2;       // 0 Off, 1 Low, 2 Medium, 3 High
        boolean combatLockOn = false;
        boolean shoulderCamera = true;
        boolean firstPersonBody = true;
        int fpCameraMotion = 35; int fpHandScale = 70; boolean occlusionCulling = true;
        boolean ragdoll = true;
        boolean hudMinimap = true; boolean mapShowPlayer = true; boolean hudBiomeTitle = true; boolean hudSkillXp = true;
        boolean hudWanted = true;
        /**
         * save never sets these, so they are always written as true.
         */
        boolean hudPlayerLimb = true; boolean hudNpcInfo = true;     // legacy toggle pair, for migration only
        double hudScale = 1.0;
        boolean introGuideSeen = false;
        boolean showKeybindHints = true;
        boolean altToggle = false;
        double animStepSpeed = 1.0; double animBlendSeconds = 0.15; double animWalkFastAt = 0.55; double animSprintAt = 0.9;
        String animGaits = "";
        int uiSizeStep = 0;
        /**
         * Only read during the pre-v13 migration; save leaves it false.
         */
        boolean bodyAlways = false;
        int hudBody = 1; int hudBars = 1; boolean hudBarNumbers = false; int hudTarget = 0; boolean hudTargetInFight = true; boolean hudEdges = true; boolean hudCompass = true;
        boolean hudStamina = true; boolean hudCityInfo = true;
        boolean hudAreaInfo = true; boolean hudSquads = true; boolean hudEffects = true; boolean hudMount = true; boolean hudStatus = true; boolean hudSkill = true;
        double uiScale = 0.0;
    }

    public static void load() {
        // Set before reading, so a missing or unreadable file still lets later saves write out the
        // current values.
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                // Gson returns null for an empty file, which the null check below skips.
                Data d = GSON.fromJson(Files.readString(FILE), Data.class);
                if (d != null) {
                    bloodEnabled = d.bloodEnabled;
                    bleedDetail = Math.max(0, Math.min(3, d.bleedDetail));
                    combatLockOn = d.combatLockOn;
                    shoulderCamera = d.shoulderCamera;
                    // Files before v12 get first-person body forced on. From v12 on, the stored
                    // choice is kept.
                    firstPersonBody = d.version < 12 || d.firstPersonBody; // default ON once, persists
                    fpCameraMotion = Math.max(0, Math.min(100, d.fpCameraMotion));
                    fpHandScale = Math.max(40, Math.min(100, d.fpHandScale));
                    occlusionCulling = d.occlusionCulling;
                    ragdoll = d.ragdoll;
                    hudMinimap = d.hudMinimap; mapShowPlayer = d.mapShowPlayer; hudBiomeTitle = d.hudBiomeTitle; hudSkillXp = d.hudSkillXp;
                    hudWanted = d.hudWanted;
                    hudScale = clamp(d.hudScale, RNG_hudScale);
                    // Files before v8 show the intro guide again.
                    introGuideSeen = d.version >= 8 && d.introGuideSeen; // reset once for configs older than v8
                    showKeybindHints = d.version < 9 || d.showKeybindHints;
                    // Derived from the stored version only. save writes no matching key.
                    squadKeyMoved = d.version >= 14;
                    altToggle = d.altToggle;
                    // Animation values from files before v11 are ignored, so the static defaults
                    // stay in effect.
                    if (d.version >= 11) {
                        animStepSpeed = clampD(d.animStepSpeed, 0.1, 10.0);
                        animBlendSeconds = clampD(d.animBlendSeconds, 0.01, 2.0);
                        animWalkFastAt = clampD(d.animWalkFastAt, 0.05, 3.0);
                        animSprintAt = clampD(d.animSprintAt, 0.05, 3.0);
                        // Guards against an explicit null in the JSON.
                        if (d.animGaits != null) animGaits = d.animGaits;
                    }
                    uiSizeStep = Math.max(-1, Math.min(1, d.uiSizeStep));
                    // Body/bars/target
                    // Configs before v13 only saved hudPlayerLimb/hudNpcInfo on/off toggles;
                    // migrate to the new 3-state display modes (on = show-when-needed, NOT always).
                    if (d.version < 13) {
                        // The old toggles map as: off to SHOW_OFF; on with bodyAlways to
                        // SHOW_ALWAYS; otherwise SHOW_WHEN_NEEDED. hudBars and the other v13 HUD
                        // flags keep their static defaults.
                        hudBody = !d.hudPlayerLimb ? SHOW_OFF : (d.bodyAlways ? SHOW_ALWAYS : SHOW_WHEN_NEEDED);
                        // Files before v10 always get the full target panel, whatever hudNpcInfo
                        // holds.
                        hudTarget = (d.version < 10 || d.hudNpcInfo) ? TARGET_FULL : TARGET_OFF;
                    } else {
                        hudBody = Math.max(0, Math.min(2, d.hudBody));
                        hudBars = Math.max(0, Math.min(2, d.hudBars));
                        hudBarNumbers = d.hudBarNumbers;
                        hudTarget = Math.max(0, Math.min(2, d.hudTarget));
                        hudTargetInFight = d.hudTargetInFight;
                        hudEdges = d.hudEdges;
                        hudCompass = d.hudCompass;
                        hudStamina = d.hudStamina;
                        hudCityInfo = d.hudCityInfo; hudAreaInfo = d.hudAreaInfo; 
                        hudSquads = d.hudSquads; hudEffects = d.hudEffects; hudMount = d.hudMount; hudStatus = d.hudStatus; hudSkill = d.hudSkill;
                    }
                    uiScale = Math.max(0.0, Math.min(5.0, d.uiScale));
                }
            }
        } catch (Exception e) {
            // Fields assigned before the failure keep their loaded values; the rest keep their
            // defaults.
            AlviDor.LOGGER.warn("[AlviDor] Client config load failed: {}", e.getMessage());
        }
    }

    public static void save() {
        if (!loaded) return;
        try {
            // Starting from a new Data means the current version number goes into the file.
            Data d = new Data();
            d.bloodEnabled = bloodEnabled; d.bleedDetail = bleedDetail; d.combatLockOn = combatLockOn; d.shoulderCamera = shoulderCamera;
            d.firstPersonBody = firstPersonBody; d.fpCameraMotion = fpCameraMotion; d.fpHandScale = fpHandScale;
            d.occlusionCulling = occlusionCulling; d.ragdoll = ragdoll;
            d.hudMinimap = hudMinimap; d.mapShowPlayer = mapShowPlayer; d.hudBiomeTitle = hudBiomeTitle; d.hudSkillXp = hudSkillXp; d.hudWanted = hudWanted;
            d.hudBody = hudBody; d.hudBars = hudBars; d.hudBarNumbers = hudBarNumbers; d.hudTarget = hudTarget; d.hudTargetInFight = hudTargetInFight; d.hudEdges = hudEdges; d.hudCompass = hudCompass;
            d.hudStamina = hudStamina; d.hudCityInfo = hudCityInfo;
            d.hudAreaInfo = hudAreaInfo; d.hudSquads = hudSquads; d.hudEffects = hudEffects; d.hudMount = hudMount; d.hudStatus = hudStatus; d.hudSkill = hudSkill;
            d.hudScale = hudScale;
            d.introGuideSeen = introGuideSeen;
            d.showKeybindHints = showKeybindHints;
            d.altToggle = altToggle;
            d.animStepSpeed = animStepSpeed; d.animBlendSeconds = animBlendSeconds;
            d.animWalkFastAt = animWalkFastAt; d.animSprintAt = animSprintAt; d.animGaits = animGaits;
            d.uiSizeStep = uiSizeStep;
            d.uiScale = uiScale;
            // Replaces the whole file. Any key not mapped in Data is dropped.
            Files.writeString(FILE, GSON.toJson(d));
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[AlviDor] Client config save failed: {}", e.getMessage());
        }
    }

    /**
     * r must hold {min, max}, as in RNG_hudScale.
     */
    private static double clamp(double v, double[] r) { return Math.max(r[0], Math.min(r[1], v)); }
}
