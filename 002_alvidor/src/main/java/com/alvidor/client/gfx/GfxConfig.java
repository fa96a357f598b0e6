/*
 * Holds the client graphics settings as public static fields and keeps them as pretty-printed JSON
 * in graphics.json under the Forge config directory. load() reads the file once into the nested
 * Data mirror, then upgrades or resets it by the revision numbers stored in it, and apply() clamps
 * each value into the statics. defaults() fills the statics from Data's constructor instead of the
 * file. save() goes the other way: collect() copies the statics into a Data stamped with the
 * current revisions, and that Data is written atomically. load() or defaults() must run first,
 * because save() does nothing until the loaded flag is set.
 */
package com.alvidor.client.gfx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvidor.AlviDor;
import com.alvidor.util.AtomicFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Настройки графики клиента: HDR-свечение, цветокор, сглаживание, тени, облака, лужи, вода.
 * <p>
 * Хранятся в {@code config/alvidor/graphics.json}.
 */
@OnlyIn(Dist.CLIENT)
public final class GfxConfig {

    /**
     * Only static members, so the class is never instantiated.
     */
    private GfxConfig() {
    }

    /**
     * Pretty printing keeps graphics.json readable and editable by hand, with one key per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DIR = FMLPaths.CONFIGDIR.get().resolve("alvidor");
    private static final Path FILE = DIR.resolve("graphics.json");


    /**
     * Until load() or defaults() runs, these statics hold plain Java defaults (false, 0, null
     * arrays), not the values in Data's constructor.
     */
    public static boolean enabled;

    public static boolean renderScaleOn;
    public static float renderScale;

    public static boolean hdr;
    public static boolean bloom;
    public static float bloomThreshold;
    public static float bloomKnee;
    public static float bloomRadius;
    public static float bloomIntensity;
    public static int bloomScale;

    public static boolean grade;
    /**
     * apply() clamps this mode index to 0..2.
     */
    public static int toneMap;
    public static float hdrKnee;

    public static float exposure;
    public static float saturation;
    public static float contrast;
    public static float lift;
    /**
     * apply() always replaces the colour arrays with new three-element arrays, so an earlier
     * reference to an old array is not updated.
     */
    public static float[] tint;
    public static float tintStrength;

    public static boolean balanceOn;
    public static float[] shadowBalance;
    public static float[] midBalance;
    public static float[] highBalance;

    public static float vignette;
    public static float vignetteSoftness;
    public static float grain;
    public static float aberration;

    public static float nightGrade;
    public static float nightToe;
    public static float[] nightTint;

    public static boolean fxaa;
    public static float fxaaEdge;

    public static boolean sunLight;
    public static float sunStrength;

    public static boolean shadowTerrain;
    public static boolean shadowEntities;
    public static boolean sunShadows;
    /**
     * Kept within 256..4096 by apply(); any value in that range is accepted, not only powers of
     * two.
     */
    public static int sunShadowRes;

    public static float sunShadowDistance;

    public static float sunShadowStrength;
    public static float sunShadowSoft;

    public static float shadowWarp;
    public static boolean sunShafts;
    public static float sunShaftStrength;
    public static float sunShaftDensity;
    public static float sunShaftAnisotropy;
    public static float sunShaftIndoor;
    public static int sunShaftSteps;
    public static int sunShaftScale;

    public static float pointLightStrength;

    public static boolean handLights;
    public static boolean warmBlockLight;
    public static boolean crowdBatch;

    /**
     * cloudQuality, puddles and water are mode indices that apply() clamps to 0..3.
     */
    public static int cloudQuality;
    public static float cloudDensity;
    public static float cloudSunLight;
    public static float cloudAmbient;
    public static float cloudHaze;
    public static float cloudWind;
    public static float cloudFlash;
    public static float[] moonTint;
    public static boolean cloudShadows;
    public static float cloudShadowStrength;

    public static float cloudScatter;
    public static float airDensity;

