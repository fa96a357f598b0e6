/*
 * Computes per-zone sky and air values on the client from a JSON climate table, and eases the live
 * values toward per-frame targets. reload parses alvidor:atmosphere/zones.json into Zone, Season
 * and Weather records kept in ZONES. update, which loads the table on its first call, samples the
 * camera's zone at most once a second and calls target to fill the T_-prefixed target fields. It
 * then blends in Dark Waters fog and moves each live field toward its target. target picks a
 * season per game day and a weather per window by hashing zone and time, so the same inputs always
 * give the same choice, and it crossfades into the next window's weather at the end of each
 * window.
 */
package com.alvidor.client.sky.atmo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.worldgen.DarkWaters;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import java.io.Reader;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Атмосфера по зонам Kenshi. Каждый тип биома соответствует своей зоне, и у
 * каждой зоны есть свой климат - сезоны с погодами.
 * 
 * Данные читаются из alvidor:atmosphere/zones.json. Сезон выбирается на
 * каждые игровые сутки, погода - на каждое окно сезона, а текущее состояние
 * плавно подтягивается к цели.
 * 
 * Цвета в файле - упакованные RGB-числа.
 */
@OnlyIn(Dist.CLIENT)
public final class ZoneAtmosphere {

    /**
     * All state is static, so the class is never instantiated.
     */
    private ZoneAtmosphere() {
    }

    /**
     * Parsed by reload; each top-level key names one zone, and any zone without a key falls back
     * to the default air in target.
     */
    private static final ResourceLocation DATA =
            new ResourceLocation("alvidor", "atmosphere/zones.json");

    /** Длительность перехода между погодами в конце окна, в тиках. */
    private static final int CHANGE_TICKS = 20 * 40;
    /**
     * Clamp range for a season's window in minutes. The 3-minute floor gives at least 3600 ticks,
     * so the 800-tick CHANGE_TICKS crossfade always fits inside one window.
     */
    private static final float MIN_WINDOW_MIN = 3f;
    private static final float MAX_WINDOW_MIN = 20f;
    /** Зону под камерой определяем не чаще раза в секунду. */
    private static final long BIOME_EVERY_NANOS = 1_000_000_000L;
    private static final float ZONE_EASE_SECONDS = 12f;

    /**
     * Fog distances in the file are in centimetres; parseWeather multiplies by this, so 2000
     * becomes 20 blocks.
     */
    private static final float BLOCKS_PER_CM = 0.01f;

    /** Погода - внешний вид + климатические аффекты. */
    record Weather(String name, float weight, float minutes,
            float fogNear, float fogFar, float[] fogColor, float[] skyMult,
            float clouds, float dust, float heatHaze, float wetness, float rain,
            int affect, // 2 - кислота
            float[] dustTint, float[] rainTint, float wind) {}

    /** Сезон зоны: цвет солнца, диапазон силы погод, погоды и окно смены погоды в минутах. */
    record Season(float weight, float[] sun, float strengthMin, float strengthMax,
            Weather[] weathers, float window) {}

    /** Климатический профиль зоны. */
    record Zone(Season[] seasons, float acid, float rainCap) {}

    /**
     * Holds only the zones present in the JSON; it is cleared and refilled on every reload.
     */
    private static final Map<KenshiBiomeType, Zone> ZONES =
            new EnumMap<>(KenshiBiomeType.class);
    /**
     * Set before reading, so a failed parse still counts as loaded and update does not retry the
     * file every frame.
     */
    private static boolean loaded;

    /** Текущее сглаженное состояние - то, что читает рендер. */
    private static final float[] SUN = {1f, 1f, 1f};
    private static final float[] SKY = {1f, 1f, 1f};
    private static final float[] FOG = {0.85f, 0.80f, 0.70f};
    private static final float[] DUST_TINT = {1f, 0.84f, 0.64f};
    /** Текущий цвет дождя. */
    private static final float[] RAIN_TINT = {0.78f, 0.82f, 0.88f};
    /**
     * Live eased scalars paired with the t-prefixed targets below; update moves each one a
     * fraction k toward its target per call.
     */
    private static float rainCap = 1f;
    private static float fogDensity, dust = 0.2f, clouds = 0.2f, rain;
    private static float heatHaze, wetness, acid, wind;
    /**
     * Not eased: update copies tAffect as is, because it is a category code rather than a
     * quantity.
     */
    private static int affect;

