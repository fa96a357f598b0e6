/*
 * Load test for NPC movement: for difficulty levels 1 to 5, builds a procedural arena from a
 * seeded Random, spawns a wave of NPCs and drives them every tick through their locomotion
 * requests. Non-chasers walk to random standable spots and take a new spot on arrival. From level
 * 4 the even-indexed NPCs chase hares that jump between nearby spots. After a warm-up, which is
 * stretched while AiLodBudget reports active, 600 ticks are measured. The run then logs one
 * summary line with timings, pathfinding work, jump outcomes, goals reached, chase progress and
 * frozen time, and judges it against three thresholds. Mobs and arenas are kept in static lists so
 * the next level's run can remove them.
 */
package com.alvidor.gametest;

import com.alvidor.diag.AiTimer;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.KenshiSteering;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.util.TerrainArena;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Нагрузочный тест движения НПС. Строит арену нужного уровня сложности
 * (лес, развалины, столбы, полоса воды) и гонит волну НПС: одни ходят
 * к случайным точкам, другие (с уровня 4) гоняются за «зайцами».
 * Меряем: время тика мобов, поиск пути в фоновых потоках, долю перебора
 * прыжков, сколько раз НПС доходили до цели и насколько преследователи
 * приблизились к «зайцам» за 30 секунд замера.
 */
@GameTestHolder("alvidor")
public class PathLoadGameTest {

    /** Сколько НПС — уровень сложности 1..5. */
    private static final int[] COUNT = {0, 10, 25, 50, 100, 200};
    /**
     * The warm-up is the first 60 callback ticks. run moves the end of warm-up in steps of 20
     * while AiLodBudget is active, up to 660 at most.
     */
    private static final int WARMUP = 60;   // 3 с ждём: первые поиски пути прогреваются
    private static final int MEASURE = 600; // 30 с измерений

    /** Живые свидетели прошлого уровня — снимаем на входе следующего. */
    private static final List<Entity> LEFT_MOBS = new ArrayList<>();
    /**
     * Both lists are shared by all five generated tests. They are emptied only at the start of the
     * next run, so the last level's arena stays in place.
     */
    private static final List<TerrainArena.Built> LEFT_ARENAS = new ArrayList<>();
    /** Размер карты: сторона и высота. */
    private static final int W = 44, H = 12;

    /**
     * Returns no tests unless the system property alvidor.terrainTests is true. Otherwise it makes
     * five, named pathload_1 to pathload_5, each with a 1460-tick limit. The longest possible run
     * is a 660-tick warm-up plus 600 measured ticks, which is 1260.
     */
    @GameTestGenerator
    public static Collection<TestFunction> levels() {
        List<TestFunction> out = new ArrayList<>();
        // тяжёлые тесты — только по явному флагу
        if (!Boolean.getBoolean("alvidor.terrainTests")) return out;
        for (int lvl = 1; lvl <= 5; lvl++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int L = lvl;
            out.add(new TestFunction(
                    "pathload_" + lvl, "pathload.l" + lvl,
                    "alvidor:gametest_arena64", 1460,
                    0L, true, helper -> run(helper, L)));
        }
        return out;
    }