    public static int puddles;
    public static float puddleCoverage;
    public static float puddleScale;
    public static float puddleDarkening;
    public static float puddleRipples;
    public static float puddleReflection;
    public static float puddleDistance;
    public static float puddleWetSeconds;
    public static float puddleFillSeconds;
    public static float puddleDrySeconds;
    public static int water;
    public static float waterWaves;
    public static float waterWaveScale;
    public static float waterWaveSpeed;
    public static float waterReflection;
    public static float waterRoughness;
    public static float waterClarity;
    public static float waterRefraction;
    public static float[] waterTint;

    /**
     * Not mirrored in Data, so it is never loaded or saved and starts at 0 on every run.
     */
    public static int debugView;

    /**
     * Set by load() or defaults(); it makes later load() calls return at once and lets save()
     * write.
     */
    private static boolean loaded;

    // Ревизии, с которыми записан файл. При загрузке файла старой ревизии
    // затронутые поля получают текущие дефолты (или весь файл сбрасывается).
    private static final int SETTINGS_REV = 1;

    /**
     * Files whose stored lampRev is below 3 have pointLightStrength reset to the current default
     * on load.
     */
    private static final int LAMP_REV = 3;

    /**
     * Files whose stored shadowRev is below 1 have seven shadow and sun-shaft fields reset on
     * load; shadowWarp, anisotropy, indoor, shaft scale and the toggles keep their stored values.
     */
    private static final int SHADOW_REV = 1;

    /**
     * Gson reads and writes this mirror of the statics. It adds the three revision counters that
     * exist only in the file. Inside it, unqualified names such as enabled refer to Data's own
     * fields, not to the outer statics.
     */
    private static final class Data {
        // Дефолты; gson оставляет их для полей, которых нет в файле.
        Data() {
            enabled = true;
            renderScaleOn = false;
            renderScale = 1.5f;
            hdr = true;
            bloom = true;
            bloomThreshold = 1.11f;
            bloomKnee = 0.36f;
            bloomRadius = 2.0f;
            bloomIntensity = 0.3f;
            bloomScale = 2;
            grade = false;
            toneMap = 0;
            hdrKnee = 0.60f;
            exposure = 1.75f;
            saturation = 1.40f;
            contrast = 1.46f;
            lift = 0.015f;
            tint = new float[]{0.7147436f, 1.0f, 0.8299433f};
            tintStrength = 0.06f;
            balanceOn = false;
            shadowBalance = new float[]{0.95f, 0.98f, 1.06f};
            midBalance = new float[]{1.0f, 1.0f, 1.0f};
            highBalance = new float[]{1.04f, 1.0f, 0.96f};
            vignette = 0.17f;
            vignetteSoftness = 0.56f;
            grain = 0.092f;
            aberration = 0.0f;
            nightGrade = 0.70f;
            nightToe = 0.12f;
            nightTint = new float[]{0.66f, 0.80f, 1.12f};
            fxaa = true;
            fxaaEdge = 0.125f;
            sunLight = true;
            sunStrength = 0.45f;
            sunShadows = true;
            sunShadowRes = 2048;
            sunShadowDistance = 128.0f;
            sunShadowStrength = 0.75f;
            sunShadowSoft = 0.9f;
            shadowWarp = 1.0f;
            shadowTerrain = true;
            shadowEntities = true;
            sunShafts = true;
            sunShaftStrength = 0.9f;
            sunShaftDensity = 0.012f;
            sunShaftAnisotropy = 0.6f;
            sunShaftIndoor = 2.0f;
            sunShaftSteps = 16;
            sunShaftScale = 2;
            pointLightStrength = 1.00f;
            handLights = true;
            warmBlockLight = true;
            crowdBatch = true;
            // A file with no revision keys reads them as 0. For example, settingsRev 0 is below
            // SETTINGS_REV 1, so such a file is fully reset on load.
            lampRev = 0;
            shadowRev = 0;
            settingsRev = 0;
            cloudQuality = 2;
            cloudDensity = 0.035f;
            cloudSunLight = 1.80f;
            cloudAmbient = 0.67f;
            cloudHaze = 26348.0f;
            cloudWind = 35.1f;
            cloudFlash = 6.0f;
            moonTint = new float[]{0.62f, 0.70f, 0.92f};
            cloudShadows = true;
            cloudShadowStrength = 0.85f;
            cloudScatter = 0.30f;
            airDensity = 1.00f;
            puddles = 2;
            puddleCoverage = 0.45f;
            puddleScale = 1.0f;
            puddleDarkening = 0.35f;
            puddleRipples = 1.0f;
            puddleReflection = 1.4f;
            puddleDistance = 62.0f;
            puddleWetSeconds = 40.0f;
            puddleFillSeconds = 150.0f;
            puddleDrySeconds = 420.0f;
            water = 2;
            waterWaves = 1.0f;
            waterWaveScale = 2.5f;
            waterWaveSpeed = 1.0f;
            waterReflection = 1.0f;
            waterRoughness = 0.06f;
            waterClarity = 6.0f;
            waterRefraction = 0.6f;
            waterTint = new float[]{1.0f, 1.0f, 1.0f};
        }