    /**
     * Target values written by target, fixed and the Dark Waters blend in update, then read only
     * by the easing step.
     */
    private static final float[] T_SUN = new float[3];
    private static final float[] T_SKY = new float[3];
    private static final float[] T_FOG = new float[3];
    private static final float[] T_DUST_TINT = new float[3];
    /**
     * Starts as the plain rain colour, like RAIN_TINT, so the first frames before any target show
     * no tint jump.
     */
    private static final float[] T_RAIN_TINT = {0.78f, 0.82f, 0.88f};
    private static float tRainCap = 1f, tFogDensity, tDust, tClouds, tRain;
    private static float tHaze, tWet, tAcid, tWind;
    private static int tAffect;

    /**
     * Kept between biome samples; it stays at this value while no biome source is active.
     */
    private static KenshiBiomeType zone = KenshiBiomeType.OKRANS_VALLEY;
    /**
     * Both are zero until the first update; easeNanos == 0 marks the first frame for the dt rule
     * below.
     */
    private static long biomeNanos, easeNanos;
    /**
     * Shown name of the current or fixed weather; during a crossfade it switches at the halfway
     * point.
     */
    private static String weatherName = "-";

    /**
     * Safe to call again, because ZONES is cleared first. Any exception leaves ZONES empty or
     * partly filled, and those zones get the default air.
     */
    public static void reload(ResourceManager resources) {
        ZONES.clear();
        loaded = true;
        // The reader is closed by try-with-resources even when parsing throws.
        try (Reader reader = resources.m_215597_(DATA)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (KenshiBiomeType type : KenshiBiomeType.values()) {
                // Each zone is looked up by a name taken from its biome key; a missing entry is
                // skipped rather than treated as an error.
                JsonElement z = root.get(type.getBiomeKey()
                        .m_135782_().m_135815_());
                if (z != null) ZONES.put(type, parseZone(z.getAsJsonObject()));
            }
            AlviDor.LOGGER.warn(
                    "[atmo] атмосфера зон Kenshi загружена: {} зон", ZONES.size());
        } catch (Exception e) {
            AlviDor.LOGGER.error("[atmo] {} не прочитан - у всех зон "
                    + "воздух по умолчанию", DATA, e);
        }
    }

    /**
     * Throws on any missing required field (seasons, weathers, strength, weight, sun, acid);
     * reload catches this and drops the whole file.
     */
    private static Zone parseZone(JsonObject z) {
        JsonArray ss = z.getAsJsonArray("seasons");
        Season[] seasons = new Season[ss.size()];
        for (int i = 0; i < seasons.length; i++) {
            JsonObject s = ss.get(i).getAsJsonObject();
            JsonArray ws = s.getAsJsonArray("weathers");
            Weather[] weathers = new Weather[ws.size()];
            float minutes = 0, weightSum = 0;
            for (int j = 0; j < weathers.length; j++) {
                weathers[j] = parseWeather(ws.get(j).getAsJsonObject());
                // Окно - средняя длительность погод сезона, взвешенная по их весам.
                minutes += weathers[j].minutes * Math.max(weathers[j].weight, 0f);
                weightSum += Math.max(weathers[j].weight, 0f);
            }
            // Example: weathers of 5 and 15 minutes with weights 2 and 1 give (10 + 15) / 3 ≈ 8.3
            // minutes. If no weight is positive, 3 minutes is used; the result is then clamped to
            // 3 to 20 minutes.
            float window = weightSum > 0 ? minutes / weightSum : 3f;
            JsonArray strength = s.getAsJsonArray("strength");
            seasons[i] = new Season(s.get("weight").getAsFloat(), rgb(
                    s.get("sun").getAsInt()),
                    strength.get(0).getAsFloat(), strength.get(1).getAsFloat(),
                    weathers, Mth.m_14036_(window, MIN_WINDOW_MIN, MAX_WINDOW_MIN));
        }
        // Предел дождя зоны - самый сильный дождь среди всех её погод.
        float cap = 0f;
        // The cap is the raw rain value, without strength scaling, so a season with strength above
        // 1 can push tRain above tRainCap.
        for (Season s : seasons) for (Weather w : s.weathers) cap = Math.max(cap, w.rain);
        return new Zone(seasons, z.get("acid").getAsFloat(), cap);
    }

