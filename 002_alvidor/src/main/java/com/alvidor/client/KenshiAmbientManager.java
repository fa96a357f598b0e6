/*
 * Plays location ambience on the client. This covers looping beds chosen by zone and by day or
 * night, rain and desert-wind beds layered on top, occasional one-shot spots around the player,
 * and rare rain gusts. tick drives everything: it lazily loads the sets and the zone mapping from
 * two JSON resources, and refreshes zone, night and indoor state every 20 ticks. It then builds a
 * map of wanted bed volumes and passes it to steer, which starts, retargets or fades the Loop
 * sounds kept in LOOPS. Volumes drop indoors and while KenshiMusicManager reports music.
 */
package com.alvidor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.AlviDor;
import com.alvidor.client.sky.atmo.ZoneAtmosphere;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Локационный фон.
 *
 * <p><b>Беды</b> - зацикленные звуки по зоне и времени суток; <b>гасы</b> - редкие порывы
 * в сильный дождь; <b>споты</b> - одиночные звуки вокруг игрока.
 * Наборы - {@code ambience.json}, привязка к зонам - {@code atmosphere/zones.json}.
 * В помещении и под музыкой фон приглушается.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiAmbientManager {
    private KenshiAmbientManager() {}

    private static final ResourceLocation AMBIENCE =
            new ResourceLocation("alvidor", "ambience.json");
    private static final ResourceLocation ZONES =
            new ResourceLocation("alvidor", "atmosphere/zones.json");

    /** Один набор фона под зону+время суток. */
    private record Set(List<String> beds, List<String> gusts,
                       List<String> spots) {
        static final Set EMPTY = new Set(List.of(), List.of(), List.of());
    }

    /**
     * Keyed by ambience name, or by name plus a slash and the time-of-day key when a set is split
     * by time. tick reads name/day and name/night, plus the fixed names rain, wind and building.
     */
    private static final Map<String, Set> SETS = new HashMap<>();
    private static final Map<KenshiBiomeType, String> AMB_OF =
            new EnumMap<>(KenshiBiomeType.class);
    /** Музыкальный пул зоны, если в zones.json задан "music". */
    private static final Map<KenshiBiomeType, String> MUSIC_OF =
            new EnumMap<>(KenshiBiomeType.class);
    /**
     * Set before reading, so a missing or broken file is logged once and not read again until
     * reset.
     */
    private static boolean loaded;

    private static final float BED_VOLUME = 0.5F;
    private static final float INDOOR_DUCK = 0.3F;
    /** Приглушение фона, пока играет музыка. */
    private static final float MUSIC_DUCK = 0.6F;
    /** Ветер пустыни слышен с WIND_FROM и в полную силу на WIND_FROM + WIND_SPAN. */
    private static final float WIND_FROM = 35, WIND_SPAN = 40;

    /** Дыхание фона: уровень громкости медленно плывёт к случайной цели, цель меняется раз в BREATH_MIN..BREATH_MAX тиков. */
    private static final int BREATH_MIN = 500, BREATH_MAX = 1400;
    /**
     * nextBreath draws values from 0.12 up to 1; a random draw of 0.5 gives 0.12 + 0.88 * 0.25 =
     * 0.34.
     */
    private static final float BREATH_LOW = 0.12F;
    /**
     * Breath moves at most 0.0025 per tick toward its goal, so the widest swing of 0.88 takes
     * about 352 ticks.
     */
    private static final float BREATH_RATE = 0.0025F;
    /**
     * The sound's level moves at most 0.01 per tick toward target times breath, so fading from 0
     * to the bed volume of 0.5 takes 50 ticks.
     */
    private static final float FADE = 0.01F;

    /** Зацикленный фон с плавным подведением громкости к цели. */
    private static final class Loop extends AbstractTickableSoundInstance {
        /**
         * Wanted level set by steer; a target of 0 makes the loop fade out and end itself.
         */
        float target;
        /**
         * World time at which steer created the loop, used for its 100-tick grace period.
         */
        long born;
        private float breath = 1, breathGoal = 1;
        private int breathIn;
        private final boolean breathes;
        Loop(SoundEvent e, boolean breathes) {
            super(e, SoundSource.AMBIENT, SoundInstance.m_235150_());
            // Built as a looping sound with no distance attenuation, so a bed is heard evenly. The
            // level starts almost silent and rises by FADE in tick.
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = Attenuation.NONE;
            this.f_119573_ = 0.001F;
            this.breathes = breathes;
            if (breathes) {
                breath = breathGoal = nextBreath();
                // The first goal change comes after a random 500 to 1399 ticks, and tick draws
                // from the same range after each change.
                breathIn = BREATH_MIN + f_235066_.m_188503_(BREATH_MAX - BREATH_MIN);
            }
        }
        /** Малые значения выпадают реже: r² смещает к нулю, но dip может быть
         *  и глубоким, только редким. */
        private float nextBreath() {
            float r = f_235066_.m_188501_();
            return BREATH_LOW + (1 - BREATH_LOW) * (r * r);
        }

        @Override
        public void m_7788_() {
            if (breathes) {
            if (--breathIn <= 0) {
                breathGoal = nextBreath();
                breathIn = BREATH_MIN + f_235066_.m_188503_(BREATH_MAX - BREATH_MIN);
            }
            // Breath steps toward the goal, clamped to plus or minus BREATH_RATE per tick.
            breath += Mth.m_14036_(breathGoal - breath, -BREATH_RATE, BREATH_RATE);
            }   // дождь без дыхания
            // Loops built without breathing keep breath at 1, so they follow their target exactly.
            float want = target * breath;
            // Target 0.5 with breath 0.34 wants 0.17, which the level reaches in steps of 0.01 per
            // tick from either side.
            f_119573_ = want > f_119573_ ? Math.min(want, f_119573_ + FADE) : Math.max(want, f_119573_ - FADE);
            // The loop ends only after its target has been set to 0 and its level has faded fully.
            if (target <= 0 && f_119573_ <= 0) m_119609_();
        }
        void end() { m_119609_(); }
    }

    private static final Map<String, Loop> LOOPS = new HashMap<>();

    private static KenshiBiomeType zone;
    private static boolean night, indoors;
    private static int indoorVotes, scanIn;
    /**
     * Countdowns in ticks to the first spot and the first gust; later intervals are drawn at
     * random in tick.
     */
    private static int spotIn = 100, gustIn = 400;

    private static void load(Minecraft mc) {
        loaded = true;
        SETS.clear();
        AMB_OF.clear();
        MUSIC_OF.clear();
        // An entry holding a beds array is one set. Any other entry is read as a map from
        // time-of-day keys to sets, each stored as name/key. The two files are read separately, so
        // a failure in one still leaves the other's data.
        try (Reader r = mc.m_91098_().m_215597_(AMBIENCE)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (var e : root.entrySet()) {
                JsonObject v = e.getValue().getAsJsonObject();
                if (v.has("beds")) {
                    SETS.put(e.getKey(), set(v));
                    continue;
                }
                for (var tod : v.entrySet())
                    SETS.put(e.getKey() + "/" + tod.getKey(), set(tod.getValue().getAsJsonObject()));
            }
        } catch (Exception e) {
            AlviDor.LOGGER.error("[ambience] {} не прочитан - фона местности не будет", AMBIENCE, e);
        }
        try (Reader r = mc.m_91098_().m_215597_(ZONES)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            for (KenshiBiomeType type : KenshiBiomeType.values()) {
                // zones.json is keyed by the path part of each biome type's key. Types without an
                // entry get no ambience or music name.
                JsonElement z = root.get(type.getBiomeKey().m_135782_().m_135815_());
                if (z == null) continue;
                JsonObject o = z.getAsJsonObject();
                if (o.has("ambience")) AMB_OF.put(type, o.get("ambience").getAsString());
                if (o.has("music")) MUSIC_OF.put(type, o.get("music").getAsString());
            }
        } catch (Exception e) {
            AlviDor.LOGGER.error("[ambience] {} не прочитан - зоны без своего фона", ZONES, e);
        }
    }

    private static Set set(JsonObject o) {
        return new Set(names(o.getAsJsonArray("beds")), names(o.getAsJsonArray("gusts")),
                names(o.getAsJsonArray("spots")));
    }

    private static List<String> names(JsonArray a) {
        List<String> out = new ArrayList<>();
        // A missing array yields an empty list, so a set may omit beds, gusts or spots.
        if (a != null) a.forEach(x -> out.add(x.getAsString()));
        return out;
    }

    /** Имя музыкального пула зоны. "none" - у зоны своего пула нет. */
    public static String musicOfZone() {
        return zone == null ? "none" : MUSIC_OF.getOrDefault(zone, "none");
    }

    /** Находится ли игрок сейчас в помещении. */
    public static boolean indoors() { return indoors; }

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) { stopAll(); return; }
        if (!loaded) load(mc);
        // While paused nothing changes, so loops keep their current targets.
        if (mc.m_91104_()) return;
        // Ползунок «Окружение» в 0 - гасим все петли.
        if (mc.f_91066_.m_92147_(SoundSource.AMBIENT) <= 0) {
            stopAll();
            return;
        }

        // Zone, night and indoor state refresh every 20 ticks; reset sets scanIn to 0, so the next
        // tick scans at once.
        if (--scanIn <= 0) {
            scanIn = 20;
            scan(mc);
        }

        // Набор фона текущей зоны на день или ночь.
        String amb = zone == null ? null : AMB_OF.get(zone);
        Set here = amb == null ? Set.EMPTY : SETS.getOrDefault(amb + (night ? "/night" : "/day"), Set.EMPTY);
        // Indoors with music playing, the factor is 0.3 * 0.6 = 0.18, so a zone bed plays at 0.09.
        float duck = (indoors ? INDOOR_DUCK : 1F) * (KenshiMusicManager.playing() ? MUSIC_DUCK : 1F);
        Map<String, Float> want = new HashMap<>();
        for (String bed : here.beds()) want.put(bed, BED_VOLUME * duck);
        // Rain above 0.1 adds the rain beds at min(rain * 1.2, 1) of the ducked bed volume,
        // overwriting any zone bed with the same name. Rain of 0.5 outdoors without music gives
        // 0.6 * 0.5 = 0.3.
        float rain = ZoneAtmosphere.rain();
        float wind = Mth.m_14036_((ZoneAtmosphere.wind() - WIND_FROM) / WIND_SPAN, 0, 1);
        Set rainSet = SETS.getOrDefault("rain", Set.EMPTY);
        Set windSet = SETS.getOrDefault("wind", Set.EMPTY);

        // Дождь - поверх фона зоны.
        if (rain > 0.1F)
            for (String bed : rainSet.beds())
                want.put(bed, Mth.m_14036_(rain * 1.2F, 0, 1) * BED_VOLUME * duck);
        // Ветер - только в пустыне.
        if (wind > 0) {
            // Wind beds are wanted only when the zone's ambience name is desert; elsewhere any
            // running wind loop fades out in steer.
            for (String bed : windSet.beds())
                if ("desert".equals(amb)) want.put(bed, wind * BED_VOLUME * duck);
        }
        steer(mc, want);

        RandomSource rnd = mc.f_91073_.f_46441_;
        // В помещении споты берём из набора "building".
        if (--spotIn <= 0) {
            // Spots come every 160 to 479 ticks, picked uniformly from the building set when
            // indoors or from the zone set otherwise.
            spotIn = 160 + rnd.m_188503_(320);
            List<String> spots = indoors
                    ? SETS.getOrDefault("building", Set.EMPTY).spots() : here.spots();
            if (!spots.isEmpty()) spot(mc, spots.get(rnd.m_188503_(spots.size())), rnd);
        }
        if (--gustIn <= 0) {
            // A gust is rolled every 300 to 899 ticks but plays only outdoors, in rain above 0.4.
            gustIn = 300 + rnd.m_188503_(600);
            if (rain > 0.4F && !indoors && !rainSet.gusts().isEmpty())
                play(mc, SimpleSoundInstance.m_119759_(event(
                        rainSet.gusts().get(rnd.m_188503_(rainSet.gusts().size())))));
        }
    }

    private static void scan(Minecraft mc) {
        Vec3 p = mc.f_91074_.m_20182_();
        KenshiBiomeSource source = KenshiBiomeSource.getActiveInstance();
        // Without an active biome source, the zone comes from ZoneAtmosphere.
        zone = source != null
                ? source.biomeTypeAt(Mth.m_14107_(p.f_82479_), Mth.m_14107_(p.f_82481_))
                : ZoneAtmosphere.zone();
        // floorMod keeps the time of day in 0..23999 even for negative world time; night covers
        // 13000 to 22999.
        long t = Math.floorMod(mc.f_91073_.m_46468_(), 24000L);
        night = t >= 13000 && t < 23000;
        // Неба над головой не видно - значит, крыша.
        boolean roof = !mc.f_91073_.m_45527_(BlockPos.m_274446_(mc.f_91074_.m_146892_()));
        // Votes rise to at most 2 under a roof and fall to at least 0 in the open.
        indoorVotes = roof ? Math.min(2, indoorVotes + 1) : Math.max(0, indoorVotes - 1);
        // Indoors starts after two roofed scans in a row, about 40 ticks, and ends only when the
        // votes reach 0. From 2 votes, one open scan keeps indoors at 1 vote, and a second open
        // scan clears it.
        indoors = indoorVotes >= 2 || (indoors && indoorVotes > 0);   // гистерезис
    }

    /** Запустить недостающие петли, подвести громкость к цели, лишние погасить. */
    private static void steer(Minecraft mc, Map<String, Float> want) {
        long now = mc.f_91073_.m_46467_();
        for (var e : want.entrySet()) {
            Loop l = LOOPS.get(e.getKey());
            // A wanted loop is recreated when it is absent, stopped, or not active in the sound
            // manager.
            if (l == null || l.m_7801_() || !mc.m_91106_().m_120403_(l)) {
                // Только что запущенную петлю движок мог ещё не подхватить - новую не плодим.
                if (l != null && now - l.born < 100) {
                    l.target = e.getValue();
                    continue;
                }
                // Loops whose name starts with rain are built without breathing.
                l = new Loop(event(e.getKey()), !e.getKey().startsWith("rain"));
                l.born = now;
                LOOPS.put(e.getKey(), l);
                mc.m_91106_().m_120367_(l);
            }
            l.target = e.getValue();
        }
        // A wanted loop leaves the map only once it has stopped. An unwanted loop gets target 0 so
        // it fades, and is dropped once it has stopped or is no longer active; after that nothing
        // retargets it.
        LOOPS.entrySet().removeIf(e -> {
            Loop l = e.getValue();
            if (want.containsKey(e.getKey())) return l.m_7801_();
            l.target = 0;                                               // плавно стечёт, остановит tick()
            return l.m_7801_() || !mc.m_91106_().m_120403_(l);
        });
    }

    private static void spot(Minecraft mc, String name, RandomSource rnd) {
        // Одиночный звук в случайной точке вокруг игрока, в 4..12 блоках.
        double a = rnd.m_188500_() * Math.PI * 2, r = 4 + rnd.m_188500_() * 8;
        // The sound is placed 1 to 4 blocks above the player's position, with volume 0.5 to 0.9
        // and pitch 0.94 to 1.06.
        Vec3 p = mc.f_91074_.m_20182_();
        // Громкость и высота тона каждый раз случайные.
        play(mc, new SimpleSoundInstance(event(name), SoundSource.AMBIENT,
                0.5F + rnd.m_188501_() * 0.4F, 0.94F + rnd.m_188501_() * 0.12F, rnd,
                p.f_82479_ + Math.cos(a) * r, p.f_82480_ + 1 + rnd.m_188500_() * 3,
                p.f_82481_ + Math.sin(a) * r));
    }

    private static void play(Minecraft mc, SoundInstance s) { mc.m_91106_().m_120367_(s); }

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    private static SoundEvent event(String name) {
        // One cached event per name, with id alvidor:amb.<name>.
        return EVENTS.computeIfAbsent(name, n -> SoundEvent.m_262824_(
                new ResourceLocation("alvidor", "amb." + n)));
    }

    private static void stopAll() {
        // Ends every tracked loop at once, without fading, and forgets it.
        for (Loop l : LOOPS.values()) l.end();
        LOOPS.clear();
    }

    /** Полный сброс состояния фона. */
    public static void reset() {
        stopAll();
        // Clearing loaded makes the next tick read both JSON files again.
        loaded = false;
        zone = null;
        indoorVotes = 0;
        indoors = false;
        scanIn = 0;
    }

}
