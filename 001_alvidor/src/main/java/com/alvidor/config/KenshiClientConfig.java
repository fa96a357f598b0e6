/*
 * Holds client camera, body, HUD and animation settings as mutable public static fields, and
 * mirrors them to a pretty-printed JSON file in the Forge config directory. load() reads the file
 * into the private Data holder, clamps numeric values to the paired RNG_ ranges (or to inline
 * bounds for animation values) and copies the results back into the statics. It uses the file's
 * version number to reset or force fields that older files handle differently. save() copies the
 * statics into a fresh Data and writes it, but only once load() has been called, so load must run
 * before any save takes effect. Read and write failures are logged as warnings rather than thrown.
 */
package com.alvidor.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvidor.AlviDor;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side camera, body, HUD and animation tuning, persisted as JSON in the config directory.
 *
 * Offsets are clamped to their ranges on load.
 */
public final class KenshiClientConfig {
    /**
     * Only static state and methods live here; the private constructor stops instances.
     */
    private KenshiClientConfig() {}
    /**
     * Takes bounds inline rather than as an RNG_ pair, and load uses it only for the four
     * animation doubles. For example, clampD(12.0, 0.1, 10.0) returns 10.0 and clampD(0.0, 0.01,
     * 2.0) returns 0.01.
     */
    private static double clampD(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

    /**
     * Pretty printing writes one key per line, so the JSON stays editable by hand; the same
     * instance serves both reading and writing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initialises, from Forge's config directory; load and save both
     * read and write this one path.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("alvidor-client.json");

    /** Walk: camera root translation scalars. */
    public static double walkCamForward = 0.15;
    public static double walkCamUp      = 0.07;
    public static double walkCamSide    = 0.0;

    /** Walk: body overlay offset + whole-model scale. */
    public static double walkBodyFwd   = 0.0;
    public static double walkBodyUp    = 0.0;
    public static double walkBodySide  = 0.0;
    public static double walkBodyScale = 1.0;

    /** Crawl camera height offset. */
    public static double crawlCamY      = 0.63;

    /** Crawl body pivot offsets. */
    public static double crawlPivotFwd  = 0.1;
    /**
     * Clamped on load into -2.6 to -0.6, which is 1.0 either side of this default.
     */
    public static double crawlPivotUp   = -1.6;
    public static double crawlPivotSide = 0.0;
    /** Crawl body tilt, degrees. */
    public static double crawlBodyTilt = -90.0;
    /** Scale of the crawling body (1.0 = normal). */
    public static double crawlScale     = 1.0;
    /** Arm pitch while crawling. */
    public static double crawlArmPitch  = -2.9;

    /** KO camera offsets. */
    public static double koCamY     = 0.15;
    public static double koCamBack  = 2.5;
    public static double koCamUp    = 2.0;
    public static double koCamSide  = 0.0;
    public static double koCamPitch = 0.0;    // extra camera pitch, degrees
    public static double koOrbitYaw = 0.0;    // degrees
    public static double koBodyTilt = 90.0;   // body tilt, degrees
    /** KO body pivot offsets. */
    public static double koPivotFwd  = 0.0;
    public static double koPivotUp   = 0.0;
    public static double koPivotSide = 0.0;
    /** Scale of the KO body (1.0 = normal). */
    public static double koScale     = 1.0;

    /** Put the camera on the helmet wearer's face. */
    public static boolean helmetOnCamera = true;
    /** Helmet camera nudge, applied on top of the anchor. */
    public static double helmetCamFwd = 0.0;
    public static double helmetCamUp  = 0.0;
    public static double helmetCamSide= 0.0;
    /** Helmet camera scale (1.0 = normal). */
    public static double helmetCamScale = 1.0;
    /** Helmet camera pitch offset, degrees. */
    public static double helmetCamPitch = 0.0;
    /** Helmet camera yaw offset, degrees. */
    public static double helmetCamYaw = 0.0;
    /** Extra lateral eye sway while moving. */
    public static double helmetBobSway = 0.04;
    /** Extra vertical eye bounce while moving. */
    public static double helmetBobUp = 0.03;

    /** Immersive third-person orbit camera. OFF by default. */
    public static boolean immersiveCamEnabled = false;
    /** Show/hide your own 3D body in third person. Default ON. */
    public static boolean showBody = true;
    /** Render blood. OFF = all blood hidden. Default ON. */
    public static boolean bloodEnabled = true;
    /** Combat lock-on orbit camera. OFF = vanilla combat camera. Default OFF. */
    public static boolean combatLockOn = false;
    /** Show the vanilla first-person arms/hand. Default OFF. */
    public static boolean showVanillaArms = false;
    /** Occlusion culling. */
    public static boolean occlusionCulling = true;
    /** Mist renderer. */
    public static boolean mistRenderer = false;
    // ---- HUD overlay layers (client-only) ----
    public static boolean hudMinimap      = true;   // minimap
    public static boolean mapShowPlayer   = true;   // player arrow on the minimap
    public static boolean hudBiomeTitle   = true;   // biome name toast on entry
    public static boolean hudSkillXp      = true;   // skill-gain toast
    public static boolean hudWanted       = true;   // wanted indicator
    public static boolean hudKenshiChat   = true;   // Kenshi chat styling — OFF = vanilla chat
    public static boolean hudPlayerLimb   = true;   // limb condition HUD
    public static boolean hudNpcInfo      = true;   // NPC info HUD
    public static double  hudScale        = 1.0;    // HUD layout scale; 1.0 = default

    /** First-entry onboarding, shown once per client. */
    public static boolean introGuideSeen = false;
    /** Keyboard hints; this flag turns them off permanently. */
    public static boolean showKeybindHints = true;
    /** Toggle-style alternative movement instead of hold-only. */
    public static boolean altToggle = false;

    /** Animation step speed — how fast the walk/run cycles advance (1.0 = authored timing). */
    public static double  animStepSpeed    = 1.7;
    /** Animation blend length in seconds — how long a pose change eases over. */
    public static double  animBlendSeconds = 0.15;
    /** Hybrid gait: fraction of max speed where walk turns into run. */
    public static double  animWalkFastAt   = 0.05;
    /** Hybrid gait: fraction of max speed where run blends into sprint. */
    public static double  animSprintAt     = 0.6;
    /** Authored gait boosts. */
    public static String  animGaits = "";

    // ---- Ranges for sliders + load validation ----
    public static final double[] RNG_walkCamForward = {0.0, 0.3};
    /**
     * Every RNG_ pair is {low, high}, read by clamp as index 0 and index 1; each field default
     * above falls inside its pair, so an untouched value survives a load unchanged.
     */
    public static final double[] RNG_walkCamUp      = {-0.06, 0.2};
    public static final double[] RNG_walkCamSide    = {-0.2, 0.2};
    public static final double[] RNG_walkBodyFwd    = {-1, 1};
    public static final double[] RNG_walkBodyUp     = {-1, 1};
    public static final double[] RNG_walkBodySide   = {-1, 1};
    public static final double[] RNG_walkBodyScale  = {0.5, 1.5};
    /**
     * Spans the 0.63 default by 0.5 each way; the 0.5 that load forces for files below version 4
     * also lies inside it.
     */
    public static final double[] RNG_crawlCamY      = {0.13, 1.13};
    public static final double[] RNG_crawlPivotFwd  = {-0.9, 1.1};
    public static final double[] RNG_crawlPivotUp   = {-2.6, -0.6};
    public static final double[] RNG_crawlPivotSide = {-1, 1};
    public static final double[] RNG_crawlBodyTilt  = {-135, -45};
    public static final double[] RNG_crawlScale     = {0.5, 1.5};
    public static final double[] RNG_crawlArmPitch  = {-3.9, -1.9};
    public static final double[] RNG_koCamY    = {0, 0.3};
    public static final double[] RNG_koCamBack = {0.5, 4.5};
    public static final double[] RNG_koCamUp   = {0, 4};
    public static final double[] RNG_koCamSide  = {-3, 3};
    /**
     * Read from the file only when its version is 5 or higher; older files get 0.0 without this
     * range being consulted.
     */
    public static final double[] RNG_koCamPitch = {-60, 60};
    public static final double[] RNG_koOrbitYaw = {-90, 90};
    public static final double[] RNG_koBodyTilt = {45, 135};
    public static final double[] RNG_koPivotFwd  = {-1.5, 1.5};
    public static final double[] RNG_koPivotUp   = {-1.5, 1.5};
    public static final double[] RNG_koPivotSide = {-1.5, 1.5};
    public static final double[] RNG_koScale     = {0.5, 1.5};
    public static final double[] RNG_helmetCamFwd   = {-1.0, 1.0};
    public static final double[] RNG_helmetCamUp    = {-1.0, 1.0};
    public static final double[] RNG_helmetCamSide  = {-1.0, 1.0};
    public static final double[] RNG_helmetCamScale = {0.3, 1.7};
    public static final double[] RNG_helmetCamPitch = {-90.0, 90.0};
    public static final double[] RNG_helmetCamYaw   = {-180.0, 180.0};
    public static final double[] RNG_helmetBobSway  = {0.0, 0.08};
    public static final double[] RNG_helmetBobUp    = {0.0, 0.06};
    /**
     * Brackets the 1.0 default; a stored 2.0 loads as 1.6 and a stored 0.2 as 0.6.
     */
    public static final double[] RNG_hudScale       = {0.6, 1.6};

    /**
     * Math.min caps the value at r[1], then Math.max lifts it to r[0]: clamp(0.5, {0.0, 0.3})
     * gives 0.3 and clamp(-0.1, {0.0, 0.3}) gives 0.0.
     */
    private static double clamp(double v, double[] r) { return Math.max(r[0], Math.min(r[1], v)); }

    /** save() does nothing until load() has run, so in-memory defaults never overwrite the file. */
    private static boolean loaded = false;

    /**
     * Reads the file if present and overwrites the statics from it. Keys the file lacks take
     * Data's initial values, not the statics' current ones. The exception is the animation block,
     * which files below version 11 leave untouched.
     */
    public static void load() {
        // Set before the try, so save() is enabled even when the file is absent or cannot be
        // parsed; a later save then writes the current in-memory values to the path.
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                // Gson builds Data through its no-argument constructor, so keys missing from the
                // JSON keep Data's initializers, and a file with no version key reads as version
                // 11. Malformed JSON throws into the catch before any static is assigned.
                Data d = GSON.fromJson(Files.readString(FILE), Data.class);
                // Gson returns null for empty input, in which case every static keeps its value.
                if (d != null) {
                    // A hand-edited 0.5 here loads as 0.3, the top of RNG_walkCamForward.
                    walkCamForward = clamp(d.walkCamForward, RNG_walkCamForward);
                    walkCamUp      = clamp(d.walkCamUp, RNG_walkCamUp);
                    walkCamSide    = clamp(d.walkCamSide, RNG_walkCamSide);
                    walkBodyFwd   = clamp(d.walkBodyFwd, RNG_walkBodyFwd);
                    walkBodyUp    = clamp(d.walkBodyUp, RNG_walkBodyUp);
                    walkBodySide  = clamp(d.walkBodySide, RNG_walkBodySide);
                    walkBodyScale = clamp(d.walkBodyScale, RNG_walkBodyScale);
                    crawlCamY      = clamp(d.crawlCamY, RNG_crawlCamY);
                    crawlPivotFwd  = clamp(d.crawlPivotFwd, RNG_crawlPivotFwd);
                    crawlPivotUp   = clamp(d.crawlPivotUp, RNG_crawlPivotUp);
                    crawlPivotSide = clamp(d.crawlPivotSide, RNG_crawlPivotSide);
                    crawlBodyTilt  = clamp(d.crawlBodyTilt, RNG_crawlBodyTilt);
                    crawlScale     = clamp(d.crawlScale, RNG_crawlScale);
                    crawlArmPitch  = clamp(d.crawlArmPitch, RNG_crawlArmPitch);
                    koCamY     = clamp(d.koCamY, RNG_koCamY);
                    koCamBack  = clamp(d.koCamBack, RNG_koCamBack);
                    koCamUp    = clamp(d.koCamUp, RNG_koCamUp);
                    koCamSide  = clamp(d.koCamSide, RNG_koCamSide);
                    koOrbitYaw = clamp(d.koOrbitYaw, RNG_koOrbitYaw);
                    koBodyTilt = clamp(d.koBodyTilt, RNG_koBodyTilt);
                    koPivotFwd  = clamp(d.koPivotFwd, RNG_koPivotFwd);
                    koPivotUp   = clamp(d.koPivotUp, RNG_koPivotUp);
                    koPivotSide = clamp(d.koPivotSide, RNG_koPivotSide);
                    koScale     = clamp(d.koScale, RNG_koScale);
                    // Below version 5 the stored value is ignored and the pitch is reset to 0.0;
                    // from version 5 on it is clamped to plus or minus 60 degrees.
                    koCamPitch = d.version < 5 ? 0.0 : clamp(d.koCamPitch, RNG_koCamPitch);
                    helmetCamFwd   = clamp(d.helmetCamFwd,   RNG_helmetCamFwd);
                    helmetCamUp    = clamp(d.helmetCamUp,    RNG_helmetCamUp);
                    helmetCamSide  = clamp(d.helmetCamSide,  RNG_helmetCamSide);
                    helmetCamScale = clamp(d.helmetCamScale, RNG_helmetCamScale);
                    helmetCamPitch = clamp(d.helmetCamPitch, RNG_helmetCamPitch);
                    helmetCamYaw   = clamp(d.helmetCamYaw,   RNG_helmetCamYaw);
                    helmetBobSway  = clamp(d.helmetBobSway,  RNG_helmetBobSway);
                    helmetBobUp    = clamp(d.helmetBobUp,    RNG_helmetBobUp);
                    // Booleans are copied as stored, with no range check; the only ones gated on
                    // version are the few handled further down.
                    helmetOnCamera = d.helmetOnCamera;
                    showBody = d.showBody;
                    bloodEnabled = d.bloodEnabled;
                    combatLockOn = d.combatLockOn;
                    showVanillaArms = d.showVanillaArms;
                    // Files below version 6 switch the immersive camera on whatever they hold.
                    // From version 6 on the stored flag is used, and a missing key yields Data's
                    // true rather than the static's false.
                    immersiveCamEnabled = d.version >= 6 ? d.immersiveCamEnabled : true;
                    occlusionCulling = d.occlusionCulling;
                    mistRenderer = d.mistRenderer;
                    hudMinimap = d.hudMinimap;
                    mapShowPlayer = d.mapShowPlayer;
                    hudBiomeTitle = d.hudBiomeTitle;
                    hudSkillXp = d.hudSkillXp;
                    hudWanted = d.hudWanted;
                    hudKenshiChat = d.hudKenshiChat;
                    hudPlayerLimb = d.hudPlayerLimb;
                    hudScale = clamp(d.hudScale, RNG_hudScale);
                    // Below version 8 the onboarding counts as not yet seen, so it shows again;
                    // from version 8 on the stored flag decides.
                    introGuideSeen = d.version >= 8 && d.introGuideSeen;
                    // Below version 9 the hints are forced on; from version 9 on the stored flag
                    // decides.
                    showKeybindHints = d.version < 9 || d.showKeybindHints;
                    altToggle = d.altToggle;
                    // Files below version 11 leave all five animation statics at their current
                    // values; on a first load, for example, animStepSpeed stays 1.7.
                    if (d.version >= 11) {
                        // Uses inline bounds instead of RNG_ arrays: a stored step speed of 0.0
                        // loads as 0.1, and a blend of 5.0 loads as 2.0.
                        animStepSpeed = clampD(d.animStepSpeed, 0.1, 10.0);
                        animBlendSeconds = clampD(d.animBlendSeconds, 0.01, 2.0);
                        animWalkFastAt = clampD(d.animWalkFastAt, 0.05, 3.0);
                        animSprintAt = clampD(d.animSprintAt, 0.05, 3.0);
                        // An explicit JSON null keeps the current string instead of storing null.
                        if (d.animGaits != null) animGaits = d.animGaits;
                    }
                    // Below version 10 the NPC info HUD is forced on; from version 10 on the
                    // stored flag decides.
                    hudNpcInfo = d.version < 10 || d.hudNpcInfo;
                    if (d.version < 2) crawlCamY = 1.0;
                    // Any file below version 4 ends with crawlCamY at 0.5. This runs after the
                    // clamp above, so it overrides whatever value was stored.
                    if (d.version < 4) crawlCamY = 0.5;
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged. The statics keep whatever values they had, and
            // nothing is rethrown to the caller.
            AlviDor.LOGGER.warn("[AlviDor] Client config load failed: {}", e.getMessage());
        }
    }

    /**
     * Snapshots the statics and writes them over the previous file content. Values are not clamped
     * here: whatever the statics hold is written as is, and is clamped only on the next load.
     */
    public static void save() {
        if (!loaded) return;   // never overwrite the file before load() has run
        try {
            // new Data() carries version 11, so the written file is stamped current and the next
            // load takes the version 11 paths, including the animation block.
            Data d = new Data();
            d.walkCamForward = walkCamForward; d.walkCamUp = walkCamUp; d.walkCamSide = walkCamSide;
            d.walkBodyFwd = walkBodyFwd; d.walkBodyUp = walkBodyUp;
            d.walkBodySide = walkBodySide; d.walkBodyScale = walkBodyScale;
            d.crawlCamY = crawlCamY;
            d.crawlPivotFwd = crawlPivotFwd; d.crawlPivotUp = crawlPivotUp;
            d.crawlPivotSide = crawlPivotSide; d.crawlBodyTilt = crawlBodyTilt;
            d.crawlScale = crawlScale; d.crawlArmPitch = crawlArmPitch;
            d.koCamY = koCamY; d.koCamBack = koCamBack; d.koCamUp = koCamUp; d.koCamSide = koCamSide; d.koCamPitch = koCamPitch;
            d.koOrbitYaw = koOrbitYaw; d.koBodyTilt = koBodyTilt;
            d.koPivotFwd = koPivotFwd; d.koPivotUp = koPivotUp; d.koPivotSide = koPivotSide; d.koScale = koScale;
            d.helmetCamFwd = helmetCamFwd; d.helmetCamUp = helmetCamUp; d.helmetCamSide = helmetCamSide;
            d.helmetCamScale = helmetCamScale;
            d.helmetCamPitch = helmetCamPitch; d.helmetCamYaw = helmetCamYaw;
            d.helmetBobSway = helmetBobSway; d.helmetBobUp = helmetBobUp;
            d.helmetOnCamera = helmetOnCamera;
            d.showBody = showBody;
            d.bloodEnabled = bloodEnabled;
            d.combatLockOn = combatLockOn;
            d.showVanillaArms = showVanillaArms;
            d.immersiveCamEnabled = immersiveCamEnabled;
            d.occlusionCulling = occlusionCulling;
            d.mistRenderer = mistRenderer;
            // Any Data field not assigned in this method is written with its Data initializer
            // instead of the live static value.
            d.hudMinimap = hudMinimap; d.mapShowPlayer = mapShowPlayer; d.hudBiomeTitle = hudBiomeTitle; d.hudSkillXp = hudSkillXp; d.hudWanted = hudWanted; d.hudKenshiChat = hudKenshiChat; d.hudPlayerLimb = hudPlayerLimb; d.hudNpcInfo = hudNpcInfo; d.hudScale = hudScale;
            d.introGuideSeen = introGuideSeen;
            d.showKeybindHints = showKeybindHints;
            d.altToggle = altToggle;
            d.animStepSpeed = animStepSpeed; d.animBlendSeconds = animBlendSeconds;
            d.animWalkFastAt = animWalkFastAt; d.animSprintAt = animSprintAt;
            d.animGaits = animGaits;
            // Replaces the file's whole content with the pretty-printed JSON; an I/O failure is
            // caught below and the in-memory values stay as they are.
            Files.writeString(FILE, GSON.toJson(d));
        } catch (Exception e) {
            // Failure is only logged, so callers get no signal that the file was not written.
            AlviDor.LOGGER.warn("[AlviDor] Client config save failed: {}", e.getMessage());
        }
    }

    /**
     * Defines the JSON shape of the config file: field names are the keys Gson reads and writes,
     * and the initializers are the fallback for keys a file lacks.
     */
    private static final class Data {
        /**
         * load() compares this format number against 2, 4, 5, 6, 8, 9, 10 and 11; save writes 11
         * every time.
         */
        int version = 11;
        double walkCamForward = 0.15, walkCamUp = 0.07, walkCamSide = 0.0;
        double walkBodyFwd = 0.0, walkBodyUp = 0.0, walkBodySide = 0.0, walkBodyScale = 1.0;
        double crawlCamY = 0.63;
        double crawlPivotFwd = 0.1, crawlPivotUp = -1.6, crawlPivotSide = 0.0;
        double crawlBodyTilt = -90.0, crawlScale = 1.0, crawlArmPitch = -2.9;
        double koCamY = 0.15, koCamBack = 2.5, koCamUp = 2.0, koCamSide = 0.0, koCamPitch = 0.0;
        double koOrbitYaw = 0.0, koBodyTilt = 90.0;
        double koPivotFwd = 0.0, koPivotUp = 0.0, koPivotSide = 0.0, koScale = 1.0;
        double helmetCamFwd = 0.0, helmetCamUp = 0.0, helmetCamSide = 0.0, helmetCamScale = 1.0;
        double helmetCamPitch = 0.0, helmetCamYaw = 0.0, helmetBobSway = 0.04, helmetBobUp = 0.03;
        boolean helmetOnCamera = true;
        boolean showBody = true;
        boolean bloodEnabled = true;
        boolean combatLockOn = false;
        boolean showVanillaArms = false;
        /**
         * True here but false on the static, so a version 6 or later file without this key turns
         * the immersive camera on.
         */
        boolean immersiveCamEnabled = true;
        boolean occlusionCulling = true;
        boolean mistRenderer = false;
        boolean hudMinimap = true, mapShowPlayer = true, hudBiomeTitle = true, hudSkillXp = true, hudWanted = true, hudKenshiChat = true, hudPlayerLimb = true, hudNpcInfo = true;
        double  hudScale = 1.0;
        boolean introGuideSeen = false;
        boolean showKeybindHints = true;
        boolean altToggle = false;
        /**
         * These differ from the statics, for example 1.0 against 1.7 for step speed. They apply
         * only when a version 11 file omits the key, since older files skip the animation block
         * entirely.
         */
        double animStepSpeed = 1.0, animBlendSeconds = 0.15;
        /**
         * Likewise 0.55 and 0.9 here against 0.05 and 0.6 on the statics; both pairs sit inside
         * the 0.05 to 3.0 bounds that load applies.
         */
        double animWalkFastAt = 0.55, animSprintAt = 0.9;   // hybrid-gait defaults
        /**
         * Kept as raw text; load copies it without parsing or validating its content.
         */
        String animGaits = "";        // authored gait boosts
    }
}
