/*
 * Stress-tests one city's mob AI under four scripted scenarios and logs where time goes. Each test
 * method picks a city of the given tier owned by a civic faction, keeps the chunks around it
 * loaded, and lets the city fill with population. It then runs the scenarios one after another
 * inside a single repeating callback. Each scenario has a 200-tick warm-up and a 1200-tick
 * measurement. Every ten ticks, each resident is sorted by role and by activity, and per-mob AI
 * cost is charged to that activity. The finished report covering all four scenarios is logged as
 * one warning, and then the chunk and LOD hooks are released.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.alife.CityWorks;
import com.alvidor.alife.Settlement;
import com.alvidor.command.KenshiCommand;
import com.alvidor.diag.AiTimer;
import com.alvidor.diag.GoalProfiler;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CityLoadAuditGameTest {

    private static final String PLATFORM = "gametest_platform";
    /**
     * Interval in ticks between activity samples; report() divides by it to turn sample totals
     * back into per-tick figures.
     */
    static final int SAMPLE = 10;
    /**
     * Warm-up ticks after a scenario starts, before counters are zeroed and measurement begins.
     */
    static final int WARM = 200;

    /**
     * Each tier runs twice: real=false holds AI near via AiLodBudget.testNearHold, and real=true
     * instead sets a watch point at the plaza so AI thins out as in play. The 60000 limit pairs
     * with the 59990 cleanup callback in run.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60000, m_177043_ = "audit_small")
    public static void auditSmallCity(GameTestHelper h) {
        run(h, 0, false);
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60000, m_177043_ = "audit_small_real")
    public static void auditSmallCityReal(GameTestHelper h) {
        run(h, 0, true);
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60000, m_177043_ = "audit_medium")
    public static void auditMediumCity(GameTestHelper h) {
        run(h, 1, false);
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60000, m_177043_ = "audit_medium_real")
    public static void auditMediumCityReal(GameTestHelper h) {
        run(h, 1, true);
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60000, m_177043_ = "audit_large")
    public static void auditLargeCity(GameTestHelper h) {
        run(h, 2, false);
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60000, m_177043_ = "audit_large_real")
    public static void auditLargeCityReal(GameTestHelper h) {
        run(h, 2, true);
    }

    /**
     * Measured ticks per scenario: since WARM+1 through WARM+MEASURE inclusive gives 1200 ticks
     * and 120 samples.
     */
    static final int MEASURE = 1200;
    /**
     * Population top-ups fire when ticks since t0 are a multiple of this, so the cadence restarts
     * whenever t0 is reset.
     */
    static final int POPULATE_EVERY = 100;
    /**
     * Only a city whose current owner maps to one of these factions is chosen for the audit.
     */
    private static final Set<FactionId> CIVIC = Set.of(
            FactionId.HOLY_NATION, FactionId.UNITED_CITIES, FactionId.SHEK_KINGDOM, FactionId.TRADERS_GUILD);

    /**
     * Activity buckets assigned by actOf in priority order; report() prints them in declaration
     * order.
     */
    enum Act { WORK, WORK_WALK, DUTY, TRADE, COMBAT, SLEEP, STUCK, WANDER, IDLE, AI_OFF }

    /**
     * Matched against a goal's simple class name, so renaming a goal class silently moves its mobs
     * out of WORK into another bucket.
     */
    private static final Set<String> WORK_GOALS = Set.of(
            "MachineWorkGoal", "FarmWorkGoal", "FurnaceWorkGoal", "WorkbenchWorkGoal",
            "HaulWorkGoal", "SortWorkGoal", "CitizenRepairGoal", "GarrisonRepairGoal", "CityLootGoal",
            "CitizenShopGoal", "WorkTidyGoal", "CitizenTidyGoal", "EatGoal");
    private static final Set<String> DUTY_GOALS = Set.of(
            "GuardDutyGoal", "ArcherGuardGoal", "CityGarrisonGoal", "AlertResponseGoal");

    /**
     * Runs every scenario in sequence inside one repeating callback. Nothing runs unless the
     * system property alvidor.auditTests is true; otherwise the test passes immediately.
     */
    private static void run(GameTestHelper helper, int tier, boolean real) {
        if (!Boolean.getBoolean("alvidor.auditTests")) {
            helper.m_177412_();
            return;
        }
        ServerLevel level = helper.m_177100_();
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            helper.m_177284_("мир не кенши");
            return;
        }
        // The density function is rebuilt from the active biome source's seed offset and island
        // scale so that CitySites finds the same cities as world generation.
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        CitySites.City city = null;
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            // The first city in CitySites.named order that is a town, has the requested tier and
            // has a civic owner wins; later candidates are never considered.
            if (!c.town() || Settlement.cityTier(c.rank()) != tier) continue;
            if (CIVIC.contains(CityOwnership.currentFaction(level, c).toFactionId())) { city = c; break; }
        }
        if (city == null) {
            helper.m_177284_("нет города тира " + tier + " живой фракции");
            return;
        }
        final CitySites.City c = city;
        final String key = Settlement.key(c);
        final CityPlan plan = CityPlan.of(c, level.m_7328_());
        // The forced square spans the wall half-extent plus a 20-block margin; with cx=100 and
        // r=60 it covers chunks 40>>4=2 through 160>>4=10. The arithmetic shift floors negative
        // coordinates, so -5>>4 gives -1.
        int r = plan.wallHalfExtent() + 20;
        List<ChunkPos> forced = new ArrayList<>();
        for (int cx = (c.cx() - r) >> 4; cx <= (c.cx() + r) >> 4; cx++)
            for (int cz = (c.cz() - r) >> 4; cz <= (c.cz() + r) >> 4; cz++) {
                level.m_8602_(cx, cz, true);
                forced.add(new ChunkPos(cx, cz));
            }

        // The hold is taken only in worst-case mode; release undoes exactly the branch taken here.
        if (!real) AiLodBudget.testNearHold();
        final String[] scenarios = {"день", "ночь", "нарушитель", "штурм"};
        // Single-element arrays let the lambdas below mutate state that survives across ticks.
        int[] stage = {0};
        int[] scenario = {0};
        long[] t0 = {level.m_46467_()};
        // Chunks and LOD hooks are released after the last scenario, or just before the timeout.
        // Failure paths before forcing never forced anything.
        Runnable release = () -> {
            for (ChunkPos cp : forced) level.m_8602_(cp.f_45578_, cp.f_45579_, false);
            if (!real) AiLodBudget.testNearRelease();
            if (real) AiLodBudget.testWatch = null;
        };
        // если тест упал или не уложился, отпускаем чанки и удержание ИИ перед таймаутом
        helper.m_177306_(59990L, () -> {
            // A normal finish leaves scenario at 4, so this skips the release that already ran and
            // never releases twice.
            if (scenario[0] < scenarios.length) release.run();
        });

        // TreeMap keeps role rows sorted by label in the report. Each costByAct entry is {summed
        // per-mob time, number of observations}.
        Map<String, Map<Act, Integer>> perRole = new TreeMap<>();
        Map<Act, long[]> costByAct = new EnumMap<>(Act.class);
        double[] tickMs = {0};
        int[] ticks = {0};
        int[] mobTicks = {0};

        // Hostiles spawned for the current scenario; they are removed after its report so the next
        // scenario starts without them.
        List<KenshiMobBase> extras = new ArrayList<>();
        StringBuilder out = new StringBuilder(String.format(
                "%n[audit] ── %s (тир %d, радиус %d, потолок населения %d) — %s ──%n",
                c.name(), tier, c.radius(), CityCitizenDirector.populationCap(c),
                real ? "зритель на площади, ИИ прорежен как в игре"
                     : "худший случай: ИИ без прореживания"));

        // Stage 0 waits for chunks and population; each scenario then warms up before measuring.
        helper.m_177423_(() -> {
            long now = level.m_46467_();
            long since = now - t0[0];
            // Population and city works keep running during every scenario, not only during the
            // initial fill.
            if (since % POPULATE_EVERY == 0L) CityCitizenDirector.debugPopulateOnce(level, c);
            if (since % 1200L == 0L) CityWorks.tick(level, c, plan);
            if (stage[0] == 0) {
                for (ChunkPos cp : forced)
                    if (!level.m_143319_(cp.m_45588_())) return;
                // The watch point is set once, at the surface of the plaza centre.
                if (real && AiLodBudget.testWatch == null) {
                    int py = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, plan.plazaX, plan.plazaZ);
                    AiLodBudget.testWatch = new Vec3(plan.plazaX + 0.5, py, plan.plazaZ + 0.5);
                }
                // Stage 0 holds for at least 1200 ticks and until residents reach 90% of the cap
                // (a cap of 50 needs 45). After 3600 ticks it proceeds regardless of population.
                if (since < 3600 && (since < 1200 || people(level, c, key).size()
                        < CityCitizenDirector.populationCap(c) * 0.9)) return;
                // people() is called twice here, so each count reflects a fresh entity query.
                out.append(String.format("[audit] заселено: %d, из них рабочих %d%n",
                        people(level, c, key).size(),
                        people(level, c, key).stream().filter(m -> key.equals(m.brain().workCity())).count()));
                startScenario(level, c, plan, scenario[0], extras);
                stage[0] = 1;
                // Resetting t0 restarts the warm-up, population and works cadences for the first
                // scenario.
                t0[0] = now;
                return;
            }

            if (since < WARM) return;
            // At exactly WARM, everything gathered during warm-up is discarded. perMob gets a
            // fresh map so per-mob costs begin accumulating for sample() to collect.
            if (since == WARM) {
                AiTimer.reset();
                GoalProfiler.reset();
                GoalProfiler.enabled = true;
                perRole.clear();
                costByAct.clear();
                AiTimer.perMob = new HashMap<>();
                tickMs[0] = 0;
                ticks[0] = 0;
                mobTicks[0] = 0;
                return;
            }
            // AiTimer is reset every tick, so each reading covers exactly one tick before it is
            // added to the totals.
            tickMs[0] += AiTimer.tickMs();
            mobTicks[0] += AiTimer.mobs();
            ticks[0]++;
            AiTimer.reset();
            // The first sample comes at WARM+10 and the last at WARM+MEASURE, giving 120 samples.
            if ((since - WARM) % 10L == 0) {
                sample(level, c, key, perRole, costByAct);
            }
            if (since < WARM + MEASURE) return;

            // Turning perMob to null makes any later sample treat costs as zero.
            GoalProfiler.enabled = false;
            AiTimer.perMob = null;
            report(out, scenarios[scenario[0]], perRole, tickMs[0], ticks[0], mobTicks[0], costByAct);
            for (KenshiMobBase m : extras) m.m_146870_();
            extras.clear();
            scenario[0]++;
            // The next scenario reuses the forced chunks and population and goes straight to its
            // own warm-up, with no stage-0 wait.
            if (scenario[0] < scenarios.length) {
                startScenario(level, c, plan, scenario[0], extras);
                t0[0] = now;
                return;
            }
            // Output is logged only after all four scenarios, as one block.
            AlviDor.LOGGER.warn(out.toString());
            release.run();
            helper.m_177412_();
        });
    }

    /**
     * Indices follow the scenarios array in run. Cases 2 and 3 also spawn hostiles: three at the
     * plaza, or twelve placed six blocks past the city radius on the east side.
     */
    private static void startScenario(ServerLevel level, CitySites.City c, CityPlan plan, int s, List<KenshiMobBase> extras) {
        switch (s) {
            case 0 -> level.m_8615_(1000);
            case 1 -> level.m_8615_(14000);
            case 2 -> { level.m_8615_(3000); extras.addAll(hostiles(level, plan.plazaX, plan.plazaZ, 3)); }
            case 3 -> { level.m_8615_(5000); extras.addAll(hostiles(level, c.cx() + c.radius() + 6, c.cz(), 12)); }
            default -> {}
        }
    }

    private static List<KenshiMobBase> hostiles(ServerLevel level, int x, int z, int n) {
        List<KenshiMobBase> out = new ArrayList<>();
        // The seed depends only on the spawn point, so repeated runs place hostiles identically;
        // x=10, z=20 gives seed 330. Offsets range from -2 to +2 on each axis.
        Random rng = new Random(x * 31L + z);
        for (int i = 0; i < n; i++) {
            KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
            int px = x + rng.nextInt(5) - 2, pz = z + rng.nextInt(5) - 2;
            int py = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
            m.m_7678_(px + 0.5, py, pz + 0.5, 0f, 0f);
            m.m_6518_(level, level.m_6436_(new BlockPos(px, py, pz)), MobSpawnType.COMMAND, null, null);
            level.m_7967_(m);
            m.setFactionId(FactionId.DUST_BANDITS);
            m.m_8061_(EquipmentSlot.MAINHAND,
                    KenshiCommand.factionMeleeWeapon(FactionId.DUST_BANDITS, rng));
            out.add(m);
        }
        return out;
    }

    /**
     * Residents are matched by guardHome equal to the settlement key, not by workCity, inside a
     * box of radius+24 around the centre spanning the level's full height.
     */
    static List<KenshiMobBase> people(ServerLevel level, CitySites.City c, String key) {
        int r = c.radius() + 24;
        return level.m_6443_(KenshiMobBase.class, new AABB(
                        c.cx() - r, level.m_141937_(), c.cz() - r, c.cx() + r, level.m_151558_(), c.cz() + r),
                m -> m.m_6084_() && key.equals(m.brain().guardHome()));
    }

    /**
     * Citizens split on whether they work in this city. Guards whose slot fails isGuardSlot get a
     * "?" suffix. Other roles use the lowercase enum name, so TRADER becomes "trader".
     */
    private static String roleOf(KenshiMobBase m, String key) {
        BehaviorRole r = m.brain().role();
        if (r == BehaviorRole.CITIZEN) return key.equals(m.brain().workCity()) ? "житель-рабочий" : "житель";
        if (r == BehaviorRole.GUARD) return CityCitizenDirector
                .isGuardSlot(m.brain().guardSlot()) ? "стража" : "стража?";
        return r.name().toLowerCase(Locale.ROOT);
    }

    private static void sample(ServerLevel level, CitySites.City c, String key,
                               Map<String, Map<Act, Integer>> perRole, Map<Act, long[]> costByAct) {
        // remove() takes each mob's accumulated time out of the map, so the next sample sees only
        // time spent since this one, roughly SAMPLE ticks. Mobs with no entry add zero time but
        // still count as an observation.
        var pm = AiTimer.perMob;
        for (KenshiMobBase m : people(level, c, key)) {
            Act a = actOf(m);
            perRole.computeIfAbsent(roleOf(m, key), k -> new EnumMap<>(Act.class))
                    .merge(a, 1, Integer::sum);
            long[] ns = pm == null ? null : pm.remove(m.m_19879_());
            long[] acc = costByAct.computeIfAbsent(a, k -> new long[2]);
            acc[0] += (ns == null ? 0 : ns[0]);
            acc[1] += 1;
        }
    }

    /**
     * Earlier checks win: sleep beats AI-off, which beats a live target, which beats the frozen
     * window, before any goals are inspected.
     */
    static Act actOf(KenshiMobBase m) {
        if (m.m_5803_() || m.isAsleep()) return Act.SLEEP;
        if (m.m_21525_()) return Act.AI_OFF;
        if (m.m_5448_() != null && m.m_5448_().m_6084_()) return Act.COMBAT;
        if (m.f_19797_ < m.aiFrozenUntil) return Act.STUCK;
        // The mob counts as moving when either the velocity check above 4e-4 or the navigation
        // check passes.
        boolean moving = m.m_20184_().m_165925_() > 4e-4 || m.m_21573_().m_26572_();
        boolean work = false, duty = false, wander = false;
        // Only goals passing the check are classified. A work goal overrides a duty goal, and
        // goals named with Look, Door or Shield are ignored.
        for (WrappedGoal g : m.f_21345_.m_148105_()) {
            if (!g.m_7620_()) continue;
            String n = g.m_26015_().getClass().getSimpleName();
            if (WORK_GOALS.contains(n)) work = true;
            else if (DUTY_GOALS.contains(n)) duty = true;
            else if (!n.contains("Look") && !n.contains("Door") && !n.contains("Shield")) wander = true;
        }
        if (work) return moving ? Act.WORK_WALK : Act.WORK;
        if (duty) return Act.DUTY;
        // Traders with no work or duty goal are reported as TRADE whether or not they move.
        if (m.brain().role() == BehaviorRole.TRADER) return Act.TRADE;
        // Without work, duty or trader role, a stationary mob is IDLE and a moving one is WANDER.
        if (!moving && !wander) return Act.IDLE;
        return moving ? Act.WANDER : Act.IDLE;
    }

    private static void report(StringBuilder out, String scenario, Map<String, Map<Act, Integer>> perRole,
                               double tickMs, int ticks, int mobTicks, Map<Act, long[]> costByAct) {
        // For example, 600 ms over 1200 ticks with 60000 mob-ticks prints 0.50 ms/tick, 0.010 ms
        // per mob and 50 mobs per tick. Zero counts print 0 instead of dividing.
        double perTick = ticks == 0 ? 0 : tickMs / ticks;
        double perMob = mobTicks == 0 ? 0 : tickMs / mobTicks;
        out.append(String.format(Locale.ROOT,
                "[audit] %s: тела %.2f мс/тик, %.3f мс на моба, мобов в тике %.0f%n",
                scenario, perTick, perMob, ticks == 0 ? 0 : (double) mobTicks / ticks));
        for (var e : perRole.entrySet()) {
            int total = 0; for (int v : e.getValue().values()) total += v;
            StringBuilder row = new StringBuilder(String.format(Locale.ROOT,
                    "[audit]   %-15s ~%3.0f чел. |", e.getKey(), total * (double) SAMPLE / MEASURE));
            for (Act a : Act.values()) {
                int v = e.getValue().getOrDefault(a, 0);
                if (v > 0) row.append(String.format(Locale.ROOT, " %s %.0f%%", a, 100.0 * v / total));
            }
            out.append(row).append('\n');
        }
        StringBuilder cost = new StringBuilder("[audit]   цена тела по занятию, мкс/тик:");
        for (var e : costByAct.entrySet()) {
            // Acts observed zero times are skipped to avoid dividing by zero.
            if (e.getValue()[1] <= 0) continue;
            cost.append(String.format(Locale.ROOT, " %s %.0f", e.getKey(),
                    e.getValue()[0] / 1000.0 / e.getValue()[1] / SAMPLE));
        }
        out.append(cost).append('\n');
        for (String line : GoalProfiler.report(8)) {
            out.append("[audit]   ").append(line).append('\n');
        }
    }
}
