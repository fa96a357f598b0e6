/*
 * Moves one travelling group per call along a route from Routes. A group without bodies slides its
 * March forward itself, while a group with bodies steers its live column toward a point ahead of
 * the lead body. tick is the entry point: it builds a route when march is null, then either hands
 * off to tickLive and lead or advances the March directly. Both paths reach arrive, which runs the
 * kind's onArrive hook or removes the agent. Route state lives on the Agent (march, rerouting,
 * skippedAt, intent), so a group that loses its bodies resumes from its March position.
 */
package com.alvidor.alife;

import com.alvidor.AlviDor;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.March;
import com.alvidor.alife.route.Terrain;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Поездки отрядов по маршрутам {@link Routes}: без тел отряд идёт облегчённым
 * ходом по {@link March}, с телами колонну ведёт ведущий. Что делать в пути и
 * по прибытии, задаёт {@link TripKind}.
 */
public final class Trips {

    /** Расстояние до цели, на котором поездка считается прибывшей. */
    static final double ARRIVE_DIST = 24.0;
    /** На сколько блоков вперёд по маршруту ставится местная цель ведущего. */
    static final double WAYPOINT_AHEAD = 24.0;
    /** Окно, в котором маршрут ищет ближайшую к ведущему точку. */
    private static final double SEEK_WINDOW = 64.0;
    /** Отход ведущего от маршрута, после которого маршрут строится заново. */
    private static final double OFF_ROUTE = 48.0;

    /** На сколько блоков перескакивать вперёд, когда ведущий упёрся. */
    private static final double SKIP_AHEAD = 32.0;
    /** Если за это время ведущий снова упёрся после перескока — клетка плохая. */
    private static final long SKIP_WINDOW = 1_200;

    /** Сколько тиков плохая клетка остаётся отмеченной. */
    private static final long BAD_CELL_TICKS = 12_000;

    private Trips() {
    }

    /**
     * tp is the current tick, used for cooldowns, hooks and unsticking; dt is only passed on to
     * March.advance.
     */
    static void tick(ServerLevel level, WorldSim sim, Agent a, long dt, long tp) {
        // An empty group leaves the simulation before any hook runs, and the early return keeps
        // the rest of the tick off the removed agent.
        if (a.members() <= 0) {
            sim.agents().remove(a);
            return;
        }
        TripKind kind = TripKind.of(a);
        // A failing precheck skips the whole tick, including route building and arrival, so the
        // group simply waits.
        if (kind.precheck != null && !kind.precheck.ok(level, sim, a)) {
            return;
        }
        if (a.march == null) {
            // До цели пути нет — разворачиваемся домой.
            if (!a.homeward && !Routes.reachable(level, a.x, a.z, a.destX, a.destZ)) {
                AlviDor.LOGGER.info("[Trips] {} {}: до {} пути нет — домой",
                        a.kind, a.factionId, a.destKey);
                sendHome(a);
            }
            a.march = route(level, a, a.x, a.z);
            if (a.march == null) {
                return; // совсем некуда идти: до следующего раза
            }
            // onRoute runs only when a fresh route has just been built here, not on every tick.
            if (kind.onRoute != null) {
                kind.onRoute.run(level, sim, a, tp);
            }
        }

        // With bodies, the column's movement drives progress, so the abstract path below is
        // skipped entirely.
        if (a.materialized) {
            tickLive(level, sim, a, kind, dt, tp);
            return;
        }
        a.intent.set(a.reason(), BlockPos.m_121882_((int) a.destX, 0, (int) a.destZ));

        // Игрок рядом — отряд обретает тела.
        if (AgentSystem.nearestPlayerSq(level, a.x, a.z) < Column.spawnRadius(level) * Column.spawnRadius(level)
                && tp >= a.respawnAfterTick
                && (kind.entersBases || Territories.beaconOwnerAt(level, (int) a.x, (int) a.z) == null)) {
            // Bodies appear only when three things hold: a player is within the spawn radius
            // (compared squared, so no square root is needed), the respawn cooldown has passed,
            // and either the kind may enter bases or no beacon owner claims the spot.
            Column.materialize(level, a);
            return;
        }

        if (!a.arrived()) {
            // advance is evaluated first, so near checks the position after this step; if advance
            // already reports the end, near is not called.
            boolean there = a.march.advance(dt, false) || near(level, a, a.march.x(), a.march.z());
            // Copying the March point back keeps a.x and a.z, which feed the player-distance and
            // materialize checks, in step with the route.
            a.x = a.march.x();
            a.z = a.march.z();
            if (kind.onStep != null) {
                kind.onStep.run(level, sim, a, tp);
            }
            // onStep runs before arrive, so it sees the final step before onArrive or removal.
            if (there) {
                arrive(level, sim, a, kind, tp);
            }
        } else if (kind.whileThere != null) {
            kind.whileThere.run(level, sim, a, tp);
        }
    }

