/*
 * Runs the defending side of a city siege for one Campaign, with one Garrison cached on the
 * campaign by of() and dropped by release(). tick() acts only every THINK ticks. On each pass it
 * gathers and tags defenders, reads attackers from the campaign's bodies, and replans engine fire
 * and wall posts every RETARGET ticks. It then crews and fires city engines, mans turrets and runs
 * or recalls a sortie during bombardment. Last, it assigns hold positions and, during assault,
 * pulls the line back, sends idle defenders at intruders and has attackers wreck nearby city
 * engines. The line field is shared by fallBack, slots and places: 0 holds entries, 1 holds goals,
 * 2 holds only the core.
 */
package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.entity.siege.DefenseDirector;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.entity.siege.SiegeShooting;
import com.alvidor.entity.siege.TurretCrews;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Intel;
import com.alvidor.war.Stage;
import com.alvidor.worldgen.city.CityPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Garrison {

    /**
     * Ticks between think passes; tick() returns early until this many ticks have passed since
     * thoughtAt.
     */
    static final int THINK = 10;
    static final double STRUCTURE_RANGE = 60;
    /**
     * Ticks between replans of city engine fire; posts are also retried on these passes while
     * still empty.
     */
    static final long RETARGET = 100;
    /**
     * Slots per entry, laid out by rank() in ranks of five; fallBack also uses its square, 36, as
     * the squared distance within which a defender counts as holding a point.
     */
    static final int HOLD_ENTRY = 6;
    static final int HOLD_GOAL  = 3;
    static final int GOALS = 3;
    static final int INSIDE = 3;
    /**
     * posts() casts rays from -30 to +30 degrees every 3 degrees around the camp bearing, 21 rays
     * in all.
     */
    static final int SECTOR = 30;
    static final int SECTOR_STEP = 3;
    /**
     * pickMark ignores machines more than this far beyond the city radius, and sortie members past
     * radius + 48 + 8 are sent back.
     */
    static final int SORTIE_RANGE = 48;
    static final double COVER = 8;
    /**
     * The squad's summed power must reach 1.5 times the power of attackers within 15 blocks of the
     * mark.
     */
    static final double SORTIE_EDGE = 1.5;
    static final int SORTIE_MIN = 2;
    static final int SORTIE_MAX = 8;
    /**
     * Number of core ring slots, and the ring index where overflow melee defenders continue the
     * spiral.
     */
    static final int CORE_RING = 8;

    private final Campaign c;
    private final CityAnalysis city;
    private final String key;
    /**
     * Only fallBack changes it, and only by raising it, never past 2.
     */
    private int line;
    /**
     * Half of Long.MIN_VALUE, so that now - plannedAt cannot overflow and the first pass always
     * replans; thoughtAt uses the same start.
     */
    private long plannedAt = Long.MIN_VALUE / 2;

    /**
     * Every mob ever stamped by tick(), so that release() can clear their clash even after they
     * leave the search box.
     */
    private final Set<UUID> tagged = new HashSet<>();
    private final Set<UUID> sortie = new HashSet<>();
    @Nullable private BlockPos sortieMark;
    private List<BlockPos> posts = List.of();
    /**
     * Rebuilt on each replan; an engine missing from cityShots does not fire until a later plan
     * finds it a shot.
     */
    private final Map<BlockPos, Vec3> cityTargets = new HashMap<>();
    private final Map<BlockPos, MachineAim.Shot> cityShots = new HashMap<>();
    /**
     * Successful shots per engine position; it carries across replans, and tick() passes count + 1
     * to Battery.fire.
     */
    private final Map<BlockPos, Integer> fired = new HashMap<>();
    private final Staff staff;

    /**
     * An empty target key marks a player-owned target, which selects the faction branch in
     * defenders() and skips reserve().
     */
    private Garrison(Campaign c, Staff staff) {
        this.c = c;
        this.staff = staff;
        this.city = staff.city;
        this.key = c.target.key();
    }

    /**
     * Created once per campaign and cached on it, so every later call returns the same instance
     * until release() clears it.
     */
    public static Garrison of(ServerLevel level, Campaign c) {
        if (c.garrison == null) {
            c.garrison = new Garrison(c, Staff.of(level, c));
        }
        return c.garrison;
    }

    public int line() { return line; }

    private long thoughtAt = Long.MIN_VALUE / 2;
    static final double WRECK_NEAR = 6;

    public void tick(ServerLevel level, long now, Stage stage) {
        if (now - thoughtAt < THINK) return;
        thoughtAt = now;
        // OUTCOME counts as assault, so fall-back, converge and wrecking go on after the assault
        // stage ends.
        boolean assault = stage == Stage.ASSAULT || stage == Stage.OUTCOME;
        List<KenshiMobBase> defenders = defenders(level, assault);
        if (!key.isEmpty()) reserve(level, defenders.size());
        for (KenshiMobBase m : defenders) {
            // A mob already in this clash keeps its side; the defenders filter has already dropped
            // mobs that belong to another clash.
            if (m.siege().clash() == null) {
                m.siege().clash(c.id);
                m.siege().side(1);
            }
            tagged.add(m.m_20148_());
        }
        List<KenshiMobBase> attackers = attackers();
        if (now - plannedAt >= RETARGET) {
            plannedAt = now;
            // posts() returns an empty list when there is no plan or camp, so it is retried on
            // each replan until it yields posts.
            if (posts.isEmpty()) posts = posts(level);
            planCityFire(level, attackers, defenders);
        }
        // Runs before places(), so a line advanced this pass changes the slots handed out below.
        if (assault) fallBack(attackers, defenders);
        Set<KenshiMobBase> busy = new HashSet<>();
        for (SiegeEngineBlockEntity be : cityEngines(level)) {
            // Battery.crew fills busy and skips sortie members; later steps take
            // without(defenders, busy) so crews are not pulled off their engines.
            Battery.crew(be, defenders, busy, m -> sortie.contains(m.m_20148_()));
            MachineAim.Shot s = cityShots.get(be.m_58899_());
            // The count is raised only when Battery.fire reports success.
            if (s != null && Battery.fire(be, s, fired.getOrDefault(be.m_58899_(), 0) + 1, Battery.CITY_STORE)) {
                fired.merge(be.m_58899_(), 1, Integer::sum);
            }
        }
        TurretCrews.man(level, new BlockPos(city.cx, city.flatY, city.cz), city.radius,
                "war-garrison:" + c.id, without(defenders, busy), true);
        // A sortie exists only during BOMBARD; any other stage recalls it.
        if (stage == Stage.BOMBARD) sortie(level, now, attackers, defenders);
        else recallSortie(level);
        // During assault converge() runs after this and overrides the hold of idle defenders with
        // an intruder's position.
        places(level, now, without(defenders, busy));
        if (assault) converge(attackers, without(defenders, busy), now);
        if (assault) wreckCityEngines(level, attackers);
    }

    /**
     * Attackers that are gunners, flagged by m_20159_(), or whose m_5448_() target passes
     * m_6084_() are skipped. Each other attacker wrecks the first live city engine within
     * WRECK_NEAR, compared squared as 36.
     */
    private void wreckCityEngines(ServerLevel level, List<KenshiMobBase> attackers) {
        List<SiegeEngineBlockEntity> engines = cityEngines(level);
        if (engines.isEmpty()) return;
        for (KenshiMobBase a : attackers) {
            if (a.m_20159_() || a.siege().gunner()) continue;
            LivingEntity t = a.m_5448_();
            if (t != null && t.m_6084_()) continue;
            for (SiegeEngineBlockEntity be : engines) {
                if (be.isAlive() && be.distanceToSqr(a) < WRECK_NEAR * WRECK_NEAR) { Wreck.at(level, a, be); break; }
            }
        }
    }

    /**
     * Only attackers inside city territory are chased. Each idle defender that is not a turret
     * gunner and not flagged by m_20159_() targets the intruder nearest by squared distance and is
     * held at that intruder's block.
     */
    private void converge(List<KenshiMobBase> attackers, List<KenshiMobBase> defenders, long now) {
        List<KenshiMobBase> inside = new ArrayList<>();
        for (KenshiMobBase a : attackers) if (city.inTerritory(a.m_146903_(), a.m_146907_())) inside.add(a);
        if (inside.isEmpty()) return;
        for (KenshiMobBase d : defenders) {
            if (d.m_20159_() || d.siege().role() == SiegeRole.TURRET_GUNNER) continue;
            LivingEntity t = d.m_5448_();
            if (t != null && t.m_6084_()) continue;
            KenshiMobBase best = null; double bd = Double.MAX_VALUE;
            for (KenshiMobBase a : inside) {
                double dd = a.m_20280_(d);
                if (dd < bd) { bd = dd; best = a; }
            }
            if (best == null) continue;
            d.m_6710_(best);
            hold(d, best.m_20183_(), now);
        }
    }

    /**
     * Clears the clash only for tagged mobs still bound to this campaign's id; ids that do not
     * resolve to a KenshiMobBase are skipped. The set is cleared anyway, and c.garrison is nulled
     * so the next of() builds a fresh instance.
     */
    public static void release(ServerLevel level, Campaign c) {
        Garrison g = c.garrison;
        if (g == null) return;
        for (UUID id : g.tagged) {
            if (level.m_8791_(id) instanceof KenshiMobBase m && c.id.equals(m.siege().clash())) {
                Battery.release(m);
                m.siege().clash(null);
            }
        }
        g.tagged.clear();
        c.garrison = null;
    }

    /**
     * Searches radius + 24 horizontally and from flatY - 24 to wallTop + 24. A city with a key
     * takes guard-slot holders of that home, plus, during assault, any with a non-empty m_21205_()
     * item and no rest bed. A player target takes armed members inside territory whose owner has
     * the same faction leader. Both branches drop mobs bound to another clash.
     */
    public List<KenshiMobBase> defenders(ServerLevel level, boolean assault) {
        int r = city.radius + 24;
        AABB box = new AABB(city.cx - r, city.flatY - 24, city.cz - r,
                city.cx + r, city.wallTop + 24, city.cz + r);
        List<KenshiMobBase> out;
        if (!key.isEmpty()) {
            out = level.m_6443_(KenshiMobBase.class, box,
                    m -> m.m_6084_() && !m.isDown() && key.equals(m.brain().guardHome())
                            && (m.siege().clash() == null || c.id.equals(m.siege().clash()))
                            && (CityCitizenDirector.isGuardSlot(m.brain().guardSlot())
                            || assault && !m.m_21205_().m_41619_() && m.medRestBed == null));
        } else {
            UUID owner = c.target.player();
            if (owner == null) return List.of();
            PlayerFactionData pf = PlayerFactionData.get(level);
            UUID leader = pf.leaderOf(owner);
            out = level.m_6443_(KenshiMobBase.class, box,
                    m -> m.m_6084_() && !m.isDown() && m.getOwnerUUID().isPresent()
                            && leader.equals(pf.leaderOf(m.getOwnerUUID().get()))
                            && (m.siege().clash() == null || c.id.equals(m.siege().clash()))
                            && !m.m_21205_().m_41619_()
                            && city.inTerritory(m.m_146903_(), m.m_146907_()));
        }
        // The sort fixes the order across passes, so places() keeps handing each defender the same
        // slot by index.
        out.sort(Comparator.comparing(Entity::m_20148_));
        return out;
    }

    private List<KenshiMobBase> attackers() {
        List<KenshiMobBase> out = new ArrayList<>();
        for (KenshiMobBase m : c.bodies.values()) {
            if (m.m_6084_() && !m.m_213877_() && !m.isDown()) out.add(m);
        }
        return out;
    }

    /**
     * Reserve waves are released only while the pool has members, and the current live defender
     * count is passed on.
     */
    private void reserve(ServerLevel level, int live) {
        CityDefenseData.Rec rec = CityDefenseData.get(level).rec(key);
        if (!rec.reservePool.isEmpty()) {
            DefenseDirector.releaseReserveWave(level, new BlockPos(city.cx, city.flatY, city.cz), rec, live);
        }
    }

    /** Members of all that are not already busy crewing an engine this pass. */
    private static List<KenshiMobBase> without(List<KenshiMobBase> all, Set<KenshiMobBase> busy) {
        List<KenshiMobBase> out = new ArrayList<>(all.size());
        for (KenshiMobBase m : all) if (!busy.contains(m)) out.add(m);
        return out;
    }

    /**
     * The main entry always comes first, and goals() relies on index 0 being the main choke.
     */
    List<CityAnalysis.Entry> entries() {
        CityAnalysis.Entry main = staff.entry();
        List<CityAnalysis.Entry> out = new ArrayList<>();
        out.add(main);
        out.addAll(Staff.shortcuts(city, main));
        return out;
    }

    /**
     * One point INSIDE blocks in from each entry, one block above flatY, in entries() order;
     * slots() pairs them with entries by index.
     */
    List<BlockPos> chokes() {
        List<BlockPos> out = new ArrayList<>();
        for (CityAnalysis.Entry e : entries()) {
            int[] p = city.inside(e, INSIDE);
            out.add(new BlockPos(p[0], city.flatY + 1, p[1]));
        }
        return out;
    }

    /**
     * Sorts a copy of the city goals by horizontal distance from the main choke and keeps at most
     * GOALS of them; with five goals the three nearest are kept, with two goals both are.
     */
    List<BlockPos> goals() {
        BlockPos from = chokes().get(0);
        List<CityAnalysis.Goal> gs = new ArrayList<>(city.goals);
        gs.sort(Comparator.comparingDouble(g ->
                Math.hypot(g.x() - from.m_123341_(), g.z() - from.m_123343_())));
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < Math.min(GOALS, gs.size()); i++) {
            out.add(new BlockPos(gs.get(i).x(), city.flatY + 1, gs.get(i).z()));
        }
        return out;
    }

    BlockPos core() {
        int[] p = city.core();
        return new BlockPos(p[0], city.flatY + 1, p[1]);
    }

    /**
     * Each ray walks outward one block at a time up to radius + 28 and stops at the first WALL
     * cell. A post is added only if that column is loaded and its top stands more than 3 above
     * flatY, so a breached or low wall stretch and rays that meet no wall give no post.
     */
    List<BlockPos> posts(ServerLevel level) {
        if (city.plan == null || c.camp == null) return List.of();
        double base = Math.atan2(c.camp.z - city.cz, c.camp.x - city.cx);
        List<BlockPos> out = new ArrayList<>();
        int reach = city.radius + 20 + 8;
        for (int deg = -SECTOR; deg <= SECTOR; deg += SECTOR_STEP) {
            double a = base + Math.toRadians(deg);
            double dx = Math.cos(a), dz = Math.sin(a);
            for (int r = 0; r <= reach; r++) {
                int x = city.cx + (int) Math.round(dx * r);
                int z = city.cz + (int) Math.round(dz * r);
                if (city.plan.zoneAt(x, z) != CityPlan.Zone.WALL) continue;
                if (LoadedChunks.column(level, x, z)) {
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    if (top > city.flatY + 3) out.add(new BlockPos(x, top, z));
                }
                break;
            }
        }
        return out;
    }

    /**
     * Mobs on sortie, turret gunners, gunners, those with a move order and those flagged by
     * m_20159_() are left alone. Shooters go to posts only while line is 0 and posts exist;
     * otherwise they join the melee.
     */
    private void places(ServerLevel level, long now, List<KenshiMobBase> free) {
        List<KenshiMobBase> shooters = new ArrayList<>();
        List<KenshiMobBase> melee = new ArrayList<>();
        for (KenshiMobBase m : free) {
            if (sortie.contains(m.m_20148_())) continue;
            if (m.m_20159_() || m.siege().role() == SiegeRole.TURRET_GUNNER
                    || m.siege().gunner() || m.siege().moveToId() >= 0) continue;
            (Battery.shooter(m) && line == 0 && !posts.isEmpty() ? shooters : melee).add(m);
        }
        for (int i = 0; i < shooters.size(); i++) {
            KenshiMobBase m = shooters.get(i);
            // Shooters cycle over the posts: five shooters on three posts take posts 0, 1, 2, 0,
            // 1.
            hold(m, posts.get(i % posts.size()), now);
            if (m.m_5448_() == null) SiegeShooting.shootStructures(level, m, STRUCTURE_RANGE, true);
        }
        List<BlockPos> slots = slots();
        BlockPos core = core();
        for (int i = 0; i < melee.size(); i++) {
            // Melee defenders past the last slot continue the core spiral; with 29 slots, melee
            // index 31 gets ring index 8 + 31 - 29 = 10.
            hold(melee.get(i), i < slots.size() ? slots.get(i) : ring(core, CORE_RING + i - slots.size()), now);
        }
    }

    public List<BlockPos> slots() {
        List<BlockPos> out = new ArrayList<>();
        if (line <= 0) {
            List<CityAnalysis.Entry> es = entries();
            List<BlockPos> chokes = chokes();
            for (int k = 0; k < es.size(); k++) {
                BlockPos p = chokes.get(k);
                double[] d = city.inward(es.get(k));
                for (int i = 0; i < HOLD_ENTRY; i++) out.add(rank(p, d, i));
            }
        }
        if (line <= 1) {
            for (BlockPos g : goals()) {
                for (int i = 0; i < HOLD_GOAL; i++) out.add(ring(g, i));
            }
        }
        BlockPos core = core();
        for (int i = 0; i < CORE_RING; i++) out.add(ring(core, i));
        return out;
    }

    /**
     * Five files across the entry, from -2 to 2 along the perpendicular (-inward z, inward x), and
     * a new row every five, stepping 1.5 blocks inward; i = 6 gives file -1 in row 1. The height
     * stays that of p.
     */
    static BlockPos rank(BlockPos p, double[] inward, int i) {
        int file = i % 5 - 2;
        int row = i / 5;
        double px = -inward[1], pz = inward[0];
        return new BlockPos(
                (int) Math.round(p.m_123341_() + px * file * 1.5 + inward[0] * row * 1.5),
                p.m_123342_(),
                (int) Math.round(p.m_123343_() + pz * file * 1.5 + inward[1] * row * 1.5));
    }

    /**
     * Index 0 is p itself; later indices step the angle by 2.399963 radians and grow the radius as
     * 1.5 + sqrt(i), so i = 1 lands 2.5 blocks out and i = 4 lands 3.5 blocks out.
     */
    static BlockPos ring(BlockPos p, int i) {
        if (i == 0) return p;
        double a = i * 2.399963, r = 1.5 + Math.sqrt(i);
        return new BlockPos(
                p.m_123341_() + (int) Math.round(Math.cos(a) * r), p.m_123342_(),
                p.m_123343_() + (int) Math.round(Math.sin(a) * r));
    }

    private static void hold(KenshiMobBase m, BlockPos at, long now) {
        Battery.hold(m, at, now);
    }

    void fallBack(List<KenshiMobBase> attackers, List<KenshiMobBase> defenders) {
        if (line >= 2) return;
        List<BlockPos> held = line == 0 ? chokes() : goals();
        if (held.isEmpty()) { line++; return; }
        BlockPos core = core();
        double lineR = Double.MAX_VALUE;
        for (BlockPos p : held) lineR = Math.min(lineR,
                Math.hypot(p.m_123341_() - core.m_123341_(), p.m_123343_() - core.m_123343_()));
        int past = 0;
        for (KenshiMobBase a : attackers) {
            if (city.inTerritory(a.m_146903_(), a.m_146907_())
                    && Math.hypot(a.m_20185_() - core.m_123341_(), a.m_20189_() - core.m_123343_())
                    < lineR - 4.0) past++;
        }
        int holders = 0;
        for (KenshiMobBase d : defenders) {
            BlockPos h = d.siege().holdPos();
            if (h == null) continue;
            for (BlockPos p : held) {
                if (h.m_123331_(p) <= (double) (HOLD_ENTRY * HOLD_ENTRY)) { holders++; break; }
            }
        }
        if (past >= Math.max(2, (holders + 1) / 2)) line++;
    }

    /**
     * Searches radius + 8 around the centre horizontally and 48 up and down. Engines marked as
     * city engines always count; other engines count only if they lie in territory and are not
     * camp machines.
     */
    private List<SiegeEngineBlockEntity> cityEngines(ServerLevel level) {
        List<SiegeEngineBlockEntity> out = new ArrayList<>();
        AABB box = new AABB(city.cx, city.flatY, city.cz, city.cx, city.flatY, city.cz)
                .m_82377_(city.radius + 8, 48, city.radius + 8);
        for (SiegeEngineBlockEntity e : SiegeEngines.within(level, box)) {
            if (!DefenseDirector.isCityEngine(e)
                    && (c.camp != null && c.camp.machines.contains(e.m_58899_())
                    || !city.inTerritory(e.m_58899_().m_123341_(), e.m_58899_().m_123343_()))) continue;
            out.add(e);
        }
        return out;
    }

    /**
     * Targets are the loaded camp machines, raised half a block, followed by attacker crowds;
     * plaza engines consider only the crowds. Each engine takes the first target it can aim at,
     * first among targets no engine has claimed and then allowing shared ones.
     */
    private void planCityFire(ServerLevel level, List<KenshiMobBase> attackers, List<KenshiMobBase> defenders) {
        cityTargets.clear();
        cityShots.clear();
        List<Vec3> targets = new ArrayList<>();
        if (c.camp != null) {
            for (BlockPos p : c.camp.machines) {
                if (LoadedChunks.block(level, p) && level.m_7702_(p) instanceof SiegeEngineBlockEntity) {
                    targets.add(Vec3.m_82512_(p).m_82520_(0, 0.5, 0));
                }
            }
        }
        List<Vec3> crowds = Battery.crowds(attackers, defenders, Integer.MAX_VALUE);
        targets.addAll(crowds);
        Set<Vec3> taken = new HashSet<>();
        for (SiegeEngineBlockEntity be : cityEngines(level)) {
            for (boolean share : new boolean[]{false, true}) {
                // Skips the sharing pass once the first pass has found a shot.
                if (cityShots.containsKey(be.m_58899_())) break;
                for (Vec3 t : DefenseDirector.isPlazaEngine(be) ? crowds : targets) {
                    if (!share && taken.contains(t)) continue;
                    MachineAim.Shot s = Battery.aim(level, be, t, false);
                    if (s != null) { taken.add(t); cityTargets.put(be.m_58899_(), t); cityShots.put(be.m_58899_(), s); break; }
                }
            }
        }
    }

    /**
     * The mark is looked up again by position on each pass. If it is gone, a new one is picked
     * only on a replan pass, where plannedAt equals now; otherwise the sortie is recalled.
     */
    private void sortie(ServerLevel level, long now, List<KenshiMobBase> attackers, List<KenshiMobBase> defenders) {
        SiegeEngineBlockEntity mark = sortieMark == null ? null : SiegeEngines.engineAt(level, sortieMark);
        if (mark == null && now - plannedAt == 0) mark = pickMark(level, attackers, defenders);
        if (mark == null) { recallSortie(level); return; }
        sortieMark = mark.m_58899_();
        // A squad is formed only when none is out. Candidates are unwounded melee fighters with no
        // gunner role, move order or m_20159_() flag, taken nearest first. Picking stops at 8
        // members, or once there are at least 2 and their power reaches 1.5 times guard. With
        // guard 10 and candidates of power 6, three are taken (18 ≥ 15).
        if (sortie.isEmpty()) {
            double guard = 0, mine = 0;
            for (KenshiMobBase a : attackers) if (mark.distanceToSqr(a) < 225.0) guard += Intel.power(a);
            List<KenshiMobBase> pool = new ArrayList<>();
            for (KenshiMobBase m : defenders) {
                if (Battery.shooter(m) || m.m_20159_() || m.siege().gunner() || m.siege().moveToId() >= 0
                        || m.siege().role() == SiegeRole.TURRET_GUNNER || Woundedness.isWounded(m)) continue;
                pool.add(m);
            }
            pool.sort(Comparator.comparingDouble(mark::distanceToSqr));
            List<KenshiMobBase> squad = new ArrayList<>();
            for (KenshiMobBase m : pool) {
                if (squad.size() >= SORTIE_MAX) break;
                if (squad.size() >= SORTIE_MIN && mine >= guard * SORTIE_EDGE) break;
                squad.add(m);
                mine += Intel.power(m);
            }
            // A squad that is too small or too weak drops the mark, so the next attempt waits for
            // a replan pass.
            if (squad.size() < SORTIE_MIN || mine < guard * SORTIE_EDGE) { sortieMark = null; return; }
            for (KenshiMobBase m : squad) {
                sortie.add(m.m_20148_());
                m.siege().role(SiegeRole.SORTIE);
                m.siege().holdPos(null);
            }
        }
        // Only members found in this pass's defenders list are driven; those beyond the leash are
        // released one by one.
        double leash = city.radius + SORTIE_RANGE;
        for (KenshiMobBase m : defenders) {
            if (!sortie.contains(m.m_20148_())) continue;
            if (Math.hypot(m.m_20185_() - city.cx, m.m_20189_() - city.cz) > leash + 8) {
                back(m); continue;
            }
            Wreck.at(level, m, mark);
        }
    }

    @Nullable
    private SiegeEngineBlockEntity pickMark(ServerLevel level, List<KenshiMobBase> attackers, List<KenshiMobBase> defenders) {
        if (c.camp == null) return null;
        boolean thin = attackers.size() * 3 <= defenders.size();
        SiegeEngineBlockEntity best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : c.camp.machines) {
            if (!LoadedChunks.block(level, p) || !(level.m_7702_(p) instanceof SiegeEngineBlockEntity be)) continue;
            double edge = Math.hypot(p.m_123341_() - city.cx, p.m_123343_() - city.cz) - city.radius;
            if (edge > SORTIE_RANGE) continue;
            boolean covered = false;
            for (KenshiMobBase a : attackers) if (be.distanceToSqr(a) < 64) { covered = true; break; }
            double score = edge + (covered && !thin ? 40 : 0);
            if (score < bd) { bd = score; best = be; }
        }
        return best;
    }

    private void recallSortie(ServerLevel level) {
        if (sortie.isEmpty()) return;
        // By id, not from the defenders list, so members beyond the search box come back too.
        for (UUID id : new ArrayList<>(sortie)) if (level.m_8791_(id) instanceof KenshiMobBase m) back(m);
        sortie.clear();
        sortieMark = null;
    }

    /**
     * Clearing the move order lets places() assign a hold to the mob again.
     */
    private void back(KenshiMobBase m) {
        sortie.remove(m.m_20148_());
        m.siege().role(SiegeRole.NONE);
        m.siege().moveToId(-1);
    }

    public boolean onSortie(UUID id) { return sortie.contains(id); }

    /**
     * Sorts the caller's list in place, nearest first by horizontal distance to the besieging
     * camp's entry wall point, so the list must be mutable. Nothing happens with fewer than two
     * breaches or when no campaign with a camp is found within 160 blocks.
     */
    public static void repairOrder(ServerLevel level, BlockPos center, List<BlockPos> breaches) {
        if (breaches.size() < 2) return;
        Campaign c = Besieged.near(level, center, 160);
        if (c == null || c.camp == null) return;
        CityAnalysis.Entry e = c.camp.entry;
        breaches.sort(Comparator.comparingDouble(b ->
                Math.hypot(b.m_123341_() - e.wallX(), b.m_123343_() - e.wallZ())));
    }
}