    /**
     * Order matters here. Old mobs and arenas are removed, then the map and its spots are built
     * from the seeded Random, then mobs, hares and goals are set. Only then is the per-tick
     * callback registered, and it does all the measuring.
     */
    private static void run(GameTestHelper helper, int lvl) {
        ServerLevel level = helper.m_177100_();
        // остатки прежнего уровня снимаем
        for (Entity e : LEFT_MOBS) if (e.m_6084_()) e.m_146870_();
        LEFT_MOBS.clear();
        for (TerrainArena.Built a : LEFT_ARENAS) a.clear(level);
        LEFT_ARENAS.clear();
        // The seed depends only on the level, so each level gets the same map and spawn spots on
        // every run.
        Random rnd = new Random(20261011L + lvl);

        String[][] layers = map(lvl, rnd);
        BlockPos origin = helper.m_177449_(new BlockPos(2, 4, 2));
        TerrainArena.Built arena = TerrainArena.build(level, origin, layers);
        LEFT_ARENAS.add(arena);
        PathAgilityGameTest.keepLoaded(level, origin, arena.sx(), arena.sz());
        // Spots are taken from the character layers, not from the built world. Each spot is the
        // cell above a solid block.
        List<BlockPos> spots = spots(layers, origin);

        int n = COUNT[lvl];
        List<KenshiMobBase> mobs = new ArrayList<>();
        Vec3[] goal = new Vec3[n];
        boolean[] chaser = new boolean[n];
        for (int i = 0; i < n; i++) {
            KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
            // A mob that cannot be created is skipped. mobs can then be shorter than n, which is
            // why per-mob arrays use the index into mobs.
            if (mob == null) continue;
            BlockPos spot = spots.get(rnd.nextInt(spots.size()));
            mob.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                    rnd.nextFloat() * 360f, 0);
            mob.m_6518_(level, level.m_6436_(spot),
                    MobSpawnType.COMMAND, null, null);
            level.m_7967_(mob);
            // случайный хозяин
            mob.setOwnerUUID(java.util.UUID.randomUUID());
            mob.m_21530_();
            // снимаем все штатные цели и цели атаки
            mob.f_21345_.m_262460_(gg -> true);
            mob.f_21346_.m_262460_(gg -> true);
            // оставляем только плавание
            mob.f_21345_.m_25352_(1, new KenshiSwimGoal(mob));
            mobs.add(mob);
            LEFT_MOBS.add(mob);
            // уровень 4+: каждый второй — преследователь зайца
            chaser[mobs.size() - 1] = lvl >= 4 && i % 2 == 0;
        }
        // зайцы: по одному на 20 НПС, минимум один
        int hares = Math.max(1, n / 20);
        Vec3[] hare = new Vec3[hares];
        for (int k = 0; k < hares; k++) hare[k] = center(spots.get(rnd.nextInt(spots.size())));
        // каждому НПС случайную цель
        for (int i = 0; i < mobs.size(); i++) {
            goal[i] = center(spots.get(rnd.nextInt(spots.size())));
        }

