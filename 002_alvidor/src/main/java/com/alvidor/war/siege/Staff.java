package com.alvidor.war.siege;

import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.combat.Woundedness;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.entity.siege.TurretCrews;
import com.alvidor.mob.overmind.PlayerRead;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Intel;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The officer of a siege campaign: one staff per campaign reads the city, points the camp's machines
 * at targets, posts the shooters, sends sorties against foes near the camp, and decides when to storm.
 */
public final class Staff {

    /** ticks between thinks */
    public static final int THINK = 10;
    /** ticks between re-planning the targets */
    public static final long RETARGET = 100L;
    /** minimum bombardment, in ticks, before storming a walled city */
    public static final long MIN_BOMBARD = 400L;
    /** minimum bombardment, in ticks, before storming a city without walls */
    public static final long SOFTEN = 1200L;
    /** upper bound on bombardment, in ticks: twelve minutes */
    public static final long BOMBARD_LIMIT = 20 * 60 * 12;
    /** how far from the camp the men fight, in blocks; also widens the scan around the city */
    public static final int LEASH = 32;
    /** how much closer to the goals an entry must be to count as a shortcut */
    static final double SHORTCUT = 24;
    /** at most this many shortcuts are planned */
    static final int SHORTCUTS = 2;
    /** the sortie sends this much strength per point of threat */
    static final double SORTIE_EDGE = 1.5;
    /** a chase against a kiting player ends once he is farther than this */
    static final double KITE_GAP = 8;
    /** flee reading from which a player counts as kiting */
    static final double KITE_SIGN = 0.5;
    /** ticks an idle shooter waits at his post before moving on while foes are about */
    static final long IDLE_SHIFT = 200;
    /** break threshold from which the campaign counts as stubborn */
    static final double STUBBORN = 0.6;
    /** how much farther from the camp than the main entry a shortcut may lie */
    static final double SHORTCUT_REACH = 40.0;

    /** what a target is: the main breach, a shortcut breach, an enemy force, or a building */
    public enum Aim { BREACH, SHORTCUT, FORCE, BUILDING }

    /**
     * A plan entry; `entry` is set only for BREACH and SHORTCUT targets, and is null for forces
     * and buildings.
     */
    public record Target(Vec3 at, Aim aim, @Nullable CityAnalysis.Entry entry) {}

    private final Campaign c;
    public final CityAnalysis city;
    private List<Target> targets = List.of();
    /**
     * Starts far in the past so the first think always plans, yet `now - plannedAt` stays clear of
     * overflow for any ordinary game time.
     */
    private long plannedAt = Long.MIN_VALUE / 2;
    /** the target and the shot of each machine for the current plan */
    private final Map<BlockPos, Target> assigned = new HashMap<>();
    private final Map<BlockPos, MachineAim.Shot> shots = new HashMap<>();
    /** shots fired per machine */
    private final Map<BlockPos, Integer> fired = new HashMap<>();
    /**
     * Per-player reading used by the sortie to tell kiters; it is kept across thinks, and entries
     * are never removed.
     */
    private final Map<UUID, PlayerRead> reads = new HashMap<>();
    /**
     * How many times each shooter has moved on; it offsets his post in the rotation.
     */
    private final Map<UUID, Integer> postShift = new HashMap<>();
    private final Map<UUID, Long> idleSince = new HashMap<>();
    /**
     * Ids of the men out on sortie; orders and the leash both leave them alone.
     */
    private final Set<UUID> sortie = new HashSet<>();
    /**
     * Rebuilt on each re-plan by scan; between re-plans the sortie and moveOn work from this list
     * as it stood.
     */
    private final List<LivingEntity> foes = new ArrayList<>();
    private final Battery.Ammo cargo;
    @Nullable private CityAnalysis.Entry raidEntry;

    private Staff(Campaign c, CityAnalysis city) {
        this.c = c;
        this.city = city;
        this.cargo = new Battery.Ammo() {
            public boolean take(Item i) { return c.cargo.takeOne(i); }
            public void giveBack(Item i) { c.cargo.giveBack(i); }
        };
    }