        /**
         * Field names become the JSON keys. If a field is renamed, existing files lose that value,
         * and the field falls back to the constructor default.
         */
        boolean enabled;

        boolean renderScaleOn;
        float renderScale;

        boolean hdr;
        boolean bloom;
        float bloomThreshold;
        float bloomKnee;
        float bloomRadius;
        float bloomIntensity;
        int bloomScale;

        boolean grade;
        int toneMap;
        float hdrKnee;

        float exposure;

        float saturation;
        float contrast;

        float lift;

        float[] tint;

        float tintStrength;

        boolean balanceOn;
        float[] shadowBalance;
        float[] midBalance;
        float[] highBalance;

        float vignette;
        float vignetteSoftness;
        float grain;

        float aberration;

        float nightGrade;
        float nightToe;
        float[] nightTint;


        boolean fxaa;

        float fxaaEdge;

        boolean sunLight;

        float sunStrength;

        boolean sunShadows;

        int sunShadowRes;

        float sunShadowDistance;

        float sunShadowStrength;

        float sunShadowSoft;

        float shadowWarp;
        boolean shadowTerrain;
        boolean shadowEntities;

        boolean sunShafts;

        float sunShaftStrength;

        float sunShaftDensity;

        float sunShaftAnisotropy;

        float sunShaftIndoor;

        int sunShaftSteps;

        int sunShaftScale;

        float pointLightStrength;

        boolean handLights;

        boolean warmBlockLight;

        boolean crowdBatch;

        int lampRev;

        int shadowRev;

        int settingsRev;

        int cloudQuality;

        float cloudDensity;
        float cloudSunLight;
        float cloudAmbient;
        float cloudHaze;
        float cloudWind;

        float cloudFlash;

        float[] moonTint;
        boolean cloudShadows;

        float cloudShadowStrength;
        float cloudScatter;

        float airDensity;

        int puddles;

        float puddleCoverage;
        float puddleScale;
        float puddleDarkening;

        float puddleRipples;

        float puddleReflection;

        float puddleDistance;
        float puddleWetSeconds;
        float puddleFillSeconds;
        float puddleDrySeconds;

        int water;

        float waterWaves;
        float waterWaveScale;
        float waterWaveSpeed;

        float waterReflection;

        float waterRoughness;

        float waterClarity;

        float waterRefraction;

        float[] waterTint;
    }