        // Single-element arrays act as mutable counters, because the tick lambda can only capture
        // effectively final locals.
        int[] warm = {WARMUP};       // прогрев растягивается, пока активен бюджет LOD
        int[] tick = {0};
        long[] mobNs = {0, 0};       // суммарное время тика мобов и худший тик
        int[] reached = {0};
        int[] frozen = {0};          // сколько моб-тиков прошло в незагруженных чанках
        double[] startDist = new double[mobs.size()];
        long[] nav0 = new long[1];
        helper.m_177423_(() -> {
            tick[0]++;
            // держим чанки арены загруженными
            PathAgilityGameTest.keepLoaded(level, origin, arena.sx(), arena.sz());
            // зайцы раз в 2 с перескакивают к точке поблизости
            if (tick[0] % 40 == 0) {
                // near keeps a hare where it is if it finds no spot within 6 blocks.
                for (int k = 0; k < hares; k++) hare[k] = near(spots, hare[k], 6.0, rnd);
            }
            for (int i = 0; i < mobs.size(); i++) {
                KenshiMobBase mob = mobs.get(i);
                Vec3 target;
                if (chaser[i]) {
                    // Chasers share hares by index. With 5 hares at level 4, mobs 0 and 10 both
                    // chase hare 0, and mob 2 chases hare 2.
                    target = hare[i % hares];
                } else {
                    // Arrival means within 1.5 blocks, compared as squared distance 2.25. Arrivals
                    // during warm-up give a new goal but are not counted. Because the goal changes
                    // at once, each arrival is counted only once.
                    if (mob.m_20182_().m_82557_(goal[i]) < 1.5 * 1.5) {
                        if (tick[0] > warm[0]) reached[0]++;
                        goal[i] = center(spots.get(rnd.nextInt(spots.size())));
                    }
                    target = goal[i];
                }
                MoveIntent intent = new MoveIntent(target,
                        chaser[i] ? Urgency.COMBAT : Urgency.PATROL,
                        chaser[i] ? 1.3 : 1.0);
                // Every mob gets a fresh request on every tick, warm-up included. Chasers use
                // combat urgency, a third argument of 1.3 instead of 1.0, and gap jumps.
                mob.locomotion.request(chaser[i] ? intent.withGapJump(true) : intent);
            }
            // When warm-up should end but the LOD budget is still active, the end moves 20 ticks
            // later. For example, ending at 60 becomes 80, then 100. Once warm reaches 660 the
            // condition fails, so the measurement starts anyway.
            if (tick[0] == warm[0] && AiLodBudget.isActive() && warm[0] < WARMUP + MEASURE) {
                warm[0] += 20; // бюджет ещё активен — продлеваем прогрев
                return;
            }
            // This tick marks the start of measurement. The telemetry calls here discard their
            // results, and the same calls at the end supply the readings.
            if (tick[0] == warm[0]) {
                // счётчики обнуляем на старте замера
                KenshiSteering.resetDebug();
                AiTimer.reset();
                com.alvidor.entity.ai.locomotion.MobLocomotion.standTelemetry();
                com.alvidor.entity.ai.path.MoveRunner.telemetry();
                com.alvidor.entity.AsyncNav.telemetry();
                com.alvidor.entity.AsyncNav.workTelemetry();
                com.alvidor.entity.ai.path.KenshiNodeEvaluator.JUMP_NANOS.set(0);
                for (int i = 0; i < mobs.size(); i++) {
                    // The start distance is only used for chasers. For other mobs it stays 0 and
                    // is never read.
                    startDist[i] = chaser[i]
                            ? mobs.get(i).m_20182_().m_82554_(hare[i % hares]) : 0;
                }
                return;
            }
            // трассировка-диагностика: снимок состояния НПС №0..2 раз в 2 с
            if (Boolean.getBoolean("alvidor.terrainTrace") && tick[0] % 40 == 0) {
                // Only the first three mobs are traced, every 40 ticks. The trace also runs during
                // warm-up, because it comes before the warm-up return.
                for (int i = 0; i < Math.min(3, mobs.size()); i++) {
                    KenshiMobBase mob = mobs.get(i);
                    var nav = mob.m_21573_();
                    com.alvidor.AlviDor.LOGGER.warn(
                            "[LOAD-TRACE] L{} т{} #{} pos={} v={} цель={} путь={} застрял={} в_мире={} тик={}",
                            lvl, tick[0], i, mob.m_20183_().m_121996_(origin).m_123344_(),
                            String.format(java.util.Locale.ROOT, "%.2f", mob.m_20184_().m_165924_()),
                            BlockPos.m_274446_(chaser[i] ? hare[i % hares] : goal[i])
                                    .m_121996_(origin).m_123344_(),
                            nav.m_26570_() == null ? "-"
                                    : nav.m_26570_().m_77399_() + "/" + nav.m_26570_().m_77398_(),
                            mob.locomotion.isStuck(),
                            level.m_6815_(mob.m_19879_()) != null,
                            level.m_143340_(mob.m_20183_()));
                }
            }

            // Measured ticks are warm+1 through warm+600, which is exactly MEASURE ticks.
            if (tick[0] <= warm[0]) return;
            for (KenshiMobBase mob : mobs) {
                // The count grows by one for each mob whose block position fails the level check
                // on a measured tick.
                if (!level.m_143340_(mob.m_20183_())) frozen[0]++;
            }
            // AiTimer is read and then reset on every measured tick. So mobNs[0] sums the per-tick
            // readings and mobNs[1] keeps the largest one.
            long tickNs = (long) (AiTimer.tickMs() * 1_000_000.0);
            mobNs[0] += tickNs;
            mobNs[1] = Math.max(mobNs[1], tickNs);
            AiTimer.reset();
            // The summary is built once, on tick warm+600.
            if (tick[0] < warm[0] + MEASURE) return;

            long[] loco = com.alvidor.entity.ai.locomotion.MobLocomotion.standTelemetry();
            long[] jumps = com.alvidor.entity.ai.path.MoveRunner.telemetry();
            long[] work = com.alvidor.entity.AsyncNav.workTelemetry();
            // This is the mean per measured tick. For example, a total of 1.2e9 ns over 600 ticks
            // gives 2.0 ms.
            double avgMs = mobNs[0] / 1e6 / MEASURE;
            double worstMs = mobNs[1] / 1e6;
            // для преследователей меряем, насколько приблизились к зайцам
            double closer = 0;
            int chasers = 0;
            for (int i = 0; i < mobs.size(); i++) {
                if (chaser[i]) {
                    chasers++;
                    // A positive value means the chaser ended nearer its hare than at the start of
                    // measurement. The hare has moved since, so the value can be negative.
                    closer += startDist[i]
                            - mobs.get(i).m_20182_().m_82554_(hare[i % hares]);
                }
            }
            // The 600 ticks last 30 seconds, so work[0] is divided by 30 to get ms per second, and
            // work[2] by the integer 30 to get nodes per second. The jump share is the percentage
            // of work[0] spent in JUMP_NANOS, with 0 if there was no work. The frozen share
            // divides by mobs times 600, at least 1, so an empty wave does not divide by zero.
            String line = String.format(java.util.Locale.ROOT,
                    "L%d: %d НПС, %d тиков — тик мобов %.2f мс (худший %.1f)," +
                    " поиск пути в потоках %.1f мс/с (%d поисков, %d узлов/с), из них перебор прыжков %.0f%%;" +
                    " ходов: прямо %d, путём %d (перезаказов %d), застреваний %d; прыжков %d, сели %d, упали %d, отменено до отрыва %d;" +
                    " целей достигнуто %d; погоня: ближе на %.1f бл в среднем; очередь поиска %d, пропущено ненужных %d;" +
                    " не обрабатывался сервером %.1f%% времени",
                    lvl, mobs.size(), MEASURE, avgMs, worstMs,
                    work[0] / 1e6 / (MEASURE / 20.0), work[1], work[2] / (MEASURE / 20),
                    work[0] == 0 ? 0 : 100.0 * com.alvidor.entity.ai.path.KenshiNodeEvaluator.JUMP_NANOS.get()
                            / work[0],
                    loco[0], loco[1], loco[2], loco[3],
                    jumps[0], jumps[1], jumps[2], jumps[3],
                    reached[0], chasers == 0 ? 0 : closer / chasers,
                    work[4], work[3], 100.0 * frozen[0] / Math.max(1, mobs.size() * MEASURE));
            com.alvidor.AlviDor.LOGGER.warn("[PATH-LOAD] {}", line);
            // убираем НПС на выходе
            for (KenshiMobBase mob : mobs) mob.m_146870_();
            // Checks run in this order and only the first one that matches applies. The first is a
            // mean mob tick above 50 ms, the length of one server tick at 20 ticks per second. The
            // second is no goals reached when there are no chasers, which happens at levels 1 to
            // 3. The third applies when more than 20 jumps were made and falls exceed 15 percent
            // of them. For example, 40 jumps with 7 falls matches, because 7 is more than 6.
            if (avgMs > 50.0) {
                helper.m_177284_("тик мобов дороже тика сервера: " + line);
            } else if (reached[0] == 0 && chasers == 0) {
                helper.m_177284_("никто не дошёл ни до одной цели: " + line);
            } else if (jumps[0] > 20 && jumps[2] > jumps[0] * 0.15) {
                helper.m_177284_("упали в прыжке больше 15%: " + line);
            } else {
                // This branch runs only when none of the three checks above matched.
                helper.m_177412_();
            }
        });
    }

    /**
     * Gives the horizontal middle of the block at its floor height, the same point used for
     * spawning.
     */
    private static Vec3 center(BlockPos p) {
        return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
    }

    /**
     * Makes at most 20 random tries and returns the first spot within r. With r = 6 the limit is
     * 36 in squared distance. If all tries fail, it returns the current point, so the hare stays
     * put.
     */
    private static Vec3 near(List<BlockPos> spots, Vec3 from, double r, Random rnd) {
        for (int k = 0; k < 20; k++) {
            BlockPos p = spots.get(rnd.nextInt(spots.size()));
            if (center(p).m_82557_(from) < r * r) return center(p);
        }
        return from;
    }

    /** Точки, где можно стоять: твёрдый блок снизу, свободно на уровне
     * ног и головы. */
    private static List<BlockPos> spots(String[][] layers, BlockPos origin) {
        // Layers are indexed as [y][z] and then the character at x. Sizes are read from the map
        // itself.
        List<BlockPos> out = new ArrayList<>();
        int sy = layers.length, sz = layers[0].length, sx = layers[0][0].length();
        // Y runs from 1 to sy-2, so both the layer below and the layer above always exist.
        for (int y = 1; y < sy - 1; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    char below = layers[y - 1][z].charAt(x);
                    char here = layers[y][z].charAt(x), above = layers[y + 1][z].charAt(x);
                    // Only the characters in this string count as ground. Other map characters
                    // below, such as 'L', 'l', 'k' and 'w', do not make a spot.
                    if ("#Xdgo".indexOf(below) < 0) continue;
                    if (here != '.' || above != '.') continue;
                    out.add(origin.m_7918_(x, y, z));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // процедурные карты
    // ---------------------------------------------------------------------

    private static String[][] map(int lvl, Random rnd) {
        // Index order is [y][z][x], matching how spots reads the layers.
        char[][][] m = new char[H][W][W];
        for (char[][] layer : m) for (char[] row : layer) java.util.Arrays.fill(row, '.');
        for (int x = 0; x < W; x++) for (int z = 0; z < W; z++) m[0][z][x] = '#'; // земля
        // 2+: лес (на уровне 2 гуще)
        if (lvl >= 2) forest(m, rnd, lvl == 2 ? 45 : 16);
        // 3 и 5: развалины — стены и башни (нужно огибать)
        if (lvl == 3 || lvl == 5) ruins(m, rnd, lvl == 3 ? 26 : 20);
        // 4+: столбы
        if (lvl >= 4) pillars(m, rnd, lvl == 4 ? 90 : 60);
        // 5: полоса воды поперёк арены
        if (lvl == 5) water(m, rnd);
        // Features are laid in a fixed order. Trees, leaves and shrubs fill only empty cells.
        // Ruins, pillars and 'k' columns overwrite whatever is there. Water goes last and fills
        // only empty cells on layer 1.
        String[][] out = new String[H][W];
        for (int y = 0; y < H; y++) for (int z = 0; z < W; z++) out[y][z] = new String(m[y][z]);
        return out;
    }

    private static void forest(char[][][] m, Random rnd, int trees) {
        for (int k = 0; k < trees; k++) {
            // Trunks are placed at 1..W-2, so leaves at x±1 and z±1 and the shrub at x+1 stay
            // inside the 44-block map.
            int x = 1 + rnd.nextInt(W - 2), z = 1 + rnd.nextInt(W - 2);
            // A tree is skipped if its base cell is already taken. The requested count is an upper
            // bound.
            if (m[1][z][x] != '.') continue;
            for (int y = 1; y <= 4; y++) m[y][z][x] = 'L'; // ствол
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dz != 0) {
                        if (m[4][z + dz][x + dx] == '.') m[4][z + dz][x + dx] = 'l';
                        if (m[5][z + dz][x + dx] == '.') m[5][z + dz][x + dx] = 'l';
                    }
            if (rnd.nextInt(3) == 0 && m[1][z][x + 1] == '.') m[1][z][x + 1] = 'l'; // кустарник
        }
    }

    /**
     * Walls start at 1..34 and run at most 9 blocks, ending at 42 or less.
     */
    private static void ruins(char[][][] m, Random rnd, int walls) {
        // стены с пробоинами, высотой 2-3
        for (int k = 0; k < walls; k++) {
            int x = 1 + rnd.nextInt(W - 10), z = 1 + rnd.nextInt(W - 10);
            int len = 3 + rnd.nextInt(7), hgt = 2 + rnd.nextInt(2);
            boolean alongX = rnd.nextBoolean();
            for (int i = 0; i < len; i++) {
                int xx = alongX ? x + i : x, zz = alongX ? z : z + i;
                // Each wall cell has a one-in-six chance to stay open at every height, leaving a
                // gap.
                if (rnd.nextInt(6) == 0) continue; // пробоина
                for (int y = 1; y <= hgt; y++) m[y][zz][xx] = 'X';
            }
        }
        // башни 5×5 с лесенкой сбоку
        for (int k = 0; k < 8; k++) {
            // Towers start at x 6..35 and z 2..35. This leaves room for the 5×5 body and a stair
            // of up to 3 blocks toward lower x.
            int x = 6 + rnd.nextInt(W - 14), z = 2 + rnd.nextInt(W - 10);
            int hgt = 2 + rnd.nextInt(3);
            for (int dx = 0; dx < 5; dx++)
                for (int dz = 0; dz < 5; dz++)
                    for (int y = 1; y <= hgt; y++) m[y][z + dz][x + dx] = '#';
            // The stair column at distance step is hgt-step high. For a 4-high tower, the columns
            // at x-1, x-2 and x-3 are 3, 2 and 1 high, running along the tower's middle row z+2.
            for (int step = 1; step < hgt; step++)
                for (int y = 1; y <= hgt - step; y++) m[y][z + 2][x - step] = '#'; // лесенка вбок
        }
    }

    private static void pillars(char[][][] m, Random rnd, int count) {
        for (int k = 0; k < count; k++) {
            // With x and z in 1..41, a 2×2 pillar reaches 42 at most.
            int x = 1 + rnd.nextInt(W - 3), z = 1 + rnd.nextInt(W - 3);
            int hgt = 2 + rnd.nextInt(4), sz = rnd.nextInt(4) == 0 ? 2 : 1;
            for (int dx = 0; dx < sz; dx++)
                for (int dz = 0; dz < sz; dz++)
                    for (int y = 1; y <= hgt; y++) m[y][z + dz][x + dx] = '#';
            // изредка рядом со столбом — колонна из 'k'
            if (rnd.nextInt(5) == 0 && x > 0 && m[1][z][x - 1] == '.')
                for (int y = 1; y <= hgt; y++) m[y][z][x - 1] = 'k';
        }
    }

    /**
     * The band is 4 rows deep, starting at z 14..23, and spans the full width. Water goes only
     * into empty cells on layer 1, so pillars and walls inside the band stay.
     */
    private static void water(char[][][] m, Random rnd) {
        int z0 = 14 + rnd.nextInt(10);
        for (int x = 0; x < W; x++) for (int z = z0; z < z0 + 4; z++) {
            m[0][z][x] = '#';           // дно русла
            if (m[1][z][x] == '.') m[1][z][x] = 'w';
        }
    }
}
