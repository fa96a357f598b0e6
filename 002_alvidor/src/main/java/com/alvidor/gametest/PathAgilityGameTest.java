/*
 * Generates game tests that check whether a mob can cross a course from start to finish on a
 * layered arena, for fixed and seeded random courses, each in up to four modes. Each test first
 * sweeps up the mobs, arenas and forced chunks left by the previous test, which sit in static
 * lists. It then builds the arena, forces its chunks to stay loaded, spawns the mob and drives it
 * toward the finish every tick. The per-tick check throws a failure text built from the mob's path
 * and recent trail until the mob is close enough, or until the bot has struck its target in fight
 * mode.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.KenshiSwimGoal;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.ai.path.KNode;
import com.alvidor.entity.ai.path.Moves;
import com.alvidor.factions.FactionId;
import com.alvidor.gametest.path.PathCourses;
import com.alvidor.gametest.path.RandomCourses;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.TerrainArena;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Гейм-тесты проходимости трасс: моб бежит от старта к финишу трассы,
 * собранной по слоям на арене 64x64.
 *
 * По умолчанию тесты не создаются: нужен флаг {@code -Dalvidor.terrainTests=true}.
 *
 * Фильтры (пустой = все):
 *   <ul>
 *     <li>{@code alvidor.terrainLevel=2} - один уровень</li>
 *     <li>{@code alvidor.terrainOnly=gap,wall} - префиксы имён через запятую</li>
 *     <li>{@code alvidor.terrainModes=walk,nav} - режимы через запятую</li>
 *   </ul>
 */
@GameTestHolder("alvidor")
public class PathAgilityGameTest {

    /**
     * Mode names are matched verbatim against alvidor.terrainModes, and this order is the
     * order in which each course's tests are generated.
     */
    private static final String[] MODES = {"walk", "nav", "chase", "fight"};

    /** Бойцы прошлых тестов. Чистятся в начале каждого теста.*/
    private static final List<Entity> LEFT_MOBS = new ArrayList<>();
    /** Собранные арены прошлых тестов - разбираются там же, где мобы. */
    private static final List<TerrainArena.Built> LEFT_ARENAS = new ArrayList<>();
    /** Принудительно загруженные чанки прошлых тестов (x в старших 32 битах, z в младших). */
    private static final Set<Long> FORCED = new HashSet<>();

    /**
     * Called at the start of every run, so leftovers from one test survive until the next test
     * starts. Mobs are discarded only when the check on each passes. Each chunk key is split back
     * into x (high 32 bits) and z (low 32 bits via the int cast) and unforced with the false flag.
     * All three collections end empty.
     */
    private static void sweep(ServerLevel level) {
        for (Entity e : LEFT_MOBS) {
            if (e.m_6084_()) {
                e.m_146870_();
            }
        }
        LEFT_MOBS.clear();
        for (TerrainArena.Built a : LEFT_ARENAS) {
            a.clear(level);
        }
        LEFT_ARENAS.clear();
        for (long k : FORCED) {
            level.m_8602_((int) (k >> 32), (int) k, false);
        }
        FORCED.clear();
    }

    /** Держит чанки арены (с запасом в 2 блока) принудительно загруженными.*/
    static void keepLoaded(ServerLevel level, BlockPos origin, int sx, int sz) {
        // Arithmetic shift floors toward negative infinity, so -3 >> 4 is -1, the correct chunk
        // for negative coordinates. Example: origin x = 100 and sx = 64 give chunks 98 >> 4 = 6
        // through 166 >> 4 = 10, five columns.
        for (int cx = (origin.m_123341_() - 2) >> 4; cx <= (origin.m_123341_() + sx + 2) >> 4; cx++) {
            for (int cz = (origin.m_123343_() - 2) >> 4; cz <= (origin.m_123343_() + sz + 2) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                // The mask stops a negative cz from sign-extending over the x half. For example,
                // cz = -2 without the mask would become a long of all ones and wipe out cx. Called
                // every tick, the HashSet keeps each key once.
                FORCED.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
            }
        }
    }