    /**
     * Column.tickLive returns null when no bodies remain; in that case, if the group has reverted
     * to abstract travel with an unfinished route, its position snaps to the March point.
     */
    private static void tickLive(ServerLevel level, WorldSim sim, Agent a, TripKind kind,
                                 long dt, long tp) {
        List<KenshiMobBase> live = Column.tickLive(level, sim, a, tp);
        if (live == null) {
            // Тел больше нет: отряд продолжает с места на маршруте.
            if (!a.materialized && a.march != null && !a.arrived()) {
                a.x = a.march.x();
                a.z = a.march.z();
            }
            return;
        }
        lead(level, sim, a, kind, live, tp);
    }

    /**
     * Drives a live column outside the normal tick; it does nothing without bodies or a route, and
     * it syncs the agent with its bodies before leading.
     */
    public static void leadForStand(ServerLevel level, Agent a, long tp) {
        List<KenshiMobBase> live = Column.bodies(level, a);
        if (live.isEmpty() || a.march == null) {
            return;
        }
        Column.sync(a, live);
        lead(level, WorldSim.get(level), a, TripKind.of(a), live, tp);
    }

    /** Ведёт живую колонну за ведущим (первое тело в списке). */
    private static void lead(ServerLevel level, WorldSim sim, Agent a, TripKind kind,
                             List<KenshiMobBase> live, long tp) {
        a.intent.set(a.reason(),
                BlockPos.m_121882_((int) a.destX, 0, (int) a.destZ));
        // While the column holds, arrival, step hooks and unsticking are skipped, but the March
        // still tracks the lead and steering still runs.
        boolean holds = Column.holds(a, live, tp);
        if (!a.arrived()) {
            KenshiMobBase lead = live.get(0);
            // If the rebuild from the lead's spot fails, rerouting stays set and the rebuild is
            // tried again on the next call.
            if (a.rerouting) {
                // Маршрут заново — от того места, где сейчас ведущий.
                March fresh = route(level, a, lead.m_20185_(), lead.m_20189_());
                if (fresh != null) {
                    a.march = fresh;
                    a.rerouting = false;
                }
            }
            // seek runs even while holding, so the March position follows the lead; its result is
            // the distance compared against OFF_ROUTE below.
            double off = a.march.seek(lead.m_20185_(), lead.m_20189_(), SEEK_WINDOW);
            if (!holds) {
                // Live arrival tests the lead body's position, not the March point.
                boolean there = a.march.arrived() || near(level, a, lead.m_20185_(), lead.m_20189_());
                if (kind.onStep != null) {
                    kind.onStep.run(level, sim, a, tp);
                }
                if (there) {
                    arrive(level, sim, a, kind, tp);
                }
                // arrive may hand the agent to onArrive or remove it, so steering stops here
                // rather than aiming at a finished route.
                if (a.march == null || a.arrived()) {
                    return;
                }
                // For example, a lead 50 blocks from the route (more than 48) sets rerouting, and
                // the rebuild happens at the top of the next lead call.
                if (off > OFF_ROUTE && !a.rerouting) {
                    a.rerouting = true;
                }
                unstick(level, a, lead, tp);
            }
            // A talker overrides route steering; a scattered column gets no new waypoint here, and
            // intent.route is updated only in the route branch.
            KenshiMobBase talker = Column.talker(live);
            if (talker != null) {
                // Идёт разговор — колонна держится у говорящего.
                steer(level, a, live, talker.m_20185_(), talker.m_20189_());
            } else if (!a.scattered && a.materialized) {
                double[] p = a.march.pointAhead(WAYPOINT_AHEAD);
                steer(level, a, live, p[0], p[1]);
                a.intent.route(a.march.step(), a.march.steps());
            }
        } else if (kind.whileThere != null) {
            kind.whileThere.run(level, sim, a, tp);
        }
    }

    @Nullable
    private static March route(ServerLevel level, Agent a, double x, double z) {
        // The route always runs from the given start to the current destination; it may be null
        // when no path is found.
        return Routes.between(level, a.roster, x, z, a.destX, a.destZ);
    }