    /**
     * Both minutes and wind are given as [min, max] pairs and stored as midpoints; [4, 10] becomes
     * 7. A missing wind gives 0, and when fog is false the fog distances are 0.
     */
    private static Weather parseWeather(JsonObject w) {
        JsonArray minutes = w.getAsJsonArray("minutes");
        boolean fog = w.get("fog").getAsBoolean();
        float[] fogColor = rgb(w.get("fogColor").getAsInt());
        float dust = w.get("dust").getAsFloat();
        // Туманная или пыльная погода красит пыль в цвет тумана,
        // остальные оставляют оттенок по умолчанию.
        float[] tint = fog || dust > 0.3f ? tintOf(fogColor) : DEFAULT_DUST;
        return new Weather(w.get("name").getAsString(), w.get("weight").getAsFloat(),
                0.5f * (minutes.get(0).getAsFloat() + minutes.get(1).getAsFloat()),
                fog ? w.get("fogNear").getAsFloat() * BLOCKS_PER_CM : 0f,
                fog ? w.get("fogFar").getAsFloat() * BLOCKS_PER_CM : 0f,
                fogColor, rgb(w.get("skyMult").getAsInt()),
                w.get("clouds").getAsFloat(), dust,
                w.get("heatHaze").getAsFloat(), w.get("wetness").getAsFloat(),
                w.get("rain").getAsFloat(), w.get("affect").getAsInt(),
                tint, rainTint(w.get("name").getAsString(), w.get("affect").getAsInt()),
                w.has("wind") ? 0.5f * (w.getAsJsonArray("wind").get(0).getAsFloat()
                        + w.getAsJsonArray("wind").get(1).getAsFloat()) : 0f);
    }

