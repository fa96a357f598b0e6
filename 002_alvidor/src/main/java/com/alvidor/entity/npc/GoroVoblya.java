package com.alvidor.entity.npc;

import com.alvidor.AlviDor;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.BuildingStructures;
import com.alvidor.worldgen.city.CitySites;

import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Горо Вобля — уникальный NPC с собственной хижиной рядом с одной из деревень-якорей.
 *
 * <p>Хижина и Горо появляются лениво: когда игрок подходит ближе {@code NEAR} и чанки вокруг
 * точки загружены, хижина строится (один раз), затем Горо спавнится у неё.
 *
 * <p><b>Lifecycle</b> (see {@link #tick}):
 * <ol>
 *   <li>Горо ещё нет и игрок рядом → строим хижину (один раз), затем спавним {@code Goro};</li>
 *   <li>{@code Goro} жив → держим его у дома (leash);</li>
 *   <li>{@code Goro} погиб → {@link #onDeath} помечает это, повторно он не появляется.</li>
 * </ol>
 */
public final class GoroVoblya {
    /** Интервал вызова {@link #tick} в тиках. */
    public static final int TICK_INTERVAL = 200;

    /** Уровень всех навыков Горо. */
    public static final int STATS = 85;

    /** Шаблон структуры хижины. */
    public static final String HOUSE_ID = "basic_house_2";

    private GoroVoblya() {}

    /** Города-якоря по приоритету: берётся первый найденный. */
    private static final String[] ANCHORS = {"Cannibal Village 2", "First Village", "Old Village"};
    /** Смещение дома от центра города-якоря по X и Z. */
    private static final int OFFSET = 220;

    /** Дистанция до дома, на которой игрок запускает постройку и спавн. */
    private static final int NEAR = 160;

    /** Дальше этого расстояния от {@code home} Горо возвращается домой. */
    private static final int LEASH = 40;

    /**
     * Called every TICK_INTERVAL ticks. With no players in the level, nothing happens.
     */
    public static void tick(ServerLevel level) {
        if (level.m_6907_().isEmpty()) return;
        GoroData data = GoroData.get(level);
        // This flag is set only by onDeath and saved under the "dead" key. Once it is set, Goro
        // never spawns again.
        if (data.hired) return;
        // While a Goro is stored, only the leash runs; one not found in the level may sit in an
        // unloaded chunk.
        if (data.mobId != null) {
            if (level.m_8791_(data.mobId) instanceof KenshiMobBase kg) leash(level, kg);
            return;
        }
        BlockPos home = homePos(level);
        if (home == null) return;
        if (!anyPlayerNear(level, home)) return;        // только когда игрок рядом
        if (!chunksLoaded(level, home)) return;
        // The flag is saved before spawning, so the hut is placed once even if spawning repeats.
        if (!data.houseBuilt) {
            buildHut(level, home);
            data.houseBuilt = true;
            data.m_77762_();
        }
        spawn(level, home, data);
    }

    /** Если Горо ушёл дальше {@code LEASH} от {@code home} — сбрасывает цель и ведёт его домой. */
    private static void leash(ServerLevel level, KenshiMobBase goro) {
        BlockPos home = homePos(level);
        if (home == null) return;
        long dx = goro.m_146903_() - home.m_123341_();
        long dz = goro.m_146907_() - home.m_123343_();
        // The squares are computed in long and compared against a squared limit, and Y is ignored.
        // With LEASH at 40, Goro is pulled back once he is more than 1600 squared blocks away.
        if (dx * dx + dz * dz <= (long) LEASH * LEASH) return;
        // The current target is dropped first, then Goro is sent back home.
        goro.m_6710_(null);
        MobLocomotion.moveToSurface(goro,
                home.m_123341_(), home.m_123343_(),
                Urgency.PATROL, 1.0);
    }

    /** {@code home} Горо; null, если мир не Continents или якорь не найден. Y всегда 0. */
    public static @Nullable BlockPos homePos(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        // Outside a Continents world there is no home, so tick does nothing.
        if (bs == null || !bs.isContinentsWorld()) return null;
        // The density function is rebuilt from the biome source's seed offset and island scale, so
        // both homePos overloads agree.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        return homePos(level.m_7328_(), tdf);
    }

    /** Ядро {@link #homePos(ServerLevel)} без level: первый найденный город
     *  из {@link #ANCHORS}, смещённый на {@link #OFFSET}. */
    public static @Nullable BlockPos homePos(long seed, KenshiTerrainDensityFunction tdf) {
        // The outer loop runs over ANCHORS, so the priority follows the anchor list, not the city
        // order. For example, a city at (1000, -500) gives a home at (1220, 0, -280).
        for (String want : ANCHORS) {
            for (CitySites.City c : CitySites.named(seed, tdf)) {
                if (c.name().equals(want)) {
                    return new BlockPos(c.cx() + OFFSET, 0, c.cz() + OFFSET);
                }
            }
        }
        return null;
    }

    private static boolean anyPlayerNear(ServerLevel level, BlockPos home) {
        for (ServerPlayer p : level.m_6907_()) {
            long dx = home.m_123341_() - p.m_146903_();
            long dz = home.m_123343_() - p.m_146907_();
            // NEAR at 160 means a player within 25600 squared blocks, measured horizontally.
            if (dx * dx + dz * dz <= (long) NEAR * NEAR) return true;
        }
        return false;
    }

    /** 3×3 чанков вокруг {@code home} загружены? */
    private static boolean chunksLoaded(ServerLevel level, BlockPos home) {
        // Shifting right by 4 gives floor division by 16, so x = -1 falls in chunk -1.
        int cx = home.m_123341_() >> 4;
        int cz = home.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!LoadedChunks.chunk(level, cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    /** Ставит хижину {@link #HOUSE_ID} по центру на {@code home}, на высоте поверхности. */
    private static void buildHut(ServerLevel level, BlockPos home) {
        Optional<StructureTemplate> tmpl = BuildingStructures.load(level, HOUSE_ID);
        if (tmpl.isEmpty()) {
            AlviDor.LOGGER.warn("[Goro] нет структуры {}", HOUSE_ID);
            return;
        }
        StructureTemplate t = tmpl.get();
        Vec3i size = t.m_163801_();
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, home.m_123341_(), home.m_123343_());
        // Half the template size is subtracted to centre the hut on home, one block below the
        // surface. For example, a 9×7 hut has its corner at x - 4, z - 3.
        BlockPos corner = new BlockPos(home.m_123341_() - size.m_123341_() / 2, y - 1,
                home.m_123343_() - size.m_123343_() / 2);
        t.m_230328_(level, corner, corner, new StructurePlaceSettings(),
                level.f_46441_, 2);
    }

    /** Спавнит {@code Goro} у дома и запоминает его uuid. */
    private static void spawn(ServerLevel level, BlockPos home, GoroData data) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                home.m_123341_(), home.m_123343_());
        HumanEntity goro = new HumanEntity(KenshiEntities.HUMAN.get(), level);
        goro.setScorch(true);
        goro.setFemale(false);
        // Adding 0.5 puts Goro in the centre of the home block.
        goro.m_7678_(home.m_123341_() + 0.5, y, home.m_123343_() + 0.5, 0f, 0f);
        goro.m_6593_(Component.m_237115_("alvidor.npc.goro"));
        goro.m_20340_(false);
        goro.m_21530_();
        for (KenshiSkill s : KenshiSkill.values()) {
            goro.setSkillLevel(s, STATS);
        }
        goro.setFactionId(FactionId.FOGMEN);
        goro.brain().setRole(BehaviorRole.FERAL);
        // Снаряжение лидера, детерминированное по seed мира.
        KenshiCommand.equipRole(goro, FactionId.NONE, PatrolComposition.Rank.LEADER,
                new Random(level.m_7328_() ^ 0x60_60L));
        level.m_7967_(goro);

        // The uuid is stored only after the entity has been added to the level.
        data.mobId = goro.m_20148_();
        data.m_77762_();
        AlviDor.LOGGER.info("[Goro] Горо Вобля заселён в {}", home);
    }

    /** SavedData: построена ли хижина, погиб ли Горо, uuid живого Горо. */
    public static final class GoroData extends SavedData {
        private static final String KEY = "alvidor_goro";
        /** Хижина уже поставлена? */
        public boolean houseBuilt = false;
        /** Горо погиб — больше не спавнится. */
        public boolean hired = false;
        /** uuid заспавненного {@code Goro}; null — ещё нет или погиб. */
        public @Nullable UUID mobId = null;

        public static GoroData get(ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_()
                    .m_164861_(GoroData::load, GoroData::new, KEY);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("house", houseBuilt);
            // The hired field is written and read under the "dead" key; load must use the same
            // keys.
            tag.m_128379_("dead", hired);
            if (mobId != null) tag.m_128362_("mob", mobId);
            return tag;
        }

        public static GoroData load(CompoundTag tag) {
            GoroData d = new GoroData();
            d.houseBuilt = tag.m_128471_("house");
            d.hired = tag.m_128471_("dead");
            // If the "mob" key is missing, mobId stays null.
            if (tag.m_128403_("mob")) d.mobId = tag.m_128342_("mob");
            return d;
        }
    }

    /** Если погиб заспавненный Горо — помечает это, и он больше не появится. */
    public static void onDeath(ServerLevel level, KenshiMobBase mob) {
        GoroData d = GoroData.get(level);
        // Only the death of the recorded uuid counts; any other mob dying changes nothing.
        if (d.mobId != null && d.mobId.equals(mob.m_20148_())) {
            d.hired = true;
            d.mobId = null;
            d.m_77762_();
        }
    }
}