    /**
     * Ведущий упёрся: сначала перескакиваем к следующей вешке; если он снова
     * упёрся вскоре после перескока, отмечаем клетку впереди плохой и строим
     * маршрут заново.
     */
    private static void unstick(ServerLevel level, Agent a, KenshiMobBase lead, long tp) {
        if (!a.intent.takeBlocked()) {
            return;
        }
        // Long.MIN_VALUE means no recent skip, and testing it first avoids an overflowing tp -
        // MIN_VALUE. Example: a skip at tick 10000 followed by a block at 10900 (900 ≤ 1200) marks
        // the cell 24 blocks ahead bad until tp + 12000 and reroutes; a block at 11300 counts as a
        // new first block and skips again.
        if (a.skippedAt != Long.MIN_VALUE && tp - a.skippedAt <= SKIP_WINDOW) {
            double[] p = a.march.pointAhead(WAYPOINT_AHEAD);
            Routes.markBad(level, p[0], p[1], Routes.walker(a.roster), tp + BAD_CELL_TICKS);
            a.skippedAt = Long.MIN_VALUE;
            a.rerouting = true;
            return;
        }
        // A first block records the tick and jumps the March 32 blocks ahead, leaving a journal
        // entry.
        a.skippedAt = tp;
        a.march.skip(SKIP_AHEAD);
        EventJournal.write("trip", String.format("%s %s у %d,%d: ведущий упёрся — следующая вешка",
                a.kind, a.factionId, (int) lead.m_20185_(), (int) lead.m_20189_()));
    }

    private static void arrive(ServerLevel level, WorldSim sim, Agent a, TripKind kind, long tp) {
        // The arrival tick is stored before the hook runs, so onArrive can read it; without an
        // onArrive hook, the trip ends by removing the agent.
        a.arrivedAtTick = tp;
        if (kind.onArrive != null) {
            kind.onArrive.run(level, sim, a, tp);
        } else {
            sim.agents().remove(a);
        }
        sim.m_77762_();
    }

    /** Отладочное описание ближайшей к точке поездки с телами в мире. */
    public static List<String> describeNearest(ServerLevel level, double x, double z) {
        // Picks the nearest materialized group that has a route and is not a CIRCUIT kind, then
        // reports four lines, or five when bodies exist; with no match it returns a single line.
        List<String> out = new ArrayList<>();
        Agent best = null;
        double bd = Double.MAX_VALUE;
        for (Agent a : WorldSim.get(level).agents()) {
            if (a.materialized && a.march != null && TripKind.of(a).route != TripKind.Route.CIRCUIT) {
                double d = Math.hypot(a.x - x, a.z - z);
                if (d < bd) {
                    bd = d;
                    best = a;
                }
            }
        }
        if (best == null) {
            out.add("рядом нет поездки с телами в мире");
            return out;
        }
        Agent a = best;
        List<KenshiMobBase> live = Column.bodies(level, a);
        long tp = level.m_46467_();
        // Locale.ROOT keeps the number format fixed; the ETA is in ticks divided by 20, so 2400
        // ticks prints as 120 s.
        out.add(String.format(java.util.Locale.ROOT,
                "%s %s, %d тел (ростер %d), до тебя %.0f бл., цель %.0f,%.0f, осталось %.0f бл. / %d с",
                a.kind, a.factionId, live.size(), a.members(), bd, a.destX, a.destZ,
                a.march.remaining(), a.march.etaTicks() / 20));
        Terrain t = Routes.terrainAt(level, a.march.x(), a.march.z());
        out.add(String.format(java.util.Locale.ROOT,
                "место на маршруте %.0f,%.0f (%s), вешка %d из %d%s%s",
                a.march.x(), a.march.z(),
                t == null ? "сетка не готова" : t.name(),
                a.march.step(), a.march.steps(),
                a.rerouting
                        ? ", ИЩЕТ МАРШРУТ ЗАНОВО"
                        : "",
                a.skippedAt == Long.MIN_VALUE
                        ? ""
                        : ", перескочил вешку " + (tp - a.skippedAt) / 20 + " с назад"));
        // A scattered column is reported ahead of the steadfast countdown; both are never shown
        // together.
        out.add(String.format(java.util.Locale.ROOT,
                "колонна: тел %d, свёрнуто %d%s",
                live.size(), a.folded.size(),
                a.scattered ? String.format(
                        java.util.Locale.ROOT, ", РАССЫПАНА, держит %.0f,%.0f", a.anchorX, a.anchorZ)
                        : Column.steadfast(a, tp)
                        ? ", не останавливается ещё " + (a.steadfastUntil - tp) / 20
                        + " с" : ""));
        out.add("намерение: " + a.intent);
        if (!live.isEmpty()) {
            KenshiMobBase lead = live.get(0);
            long tt = a.intent.waypoint();
            // Long.MIN_VALUE means no waypoint; the distance is measured from the lead to the
            // block centre, hence the +0.5.
            String tgt = tt == Long.MIN_VALUE ? "нет" : String.format(java.util.Locale.ROOT,
                    "%d,%d (%.1f бл.)",
                    BlockPos.m_121983_(tt), BlockPos.m_122015_(tt),
                    Math.hypot(BlockPos.m_121983_(tt) + 0.5 - lead.m_20185_(),
                            BlockPos.m_122015_(tt) + 0.5 - lead.m_20189_()));
            out.add(String.format(java.util.Locale.ROOT,
                    "ведущий %s у %.0f,%.0f: местная цель %s, скорость %.2f бл/тик, роль %s, в бою %s, ход: %s",
                    lead.m_7755_().getString(), lead.m_20185_(), lead.m_20189_(), tgt,
                    lead.m_20184_().m_165924_(), lead.brain().role(),
                    lead.m_5448_() != null && lead.m_5448_().m_6084_(),
                    lead.locomotion.describe()));
        }
        return out;
    }