    /** The campaign's staff, created on first use. */
    public static Staff of(ServerLevel level, Campaign c) {
        // Built once and then cached on the campaign; later calls ignore the level and reuse that
        // analysis.
        if (c.staff == null) c.staff = new Staff(c, CityAnalysis.of(level, c.target, c.intent));
        return c.staff;
    }

    /** Seat a new staff on an analysis already at hand. */
    public static Staff of(Campaign c, CityAnalysis city) {
        // Replaces any staff the campaign already had, so assignments and counters start over.
        c.staff = new Staff(c, city);
        return c.staff;
    }

    /** The entry to attack: the camp's, or else the best one from the campaign's position. */
    public CityAnalysis.Entry entry() {
        if (c.camp != null) return c.camp.entry;
        // Worked out once and cached; it does not follow the campaign if it moves later.
        if (raidEntry == null) raidEntry = city.best(c.x, c.z);
        return raidEntry;
    }

    public List<Target> targets() { return targets; }

    @Nullable public Target targetOf(BlockPos machine) { return assigned.get(machine); }

    // ---------------------------------------------------------------------------------------------
    // the live loop: returns why to storm, or null to keep up the siege
    // ---------------------------------------------------------------------------------------------

    private long thoughtAt = Long.MIN_VALUE / 2;
    @Nullable private Assault assault;

    public Assault assault() { if (assault == null) assault = new Assault(c, this); return assault; }

    @Nullable
    public String live(ServerLevel level, long now, long since) {
        if (c.camp == null) return "лагеря нет";
        // With THINK at 10 ticks, a think comes every half second at 20 ticks a second. The `dt`
        // in read assumes this, so change both together.
        if (now - thoughtAt < THINK) return null;
        thoughtAt = now;

        var engines = engines(level);
        var bodies = bodies();

        // Order matters: scan fills foes, plan reads them for crowds, and assign needs the new
        // target list.
        if (now - plannedAt >= RETARGET) {
            plannedAt = now;
            scan(level, bodies);
            targets = plan(level, bodies);
            assign(level, engines);
        }
        // The sortie runs before orders so men just sent out are already excluded from crews,
        // posts and cover.
        sortie(level, now, bodies);
        orders(level, now, engines, bodies);
        for (var e : engines) fire(e, bodies);

        return assaultReason(level, since, engines);
    }

    /** Why to storm now, or null to keep bombarding. */
    @Nullable
    String assaultReason(ServerLevel level, long since, List<SiegeEngineBlockEntity> engines) {
        // A passable entry storms only after the minimum bombardment. Before that the checks below
        // still apply, so running out of machines or ammunition can trigger a storm early.
        if (city.passable(level, entry()) && since >= minBombard()) {
            if (!city.walled) return "город без стен обстрелян - штурм";
            return entry().gate() ? "ворота открыты - штурм" : "пролом есть - штурм";
        }
        // the camp has no machines at all
        if (c.camp.machines.isEmpty()) return "машин в лагере нет - штурм";
        // every machine is gone, not merely out of sight
        if (engines.isEmpty() && machinesLost(level)) return "машины разбиты - штурм";
        // no ammunition left for the machines we have
        if (!engines.isEmpty() && !hasAmmo(engines.stream().map(SiegeEngineBlockEntity::tier).toList())) return "снаряды кончились - штурм";
        return null;
    }

    /** True only when every machine's chunk is loaded, so a missing machine is really gone. */
    boolean machinesLost(ServerLevel level) {
        // Any machine in an unloaded chunk counts as merely unseen, so one unloaded chunk keeps
        // the siege going.
        for (var m : c.camp.machines) if (!LoadedChunks.block(level, m)) return false;
        return true;
    }

    /**
     * Knocks out the blocks around the breach point until the entry is passable, at most 64 rounds;
     * returns how many blocks fell.
     */
    public int forceBreach(ServerLevel level) {
        var dmg = SiegeDamageData.get(level);
        var e = entry();
        int n = 0;
        // Each round takes the current breach point, so the loop stops early once the entry is
        // passable or no breach point is left.
        for (int i = 0; i < 64 && !city.passable(level, e); i++) {
            var at = city.breachPoint(level, e);
            if (at == null) break;
            var b = BlockPos.m_274446_(at);
            // The box spans one block on each side and from one below to two above the breach
            // block, 3 by 4 by 3 = 36 blocks. Only non-air blocks whose hit succeeds are counted.
            for (var q : BlockPos.m_121940_(b.m_7918_(-1, -1, -1), b.m_7918_(1, 2, 1)))
                if (!level.m_8055_(q).m_60795_() && dmg.hit(level, q.m_7949_(), 1e6f)) n++;
        }
        return n;
    }