    public static void load() {
        if (loaded) {
            return;
        }
        // The flags only record what to do. The changes are applied after the read, so that a full
        // reset can cancel the partial migrations.
        boolean migrateLamps = false;
        boolean migrateShadows = false;
        boolean reset = false;
        // Starting from defaults means a missing file leaves every setting at its default, and
        // nothing is written back.
        Data data = new Data();
        try {
            if (Files.exists(FILE)) {
                // Gson returns null for an empty file. In that case data keeps its defaults and no
                // flag is set.
                Data read = GSON.fromJson(Files.readString(FILE), Data.class);
                if (read != null) data = read;
                // Example: a file with lampRev 2, shadowRev 1 and settingsRev 1 triggers only the
                // lamp migration.
                if (read != null && read.lampRev < LAMP_REV) migrateLamps = true;
                if (read != null && read.shadowRev < SHADOW_REV) migrateShadows = true;
                // Файл старше ревизии настроек: сбрасываем всё на дефолты.
                if (read != null && read.settingsRev < SETTINGS_REV) {
                    AlviDor.LOGGER.warn("[gfx] настройки графики из старой сборки - сброшены на заводские");
                    data = new Data();
                    reset = true;
                    // The fresh Data already holds every default, so the partial migrations would
                    // change nothing; reset alone triggers the rewrite.
                    migrateLamps = false;
                    migrateShadows = false;
                }
            }
        } catch (Exception e) {
            // Only the read and parse can throw, and both run before any flag is set. So a
            // malformed file is replaced by defaults in memory but is not overwritten here.
            AlviDor.LOGGER.warn("[gfx] graphics.json не прочитался ({}), берём заводские", e.getMessage());
            data = new Data();
        }
        if (migrateLamps) {
            // Сила точечных источников - на текущий дефолт.
            Data fresh = new Data();
            data.pointLightStrength = fresh.pointLightStrength;
            data.lampRev = LAMP_REV;
        }
        if (migrateShadows) {
            // Тени и лучи солнца - на текущие дефолты.
            Data fresh = new Data();
            data.sunShadowRes = fresh.sunShadowRes;
            data.sunShadowDistance = fresh.sunShadowDistance;
            data.sunShadowStrength = fresh.sunShadowStrength;
            data.sunShadowSoft = fresh.sunShadowSoft;
            data.sunShaftStrength = fresh.sunShaftStrength;
            data.sunShaftDensity = fresh.sunShaftDensity;
            data.sunShaftSteps = fresh.sunShaftSteps;
            data.shadowRev = SHADOW_REV;
        }
        // loaded must be set after apply() and before save(), because save() returns at once while
        // the flag is false.
        apply(data);
        loaded = true;
        // The file is rewritten only when its content changed revision, so a plain load never
        // touches the disk.
        if (migrateLamps || migrateShadows || reset) {
            save();
        }
    }

    public static void defaults() {
        // Marks the settings as loaded, so a later load() no longer reads the file and the next
        // save() overwrites it with these defaults.
        loaded = true;
        apply(new Data());
    }

    /** Записать текущие настройки в файл (только после загрузки). */
    public static void save() {
        // Guards against writing Java zero values and null arrays over the file before any
        // settings exist.
        if (!loaded) {
            return;
        }
        try {
            // AtomicFiles performs the write. A failure is logged and ignored, leaving the statics
            // unchanged.
            AtomicFiles.writeString(FILE, GSON.toJson(collect()));
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[gfx] graphics.json не записался: {}", e.getMessage());
        }
    }