    /**
     * Ставит местную цель колонны в точку x,z на высоте поверхности; если
     * чанк не загружен — на высоте ведущего. NaN снимает цель.
     */
    static void steer(ServerLevel level, Agent a, List<KenshiMobBase> live, double x, double z) {
        // Long.MIN_VALUE is the no-waypoint value that describeNearest checks for.
        long packed = Long.MIN_VALUE;
        if (!Double.isNaN(x) && !live.isEmpty()) {
            // floor rather than a cast, so negative coordinates round down: -0.5 becomes -1, not
            // 0.
            int ix = (int) Math.floor(x);
            int iz = (int) Math.floor(z);
            int y = LoadedChunks.column(level, ix, iz)
                    ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz)
                    : live.get(0).m_146904_();
            packed = BlockPos.m_121882_(ix, y, iz);
        }
        a.intent.setWaypoint(packed);
    }

    /** Дошёл ли отряд до цели; караван с телами считается дошедшим уже в черте города. */
    private static boolean near(ServerLevel level, Agent a, double x, double z) {
        // Example: a caravan with bodies heading to a city of radius 40 arrives within 52 blocks;
        // with radius 10 the sum is 22, so the default 24 stays.
        double reach = ARRIVE_DIST;
        if (a.kind == Agent.Kind.CARAVAN && a.materialized && !a.homeward) {
            CitySites.City c = WorldSim.cityByKey(level, a.destKey);
            if (c != null) {
                reach = Math.max(reach, c.radius() + 12);
            }
        }
        return Math.hypot(a.destX - x, a.destZ - z) <= reach;
    }

    /** Переносит отряд прямо в цель и засчитывает прибытие. */
    public static void forceArrive(ServerLevel level, Agent a) {
        // A zero-length straight March at the destination leaves later code with a non-null route
        // that is already at its end.
        WorldSim sim = WorldSim.get(level);
        a.x = a.destX;
        a.z = a.destZ;
        a.march = March.straight(a.x, a.z, a.x, a.z);
        arrive(level, sim, a, TripKind.of(a), level.m_46467_());
    }

    /**
     * Retargets the trip to the agent's home; tick calls this when the destination has no path.
     */
    public static void sendHome(Agent a) {
        a.travelTo(a.homeKey, a.homeX, a.homeZ, true);
    }

    /** Выбрасывает груз отряда (не больше 27 стаков) и кошель с катами в точке at. */
    static void dropCargo(ServerLevel level, Agent a, Vec3 at) {
        // Drifters lose their kats before dropping, so they never leave a pouch.
        if (a.kind == Agent.Kind.DRIFTER) {
            a.kats = 0;
        }
        int stacks = 0;
        // Entries with unknown ids or the empty item are skipped. The 27-stack cap counts across
        // all entries together; whatever exceeds it is not dropped, and the cargo is cleared
        // afterwards anyway.
        for (Map.Entry<String, Integer> e : a.cargo.view().entrySet()) {
            Item item =
                    BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(e.getKey()));
            if (item == null || item == Items.f_41852_) {
                continue;
            }
            int left = e.getValue();
            while (left > 0 && stacks < 27) {
                // Each stack holds at most item.m_41459_(); with a limit of 64, 200 items drop as
                // 64, 64, 64 and 8, using four stacks of the cap.
                int n = Math.min(left, item.m_41459_());
                spawn(level, at, new ItemStack(item, n));
                left -= n;
                stacks++;
            }
        }
        // The kat pouch is spawned outside the 27-stack cap.
        if (a.kats > 0) {
            spawn(level, at, KatPouchItem.of(KenshiItems.KAT_POUCH, a.kats));
        }
        a.cargo.clear();
        a.kats = 0;
    }

    private static void spawn(ServerLevel level, Vec3 at, ItemStack stack) {
        // Items appear half a block above the given point.
        ItemEntity e = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, stack);
        e.m_32060_();
        level.m_7967_(e);
    }
}