    /**
     * Unpacks 0xRRGGBB into 0..1 floats; 0xFF8000 gives {1, 0.502, 0}. Bits above 24 are ignored.
     */
    private static float[] rgb(int c) {
        return new float[] {(c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /** Обновляет цели по зоне камеры и плавно подтягивает к ним текущее состояние. */
    static void update(ClientLevel level, float partialTick) {
        // Loads the table lazily from the client's resource manager on first use.
        if (!loaded) reload(Minecraft.m_91087_().m_91098_());
        long now = System.nanoTime();
        if (now - biomeNanos > BIOME_EVERY_NANOS) {
            biomeNanos = now;
            KenshiBiomeSource source = KenshiBiomeSource.getActiveInstance();
            Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            if (source != null)
                zone = source.biomeTypeAt((int) Math.floor(cam.f_82479_),
                        (int) Math.floor(cam.f_82481_));
        }
        // Adding partialTick makes window progress advance between ticks, so crossfades do not
        // step once per tick.
        target(zone, (double) level.m_46467_() + partialTick);
        // Рядом с Тёмными водами их туман подмешивается поверх любой цели:
        // чем ближе, тем гуще и темнее.
        Vec3 camPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        float approach = (float) DarkWaters.fog(camPos.f_82479_, camPos.f_82481_);
        // The blend runs after target, so it overrides any zone's fog, except inside Dark Waters,
        // which already uses its own fixed fog. Example: approach 1 gives a density floor of 3/14
        // ≈ 0.21; approach 0.5 gives about 0.054.
        if (approach > 0 && zone != KenshiBiomeType.DARK_WATERS) {
            tFogDensity = Math.max(tFogDensity, approach * approach * 3f / 14f);
            for (int i = 0; i < 3; i++)
                T_FOG[i] = Mth.m_14179_(approach, T_FOG[i], DARK_FOG[i]);
        }
        // Сглаживание идёт по реальному времени между кадрами, а не по тикам,
        // поэтому смена зоны не даёт видимого скачка.
        float dt = easeNanos == 0 ? 1f
                : Math.min(0.25f, (now - easeNanos) / 1_000_000_000f);
        easeNanos = now;
        // Exponential easing with a 4-second time constant. At 60 fps, dt ≈ 0.0167 and k ≈ 0.0042.
        // The first frame uses dt = 1, so k ≈ 0.22. Capping dt at 0.25 s stops a long pause from
        // snapping all values to their targets.
        float k = 1f - (float) Math.exp(-dt / 4f);
        ease(SUN, T_SUN, k);
        ease(SKY, T_SKY, k);
        ease(FOG, T_FOG, k);
        ease(DUST_TINT, T_DUST_TINT, k);
        ease(RAIN_TINT, T_RAIN_TINT, k);
        rainCap += (tRainCap - rainCap) * k;
        fogDensity += (tFogDensity - fogDensity) * k;
        dust += (tDust - dust) * k;
        clouds += (tClouds - clouds) * k;
        rain += (tRain - rain) * k;
        heatHaze += (tHaze - heatHaze) * k;
        wetness += (tWet - wetness) * k;
        acid += (tAcid - acid) * k;
        wind += (tWind - wind) * k;
        affect = tAffect;
    }

    private static void ease(float[] cur, float[] tgt, float k) {
        for (int i = 0; i < 3; i++) cur[i] += (tgt[i] - cur[i]) * k;
    }

    /**
     * The order of checks matters: Dark Waters and the two fog isles get fixed presets even when
     * the JSON defines them. Only after that does a missing or season-less zone fall back to the
     * defaults.
     */
    private static void target(KenshiBiomeType type, double ticks) {
        Zone z = ZONES.get(type);
        if (type == KenshiBiomeType.DARK_WATERS) {
            fixed(DARK_FOG, 0.5f, "Тёмные воды"); return;
        }
        // Туманные острова держат постоянный туман своего цвета.
        if (type == KenshiBiomeType.KIRIGIRI_ISLE || type == KenshiBiomeType.FOG_ISLANDS) {
            boolean kirigiri = type == KenshiBiomeType.KIRIGIRI_ISLE;
            fixed(kirigiri ? KIRIGIRI_FOG : FOG_ISLANDS_FOG, kirigiri ? 3f / 26f : 1.5f / 26f,
                    kirigiri ? "Кириги - туман" : "Туманные острова");
            return;
        }
        if (z == null || z.seasons.length == 0) {
            fixed(null, 0, "по умолчанию"); return;
        }
        // A game day is 24000 ticks, and each day rehashes the zone ordinal with its own salt to
        // pick a season.
        long day = (long) Math.floor(ticks / 24000.0);
        Season season = pick(z.seasons, hash(type.ordinal(), day, 24229));
        // The window is converted from minutes to ticks at 1200 ticks per minute. slot counts
        // windows since tick 0, and into is the tick offset inside the current window.
        float windowTicks = season.window * 1200f;
        double slot = ticks / windowTicks;
        long index = (long) Math.floor(slot);
        float into = (float) ((slot - index) * windowTicks);
        // Погода окна выбирается хешем зоны и номера окна
        long zoneSeed = type.ordinal() * 7919L;
        // The weather of window index+1 is computed now, so the crossfade target is known ahead of
        // time. Both calls use the same salt, so the next window's weather is stable when it
        // becomes current.
        Weather now = pickWeather(season, hash(zoneSeed, index, 0xA7));
        Weather next = pickWeather(season, hash(zoneSeed, index + 1, 0xA7));
        // Сила погоды - случайная в диапазоне сезона, своя для каждого окна.
        float s0 = strength(season, zoneSeed, index);
        float s1 = strength(season, zoneSeed, index + 1);
        // Переход - в последние CHANGE_TICKS тиков окна; до этого погода держится
        float t = smooth(Mth.m_14036_((into - (windowTicks - CHANGE_TICKS))
                / CHANGE_TICKS, 0f, 1f));
        weatherName = t < 0.5f ? now.name : next.name;
        System.arraycopy(season.sun, 0, T_SUN, 0, 3);
        for (int i = 0; i < 3; i++) T_SKY[i] = Mth.m_14179_(t, now.skyMult[i], next.skyMult[i]);
        // Плотность тумана с учётом силы погоды; погода без тумана даёт цвет по умолчанию.
        float fd0 = fogExtinction(now) * s0, fd1 = fogExtinction(next) * s1;
        tFogDensity = Mth.m_14179_(t, fd0, fd1);
        // A zero-density weather fades toward the default fog colour, not its own fogColor, so a
        // clear weather's colour does not tint the fog.
        float[] fc0 = fd0 > 0 ? now.fogColor : DEFAULT_FOG;
        float[] fc1 = fd1 > 0 ? next.fogColor : DEFAULT_FOG;
        for (int i = 0; i < 3; i++) T_FOG[i] = Mth.m_14179_(t, fc0[i], fc1[i]);
        tDust = Mth.m_14179_(t, now.dust * s0, next.dust * s1);
        tClouds = Mth.m_14179_(t, now.clouds * s0, next.clouds * s1);
        tRain = Mth.m_14179_(t, now.rain * s0, next.rain * s1);
        // Heat haze, wetness and acid are not scaled by strength; fog, dust, clouds, rain and wind
        // are.
        tHaze = Mth.m_14179_(t, now.heatHaze, next.heatHaze);
        tWet = Mth.m_14179_(t, now.wetness, next.wetness);
        tAcid = z.acid;
        tWind = Mth.m_14179_(t, now.wind * s0, next.wind * s1);
        tAffect = t < 0.5f ? now.affect : next.affect;
        // Оттенок пыли плавно переходит от текущей погоды к следующей.
        for (int i = 0; i < 3; i++)
            T_DUST_TINT[i] = Mth.m_14179_(t, now.dustTint[i], next.dustTint[i]);
        // The rain colour is not blended: the target takes the tint of whichever of the two
        // weathers rains harder, with ties going to the current one.
        float[] rt = now.rain >= next.rain ? now.rainTint : next.rainTint;
        System.arraycopy(rt, 0, T_RAIN_TINT, 0, 3);
        tRainCap = z.rainCap;
        // В кислотных зонах пыль смещается к жёлто-зелёному
        if (z.acid > 0) {
            T_DUST_TINT[0] *= 0.85f;
            T_DUST_TINT[2] *= 0.55f;
        }
    }

    private static final float[] DEFAULT_FOG = {0.80f, 0.74f, 0.64f};
    private static final float[] DEFAULT_DUST = {1f, 0.84f, 0.64f};

    /** Почти чёрный туман Тёмных вод. */
    private static final float[] DARK_FOG = {0.006f, 0.009f, 0.014f};
    private static final float[] KIRIGIRI_FOG = {0.27f, 0.34f, 0.33f};
    private static final float[] FOG_ISLANDS_FOG = {0.48f, 0.64f, 0.78f};
    /** Оттенки дождя: обычный, кислотный, красный и чёрный. */
    private static final float[] RAIN_PLAIN = {0.78f, 0.82f, 0.88f};
    private static final float[] RAIN_ACID = {0.74f, 0.82f, 0.42f};
    private static final float[] RAIN_RED = {0.80f, 0.34f, 0.26f};
    private static final float[] RAIN_BLACK = {0.24f, 0.24f, 0.27f};

    /** Цвет ливня из данных: зелёный у кислоты (имя либо affect=2). */
    private static float[] rainTint(String name, int affect) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.contains("red")) return RAIN_RED;
        if (n.contains("black")) return RAIN_BLACK;
        return affect == 2 || n.contains("acid") ? RAIN_ACID : RAIN_PLAIN;
    }

    /** Оттенок из цвета тумана, нормированный по самой яркой компоненте; почти белый туман даёт оттенок по умолчанию. */
    private static float[] tintOf(float[] fog) {
        if (fog[0] > 0.98f && fog[1] > 0.98f && fog[2] > 0.98f) return DEFAULT_DUST;
        float m = Math.max(fog[0], Math.max(fog[1], fog[2]));
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) out[i] = fog[i] / Math.max(m, 0.001f);
        return out;
    }