    /**
     * Returns an empty list, so no tests exist, unless the terrainTests flag is set.
     */
    @GameTestGenerator
    public static Collection<TestFunction> courses() {
        List<TestFunction> out = new ArrayList<>();
        // Без системного флага тесты не создаются.
        if (!Boolean.getBoolean("alvidor.terrainTests")) {
            return out;
        }
        String only = System.getProperty("alvidor.terrainOnly", "");
        // A level of 0, the default, disables the level filter.
        int level = Integer.getInteger("alvidor.terrainLevel", 0);
        String modes = System.getProperty("alvidor.terrainModes", "walk,nav,chase,fight");

        List<PathCourses.Course> all = new ArrayList<>(PathCourses.all());
        // Случайные трассы по уровням. Сид логируется - упавшая трасса воспроизводится
        // запуском с -Dalvidor.terrainSeed=<сид>
        long base = Long.getLong("alvidor.terrainSeed", System.nanoTime());
        int perLevel = Integer.getInteger("alvidor.randomCount", 3);
        // Adds perLevel courses for each level 1..5, 15 with the default 3. Course seed = base +
        // level * 1000 + k, so level 2, k = 1 uses base + 2001. Seeds stay distinct while
        // randomCount is below 1000.
        for (int lvl = 1; lvl <= 5; lvl++) {
            for (int k = 0; k < perLevel; k++) {
                all.add(RandomCourses.make(lvl, base + lvl * 1000L + k));
            }
        }
        AlviDor.LOGGER.warn("[PATH-STAND] случайные трассы: сид {}", base);
        for (PathCourses.Course c : all) {
            for (String m : MODES) {
                // Each comma-separated part of terrainOnly is a name prefix, for example
                // "gap,wall" keeps "gap_small" and drops "ramp".
                if (!only.isEmpty()
                        && Arrays.stream(only.split(",")).noneMatch(p -> c.name().startsWith(p))) {
                    continue;
                }
                if (level > 0 && c.level() != level) {
                    continue;
                }
                // Modes are compared exactly after splitting on commas, so a part with spaces
                // around it matches nothing.
                if (!Arrays.asList(modes.split(",")).contains(m)) {
                    continue;
                }
                // Level 5 courses get no fight test.
                if (m.equals("fight") && c.level() == 5) {
                    continue;
                }
                // Course seconds become ticks at 20 per second, and the test limit is 40 ticks
                // more, for example 30 s gives 600 and a limit of 640.
                int ticks = c.seconds() * 20;
                out.add(new TestFunction(
                        "path_" + c.name() + "_" + m,
                        "pathagility.l" + c.level() + "_" + c.name() + "_" + m,
                        "alvidor:gametest_arena64",
                        ticks + 40, 0L, true,
                        helper -> run(helper, c, m, ticks)));
            }
        }
        return out;
    }