    /** How long to bombard at least before storming: shorter for a walled city than for an open one. */
    long minBombard() {
        return city.walled ? MIN_BOMBARD : SOFTEN;
    }

    /** The camp's machines that stand in loaded chunks. */
    List<SiegeEngineBlockEntity> engines(ServerLevel level) {
        var out = new ArrayList<SiegeEngineBlockEntity>();
        if (c.camp == null) return out;
        for (var m : c.camp.machines) if (LoadedChunks.block(level, m)
                && level.m_7702_(m) instanceof SiegeEngineBlockEntity be) out.add(be);
        return out;
    }

    /** The campaign's living members, in a stable order. */
    List<KenshiMobBase> bodies() {
        var out = new ArrayList<KenshiMobBase>();
        for (var m : c.bodies.values()) if (m.m_6084_() && !m.m_213877_()) out.add(m);
        // Sorted by UUID so that scan's reference body and the post and cover indices in orders
        // stay the same from one think to the next.
        out.sort(Comparator.comparing(Entity::m_20148_));
        return out;
    }

    boolean engineAmmo(List<SiegeEngineBlockEntity> engines) {
        return hasAmmo(engines.stream().map(SiegeEngineBlockEntity::tier).toList());
    }

    /** Whether the cargo holds the default ammunition of at least one of these tiers. */
    private boolean hasAmmo(List<CatapultTier> tiers) {
        for (var t : tiers) {
            var it = t.defaultAmmo().item();
            for (var s : c.cargo.train()) if (!s.m_41619_() && s.m_41720_() == it) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // the board
    // ---------------------------------------------------------------------------------------------

    private void scan(ServerLevel level, List<KenshiMobBase> bodies) {
        foes.clear();
        // With no living members there is nobody to judge dispositions against, and the foe list
        // stays empty.
        if (bodies.isEmpty()) return;
        var ref = bodies.get(0);
        var r = city.radius + LEASH;
        var box = new AABB(city.cx - r, city.flatY - 16, city.cz - r,
                city.cx + r, city.wallTop + 24, city.cz + r)
                .m_82367_(new AABB(c.camp.center()).m_82377_(40, 16, 40));
        var seen = new HashSet<LivingEntity>();
        for (var e : level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && !c.bodies.containsKey(e.m_20148_()))) {
            // `seen` keeps a foe found by both passes from being listed twice.
            if (DispositionResolver.resolve(ref, e) == NpcDisposition.HOSTILE && seen.add(e)) foes.add(e);
        }
        // also whoever has lately hurt one of ours, whatever the disposition says
        for (var m : bodies) {
            var by = m.m_21188_();
            if (by != null && by.m_6084_() && !c.bodies.containsKey(by.m_20148_())
                    && m.f_19797_ - m.m_21213_() < 100 && seen.add(by)) foes.add(by);
        }
    }

    private List<Target> plan(ServerLevel level, List<KenshiMobBase> bodies) {
        var out = new ArrayList<Target>();
        var main = entry();
        var b = city.breachPoint(level, main);
        if (b != null) out.add(new Target(b, Aim.BREACH, main));

        // breaches at entries that bring us closer to the goals, on the camp's side of the city
        for (var e : shortcuts(city, main)) {
            // The cap of SHORTCUTS is applied before this filter, so fewer shortcuts than the cap
            // may survive.
            if (!nearCamp(e, main)) continue;
            var p = city.breachPoint(level, e);
            if (p != null) out.add(new Target(p, Aim.SHORTCUT, e));
        }

        // the city's turrets
        var center = new BlockPos(city.cx, city.flatY, city.cz);
        // The owner key is per campaign, "war-staff:" plus its id.
        for (var t : TurretCrews.turrets(level, center, city.radius, "war-staff:" + c.id))
            out.add(new Target(Vec3.m_82512_(t), Aim.FORCE, null));

        // siege machines in the city that are not ours
        var cityBox = new AABB(center).m_82377_(city.radius + 8, 32, city.radius + 8);
        for (var e : SiegeEngines.within(level, cityBox))
            if (!c.camp.machines.contains(e.m_58899_()))
                out.add(new Target(e.position().m_82520_(0, 1, 0), Aim.FORCE, null));

        // crowds of foes inside the territory
        for (var at : crowds(bodies)) out.add(new Target(at, Aim.FORCE, null));

        // a city without walls is shelled building by building
        if (!city.walled) out.addAll(buildings(level, bodies));
        return out;
    }

    /**
     * Entries that bring the attackers closer to at least half of the city's goals than the main entry
     * does, by at least {@link #SHORTCUT}; ordered by how many goals they help, then by cost, and at most
     * {@link #SHORTCUTS} of them.
     */
    static List<CityAnalysis.Entry> shortcuts(CityAnalysis city, CityAnalysis.Entry main) {
        if (city.goals.isEmpty()) return List.of();
        var out = new ArrayList<CityAnalysis.Entry>();
        var gain = new HashMap<CityAnalysis.Entry, Integer>();
        for (var e : city.entries) {
            if (e.equals(main)) continue;
            int n = 0;
            for (var g : city.goals)
                if (Math.hypot(g.x() - e.wallX(), g.z() - e.wallZ()) + SHORTCUT
                        < Math.hypot(g.x() - main.wallX(), g.z() - main.wallZ())) n++;
            // At least half the goals: with 3 goals, 2 are needed, since 2 × 2 ≥ 3.
            if (n * 2 >= city.goals.size()) { out.add(e); gain.put(e, n); }
        }
        // Most goals helped first; ties go to the lower cost.
        out.sort(Comparator.comparingInt((CityAnalysis.Entry e) -> -gain.get(e))
                .thenComparingDouble(city::cost));
        // Copied so the result is not a view onto the sorted list.
        return out.size() > SHORTCUTS ? new ArrayList<>(out.subList(0, SHORTCUTS)) : out;
    }

    /** A shortcut only counts if it lies not much farther from the camp than the main entry. */
    private boolean nearCamp(CityAnalysis.Entry e, CityAnalysis.Entry main) {
        if (c.camp == null) return true;
        double toMain = Math.hypot(main.wallX() - c.camp.x, main.wallZ() - c.camp.z);
        // With the main entry 50 blocks from the camp, a shortcut may lie up to 90 blocks away.
        return Math.hypot(e.wallX() - c.camp.x, e.wallZ() - c.camp.z) <= toMain + SHORTCUT_REACH;
    }

    /** The crowds of foes inside the city's territory worth shooting at. */
    private List<Vec3> crowds(List<KenshiMobBase> bodies) {
        var inside = new ArrayList<LivingEntity>();
        for (var e : foes) if (city.inTerritory(e.m_146903_(), e.m_146907_())) inside.add(e);
        return Battery.crowds(inside, bodies, 3);
    }

    private static boolean ownNear(List<KenshiMobBase> bodies, Vec3 at) {
        return Battery.near(bodies, at);
    }

    // ---------------------------------------------------------------------------------------------
    // the machines: one target to a machine, shared only when nothing else is in reach
    // ---------------------------------------------------------------------------------------------

    private void assign(ServerLevel level, List<SiegeEngineBlockEntity> engines) {
        // Greedy in target order, which is the priority: main breach, shortcuts, turrets, foreign
        // machines, crowds, then buildings. Earlier machines get first pick.
        assigned.clear();
        shots.clear();
        var taken = new HashSet<Target>();
        for (var e : engines) {
            // The first pass takes only targets nobody holds; the second lets a machine share when
            // nothing untaken is in reach.
            for (var share : new boolean[]{false, true}) {
                // A machine placed in the first pass skips the sharing pass.
                if (assigned.containsKey(e.m_58899_())) break;
                for (var t : targets) {
                    if (!share && taken.contains(t)) continue;
                    var shot = aim(level, e, t);
                    if (shot == null) continue;
                    taken.add(t);
                    assigned.put(e.m_58899_(), t);
                    shots.put(e.m_58899_(), shot);
                    break;
                }
            }
        }
    }

    /** The shot at a target, worked out by {@link Battery}. */
    @Nullable
    private static MachineAim.Shot aim(ServerLevel level, SiegeEngineBlockEntity e, Target t) {
        return Battery.aim(level, e, t.at(), t.aim() != Staff.Aim.FORCE);
    }

    void planBuildings(ServerLevel level, List<SiegeEngineBlockEntity> engines, List<KenshiMobBase> bodies) {
        targets = buildings(level, bodies);
        assign(level, engines);
    }

    /** The city's buildings as targets, leaving out any with our own men near them. */
    private List<Target> buildings(ServerLevel level, List<KenshiMobBase> bodies) {
        var out = new ArrayList<Target>();
        // Buildings come from the town's index only when the city has a plan and the town is found
        // by name; otherwise block entities and goals are used.
        CitySites.City town = city.plan != null ? Targets.city(level, c.target.name()) : null;
        if (town != null) {
            for (var b : CityIndex.of(level, town).buildings())
                out.add(new Target(new Vec3(b.lot().cx() + 0.5, city.flatY + 3, b.lot().cz() + 0.5), Aim.BUILDING, null));
        } else {
            out.addAll(playerStructures(level));
            for (var g : city.goals)
                out.add(new Target(new Vec3(g.x() + 0.5, city.flatY + 2, g.z() + 0.5), Aim.BUILDING, null));
        }
        // Targets are filtered here at plan time, and fire checks again, since men move between
        // re-plans.
        out.removeIf(t -> ownNear(bodies, t.at()));
        return out;
    }

    /** The eight block entities in the city nearest the camp, other than the center and siege machines. */
    private List<Target> playerStructures(ServerLevel level) {
        var found = new ArrayList<BlockPos>();
        int r = city.radius;
        var beacon = new BlockPos(city.cx, city.flatY, city.cz);
        // Shift binds looser than `-` and `+`, so this is `(cx - r) >> 4`. The arithmetic shift
        // floors negatives: -25 >> 4 = -2.
        for (int cx = city.cx - r >> 4; cx <= city.cx + r >> 4; cx++) {
            for (int cz = city.cz - r >> 4; cz <= city.cz + r >> 4; cz++) {
                // Unloaded chunks are skipped rather than loaded, so this list can shrink as the
                // camp's surroundings unload.
                if (!LoadedChunks.chunk(level, cx, cz)) continue;
                for (var p : level.m_6325_(cx, cz).m_5928_())
                    if (!p.equals(beacon) && Math.hypot(p.m_123341_() - city.cx, p.m_123343_() - city.cz) <= r
                            && !(level.m_7702_(p) instanceof SiegeEngineBlockEntity)) found.add(p);
            }
        }
        // Distances are measured from the camp, or from the city center when there is no camp.
        double ox = c.camp != null ? (double) c.camp.x : city.cx;
        double oz = c.camp != null ? (double) c.camp.z : city.cz;
        found.sort(Comparator.comparingDouble(p -> Math.hypot(p.m_123341_() - ox, p.m_123343_() - oz)));
        var out = new ArrayList<Target>();
        for (int i = 0; i < Math.min(8, found.size()); i++)
            out.add(new Target(Vec3.m_82512_(found.get(i)), Aim.BUILDING, null));
        return out;
    }

    void fireAt(SiegeEngineBlockEntity be, List<KenshiMobBase> bodies) {
        fire(be, bodies);
    }

    private void fire(SiegeEngineBlockEntity be, List<KenshiMobBase> bodies) {
        var pos = be.m_58899_();
        var t = assigned.get(pos);
        var s = shots.get(pos);
        // A machine fires only with a target, a worked-out shot, a gunner at it, and its cooldown
        // at zero.
        if (t == null || s == null || be.crewGunner() == null || be.cooldown() > 0) return;
        // never shoot at a force or a building with our own men beside it
        if ((t.aim() == Aim.FORCE || t.aim() == Aim.BUILDING) && ownNear(bodies, t.at())) return;
        // Battery gets the shot's 1-based number. The counter grows only when the shot really went
        // off.
        if (Battery.fire(be, s, fired.getOrDefault(pos, 0) + 1, cargo)) fired.merge(pos, 1, Integer::sum);
    }

    // ---------------------------------------------------------------------------------------------
    // the men: crews, turrets, shooters at their posts, the rest in cover
    // ---------------------------------------------------------------------------------------------

    private void orders(ServerLevel level, long now, List<SiegeEngineBlockEntity> engines, List<KenshiMobBase> bodies) {
        var busy = new HashSet<KenshiMobBase>();
        // Crews are filled first, so machines take men before turrets, posts or cover.
        for (var be : engines) Battery.crew(be, bodies, busy, m -> sortie.contains(m.m_20148_()));
        var free = new ArrayList<KenshiMobBase>();
        for (var m : bodies) if (!busy.contains(m) && !sortie.contains(m.m_20148_()) && !m.isDown()) free.add(m);
        TurretCrews.man(level, c.camp.turrets, free, !c.camp.turrets.isEmpty());
        var shooters = new ArrayList<KenshiMobBase>();
        var rest = new ArrayList<KenshiMobBase>();
        for (var m : free) {
            if (m.siege().role() == SiegeRole.TURRET_GUNNER || m.m_20159_()) continue;
            (Battery.shooter(m) && !c.camp.posts.isEmpty() ? shooters : rest).add(m);
        }
        int posts = c.camp.posts.size();
        for (int i = 0; i < shooters.size(); i++) {
            var m = shooters.get(i);
            int shift = postShift.getOrDefault(m.m_20148_(), 0);
            // The post is `(i + shift × shooters) mod posts`. For example, with 3 shooters and 5
            // posts, shooter 1 at shift 1 takes post 4.
            var at = c.camp.posts.get(Math.floorMod(i + shift * shooters.size(), posts));
            // a shooter who should move on takes the next post in turn
            if (atPost(m, at) && moveOn(m, now)) {
                postShift.put(m.m_20148_(), shift + 1);
                at = c.camp.posts.get(Math.floorMod(i + (shift + 1) * shooters.size(), posts));
            }
            hold(m, at, now);
        }
        for (int i = 0; i < rest.size(); i++)
            hold(rest.get(i), c.camp.cover.isEmpty() ? c.camp.center() : c.camp.cover.get(i % c.camp.cover.size()), now);
    }

    private static boolean atPost(KenshiMobBase m, BlockPos p) {
        // Within 2 blocks, since 4.0 is the squared distance, of the post block's center at its
        // own height.
        return m.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5) <= 4.0;
    }