    /** Коэффициент ослабления тумана по средней дистанции тумана погоды. */
    private static float fogExtinction(Weather w) {
        if (w.fogFar <= 0) return 0f;
        float visible = Math.max(8f, 0.5f * (w.fogNear + w.fogFar));
        return 3f / visible;
    }

    /**
     * Writes every target field. A null fog means neutral defaults: light dust 0.15, clouds 0.2,
     * no wetness. A fog colour means a still, damp preset: no dust, clouds 0.7, wetness 0.6.
     */
    private static void fixed(float[] fog, float density, String name) {
        T_SUN[0] = T_SUN[1] = T_SUN[2] = 1f;
        T_SKY[0] = T_SKY[1] = T_SKY[2] = 1f;
        float[] f = fog != null ? fog : DEFAULT_FOG;
        System.arraycopy(f, 0, T_FOG, 0, 3);
        System.arraycopy(DEFAULT_DUST, 0, T_DUST_TINT, 0, 3);
        tFogDensity = density;
        tDust = fog != null ? 0 : 0.15f;
        tClouds = fog != null ? 0.7f : 0.2f;
        tRain = tHaze = 0; tWet = fog != null ? 0.6f : 0; tAcid = tWind = 0; tAffect = 0;
        tRainCap = 1f;
        System.arraycopy(RAIN_PLAIN, 0, T_RAIN_TINT, 0, 3);
        weatherName = name;
    }