    /**
     * Copies every Data field into its static and brings ranged values into bounds.
     * bloomThreshold, bloomRadius and bloomIntensity are copied without bounds.
     */
    private static void apply(Data d) {
        enabled = d.enabled;
        renderScaleOn = d.renderScaleOn;
        // Example: a stored renderScale of 3.0 becomes 2.0, and 0.5 becomes 1.0.
        renderScale = clamp(d.renderScale, 1.0f, 2.0f);
        hdr = d.hdr;
        bloom = d.bloom;
        bloomThreshold = d.bloomThreshold;
        // Only lower bounds are applied to bloomKnee, exposure, saturation and contrast. For
        // example, a contrast of 0 becomes 0.01 and exposure has no ceiling.
        bloomKnee = Math.max(0.01f, d.bloomKnee);
        bloomRadius = d.bloomRadius;
        bloomIntensity = d.bloomIntensity;
        // Integer fields use nested max/min instead of clamp(). For example, a bloomScale of 0
        // becomes 1 and 12 becomes 8.
        bloomScale = Math.max(1, Math.min(8, d.bloomScale));
        grade = d.grade;
        toneMap = Math.max(0, Math.min(2, d.toneMap));
        hdrKnee = clamp(d.hdrKnee, 0.05f, 0.8f);
        exposure = Math.max(0.0f, d.exposure);
        saturation = Math.max(0.0f, d.saturation);
        contrast = Math.max(0.01f, d.contrast);
        lift = clamp(d.lift, 0.0f, 0.5f);
        // colour() falls back to the given RGB only for a null or short array. tint's fallback
        // matches its constructor default; the three balance fallbacks are neutral 1,1,1.
        tint = colour(d.tint, 0.7147436f, 1.0f, 0.8299433f);
        tintStrength = clamp(d.tintStrength, 0.0f, 1.0f);
        balanceOn = d.balanceOn;
        shadowBalance = colour(d.shadowBalance, 1.0f, 1.0f, 1.0f);
        midBalance = colour(d.midBalance, 1.0f, 1.0f, 1.0f);
        highBalance = colour(d.highBalance, 1.0f, 1.0f, 1.0f);
        vignette = clamp(d.vignette, 0.0f, 1.0f);
        vignetteSoftness = clamp(d.vignetteSoftness, 0.0f, 1.0f);
        grain = clamp(d.grain, 0.0f, 1.0f);
        aberration = clamp(d.aberration, 0.0f, 1.0f);
        nightGrade = clamp(d.nightGrade, 0.0f, 1.0f);
        nightToe = clamp(d.nightToe, 0.0f, 1.5f);
        nightTint = colour(d.nightTint, 0.66f, 0.80f, 1.12f);
        fxaa = d.fxaa;
        fxaaEdge = clamp(d.fxaaEdge, 0.01f, 1.0f);
        sunLight = d.sunLight;
        sunStrength = clamp(d.sunStrength, 0.0f, 1.0f);
        sunShadows = d.sunShadows;
        // Example: 8192 becomes 4096 and 100 becomes 256.
        sunShadowRes = Math.max(256, Math.min(4096, d.sunShadowRes));
        sunShadowDistance = clamp(d.sunShadowDistance, 16.0f, 512.0f);
        sunShadowStrength = clamp(d.sunShadowStrength, 0.0f, 1.0f);
        sunShadowSoft = clamp(d.sunShadowSoft, 0.0f, 4.0f);
        shadowWarp = clamp(d.shadowWarp, 0.0f, 2.0f);
        shadowTerrain = d.shadowTerrain;
        shadowEntities = d.shadowEntities;
        sunShafts = d.sunShafts;
        sunShaftStrength = clamp(d.sunShaftStrength, 0.0f, 4.0f);
        sunShaftDensity = clamp(d.sunShaftDensity, 0.0f, 0.2f);
        sunShaftAnisotropy = clamp(d.sunShaftAnisotropy, 0.0f, 0.95f);
        sunShaftIndoor = clamp(d.sunShaftIndoor, 0.0f, 8.0f);
        sunShaftSteps = Math.max(4, Math.min(32, d.sunShaftSteps));
        sunShaftScale = Math.max(1, Math.min(4, d.sunShaftScale));
        pointLightStrength = clamp(d.pointLightStrength, 0.0f, 4.0f);
        handLights = d.handLights;
        warmBlockLight = d.warmBlockLight;
        crowdBatch = d.crowdBatch;
        cloudQuality = Math.max(0, Math.min(3, d.cloudQuality));
        cloudDensity = clamp(d.cloudDensity, 0.001f, 0.5f);
        cloudSunLight = clamp(d.cloudSunLight, 0.0f, 8.0f);
        cloudAmbient = clamp(d.cloudAmbient, 0.0f, 4.0f);
        // Example: a cloudHaze of 500 is raised to 1000.
        cloudHaze = clamp(d.cloudHaze, 1000.0f, 100000.0f);
        cloudWind = clamp(d.cloudWind, 0.0f, 80.0f);
        cloudFlash = clamp(d.cloudFlash, 0.0f, 40.0f);
        moonTint = colour(d.moonTint, 0.62f, 0.70f, 0.92f);
        cloudShadows = d.cloudShadows;
        cloudShadowStrength = clamp(d.cloudShadowStrength, 0.0f, 1.0f);
        cloudScatter = clamp(d.cloudScatter, 0.0f, 1.0f);
        airDensity = clamp(d.airDensity, 0.0f, 2.0f);
        puddles = Math.max(0, Math.min(3, d.puddles));
        puddleCoverage = clamp(d.puddleCoverage, 0.0f, 1.0f);
        puddleScale = clamp(d.puddleScale, 0.25f, 4.0f);
        puddleDarkening = clamp(d.puddleDarkening, 0.0f, 0.9f);
        puddleRipples = clamp(d.puddleRipples, 0.0f, 4.0f);
        puddleReflection = clamp(d.puddleReflection, 0.0f, 4.0f);
        // The upper bound equals the default, so a larger stored distance such as 80 is reduced to
        // 62.
        puddleDistance = clamp(d.puddleDistance, 8.0f, 62.0f);
        puddleWetSeconds = clamp(d.puddleWetSeconds, 1.0f, 3600.0f);
        puddleFillSeconds = clamp(d.puddleFillSeconds, 1.0f, 3600.0f);
        puddleDrySeconds = clamp(d.puddleDrySeconds, 1.0f, 7200.0f);
        water = Math.max(0, Math.min(3, d.water));
        waterWaves = clamp(d.waterWaves, 0.0f, 4.0f);
        waterWaveScale = clamp(d.waterWaveScale, 0.25f, 16.0f);
        waterWaveSpeed = clamp(d.waterWaveSpeed, 0.0f, 4.0f);
        waterReflection = clamp(d.waterReflection, 0.0f, 4.0f);
        waterRoughness = clamp(d.waterRoughness, 0.01f, 1.0f);
        waterClarity = clamp(d.waterClarity, 0.5f, 64.0f);
        waterRefraction = clamp(d.waterRefraction, 0.0f, 2.0f);
        waterTint = colour(d.waterTint, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Starts from a default Data so that copy() has a fallback array for any static array that is
     * null or short; every scalar is overwritten from the statics.
     */
    private static Data collect() {
        Data d = new Data();
        d.enabled = enabled;
        d.renderScaleOn = renderScaleOn;
        d.renderScale = renderScale;
        d.hdr = hdr;
        d.bloom = bloom;
        d.bloomThreshold = bloomThreshold;
        d.bloomKnee = bloomKnee;
        d.bloomRadius = bloomRadius;
        d.bloomIntensity = bloomIntensity;
        d.bloomScale = bloomScale;
        d.grade = grade;
        d.toneMap = toneMap;
        d.hdrKnee = hdrKnee;
        d.exposure = exposure;
        d.saturation = saturation;
        d.contrast = contrast;
        d.lift = lift;
        // copy() builds a new array, so the serialised Data does not share arrays with the live
        // statics.
        d.tint = copy(tint, d.tint);
        d.tintStrength = tintStrength;
        d.balanceOn = balanceOn;
        d.shadowBalance = copy(shadowBalance, d.shadowBalance);
        d.midBalance = copy(midBalance, d.midBalance);
        d.highBalance = copy(highBalance, d.highBalance);
        d.vignette = vignette;
        d.vignetteSoftness = vignetteSoftness;
        d.grain = grain;
        d.aberration = aberration;
        d.nightGrade = nightGrade;
        d.nightToe = nightToe;
        d.nightTint = copy(nightTint, d.nightTint);
        d.fxaa = fxaa;
        d.fxaaEdge = fxaaEdge;
        d.sunLight = sunLight;
        d.sunStrength = sunStrength;
        d.sunShadows = sunShadows;
        d.sunShadowRes = sunShadowRes;
        d.sunShadowDistance = sunShadowDistance;
        d.sunShadowStrength = sunShadowStrength;
        d.sunShadowSoft = sunShadowSoft;
        d.shadowWarp = shadowWarp;
        d.shadowTerrain = shadowTerrain;
        d.shadowEntities = shadowEntities;
        d.sunShafts = sunShafts;
        d.sunShaftStrength = sunShaftStrength;
        d.sunShaftDensity = sunShaftDensity;
        d.sunShaftAnisotropy = sunShaftAnisotropy;
        d.sunShaftIndoor = sunShaftIndoor;
        d.sunShaftSteps = sunShaftSteps;
        d.sunShaftScale = sunShaftScale;
        d.pointLightStrength = pointLightStrength;
        d.handLights = handLights;
        d.warmBlockLight = warmBlockLight;
        d.crowdBatch = crowdBatch;
        // The current revisions are always written, so a file saved by this code is never migrated
        // or reset by the same revisions on the next load.
        d.lampRev = LAMP_REV;
        d.shadowRev = SHADOW_REV;
        d.settingsRev = SETTINGS_REV;
        d.cloudQuality = cloudQuality;
        d.cloudDensity = cloudDensity;
        d.cloudSunLight = cloudSunLight;
        d.cloudAmbient = cloudAmbient;
        d.cloudHaze = cloudHaze;
        d.cloudWind = cloudWind;
        d.cloudFlash = cloudFlash;
        d.moonTint = copy(moonTint, d.moonTint);
        d.cloudShadows = cloudShadows;
        d.cloudShadowStrength = cloudShadowStrength;
        d.cloudScatter = cloudScatter;
        d.airDensity = airDensity;
        d.puddles = puddles;
        d.puddleCoverage = puddleCoverage;
        d.puddleScale = puddleScale;
        d.puddleDarkening = puddleDarkening;
        d.puddleRipples = puddleRipples;
        d.puddleReflection = puddleReflection;
        d.puddleDistance = puddleDistance;
        d.puddleWetSeconds = puddleWetSeconds;
        d.puddleFillSeconds = puddleFillSeconds;
        d.puddleDrySeconds = puddleDrySeconds;
        d.water = water;
        d.waterWaves = waterWaves;
        d.waterWaveScale = waterWaveScale;
        d.waterWaveSpeed = waterWaveSpeed;
        d.waterReflection = waterReflection;
        d.waterRoughness = waterRoughness;
        d.waterClarity = waterClarity;
        d.waterRefraction = waterRefraction;
        d.waterTint = copy(waterTint, d.waterTint);
        return d;
    }

    /**
     * Example: clamp(1.3, 0, 1) returns 1. A NaN input fails both comparisons and is returned as
     * NaN.
     */
    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Цвет RGB с защитой от короткого массива и отрицательных компонент. */
    private static float[] colour(float[] v, float r, float g, float b) {
        // Only the first three elements are used. Example: {-0.2, 1, 2, 9} becomes {0, 1, 2}.
        if (v != null && v.length >= 3) {
            return new float[]{Math.max(0.0f, v[0]), Math.max(0.0f, v[1]), Math.max(0.0f, v[2])};
        }
        return new float[]{r, g, b};
    }

    /**
     * Only the first three elements are copied. The fallback is returned itself, not copied; in
     * collect() it is the fresh Data's own default array.
     */
    private static float[] copy(float[] v, float[] fallback) {
        if (v != null && v.length >= 3) return new float[]{v[0], v[1], v[2]};
        return fallback;
    }

}
