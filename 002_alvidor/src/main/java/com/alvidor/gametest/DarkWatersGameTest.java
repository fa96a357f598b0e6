/*
 * Game tests for the map-edge zone called Dark Waters, each run on the shared platform structure
 * in the "darkwaters" batch. They check where DarkWaters.inside and DarkWaters.fog switch on
 * around DarkWaters.HALF, that the biome computer returns DARK_WATERS only beyond the edge, and
 * that a world column past the edge is water down to bedrock. The last test hits several living
 * entity types with DarkWatersDamage and checks how many hits each takes to die.
 */
package com.alvidor.gametest;

import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.worldgen.DarkWaters;
import com.alvidor.worldgen.DarkWatersDamage;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiBiomeType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Тёмные воды: граница карты и туман, биом за краем карты, столб воды
 * до бедрока и медленная, но верная смерть любой сущности.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class DarkWatersGameTest {

    /**
     * Every test here uses this structure name as its template, so it has to exist under the
     * "alvidor" namespace.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Checks the zone test and the fog curve against the map half-width, using only static
     * DarkWaters calls and no world blocks.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "darkwaters", m_177042_ = 40)
    public static void darkwatersBorderRule(GameTestHelper h) {
        int half = DarkWaters.HALF;
        // внутри карты Тёмных вод нет
        h.m_277053_(DarkWaters.inside(0, 0), "центр карты в Тёмных водах");
        h.m_277053_(DarkWaters.inside(half - 300, half - 300),
                "внутри карты, у края - уже Тёмные воды");

        // Points 200 blocks past each of the four edges, plus one far diagonal at five and minus
        // three half-widths, so both axes and both signs are covered.
        double[][] beyond = {
            {half + 200, 0},
            {-half - 200, 0},
            {0, half + 200},
            {0, -half - 200},
            {half * 5.0, -half * 3.0}
        };
        for (double[] p : beyond) {
            h.m_246336_(DarkWaters.inside(p[0], p[1]),
                    "за краем карты не Тёмные воды: " + p[0] + ", " + p[1]);
        }

        // в центре тумана нет, за краем он полный, на подходе к краю густеет
        h.m_246336_(DarkWaters.fog(0, 0) == 0.0,
                "в центре карты есть туман Тёмных вод");
        // 300 blocks past the edge the fog must already be exactly 1.0, not merely close to it.
        h.m_246336_(DarkWaters.fog(half + 300, 0) == 1.0,
                "внутри зоны туман не полный");
        // Fog is sampled 300 and then 150 blocks before the edge: it must be above zero, grow
        // towards the edge and not pass 1, with a tiny margin for floating-point error.
        double on = DarkWaters.fog(half - 300, 0);
        double at = DarkWaters.fog(half - 150, 0);
        h.m_246336_(on > 0 && at > on && at < 1.000000001,
                "туман на подходе не густеет к краю: " + on + " -> " + at);
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "darkwaters", m_177042_ = 100)
    public static void darkwatersBiomeBeyondMap(GameTestHelper h) {
        // The seed offset and island scale come from the live biome source, so biomeAt computes
        // what this world would generate.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        h.m_246336_(bs != null && KenshiBiomeComputer.isContinents(),
                "в тестовом мире нет континента Kenshi - стенд не мерит");
        long seed = bs.getSeedOffset();
        int scale = bs.getIslandScale();
        int half = DarkWaters.HALF;

        // за краем карты всегда DARK_WATERS
        int[][] outside = {
            {half + 400, 0}, {-half - 400, 50}, {0, half + 900},
            {40000, -40000}, {24576, 24576}
        };
        // On failure the biome is computed a second time just to put it in the message.
        for (int[] p : outside) {
            h.m_246336_(KenshiBiomeComputer.biomeAt(seed, scale, p[0], p[1])
                    == KenshiBiomeType.DARK_WATERS,
                    "за краем карты на (" + p[0] + ", " + p[1] + ") не Тёмные"
                            + " воды, а " + KenshiBiomeComputer.biomeAt(seed, scale, p[0], p[1]));
        }

        // внутри карты - никогда: сетка с шагом 400 от -4000 до 4000
        int darkcount = 0;
        // The step of 400 gives 21 values per axis, so 441 probes in all; any DARK_WATERS result
        // among them fails the test.
        for (int x = -4000; x <= 4000; x += 400) {
            for (int z = -4000; z <= 4000; z += 400) {
                if (KenshiBiomeComputer.biomeAt(seed, scale, x, z)
                        == KenshiBiomeType.DARK_WATERS) {
                    darkcount++;
                }
            }
        }
        h.m_246336_(darkcount == 0,
                "Тёмные воды внутри карты: " + darkcount + " проб");
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "darkwaters", m_177042_ = 400)
    public static void darkwatersColumnIsWaterToBedrock(GameTestHelper h) {
        // The column sits 700 blocks past the edge at z = 0, so it lies well inside the zone.
        ServerLevel level = h.m_177100_();
        int x = DarkWaters.HALF + 700;
        int z = 0;
        level.m_46865_(new BlockPos(x, 0, z));
        // столб y=-64..62: бедрок внизу, дальше только вода
        int bedrock = 0, stone = 0, water = 0;
        StringBuilder odd = new StringBuilder();
        // Rows -64 to 62 make 127 blocks; anything that is neither bedrock nor water and passes
        // the last check is counted and logged as y=id into odd for the failure message.
        for (int y = -64; y <= 62; y++) {
            BlockState s = level.m_8055_(new BlockPos(x, y, z));
            if (s.m_60713_(Blocks.f_50752_)) bedrock++;
            else if (s.m_60713_(Blocks.f_49990_)) water++;
            else if (!s.m_60795_()) { stone++; odd.append(y).append('=').append(s.m_60734_().m_7705_()).append(' '); }
        }
        h.m_246336_(level.m_8055_(new BlockPos(x, -64, z)).m_60713_(Blocks.f_50752_),
                "внизу не бедрок: " + level.m_8055_(new BlockPos(x, -64, z)));
        // Up to 3 bedrock rows are allowed, so with no other blocks at least 124 rows must be
        // water, which passes the 120 floor.
        h.m_246336_(bedrock <= 3, "слой бедрока толстый: " + bedrock);
        h.m_246336_(stone == 0, "в толще есть не вода и не бедрок: " + stone
                + " блоков: " + odd);
        // поверхность - вода, выше воздух
        h.m_246336_(water >= 120, "воды мало: " + water + " блоков из ~125");
        // Water at y 62 and the check at y 64 together pin the sea surface to the top of the
        // sampled column.
        h.m_246336_(level.m_8055_(new BlockPos(x, 62, z)).m_60713_(Blocks.f_49990_)
                && level.m_8055_(new BlockPos(x, 64, z)).m_60795_(),
                "уровень моря неверен");
        h.m_177412_();
    }

    /**
     * Builds an entity of the given type and places it at HALF + 500 and y 40, beyond the edge,
     * with zero yaw and pitch.
     */
    private static LivingEntity make(ServerLevel level, EntityType<? extends LivingEntity> t) {
        LivingEntity e = t.m_20615_(level);
        e.m_7678_(DarkWaters.HALF + 500, 40, 0, 0, 0); // за краем карты
        return e;
    }

    /**
     * Каждая сущность в Тёмных водах должна умереть не раньше 25 и не позже
     * 150 ударов урона Тёмных вод.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "darkwaters", m_177042_ = 100)
    public static void darkwatersKillsEverythingSlowly(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // LinkedHashMap keeps insertion order, so the kinds are tested in a fixed order and each
        // failure message names the kind by its key.
        LinkedHashMap<String, EntityType<? extends LivingEntity>> kinds = new LinkedHashMap<>();
        kinds.put("человек", KenshiEntities.HUMAN.get());
        kinds.put("скелет", KenshiEntities.SKELETON_KENSHI.get());
        kinds.put("безумец", KenshiEntities.MADNESS.get());
        kinds.put("свинья", EntityType.f_20510_);
        for (Map.Entry<String, EntityType<? extends LivingEntity>> en : kinds.entrySet()) {
            LivingEntity e = make(level, en.getValue());
            // deadAt stays -1 unless a hit kills; otherwise it holds the index of the killing hit,
            // so dying on the 30th hit gives 29.
            int deadAt = -1;
            for (int s = 0; s < 200 && deadAt < 0; s++) {
                e.f_19802_ = 0; // сброс неуязвимости после прошлого удара
                DarkWatersDamage.hit(e, s);
                LimbHealthData limbs = FirstAid.limbsOf(e);
                // Entities with limb data are judged by that data; the rest fall back to the
                // entity's own death check.
                boolean dead = limbs != null ? limbs.isDead() : e.m_21224_();
                if (dead) deadAt = s;
            }
            // The three checks need the killing hit index to fall between 25 and 150; -1 fails the
            // first one.
            h.m_246336_(deadAt >= 0, en.getKey() + " не умер за 200 секунд в Тёмных водах");
            h.m_246336_(deadAt >= 25, en.getKey() + " умер слишком быстро (" + deadAt + " с): должно быть медленно, но верно");
            h.m_246336_(deadAt <= 150, en.getKey() + " умирает слишком долго (" + deadAt + " с)");
        }
        h.m_177412_();
    }

}
