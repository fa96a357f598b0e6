package com.alvidor.alife;

import com.alvidor.AlviDor;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.route.Terrain;
import com.alvidor.alife.route.TravelGrid;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.mob.Intent;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.RoadNetwork;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Директор ALife: спавн патрулей у поселений на континентах с игроками и пошаговый тик агентов
 *  (ход по маршруту, материализация колонн, снятие упавших агентов). Ход двигаем партиями
 *  по кольцу — не больше {@link #MOVE_BATCH} агентов за тик. */
public final class AgentSystem {
    private AgentSystem() {}

    private static final double PATROL_STEP = 12.0;
    /** Сколько агентов двигаем за тик; остальные — в следующих тиках по кольцу. */
    private static final int MOVE_BATCH = 50;
    /** Терпение рейда игрока в тиках (48000 тиков = 40 минут при 20 тиках в секунду). */
    static final long PLAYER_RAID_PATIENCE_TICKS = 48000L;

    // ───────────────────────── patrol director ─────────────────────────

    /** Ключи (ci,cj) континентов с игроками на ЭТОМ уровне. */
    static Set<Long> playerContinents(ServerLevel level) {
        Set<Long> conts = new HashSet<>();
        int half = CONT_GRID / 2;
        for (ServerPlayer p : level.m_6907_()) {
            // Adding half before floorDiv rounds to the nearest continent centre. With a grid of
            // 1000, x=499 gives 0 and x=500 gives 1.
            long ci = Math.floorDiv(p.m_146903_() + half, CONT_GRID);
            long cj = Math.floorDiv(p.m_146907_() + half, CONT_GRID);
            // The key holds ci in the high 32 bits and cj in the low 32 bits. onContinent unpacks
            // it the same way.
            conts.add((ci & 0xffffffffL) << 32 | (cj & 0xffffffffL));
        }
        return conts;
    }

    private static final int CONT_GRID = WorldScale.CONTINENT_GRID;
    private static final int CONT_SIZE = WorldScale.CONTINENT_SIZE;
    private static final double PATROL_MIN_MULT = 0.2;

    /** Лежит ли поселение на континенте с этим ключом. */
    static boolean onContinent(CitySites.City c, long key) {
        int ci = (int) (key >> 32);
        int cj = (int) key;
        // The continent is a CONT_SIZE square centred on ci*CONT_GRID. Bounds are half-open.
        int ox = ci * CONT_GRID - CONT_SIZE / 2;
        int oz = cj * CONT_GRID - CONT_SIZE / 2;
        return c.cx() >= ox && c.cx() < ox + CONT_SIZE
                && c.cz() >= oz && c.cz() < oz + CONT_SIZE;
    }

    /** Директор патрулей: для каждого города и деревни на континентах с игроками решает, выслать ли патруль
     * фракции-владельца ({@link #considerPatrol}). Без игроков на уровне ничего не делает. */
    static void director(ServerLevel level, WorldSim sim) {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return;
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return;
        // The seed changes with game time, so each run rolls differently, and runs are repeatable
        // for a given world and tick.
        Random rng = new Random(level.m_46467_() ^ level.m_7328_());
        // Shared across all continents and both lists, so each settlement key gets at most one
        // consideration per call.
        Set<String> handled = new HashSet<>(); // дубли ключей — один раз
        long patSeed = level.m_7328_();
        List<CitySites.City> villages = CitySites.allVillages(patSeed, tdf);
        for (Long l : playerContinents(level)) {
            long key = l;
            for (CitySites.City c : CitySites.named(patSeed, tdf)) {
                if (!onContinent(c, key)) continue;
                considerPatrol(level, sim, tdf, c, handled, rng);
            }
            for (CitySites.City v : villages) {
                if (!onContinent(v, key)) continue;
                considerPatrol(level, sim, tdf, v, handled, rng);
            }
        }
    }

    /** Патруль для одного поселения: дедуп по ключу, привязка деревни, выдача отряда из пула. */
    private static void considerPatrol(ServerLevel level, WorldSim sim, KenshiTerrainDensityFunction tdf,
            CitySites.City c, Set<String> handled, Random rng) {
        WorldFaction owner = CityOwnership.currentFaction(level, c);
        FactionId fid = owner.toFactionId();
        if (fid == FactionId.NONE) return; // ничья земля — патрулировать некому
        String key = Settlement.key(c);
        // The ownership check runs first, so unowned settlements are never recorded here.
        if (!handled.add(key)) return; // уже обработано в этом цикле
        if (!c.town()) sim.linkVillageParent(level, tdf, c);
        // городу — до 2 патрулей, деревне — 1
        int target = c.town() ? 2 : 1;
        int homed = 0;
        for (Agent a : sim.agents()) if (a.kind == Agent.Kind.PATROL && a.homeKey.equals(key)) homed++;
        if (homed >= target) return;
        Settlement st = sim.settlement(c);
        // Squads already deployed from this settlement count against its pool.
        int avail = st.patrol - sim.deployedAt(key); // свободный пул патруля поселения
        // Fewer than 4 free fighters cannot fill the smallest squad.
        if (avail < 4) return;
        // отряд 4–7 бойцов
        int n = Math.min(avail, 4 + rng.nextInt(4));
        double jr = c.town() ? 160.0 : 80.0;
        // Jitter of ±jr blocks around the centre: ±160 for a town, ±80 for a village.
        double jx = c.cx() + (rng.nextDouble() - 0.5) * 2.0 * jr;
        double jz = c.cz() + (rng.nextDouble() - 0.5) * 2.0 * jr;
        // точка спавна — ближайшая точка дороги; без дороги — случайная точка у поселения
        double[] road = nearestRoadPoint(level, tdf, jx, jz, 256.0);
        double ax = road != null ? road[0] : jx;
        double az = road != null ? road[1] : jz;
        // The territory owner at the centre is stored separately from the current owning faction
        // fid.
        WorldFaction terr = FactionTerritory.ownerAt(level, tdf, c.cx(), c.cz());
        Agent agent = new Agent(UUID.randomUUID(), Agent.Kind.PATROL, terr, fid, key, c.town(),
                c.cx(), c.cz(), ax, az, Bodies.rollPatrol(fid, n, rng));
        // Random unit heading as the initial course.
        double ang = rng.nextDouble() * Math.PI * 2.0;
        agent.dirX = Math.cos(ang);
        agent.dirZ = Math.sin(ang);
        sim.addAgent(agent);
    }

    // ───────────────────────── agent tick & despawn ─────────────────────────

    /** Тик всех агентов: снятие агентов без вида поездки, ход патрулей и поездок, снятие агента,
     * уронившего тик исключением. */
    static void tick(ServerLevel level, WorldSim sim, long dt) {
        List<Agent> agents = sim.agents();
        if (agents.isEmpty()) return;
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        long now = level.m_46467_();
        // партия патрулей на тик + курсор по кольцу: вне партии патруль не шагает в этом тике
        int n = agents.size();
        // Example: with 120 agents and start 100, indices 100–119 and 0–29 are in the batch. With
        // 50 or fewer agents, every agent is in the batch.
        int start = Math.floorMod(sim.moveCursor, n);
        int idx = 0;
        // Iterates over a copy because agents are removed from the live list inside the loop.
        for (Agent a : new ArrayList<>(agents)) {
            boolean inBatch = Math.floorMod(idx - start, n) < MOVE_BATCH;
            idx++;
            if (!agents.contains(a)) continue; // мог быть удалён ранее в этом же тике
            if (TripKind.of(a) == null) {
                agents.remove(a);
                continue;
            }
            if (a.frozen) continue; // замороженный агент — без хода и спавна
            try {
                if (TripKind.of(a).route == TripKind.Route.CIRCUIT) {
                    tickPatrol(level, sim, tdf, a, inBatch, now);
                    continue;
                }
                Trips.tick(level, sim, a, dt, now);
            } catch (RuntimeException e) {
                // агент, уронивший тик, снимается, чтобы не падать на нём каждый тик; его тела убираем
                AlviDor.LOGGER.error("[ALife] агент {} ({}) упал — снят", a.id, a.kind, e);
                agents.remove(a);
                if (a.materialized) {
                    try {
                        Column.dematerialize(level, a);
                    } catch (RuntimeException ignored) {
                        // If dematerialize itself throws, each body is still discarded through
                        // m_146870_.
                        for (KenshiMobBase m : Column.bodies(level, a)) m.m_146870_();
                    }
                }
                // Caravan members go back to the home settlement's guard pool.
                if (a.kind == Agent.Kind.CARAVAN && !a.homeKey.isEmpty()) sim.creditGuard(a.homeKey, a.members());
            }
        }
        // start stays below n, so the cursor cannot grow without bound. floorMod rewraps it next
        // tick even if n has changed.
        sim.moveCursor = start + MOVE_BATCH;
    }

    /** Ход агента с маршрутом CIRCUIT: материализованный ведёт свою колонну; рядом с игроком (вне территории маяка
     *  и после задержки респавна) материализуется; иначе, в своей партии, идёт по сетке через {@link #walkPatrol}. */
    private static void tickPatrol(ServerLevel level, WorldSim sim, KenshiTerrainDensityFunction tdf,
                                   Agent a, boolean inBatch, long now) {
        if (a.materialized) {
            List<KenshiMobBase> live = Column.tickLive(level, sim, a, now);
            // Kept current while materialized, so the next walk does not replay the time spent as
            // bodies.
            a.lastStepTick = now;
            if (live == null || tdf == null) return;
            leadPatrol(level, tdf, a, live);
            return;
        }
        if (a.members() <= 0) { sim.agents().remove(a); return; }
        double pd = nearestPlayerSq(level, a.x, a.z);
        // Compared as squared distances. With no players, nearestPlayerSq gives MAX_VALUE and this
        // never fires.
        if (pd < Column.spawnRadius(level) * Column.spawnRadius(level) && now >= a.respawnAfterTick
                && Territories.beaconOwnerAt(level, (int) a.x, (int) a.z) == null) {
            Column.materialize(level, a);
            a.lastStepTick = now;
            return;
        }
        if (inBatch && tdf != null) {
            if (a.lastStepTick == Long.MIN_VALUE) { a.lastStepTick = now; return; } // первый ход — только засечь время
            // Catch-up is capped at 3333.33 ticks. At base speed 0.12 that is about 400 blocks.
            double time = Math.min(3333.3333333333335, now - a.lastStepTick);
            a.lastStepTick = now;
            walkPatrol(level, tdf, a, time, Integer.MAX_VALUE);
        }
    }

    /** Пройти {@code time} тиков пути шагами не длиннее {@link #PATROL_STEP}, но не более {@code maxSteps} шагов;
     * скорость зависит от клетки {@link TravelGrid} под агентом и его ходока. */
    static void walkPatrol(ServerLevel level, KenshiTerrainDensityFunction tdf, Agent a,
                                   double time, int maxSteps) {
        TravelGrid grid = Routes.grid(level);
        Terrain.Walker w = Routes.walker(a.roster);
        for (int i = 0; time > 0.0 && i < maxSteps; i++) {
            // Speed in blocks per tick. The multiplier floor of 0.2 keeps it at least 0.024, so
            // every step makes progress.
            double v = 0.12 * (grid == null ? 1.0 : Math.max(PATROL_MIN_MULT, grid.at(a.x, a.z).mult(w)));
            double step = Math.min(PATROL_STEP, time * v);
            // Example: time 200 at v 0.12 yields two 12-block steps, each costing 100 ticks.
            movePatrol(level, tdf, grid, a, step);
            time -= step / v;
        }
    }

    /** Один шаг: курс по кругу патруля, обход непроходимого, сдвиг. */
    private static void movePatrol(ServerLevel level, KenshiTerrainDensityFunction tdf, @Nullable TravelGrid grid,
                                   Agent a, double step) {
        // The circuit heading must come first, because avoidance turns the heading already chosen.
        movePatrolDir(level, tdf, a);
        if (grid != null) avoidImpassable(grid, a, step);
        a.x += a.dirX * step;
        a.z += a.dirZ * step;
    }

    /** Курс нематериализованного патруля по {@link PatrolCircuit#heading}. */
    private static void movePatrolDir(ServerLevel level, KenshiTerrainDensityFunction tdf, Agent a) {
        double[] h = PatrolCircuit.heading(level, tdf, a.x, a.z, a.dirX, a.dirZ, a.faction, a.factionId, a.homeX, a.homeZ);
        a.dirX = h[0];
        a.dirZ = h[1];
    }

    /** Ведение материализованного патруля: если кто-то в колонне разговаривает — колонна идёт к нему; иначе курс
     *  от головы (разворот, если путь заблокирован) и {@link Trips#steer} к точке курса. */
    private static void leadPatrol(ServerLevel level, KenshiTerrainDensityFunction tdf, Agent a, List<KenshiMobBase> live) {
        // The intent is refreshed every tick, even when the squad is scattered.
        a.intent.set(Intent.Reason.PATROL, BlockPos.m_121882_((int) a.homeX, 0, (int) a.homeZ));
        if (a.scattered) return; // рассеянный отряд не ведём
        KenshiMobBase talker = Column.talker(live);
        if (talker != null) {
            Trips.steer(level, a, live, talker.m_20185_(), talker.m_20189_());
            return;
        }
        KenshiMobBase lead = live.get(0);
        double[] h = a.intent.takeBlocked()
                ? PatrolCircuit.reverse(lead.m_20185_(), lead.m_20189_(), a.dirX, a.dirZ)
                : PatrolCircuit.heading(level, tdf, lead.m_20185_(), lead.m_20189_(), a.dirX, a.dirZ,
                a.faction, a.factionId, a.homeX, a.homeZ);
        a.dirX = h[0];
        a.dirZ = h[1];
        // h[2] and h[3] are the target point the column is steered toward.
        Trips.steer(level, a, live, h[2], h[3]);
    }

    /** Повороты курса при обходе: ±45°, ±90°, ±135°, 180°. */
    private static final double AVOID_TURNS[] = { Math.PI * 0.25, -Math.PI * 0.25, Math.PI * 0.5, -Math.PI * 0.5,
                                          Math.PI * 0.75, -Math.PI * 0.75, Math.PI };

    /**
     * Если точка впереди по курсу ({@code step + 16} блоков) непроходима — берёт первый проходимый поворот
     * из {@link #AVOID_TURNS}; если таких нет, курс не меняется.
     */
    private static void avoidImpassable(TravelGrid grid, Agent a, double step) {
        double look = step + 16.0;
        if (grid.at(a.x + a.dirX * look, a.z + a.dirZ * look).passable()) return; // курс свободен
        for (double turn : AVOID_TURNS) {
            double c = Math.cos(turn), s = Math.sin(turn);
            // Standard 2D rotation, so the heading stays a unit vector.
            double dx = a.dirX * c - a.dirZ * s;
            double dz = a.dirX * s + a.dirZ * c;
            if (grid.at(a.x + dx * look, a.z + dz * look).passable()) {
                a.dirX = dx;
                a.dirZ = dz;
                return;
            }
        }
    }

    /**
     * Распустить патрули с домом в одном из заданных поселений. Телам материализованных патрулей сбрасывается
     * группа патруля, и они передаются в {@code onBody}. Возвращает число распущенных агентов.
     */
    public static int disbandHomedAt(ServerLevel level, Set<String> keys, Consumer<KenshiMobBase> onBody) {
        WorldSim sim = WorldSim.get(level);
        int n = 0;
        // Removal goes through the iterator so the loop over the live list stays valid.
        for (Iterator<Agent> it = sim.agents().iterator(); it.hasNext(); ) {
            Agent a = it.next();
            if (a.kind != Agent.Kind.PATROL || !keys.contains(a.homeKey)) continue;
            if (a.materialized) for (KenshiMobBase m : Column.bodies(level, a)) {
                // Group id 0 detaches the body from the patrol before it is handed on.
                m.brain().setPatrolGroupId(0L);
                onBody.accept(m);
            }
            it.remove();
            n++;
        }
        // The sim is flagged only when something was removed.
        if (n > 0) sim.m_77762_();
        return n;
    }

    /**
     * Удалить всех агентов; охрана караванов возвращается в их поселения. Возвращает число удалённых агентов.
     */
    public static int purgeAll(ServerLevel level) {
        WorldSim sim = WorldSim.get(level);
        // Copied first, because removing agents while iterating the live list would break the
        // loop.
        List<Agent> all = new ArrayList<>(sim.agents());
        for (Agent a : all) {
            sim.agents().remove(a);
            if (a.materialized) Column.dematerialize(level, a);
            if (a.kind == Agent.Kind.CARAVAN && !a.homeKey.isEmpty()) sim.creditGuard(a.homeKey, a.members());
        }
        if (!all.isEmpty()) sim.m_77762_();
        return all.size();
    }

    /** Дистанция² до БЛИЖАЙШЕГО игрока (на этом уровне). */
    static double nearestPlayerSq(ServerLevel level, double x, double z) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            double dx = p.m_20185_() - x;
            double dz = p.m_20189_() - z;
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }

    /** Ближайшая точка на дорожных сегментах ({@link RoadNetwork}) в радиусе maxDist, иначе null.
     * Заброшенные дороги штрафуются: их квадрат дистанции умножается на 2.5. */
    static double[] nearestRoadPoint(ServerLevel level, KenshiTerrainDensityFunction tdf, double x, double z, double maxDist) {
        List<RoadNetwork.Seg> segs = RoadNetwork.nearIfReady(level.m_7328_(), tdf, (int) x, (int) z);
        double[] best = null;
        double bestD = maxDist * maxDist;
        for (RoadNetwork.Seg s : segs) {
            double dx = s.x2() - s.x1(), dz = s.z2() - s.z1();
            double len2 = dx * dx + dz * dz;
            // A zero-length segment uses its start point. Otherwise t projects onto the line and
            // is clamped to the segment.
            double t = len2 <= 0 ? 0 : ((x - s.x1()) * dx + (z - s.z1()) * dz) / len2;
            t = Math.max(0, Math.min(1, t));
            double px = s.x1() + dx * t, pz = s.z1() + dz * t;
            double ddx = x - px, ddz = z - pz;
            double d = ddx * ddx + ddz * ddz;
            // The penalty applies to the squared distance. An abandoned road 100 blocks away ranks
            // like 158, and is accepted only within about 162 of the 256-block radius.
            if (s.abandoned()) d *= 2.5;
            if (d < bestD) { bestD = d; best = new double[] { px, pz }; }
        }
        return best;
    }
}