    /** Сила погоды в диапазоне сезона, случайная по окну. */
    private static float strength(Season s, long zoneSeed, long index) {
        // The top 24 bits of the hash, divided by 2^24, give a value in [0, 1). A reversed min and
        // max pair collapses to strengthMin.
        float h = (hash(zoneSeed, index, 87) >>> 8) / 16_777_216f;
        return Mth.m_14179_(h, s.strengthMin, Math.max(s.strengthMin, s.strengthMax));
    }

    /** Сезон выбирается по весам. */
    private static Season pick(Season[] seasons, int h) {
        float sum = 0;
        for (Season s : seasons) sum += Math.max(s.weight, 0);
        if (sum <= 0) return seasons[0];
        float r = (h >>> 8) / 16_777_216f * sum;
        for (Season s : seasons) {
            r -= Math.max(s.weight, 0);
            if (r <= 0) return s;
        }
        return seasons[seasons.length - 1];
    }

    /**
     * Returned only for a season that has no weathers: light clouds and dust, no fog or rain.
     */
    private static final Weather CLEAR = new Weather("ясно", 1, 10,
            0, 0, new float[] {1f, 1f, 1f}, new float[] {1f, 1f, 1f},
            0.1f, 0.1f, 0, 0, 0, 0, DEFAULT_DUST, RAIN_PLAIN, 0);

    /** Погода окна выбирается по весам; без погод - ясно. */
    private static Weather pickWeather(Season s, int h) {
        if (s.weathers.length == 0) return CLEAR;
        float sum = 0;
        for (Weather w : s.weathers) sum += Math.max(w.weight, 0);
        if (sum <= 0) return s.weathers[0];
        float r = (h >>> 8) / 16_777_216f * sum;
        for (Weather w : s.weathers) {
            r -= Math.max(w.weight, 0);
            if (r <= 0) return w;
        }
        return s.weathers[s.weathers.length - 1];
    }

    /**
     * Mixes two longs and a salt into an int that depends only on its inputs. Different salts keep
     * the season, weather and strength draws apart for the same zone and time.
     */
    private static int hash(long a, long b, int salt) {
        long x = a * -7046029254386353131L ^ (b + 7146057691288625177L) * -4658895280553007687L ^ salt;
        x ^= x >>> 31;
        x *= -7723592293110705685L;
        x ^= x >>> 29;
        return (int) x;
    }

    /**
     * Smoothstep eases the start and end of the crossfade; inputs of 0, 0.5 and 1 return
     * themselves.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * The array accessors return the live arrays themselves, so writing to them changes the state
     * that update keeps easing.
     */
    public static float[] sun() { return SUN; }
    public static float[] skyMult() { return SKY; }
    public static float[] fogColor() { return FOG; }
    public static float[] dustTint() { return DUST_TINT; }
    public static float fogDensity() { return fogDensity; }
    public static float dust() { return dust; }
    /**
     * Clamped on read, because targets from the JSON or strength scaling can move the eased value
     * outside 0..1.
     */
    public static float clouds() { return Mth.m_14036_(clouds, 0f, 1f); }
    public static float rain() { return Mth.m_14036_(rain, 0f, 1f); }
    public static float[] rainTint() { return RAIN_TINT; }
    public static float rainCap() { return Mth.m_14036_(rainCap, 0f, 1f); }
    public static float heatHaze() { return heatHaze; }
    public static float wetness() { return wetness; }
    public static float acid() { return acid; }
    public static float wind() { return wind; }
    public static int affect() { return affect; }
    public static String weatherName() { return weatherName; }
    /** Зона под камерой. */
    public static KenshiBiomeType zone() { return zone; }
}