    /** Whether a shooter should leave his post: just hit by a projectile, or idle too long while foes are about. */
    private boolean moveOn(KenshiMobBase m, long now) {
        DamageSource src = m.m_21225_();
        if (m.f_20916_ > 0 && src != null && src.m_7640_() instanceof Projectile) return true;
        if (m.m_5448_() == null && !foes.isEmpty()) {
            // The idle clock starts the first think a man is without a target while foes are
            // about. After IDLE_SHIFT, ten seconds, he moves on and the clock restarts.
            long since = idleSince.computeIfAbsent(m.m_20148_(), k -> now);
            if (now - since < IDLE_SHIFT) return false;
            idleSince.put(m.m_20148_(), now);
            return true;
        }
        // Having a target, or no foes, resets the idle clock.
        idleSince.remove(m.m_20148_());
        return false;
    }

    private static void hold(KenshiMobBase m, BlockPos at, long now) {
        Battery.hold(m, at, now);
    }

    // ---------------------------------------------------------------------------------------------
    // the sortie: foes near the camp and outside the city are met by enough of our men
    // ---------------------------------------------------------------------------------------------

    private void sortie(ServerLevel level, long now, List<KenshiMobBase> bodies) {
        var near = new ArrayList<LivingEntity>();
        var camp = Vec3.m_82512_(c.camp.center());
        for (var e : foes)
            if (e.m_6084_() && e.m_20182_().m_82557_(camp) <= LEASH * LEASH
                    && !city.inTerritory(e.m_146903_(), e.m_146907_())) near.add(e);
        read(bodies, near);

        // call back whoever lost his target, strayed too far, or is being led off by a kiting player
        int engaged = 0;
        // Iterated over a copy because recalled men are removed from the set inside the loop.
        for (var id : new ArrayList<>(sortie)) {
            var m = c.bodies.get(id);
            var t = m == null ? null : m.m_5448_();
            boolean back = m == null || !m.m_6084_() || t == null || !near.contains(t)
                    || m.m_20182_().m_82557_(camp) > LEASH * LEASH || kiting(t, m);
            if (back) {
                sortie.remove(id);
                if (m != null) {
                    m.m_6710_(null);
                    m.siege().role(SiegeRole.NONE);
                }
                continue;
            }
            // Only men who stay out count against the strength needed.
            engaged += Intel.power(m);
        }
        leash(bodies, camp);
        // Kiting players get no fresh chasers, whatever the distance; men already on them were
        // judged above by the gap.
        near.removeIf(e -> kiting(e, null));
        if (near.isEmpty()) return;

        int threat = 0;
        // Every foe counts at least 1 toward the threat.
        for (var e : near) threat += Math.max(1, Intel.power(e));
        // For example, foes of power 0 and 3 give threat 4 and need ⌈6⌉ = 6. With 2 already
        // engaged, 4 more are sent.
        int need = (int) Math.ceil(threat * SORTIE_EDGE) - engaged;
        near.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(camp)));
        int i = 0;
        // Foes are taken nearest-first in turn, and each gets the closest free man. Every man
        // lowers `need` by at least 1, so the loop ends.
        while (need > 0) {
            var foe = near.get(i % near.size());
            KenshiMobBase best = null;
            double bd = Double.MAX_VALUE;
            for (var m : bodies) {
                if (sortie.contains(m.m_20148_()) || m.isDown() || m.m_20159_() || m.siege().gunner()
                        || m.siege().moveToId() >= 0 || m.siege().role() == SiegeRole.TURRET_GUNNER
                        || Battery.shooter(m)) continue;
                double d = m.m_20280_(foe);
                if (d < bd) {
                    bd = d;
                    best = m;
                }
            }
            if (best == null) break;
            sortie.add(best.m_20148_());
            // Cleared so the man leaves his post to chase.
            best.siege().holdPos(null);
            best.siege().role(SiegeRole.SORTIE);
            best.m_6710_(foe);
            need -= Math.max(1, Intel.power(best));
            i++;
        }
    }

    /** Men outside the sortie drop targets that would draw them away from the camp or into the city. */
    private void leash(List<KenshiMobBase> bodies, Vec3 camp) {
        double l2 = LEASH * LEASH;
        for (var m : bodies) {
            if (sortie.contains(m.m_20148_())) continue;
            var t = m.m_5448_();
            boolean far = m.m_20182_().m_82557_(camp) > l2;
            // The target is dropped if the man is outside the leash, or if the target is beyond
            // the leash or inside the city's territory.
            if (t != null && (far || t.m_20182_().m_82557_(camp) > l2 || city.inTerritory(t.m_146903_(), t.m_146907_())))
                m.m_6710_(null);
        }
    }

    /** Feeds what each nearby player does into his read. */
    private void read(List<KenshiMobBase> bodies, List<LivingEntity> near) {
        // seconds between thinks
        double dt = 0.5;
        for (var e : near) {
            if (!(e instanceof Player p)) continue;
            double nearest = Double.MAX_VALUE;
            boolean hit = false;
            for (var m : bodies) {
                nearest = Math.min(nearest, m.m_20270_(p));
                // Only hits from the last 10 ticks count, about one think.
                if (m.m_21188_() == p && m.f_19797_ - m.m_21213_() < 10) hit = true;
            }
            var by = p.m_21188_();
            boolean wasHit = by != null && c.bodies.containsKey(by.m_20148_()) && p.f_19797_ - p.m_21213_() < 10;
            reads.computeIfAbsent(p.m_20148_(), k -> new PlayerRead())
                    .observe(dt, p.m_20185_(), p.m_20189_(), nearest, hit, wasHit, Woundedness.condition(p), true);
        }
    }

    /** Whether a player is kiting; with a chaser given, only once he has pulled away from him. */
    private boolean kiting(LivingEntity e, @Nullable KenshiMobBase m) {
        if (!(e instanceof Player)) return false;
        var r = reads.get(e.m_20148_());
        if (r == null || r.flee < KITE_SIGN) return false;
        // A chaser is called back only once he trails the player by more than KITE_GAP blocks.
        return m == null || m.m_20270_(e) > KITE_GAP;
    }

    // ---------------------------------------------------------------------------------------------
    // the paper siege: bombardment reckoned from the camp's plan, without loaded machines
    // ---------------------------------------------------------------------------------------------

    /** The machine tiers in the camp's plan. */
    public static List<CatapultTier> paperMachines(Camp camp) {
        var out = new ArrayList<CatapultTier>();
        for (var p : camp.plan) {
            if (p.part() != Camp.Part.MACHINE) continue;
            var it = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(p.item()));
            // Plan items that are not siege-engine blocks are skipped.
            if (it instanceof BlockItem bi && bi.m_40614_() instanceof SiegeEngineBlock e)
                out.add(e.tier);
        }
        return out;
    }

    /** hits needed per block of wall depth */
    static final double PAPER_HITS_PER_BLOCK = 3.1;

    /** the share of paper shots that land on the wall */
    static final double PAPER_HIT_SHARE = 0.85;

    /** The work needed to breach a wall of the given depth. */
    static double paperBreachWork(int depth) {
        // A depth below 1 counts as 1; depth 4 needs 3.1 × 4 = 12.4 work.
        return PAPER_HITS_PER_BLOCK * Math.max(1, depth);
    }

    /**
     * Fires the paper battery: each machine is due one shot per reload since the siege began, and each
     * shot takes one round of its default ammunition from the cargo. Returns why to storm, or null.
     */
    @Nullable
    public String paper(long since) {
        if (c.camp == null) return "лагеря нет";
        var machines = paperMachines(c.camp);
        // Resized to match the plan: counts for kept machines stay, new slots start at 0, and
        // extra ones are dropped. Counts follow plan order, so reordering the plan shifts them.
        if (c.camp.paperFired.length != machines.size())
            c.camp.paperFired = Arrays.copyOf(c.camp.paperFired, machines.size());

        // Checked in the same order as assaultReason, so the live and paper sieges storm for the
        // same reasons.
        if (open(null) && since >= minBombard()) return !city.walled
                ? "город без стен обстрелян - штурм"
                : entry().gate() ? "ворота - штурм" : "пролом есть - штурм";
        if (machines.isEmpty()) return "машин нет - штурм";
        if (!hasAmmo(machines)) return "снаряды кончились - штурм";

        // the way is open but the minimum bombardment is not done yet: wait without firing
        if (open(null)) return null;

        for (int i = 0; i < machines.size(); i++) {
            var t = machines.get(i);
            // A shot is due at tick 0 and then once per reload. With a 100-tick reload, since =
            // 250 gives 3 due. The max keeps a zero reload from dividing by zero.
            long due = since / Math.max(1, Math.round(t.cooldownTicks * SiegeEngineBlockEntity.MARK_RELOAD[1])) + 1L;
            // Firing stops at the first missing round, leaving the machine behind for the next
            // call.
            while (c.camp.paperFired[i] < due && c.cargo.takeOne(t.defaultAmmo().item()))
                c.camp.paperFired[i]++;
        }
        return null;
    }

    /** The work the paper battery has done on the wall, compared against {@link #paperBreachWork}. */
    double paperWork() {
        var machines = paperMachines(c.camp);
        double w = 0;
        for (int i = 0; i < Math.min(machines.size(), c.camp.paperFired.length); i++)
            w += c.camp.paperFired[i] * PAPER_HIT_SHARE * machines.get(i).blockDamageMultiplier();
        return w;
    }

    /**
     * Whether the way in is open: with a level, whether the entry is passable; without one, whether it
     * is a gate or the paper battery has done enough work to breach the wall.
     */
    public boolean open(@Nullable ServerLevel live) {
        if (live != null) return city.passable(live, entry());
        // `&&` binds tighter than `||`: a gate is always open, and paper work counts only with a
        // camp.
        return entry().gate() || c.camp != null && paperWork() >= paperBreachWork(city.wallDepth);
    }

    public boolean stubborn() { return c.breakAt() >= STUBBORN; }

    public static void release(KenshiMobBase m) { Battery.release(m); }
}