    /**
     * The ticks argument is passed only to fight mode. Every other mode runs the single-mob loop
     * below.
     */
    private static void run(GameTestHelper helper, PathCourses.Course course, String mode, int ticks) {
        ServerLevel level = helper.m_177100_();
        // Sweeping must come before building, so the old arena is cleared before the new one is
        // placed at the same origin.
        sweep(level);
        BlockPos origin = helper.m_177449_(new BlockPos(2, 4, 2));
        TerrainArena.Built arena = TerrainArena.build(level, origin, course.layers());
        LEFT_ARENAS.add(arena);
        keepLoaded(level, origin, arena.sx(), arena.sz());

        if (mode.equals("fight")) {
            runFight(helper, course, arena, origin, ticks);
            return;
        }

        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        helper.m_246336_(mob != null, "не удалось создать бойца");
        // The mob spawns at the centre of the start block, offset by 0.5 on x and z.
        mob.m_7678_(arena.s().m_123341_() + 0.5, arena.s().m_123342_(), arena.s().m_123343_() + 0.5,
                0.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(arena.s()), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        LEFT_MOBS.add(mob);
        mob.setOwnerUUID(UUID.randomUUID());
        mob.m_21530_();
        // Both goal selectors are given an always-true predicate, and then a swim goal is added at
        // priority 1.
        mob.f_21345_.m_262460_(g -> true);
        mob.f_21346_.m_262460_(g -> true);
        mob.f_21345_.m_25352_(1, new KenshiSwimGoal(mob));
        // A course needing blocks puts that many of the item into the mob's personal inventory,
        // and a zero count gives none.
        if (course.blocks() > 0) {
            mob.getPersonalInventory().m_19173_(new ItemStack(Items.f_42594_, course.blocks()));
        }
        if (course.athletics() > 0) {
            mob.setSkillLevel(KenshiSkill.ATHLETICS, course.athletics());
        }

        // The finish target is the centre of the finish block, at the block's own y.
        Vec3 goal = new Vec3(arena.t().m_123341_() + 0.5, arena.t().m_123342_(), arena.t().m_123343_() + 0.5);
        long start = level.m_46467_();
        // A one-element array because the lambda cannot reassign a local. It counts ticks until
        // the next navigation request.
        int[] navCd = {0};
        // последние 8 точек бега - для текста провала
        ArrayDeque<String> trail = new ArrayDeque<>();
        // Runs every tick, re-forcing the chunks each time. Returning normally means arrival, and
        // any other tick throws the failure text.
        helper.m_177361_(() -> {
            long age = level.m_46467_() - start;
            keepLoaded(level, origin, arena.sx(), arena.sz());
            Vec3 want = goal;
            if (mode.equals("chase")) {
                // цель погони сдвигается каждые 40 тиков
                int phase = (int) (age / 40) % 4;
                Vec3 off = switch (phase) {
                    case 1 -> new Vec3(1, 0, 0);
                    case 3 -> new Vec3(0, 0, 1);
                    default -> Vec3.f_82478_;
                };
                // сдвиг берётся только туда, где можно стоять
                BlockPos alt = BlockPos.m_274446_(goal.m_82549_(off));
                // An unstandable shifted cell leaves the original goal in place for that phase.
                if (!off.equals(Vec3.f_82478_) && standable(level, alt)) {
                    want = goal.m_82549_(off);
                }
            }
            switch (mode) {
                // walk - шагом (patrol); chase - погоня с прыжками через провалы; прочее - навигация, перезапрос раз в 20 тиков или по завершении.
                case "walk" -> mob.locomotion.request(new MoveIntent(want, Urgency.PATROL, 1.0));
                case "chase" -> mob.locomotion.request(new MoveIntent(want, Urgency.COMBAT, 1.3)
                        .withGapJump(true));
                default -> {
                    // Starting at 0, the first tick decrements it to -1 and requests at once.
                    // After that a new request goes out every 20 ticks, or sooner when the check
                    // on the current navigation passes.
                    if (--navCd[0] <= 0 || mob.m_21573_().m_26571_()) {
                        navCd[0] = 20;
                        mob.m_21573_().m_26519_(want.f_82479_, want.f_82480_, want.f_82481_, 1.0);
                    }
                }
            }
            // TRACE is read once at class load, and the line is written once per second of age.
            if (TRACE && age % 20 == 0) {
                MoveControl mc = mob.m_21566_();
                Vec3 v = mob.m_20184_();
                AlviDor.LOGGER.warn(
                        "[PATH-TRACE] {}/{} {}с x={} y={} z={} v=({},{}) спешит={} нав={} путь={}/{} узел {} wanted={} {} speed={} ai={} lod={}",
                        course.name(), mode, age / 20,
                        f(mob.m_20185_() - origin.m_123341_()), f(mob.m_20186_() - origin.m_123342_()),
                        f(mob.m_20189_() - origin.m_123343_()), f(v.f_82479_), f(v.f_82481_),
                        mob.m_20142_(), mob.m_21573_().m_26571_() ? "готово" : "идёт",
                        mob.m_21573_().m_26570_() == null ? -1 : mob.m_21573_().m_26570_().m_77399_(),
                        mob.m_21573_().m_26570_() == null ? -1 : mob.m_21573_().m_26570_().m_77398_(),
                        mob.m_21573_().m_26570_() == null || mob.m_21573_().m_26570_().m_77392_() ? "-"
                                : mob.m_21573_().m_26570_().m_77400_()
                                .m_7918_(-origin.m_123341_(), -origin.m_123342_(), -origin.m_123343_())
                                .m_123344_(),
                        mc.m_24995_(), f(mc.m_25000_() - origin.m_123341_()), f(mob.m_6113_()),
                        !mob.m_21525_(),
                        "тик=" + level.m_143340_(mob.m_20183_())
                                + " удалён=" + mob.m_213877_()
                                + " в_мире=" + (level.m_6815_(mob.m_19879_()) != null));
            }
            // след бега каждые 10 тиков
            if (age % 10 == 0) {
                // The trail holds at most 8 entries sampled every 10 ticks, so about the last 4
                // seconds. A "*" entry adds the runner's debug text when the ground navigation is
                // traversing.
                long sec = age / 20;
                String pos = mob.m_20183_().m_121996_(origin).m_123344_();
                PathNavigation pnav = mob.m_21573_(); String tag2 = pnav instanceof KenshiGroundNavigation kn2
                        && kn2.isTraversing() ? "*" + kn2.runner.debug(): "";
                trail.addLast(sec + "с:" + pos + tag2);
                if (trail.size() > 8) {
                    trail.removeFirst();
                }
            }
            double dx = mob.m_20185_() - want.f_82479_, dz = mob.m_20189_() - want.f_82481_;
            // Nav mode allows 1.8 blocks, the others 1.2, compared squared. Example: dx = dz = 1
            // gives 2, under 3.24 but over 1.44, so it passes only in nav mode. Height must also
            // be within 1.2.
            double reach = mode.equals("nav") ? 1.8 : 1.2;
            boolean there = dx * dx + dz * dz < reach * reach
                    && Math.abs(mob.m_20186_() - want.f_82480_) < 1.2;
            if (there) {
                AlviDor.LOGGER.warn("[PATH-STAND] L{} {}/{}: дошёл за {} с",
                        course.level(), course.name(), mode,
                        String.format(Locale.ROOT, "%.1f", age / 20.0));
                mob.m_146870_();
                return;
            }
            throw new GameTestAssertException(
                    failure(course, mode, mob, origin, arena, trail));
        });
    }

    /**
     * Set by the alvidor.terrainTrace system property and fixed for the whole run.
     */
    private static final boolean TRACE = Boolean.getBoolean("alvidor.terrainTrace");

    /**
     * Locale.ROOT keeps a dot decimal separator in logs whatever the default locale, so 1.5 prints
     * as "1.50".
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Бот должен добежать до неподвижной цели на финише и ударить её. */
    private static void runFight(GameTestHelper helper, PathCourses.Course course,
            TerrainArena.Built arena, BlockPos origin, int ticks) {
        // The ticks argument is not read here.
        ServerLevel level = helper.m_177100_();
        KenshiMobBase victim = KenshiEntities.HUMAN.get().m_20615_(level);
        KenshiMobBase bot = KenshiEntities.HUMAN.get().m_20615_(level);
        helper.m_246336_(victim != null && bot != null, "не удалось создать бойцов");
        // цель - в точку финиша со сдвигом из HANG для этой трассы
        double[] hang = PathCourses.HANG.getOrDefault(course.name(), new double[]{0, 0});
        victim.m_7678_(arena.t().m_123341_() + 0.5 + hang[0], arena.t().m_123342_(),
                arena.t().m_123343_() + 0.5 + hang[1], 0.0F, 0.0F);
        victim.m_6518_(level, level.m_6436_(arena.t()), MobSpawnType.COMMAND, null, null);
        level.m_7967_(victim);
        // Victim and bot are given different factions.
        victim.setFactionId(FactionId.HOLY_NATION);
        victim.m_21530_();
        // ИИ цели выключен: она стоит на месте.
        victim.suspendAi(AiSuspension.Reason.DEBUG);

        bot.m_7678_(arena.s().m_123341_() + 0.5, arena.s().m_123342_(), arena.s().m_123343_() + 0.5,
                0.0F, 0.0F);
        bot.m_6518_(level, level.m_6436_(arena.s()), MobSpawnType.COMMAND, null, null);
        level.m_7967_(bot);
        // The bot keeps its own AI and is given the victim as target.
        bot.setFactionId(FactionId.X666666);
        bot.m_21530_();
        if (course.athletics() > 0) {
            bot.setSkillLevel(KenshiSkill.ATHLETICS, course.athletics());
        }

        LEFT_MOBS.add(victim);
        LEFT_MOBS.add(bot);
        bot.m_6710_(victim);
        long start = level.m_46467_();
        ArrayDeque<String> trail = new ArrayDeque<>();
        helper.m_177361_(() -> {
            long age = level.m_46467_() - start;
            keepLoaded(level, origin, arena.sx(), arena.sz());
            // The target is checked every tick and reassigned whenever it differs from the victim.
            // HuntMemory is also told each tick that the bot saw the victim.
            if (bot.m_5448_() != victim) { // цель сброшена - назначить снова
                bot.m_6710_(victim);
            }
            HuntMemory.saw(bot, victim);
            // Fight traces every 5 ticks and labels the age in ticks, not seconds.
            if (TRACE && age % 5 == 0) {
                Vec3 v = bot.m_20184_();
                Path p = bot.m_21573_().m_26570_();
                AlviDor.LOGGER.warn(
                        "[PATH-TRACE] {}/fight {}т x={} y={} z={} v=({},{}) путь={}/{} узел {} wanted={} {}",
                        course.name(), age,
                        f(bot.m_20185_() - origin.m_123341_()), f(bot.m_20186_() - origin.m_123342_()),
                        f(bot.m_20189_() - origin.m_123343_()), f(v.f_82479_), f(v.f_82481_),
                        p == null ? -1 : p.m_77399_(), p == null ? -1 : p.m_77398_(),
                        p == null || p.m_77392_() ? "-"
                                : p.m_77400_().m_7918_(-origin.m_123341_(), -origin.m_123342_(), -origin.m_123343_())
                                .m_123344_(),
                        bot.m_21566_().m_24995_(),
                        bot.m_21573_() instanceof KenshiGroundNavigation kn2 && kn2.isTraversing() ? "*" + kn2.runner.debug() : "");
            }
            if (age % 10 == 0) {
                long sec = age / 20;
                String pos = bot.m_20183_().m_121996_(origin).m_123344_();
                String tag = bot.m_5448_() == null ? "" : "→цель";
                PathNavigation pnav2 = bot.m_21573_(); String tag2 = pnav2 instanceof KenshiGroundNavigation kn2
                        && kn2.isTraversing() ? "*" : "";
                trail.addLast(sec + "с:" + pos + tag + tag2);
                if (trail.size() > 8) {
                    trail.removeFirst();
                }
            }
            // The victim-side check pointing at the bot marks the hit, which passes the test and
            // discards both mobs.
            if (victim.m_21188_() == bot) {
                AlviDor.LOGGER.warn("[PATH-STAND] L{} {}/fight: ударил за {} с",
                        course.level(), course.name(),
                        String.format(Locale.ROOT, "%.1f", age / 20.0));
                bot.m_146870_();
                victim.m_146870_();
                return;
            }
            // The failure text ends with whether the bot's target is still the victim.
            throw new GameTestAssertException(
                    failure(course, "fight", bot, origin, arena, trail)
                            + ", цель видит=" + (bot.m_5448_() == victim));
        });
    }

    /** Можно ли стоять в p: сама клетка и клетка над ней пусты, под ней - твёрдое. */
    private static boolean standable(ServerLevel level, BlockPos p) {
        // The collision shapes of the cell and the cell above must pass the emptiness check, and
        // the cell below must fail it.
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()
                && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_();
    }

    /** Текст провала: где стоит моб, где цель, текущий путь по узлам и след бега. */
    private static String failure(PathCourses.Course course, String mode, KenshiMobBase mob,
            BlockPos origin, TerrainArena.Built arena, ArrayDeque<String> trail) {
        // A null path prints "no path". Otherwise the text marks whether the path is full or
        // partial and lists every node relative to origin.
        Path p = mob.m_21573_().m_26570_();
        StringBuilder sb = new StringBuilder("L").append(course.level()).append(" ").append(course.name())
                .append("/").append(mode).append(": не дошёл, стоит у ")
                .append(mob.m_20183_().m_121996_(origin).m_123344_())
                .append(" (цель ").append(arena.t().m_121996_(origin).m_123344_()).append(")");
        if (p == null) {
            sb.append(", пути нет");
        } else {
            sb.append(", путь ").append(p.m_77403_() ? "полный" : "частичный").append(" [");
            for (int i = 0; i < p.m_77398_(); i++) {
                Node n = p.m_77375_(i);
                if (i > 0) {
                    sb.append(' ');
                }
                // ">" comes right before the node at the path's current index.
                if (i == p.m_77399_()) {
                    sb.append('>');
                }
                // Spaces are removed from each node's coordinates so the nodes can be separated by
                // single spaces.
                sb.append(new BlockPos(n.f_77271_, n.f_77272_, n.f_77273_).m_121996_(origin)
                        .m_123344_().replace(" ", ""));
                // Nodes of the KNode type with a non-zero move also show that move's name from
                // Moves.
                if (n instanceof KNode k && k.move != 0) {
                    sb.append('/').append(Moves.name(k.move));
                }
            }
            sb.append(']');
        }
        // в воде ли моб и след бега
        sb.append(", в воде=").append(mob.m_20069_())
                .append(", след: ").append(String.join(" | ", trail));
        return sb.toString();
    }
}
