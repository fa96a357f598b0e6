package com.alvidor.entity.siege;

import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Artillery crew behaviour during a siege. An idle engine gets the nearest free troop seated
 * as its gunner, a gunner out of ammo is re-supplied by a troop that carries some, and a loaded
 * gunner aims and fires once per reload window.
 *
 * Targeting order: a nearby enemy ballista turret; after repeated misses, an in-range lot or the
 * wall; the shared focus point refreshed once per aim cycle; otherwise a rolled pick between the
 * densest in-range defender cluster, an in-range lot and the wall. Every impact is counted against
 * an {@link #AREA_CELL}-block cell, and a cell with {@link #AREA_HIT_LIMIT} hits is no longer
 * aimed at.
 *
 * During the assault a share of the troops ({@link #TROOP_MISSILE_FRACTION}) can be launched
 * over the wall from a catapult.
 */
public final class SiegeFireControl {
    private static final int AIM_INTERVAL = 20;
    /** Distance at which a carrier hands its ammo to a gunner. */
    private static final double SUPPLY_REACH = 3.0;
    /** Fraction of the initial sieging force that can be catapulted over the wall. */
    private static final float TROOP_MISSILE_FRACTION = 0.10f;
    /** Troop-missile launch cadence: at most one launch per interval per operation. */
    private static final long TROOP_MISSILE_INTERVAL = 300L;
    /** Scatter radius of a troop-missile landing zone (blocks). */
    private static final double TROOP_MISSILE_SCATTER = 14.0;
    /** Blocks below a lot's surface that lot shots aim at. */
    private static final int LOT_AIM_DROP = 4;
    /** Cell-splash grid size (blocks). Impacts are counted per cell. */
    private static final double AREA_CELL = 10.0;
    /** Impacts per cell before no engine aims there again this siege. */
    private static final int AREA_HIT_LIMIT = 3;
    /** A line-of-sight hit this close before the target still counts as a clear direct shot. */
    private static final double TARGET_SLACK = 3.0;
    /** Turret shot jitter: shells land near the turret but not always on it. */
    private static final double TURRET_JITTER = 2.5;
    /** Chance per focus refresh to shell a random lot instead of the wall. */
    private static final float TOWN_SHELL_CHANCE = 0.25f;
    /** Minimum lateral sweep along the wall face (blocks each side of centre). */
    private static final double WALL_SWEEP = 30.0;
    /** Height above the city centre that wall shots aim at. */
    private static final double WALL_AIM_LEVEL = 4.0;
    /** Minimum scatter of a fired shot (blocks). */
    private static final double SPREAD_MIN = 2.0;
    /** Maximum scatter of a fired shot (blocks). */
    private static final double SPREAD_MAX = 5.0;
    /** Gunners in the same aim cycle scatter around the chosen focus rather than stacking on one point. */
    private static final double FOCUS_JITTER = 10.0;

    private SiegeFireControl() {}

    static void tick(ServerLevel level, SiegeDirector.Operation op, List<CatapultEntity> engines,
                     List<KenshiMobBase> troops, long now, boolean dry) {
        boolean firing = op.phase != SiegePhase.SACK;
        for (CatapultEntity cat : engines) {
            // Non-light engines are skipped entirely here, so during the assault they are neither
            // crewed nor resupplied.
            if (op.phase == SiegePhase.ASSAULT && cat.tier() != CatapultTier.LIGHT) continue;   // only light engines fire during the assault
            if (dry || !firing) continue;   // dry run or sack: no fire
            KenshiMobBase gunner = gunnerOf(cat);
            if (gunner == null) { seatGunner(op, cat, troops); continue; }
            // The target is cleared every tick, including ticks spent waiting for ammo.
            gunner.m_6710_(null);                       // gunners drop their target and stay on the engine
            if (op.ammo.getOrDefault(gunner.m_20148_(), 0) <= 0) { supply(level, op, cat, gunner, troops); continue; }
            long reload = op.phase == SiegePhase.ASSAULT ? 60 : 160;   // faster cadence during the assault
            // Seating and supply above still run every tick; only aiming waits for the shared
            // cycle.
            if (now - op.lastAim < AIM_INTERVAL) continue;
            // Each engine gets its own phase in the reload period from its id times 37, so engines
            // don't all fire together. The window is AIM_INTERVAL ticks wide and the cycle gate
            // above opens at most once per AIM_INTERVAL ticks, so an engine fires at most once per
            // reload. For example, with reload 160 and id 5, it fires when (now + 185) % 160 < 20.
            if ((now + cat.m_19879_() * 37L) % reload < AIM_INTERVAL) aimAndFire(level, op, cat, gunner);
        }
        // refresh the crew-wide fire focus once per aim cycle so all gunners share the same point
        if (now - op.lastAim >= AIM_INTERVAL) {
            // This runs after the engine loop, so shots fired on this tick use the focus chosen on
            // the previous cycle.
            refreshFocus(level, op);
            op.lastAim = now;
        }
        tryLaunchTroopMissile(level, op, engines, troops, now);
    }

    // ---- troop missile (one troop per interval per operation) ------------------------------------

    /** Sends one non-gunner troop flying from a catapult toward the city centre while the
     *  operation's troop-missile budget isn't spent. Only during ASSAULT, and only on the
     *  operation's staggered tick within each {@link #TROOP_MISSILE_INTERVAL}. */
    private static void tryLaunchTroopMissile(ServerLevel level, SiegeDirector.Operation op,
            List<CatapultEntity> engines, List<KenshiMobBase> troops, long now) {
        if (op.phase != SiegePhase.ASSAULT) return;
        // The cast truncates: 25 initial troops give 2 launches, 9 give none.
        int cap = (int) (op.initialTroops * TROOP_MISSILE_FRACTION);
        if (cap <= 0 || op.catapultedTroops >= cap) return;  // no budget, or exhausted

        // stagger launches so different sieges don't all launch on the same tick
        long stagger = Math.floorMod(op.center.m_123341_() + op.center.m_123343_() * 31L, TROOP_MISSILE_INTERVAL);
        if (Math.floorMod(now, TROOP_MISSILE_INTERVAL) != stagger) return;

        CatapultEntity cat = null;
        for (CatapultEntity c : engines) {
            // Only the first qualifying engine in list order is used as the launcher.
            if (c.m_6084_() && c.tier() != CatapultTier.RAM) { cat = c; break; }
        }
        if (cat == null) return;   // no artillery engine to launch from

        KenshiMobBase troop = pickMissileTroop(cat, troops);
        if (troop == null) return;  // everyone's busy, downed, or crews the engine

        Vec3 target = Vec3.m_82512_(op.center).m_82520_(0.0, 1.0, 0.0);
        double ta = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // A uniform radius rather than a uniform area puts more landings near the centre than near
        // the 14-block edge.
        double td = level.f_46441_.m_188500_() * TROOP_MISSILE_SCATTER;
        target = target.m_82520_(Math.cos(ta) * td, 0.0, Math.sin(ta) * td);

        if (cat.launchTroop(level, troop, target)) {
            // The budget counts only successful launches; a refused launch leaves the troop's
            // orders untouched.
            op.catapultedTroops++;
            // clear siege orders so the troop lands free
            troop.siege().holdPos(null);
            troop.siege().moveToId(-1);
            troop.siege().guardCenter(null);
            troop.siege().stormAdvance(false);
            op.lanes.remove(troop.m_20148_());
            level.m_5594_(null, cat.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, 0.8f, 1.4f);
        }
    }

    /** Picks one non-gunner troop to catapult: any alive, non-downed, non-mounted, non-busy member
     *  of the op's troops. Returns null if there is none. */
    @Nullable
    private static KenshiMobBase pickMissileTroop(CatapultEntity cat, List<KenshiMobBase> troops) {
        KenshiMobBase gunner = gunnerOf(cat);
        List<KenshiMobBase> candidates = new ArrayList<>();
        for (KenshiMobBase m : troops) {
            if (m == gunner) continue;                            // gunner stays at the engine
            if (m.isDown() || !m.m_6084_()) continue;             // downed or dead
            if (m.m_20159_()) continue;                            // already mounted
            if (CarrySystem.isBusy(m)) continue;                  // busy with carrying
            candidates.add(m);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(cat.m_9236_().f_46441_.m_188503_(candidates.size()));
    }

    // ---- focus: the single point all gunners shoot at this aim cycle ----------------------------

    /** Refreshed once per aim cycle by {@link #tick} so all gunners in the cycle share the same
     *  focus point. Outside ASSAULT the focus is cleared. */
    private static void refreshFocus(ServerLevel level, SiegeDirector.Operation op) {
        if (op.phase != SiegePhase.ASSAULT) {
            // With the focus cleared, pickTarget falls through to its per-gunner roll.
            op.focusIsTroops = false;
            op.focusPoint = null;
            return;
        }

        // (1) cluster check — densest blob within the city bbox.
        LivingEntity prey = densestDefenderCluster(level, op);
        // Any live defender in the city box wins here, with no range check; pickTarget checks
        // reach before using it.
        if (prey != null) {
            op.focusPoint = prey.m_20182_().m_82520_(0.0, 0.5, 0.0);
            op.focusIsTroops = true;
            return;
        }
        op.focusIsTroops = false;

        // (2) random house — 25% chance per cycle.
        if (level.f_46441_.m_188501_() < TOWN_SHELL_CHANCE) {
            CityPlan townPlan = SiegeDirector.planOf(level, op);
            BlockPos house = SiegeDirector.randomLotCenter(level, townPlan, op);
            if (house != null) {
                op.focusPoint = Vec3.m_82512_(house).m_82520_(0.0, 1.5, 0.0);
                return;
            }
            // no lot found — fall through
        }
        // (3) wall not yet breached — shell the wall.
        if (SiegeDirector.countWallBreaches(level, op) == 0) {
            // Without a tier the wall point isn't range-capped, and the ray starts 40 blocks
            // beyond the radius on the +z side, so the wall focus is always sought from that side.
            op.focusPoint = wallTarget(level, Vec3.m_82512_(op.center)
                    .m_82520_(0.0, 0.0, op.cityRadius + 40.0), op);
            return;
        }

        // (4) wall is breached — random lot, else the city centre.
        CityPlan plan = SiegeDirector.planOf(level, op);
        BlockPos lotPos = SiegeDirector.randomLotCenter(level, plan, op);
        // Unlike the lot in the 25% branch, this lot point gets no 1.5 lift.
        op.focusPoint = lotPos != null
                ? Vec3.m_82512_(lotPos)
                : Vec3.m_82512_(op.center).m_82520_(0.0, 1.5, 0.0);
    }

    /** The live defender mob with the richest neighbourhood (most other defenders within 14
     *  blocks). Null if none. Used by {@link #refreshFocus}. */
    @Nullable
    private static LivingEntity densestDefenderCluster(ServerLevel level, SiegeDirector.Operation op) {
        return densestDefenderCluster(level, op, null, 0.0);
    }

    /** The live defender mob with the richest neighbourhood, optionally filtered to those
     *  within {@code range} blocks of {@code from}. Null if none qualifies.
     *
     *  <p>{@code from == null} means no distance filter: any defender in the city bbox qualifies. */
    @Nullable
    private static LivingEntity densestDefenderCluster(ServerLevel level, SiegeDirector.Operation op,
                                                         @Nullable Vec3 from, double range) {
        AABB city = new AABB(op.center).m_82377_(op.cityRadius, 24, op.cityRadius);
        double r2reach = range * range;
        List<KenshiMobBase> defenders = level.m_6443_(KenshiMobBase.class, city, m ->
            m.m_6084_() && !m.isDown()
                && m.getFactionId() != op.faction                                        // any faction other than the attacker
                && (from == null || from.m_82557_(m.m_20182_()) <= r2reach));            // optional range filter
        if (defenders.isEmpty()) return null;
        // Spatial hash: bucket defenders in 14-block cells, so each count inspects
        // the neighbouring 3×3 cells rather than the whole defender list.
        double cell = 14.0;
        Map<Long, List<KenshiMobBase>> grid = new HashMap<>();
        for (KenshiMobBase m : defenders) {
            long key = clusterCellKey(Math.floor(m.m_20185_() / cell), Math.floor(m.m_20189_() / cell));
            grid.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        }
        KenshiMobBase best = null;
        int bestCluster = -1;
        double r2 = 14.0 * 14.0;
        for (KenshiMobBase m : defenders) {
            long cx = (long) Math.floor(m.m_20185_() / cell);
            long cz = (long) Math.floor(m.m_20189_() / cell);
            int cluster = 0;
            for (long dx = -1; dx <= 1; dx++) for (long dz = -1; dz <= 1; dz++) {
                List<KenshiMobBase> bucket = grid.get(clusterCellKey(cx + dx, cz + dz));
                if (bucket == null) continue;
                for (KenshiMobBase o : bucket) if (o != m && m.m_20280_(o) < r2) cluster++;
            }
            // Strict > keeps the earliest defender on ties. Starting at -1 lets a lone defender
            // with no neighbours still win.
            if (cluster > bestCluster) { bestCluster = cluster; best = m; }
        }
        return best;
    }

    /** Long pack key from two columns. */
    private static long clusterCellKey(double cx, double cz) {
        // The z half is masked to 32 bits so a negative z doesn't sign-extend over the x half; cz
        // = -1 fills only the low 32 bits.
        return ((long) cx << 32) ^ ((long) cz & 0xFFFFFFFFL);
    }

    /** A random lot centre (below the surface by {@link #LOT_AIM_DROP}) within {@code range} of
     *  the muzzle, trying a few lots; null if the plan has none or none is in range. */
    @Nullable
    private static BlockPos rangedLotCenter(ServerLevel level, @Nullable CityPlan plan, Vec3 muzzle, double range) {
        // The eight draws are with replacement, so null can come back even when an in-range lot
        // exists.
        if (plan == null || plan.lots.isEmpty()) return null;
        for (int t = 0; t < 8; t++) {
            CityPlan.Lot lot = plan.lots.get(level.f_46441_.m_188503_(plan.lots.size()));
            int lx = (lot.x0() + lot.x1()) / 2;
            int lz = (lot.z0() + lot.z1()) / 2;
            int ly = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) - LOT_AIM_DROP;
            Vec3 p = new Vec3(lx + 0.5, ly + 0.5, lz + 0.5);
            if (muzzle.m_82557_(p) <= range * range) return BlockPos.m_274446_(p);
        }
        return null;
    }

    /** Records a shell impact fired by {@code gunner}: counts the hit against its cell and
     *  updates the gunner's miss streak. */
    public static void reportImpact(ServerLevel level, @Nullable Entity gunner, boolean useful, BlockPos impactPos) {
        if (gunner == null) return;
        for (SiegeDirector.Operation op : SiegeData.get(level).operations) {
            if (!level.m_46472_().equals(op.dimension) || !op.troops.contains(gunner.m_20148_())) continue;
            // Only the first operation in this dimension that lists the gunner is credited.
            op.areaHits.merge(areaKey(impactPos.m_123341_(), impactPos.m_123343_()), 1, Integer::sum);
            // A useful hit clears the streak entirely; each miss adds one, and two misses trigger
            // the retarget in pickTarget.
            if (useful) op.missStreak.remove(gunner.m_20148_());
            else op.missStreak.merge(gunner.m_20148_(), 1, Integer::sum);
            return;
        }
    }

    /** Key of the {@link #AREA_CELL} cell containing a column. */
    private static long areaKey(double x, double z) {
        // Rounding, not flooring, centres cells on multiples of 10: x from -5 to just under 5 maps
        // to cell 0, x = 14 to cell 1, and x = 15 to cell 2.
        long cx = Math.round(x / AREA_CELL);
        long cz = Math.round(z / AREA_CELL);
        return (cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** Whether the cell at {@code pos} has taken fewer than {@link #AREA_HIT_LIMIT} hits. */
    private static boolean areaAvailable(SiegeDirector.Operation op, Vec3 pos) {
        return op.areaHits.getOrDefault(areaKey(pos.f_82479_, pos.f_82481_), 0) < AREA_HIT_LIMIT;
    }

    /** The live, non-downed troop riding the engine, or null. */
    static KenshiMobBase gunnerOf(CatapultEntity cat) {
        for (Entity e : cat.m_20197_()) {
            // A dead or downed rider doesn't count, so the engine is treated as unmanned.
            if (e instanceof KenshiMobBase m && m.m_6084_() && !m.isDown()) return m;
        }
        return null;
    }

    /** Hit by a live attacker within 6 blocks during the last 60 ticks. */
    private static boolean underMeleeAttack(KenshiMobBase m) {
        LivingEntity by = m.m_21188_();
        // 36 is 6 blocks squared.
        return by != null && by.m_6084_() && m.m_20280_(by) < 36.0 && m.f_19797_ - m.m_21213_() < 60;
    }

    /** Sends the nearest free troop to the engine, and seats it once close enough. Troops inside
     *  the city radius are picked last. */
    private static void seatGunner(SiegeDirector.Operation op, CatapultEntity cat, List<KenshiMobBase> troops) {
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        // Squared as a long so dx² + dz² compares without int overflow.
        long cityR2 = (long) op.cityRadius * op.cityRadius;
        for (KenshiMobBase m : troops) {
            if (m.isDown() || m.m_20159_() || CarrySystem.isBusy(m) || underMeleeAttack(m)) continue;
            // Troops already headed to this engine stay eligible.
            if (m.siege().moveToId() >= 0 && m.siege().moveToId() != cat.m_19879_()) continue;   // heading elsewhere
            if (m.siege().failId() == cat.m_19879_() && m.f_19797_ < m.siege().failUntil()) continue;   // recently failed here
            double d = m.m_20280_(cat);
            long dx = m.m_146903_() - op.center.m_123341_();
            long dz = m.m_146907_() - op.center.m_123343_();
            // The 1E06 penalty, in squared blocks (about 1000 blocks), means a troop inside the
            // city radius is chosen only when none outside qualifies.
            if (dx * dx + dz * dz <= cityR2) d += 1E06;
            if (d < bd) { bd = d; best = m; }
        }
        if (best == null) return;
        // bd is a squared distance, so seating happens within about 2.45 blocks (√6); farther
        // away, the troop is only sent toward the engine.
        if (bd > 6.0) { best.siege().moveToId(cat.m_19879_()); return; }
        best.siege().moveToId(-1);
        best.m_7998_(cat, true);
        best.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
        best.siege().gunner(true);
    }

    /** Sends the nearest troop carrying ammo to the engine and hands its ammo to the gunner
     *  once within {@link #SUPPLY_REACH}. Does nothing while another troop is already on its way. */
    private static void supply(ServerLevel level, SiegeDirector.Operation op, CatapultEntity cat, KenshiMobBase gunner,
                               List<KenshiMobBase> troops) {
        // A troop still inside its fail window for this engine doesn't count as on its way.
        for (KenshiMobBase m : troops) {
            if (m != gunner && m.m_6084_() && !m.isDown() && m.siege().moveToId() == cat.m_19879_()
                    && (m.siege().failId() != cat.m_19879_() || m.f_19797_ >= m.siege().failUntil())) return;
        }
        KenshiMobBase carrier = null;
        double bd = Double.MAX_VALUE;
        long cityR2 = (long) op.cityRadius * op.cityRadius;
        for (KenshiMobBase m : troops) {
            if (m == gunner || m.m_20159_() || op.ammo.getOrDefault(m.m_20148_(), 0) <= 0) continue;
            if (m.siege().failId() == cat.m_19879_() && m.f_19797_ < m.siege().failUntil()) continue;
            double d = m.m_20280_(cat);
            long dx = m.m_146903_() - op.center.m_123341_();
            long dz = m.m_146907_() - op.center.m_123343_();
            if (dx * dx + dz * dz <= cityR2) d += 1E06;
            if (d < bd) { bd = d; carrier = m; }
        }
        if (carrier == null) return;
        // Squared, so the handoff needs the carrier within 3 blocks.
        if (bd > SUPPLY_REACH * SUPPLY_REACH) { carrier.siege().moveToId(cat.m_19879_()); return; }
        carrier.siege().moveToId(-1);
        // The carrier's whole stock moves to the gunner. The value is non-null because only troops
        // with ammo above zero can be picked.
        int give = op.ammo.remove(carrier.m_20148_());
        op.ammo.merge(gunner.m_20148_(), give, Integer::sum);
        carrier.m_6674_(InteractionHand.MAIN_HAND);
        level.m_5594_(null, cat.m_20183_(), SoundEvents.f_12447_, SoundSource.NEUTRAL, 0.8f, 1.2f);
    }

    /** Picks a target, scatters it, solves the shot (direct if the line is clear, else a high arc)
     *  from the real muzzle position, and fires one stone. Holds fire over dense own troops. */
    private static void aimAndFire(ServerLevel level, SiegeDirector.Operation op, CatapultEntity cat,
                                   KenshiMobBase gunner) {
        Vec3 muzzle = cat.m_20182_().m_82520_(0.0, 1.6, 0.0);
        Vec3 target = pickTarget(level, op, cat, muzzle, gunner);
        if (target == null) return;
        // Availability was checked on the unscattered point, so the 2–5 block scatter can still
        // land the shell in a neighbouring cell that is already used up.
        target = spread(level, target);
        // This tests the scattered point, so it is own troops where the shell would land that
        // count.
        if (ownTroopsDenseAt(level, op, target)) return;
        boolean direct = directLineClear(level, muzzle, target);
        SiegeBallistics.Aim aim = direct ? SiegeBallistics.solve(level, cat.tier(), muzzle, target, 0.0f)
                : SiegeBallistics.solveHigh(level, cat.tier(), muzzle, target);
        if (aim == null) return;
        // re-solve from the muzzle position the first aim puts the arm at
        Vec3 realMuzzle = cat.muzzleFor(aim.yaw(), aim.pitch());
        // Only one refinement pass is made; if the re-solve from the moved muzzle finds no aim,
        // the shot is skipped.
        aim = direct ? SiegeBallistics.solve(level, cat.tier(), realMuzzle, target, 0.0f)
                : SiegeBallistics.solveHigh(level, cat.tier(), realMuzzle, target);
        if (aim == null) return;
        gunner.m_146922_(aim.yaw());
        gunner.m_5616_(aim.yaw());
        gunner.f_20885_ = aim.yaw();
        gunner.f_20883_ = aim.yaw();
        gunner.m_146926_(aim.pitch());
        cat.m_146922_(aim.yaw());
        if (cat.fire(gunner, CatapultAmmo.STONE, direct)) {
            // Ammo and the shot count change only when the engine actually fires.
            op.ammo.merge(gunner.m_20148_(), -1, Integer::sum);
            op.shots.merge(cat.m_20148_(), 1, Integer::sum);
        }
    }

    /** True when nothing blocks the straight line to the target, or the first block hit lies
     *  within {@link #TARGET_SLACK} of it. */
    private static boolean directLineClear(ServerLevel level, Vec3 muzzle, Vec3 target) {
        HitResult hit = level.m_45547_(new ClipContext(muzzle, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, null));
        if (hit.m_6662_() == HitResult.Type.MISS) return true;
        double hitDist = hit.m_82450_().m_82554_(muzzle);
        double targetDist = target.m_82554_(muzzle);
        // A block hit no more than 3 blocks short of the target still counts as clear. With a
        // target 40 blocks away, a hit at 38 means direct and a hit at 36 means high arc. A target
        // within 3 blocks is always direct.
        return hitDist >= targetDist - TARGET_SLACK;
    }

    /** Three or more live troops of the attacking faction within 4 blocks of the target. */
    private static boolean ownTroopsDenseAt(ServerLevel level, SiegeDirector.Operation op, Vec3 target) {
        int n = level.m_6443_(KenshiMobBase.class,
                new AABB(target.f_82479_ - 4.0, target.f_82480_ - 4.0, target.f_82481_ - 4.0,
                        target.f_82479_ + 4.0, target.f_82480_ + 4.0, target.f_82481_ + 4.0),
                m -> m.m_6084_() && !m.isDown() && m.getFactionId() == op.faction).size();
        // The box is a cube of ±4 per axis, so its corners reach about 6.9 blocks.
        return n >= 3;
    }

    /**
     * Pick this aim cycle's target. A nearby enemy turret comes first; a gunner with a miss
     * streak retargets to an in-range lot or the wall; otherwise the op's shared
     * {@link SiegeDirector.Operation#focusPoint} (decided once per cycle by {@link #refreshFocus})
     * is used, scattered a few blocks, when it is within this engine's reach. Failing that a
     * roll picks between the densest in-range defender cluster, an in-range lot and the wall.
     */
    private static Vec3 pickTarget(ServerLevel level, SiegeDirector.Operation op,
                                    CatapultEntity cat, Vec3 muzzle, KenshiMobBase gunner) {
        SiegeTelemetry.Counters tel = SiegeTelemetry.counters(op.center);
        // (0) enemy turret near this engine
        BlockPos turret = cachedTurret(level, op, cat, muzzle);
        if (turret != null) {
            Vec3 tp = turretJitterAvailable(level, op, Vec3.m_82512_(turret));
            if (tp != null) {
                // Turret shots are tallied as wall shots.
                tel.shotsWall++;
                return tp;
            }
            // every cell near the turret is used up — fall through
        }
        // Miss streak ≥ 2 replaces the shared focus: an in-range lot, else the wall,
        // else hold fire.
        if (op.missStreak.getOrDefault(gunner.m_20148_(), 0) >= 2) {
            // The streak resets whether or not a target is found, so the next cycle goes back to
            // the shared focus.
            op.missStreak.remove(gunner.m_20148_());
            // This allows 15 blocks of slack beyond effective range, as for the focus and the roll
            // below.
            double r0 = SiegeBallistics.effectiveRange(level, cat.tier(), muzzle) + 15.0;
            BlockPos lot = rangedLotCenter(level, SiegeDirector.planOf(level, op), muzzle, r0);
            if (lot != null && areaAvailable(op, Vec3.m_82512_(lot))) { tel.shotsCenter++; return Vec3.m_82512_(lot); }
            Vec3 wall = wallTargetAvailable(level, muzzle, op, cat.tier());
            if (wall != null) { tel.shotsWall++; return wall; }
            return null;   // nothing free in range — hold fire this cycle
        }
        // Shared focus, if THIS engine's range can reach it.
        if (op.focusPoint != null) {
            double range = SiegeBallistics.effectiveRange(level, cat.tier(), muzzle) + 15.0;
            if (muzzle.m_82557_(op.focusPoint) <= range * range) {
                // Jitter of up to 10 blocks is followed by the 2–5 block spread in aimAndFire, so
                // a shot can land up to 15 blocks off the focus.
                Vec3 jittered = focusJitterAvailable(level, op, op.focusPoint);
                if (jittered != null) {
                    if (op.focusIsTroops) tel.shotsMob++;
                    else tel.shotsCenter++;   // a lot or wall focus counts as a center shot
                    return jittered;
                }
            }
        }
        // No usable focus: derive a per-gunner in-range target.
        double roll = level.f_46441_.m_188500_();
        double range = SiegeBallistics.effectiveRange(level, cat.tier(), muzzle) + 15.0;
        // The checks fall through: a failed cluster pick (roll < 0.25) still tries a lot, and a
        // failed lot still tries the wall. So the wall is first choice for 40% of rolls, a lot for
        // 35% and a cluster for 25%.
        if (roll < 0.25) {
            LivingEntity prey = densestDefenderCluster(level, op, muzzle, range);
            if (prey != null && areaAvailable(op, prey.m_20182_())) { tel.shotsMob++; return prey.m_20182_().m_82520_(0.0, 0.5, 0.0); }
        }
        if (roll < 0.60) {
            BlockPos lot = rangedLotCenter(level, SiegeDirector.planOf(level, op), muzzle, range);
            if (lot != null && areaAvailable(op, Vec3.m_82512_(lot))) { tel.shotsCenter++; return Vec3.m_82512_(lot); }
        }
        Vec3 wall = wallTargetAvailable(level, muzzle, op, cat.tier());
        if (wall != null) { tel.shotsWall++; return wall; }
        return null;
    }

    // ---- splash guards: never re-plaster what's already hit -------------------------------------

    /** A wall point in a cell that is still available, within a few retries; null otherwise. */
    @Nullable
    private static Vec3 wallTargetAvailable(ServerLevel level, Vec3 from, SiegeDirector.Operation op,
                                            @Nullable CatapultTier tier) {
        for (int t = 0; t < 6; t++) {
            Vec3 p = wallTarget(level, from, op, tier);   // capped at this engine's reach
            if (areaAvailable(op, p)) return p;
        }
        return null;   // every tried wall cell is used up — hold fire
    }

    /** A focus point with a free cell within a few jitter retries, or null when the whole
     *  neighbourhood is already used up. */
    @Nullable
    private static Vec3 focusJitterAvailable(ServerLevel level, SiegeDirector.Operation op, Vec3 focus) {
        for (int t = 0; t < 6; t++) {
            Vec3 p = focusJitter(level, focus);
            if (areaAvailable(op, p)) return p;
        }
        return null;
    }

    /** A point within {@link #TURRET_JITTER} of the turret in a free cell, within a few
     *  retries; null otherwise. */
    @Nullable
    private static Vec3 turretJitterAvailable(ServerLevel level, SiegeDirector.Operation op, Vec3 turretCenter) {
        for (int t = 0; t < 6; t++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double d = level.f_46441_.m_188500_() * TURRET_JITTER;
            Vec3 p = turretCenter.m_82520_(Math.cos(a) * d, 0.0, Math.sin(a) * d);
            if (areaAvailable(op, p)) return p;
        }
        return null;
    }

    /** Enemy turret near an engine, cached per engine and rescanned once the cache entry is
     *  older than 100 ticks. At most one scan runs per game tick per operation. */
    @Nullable
    private static BlockPos cachedTurret(ServerLevel level, SiegeDirector.Operation op,
                                          CatapultEntity cat, Vec3 muzzle) {
        UUID id = cat.m_20148_();
        long now = level.m_46467_();
        BlockPos cached = op.turretCache.get(id);
        // A missing timestamp defaults to -9999, so a new engine's first lookup is always stale
        // and scans.
        boolean stale = now - op.turretCacheAt.getOrDefault(id, -9999L) > 100;
        // A cached turret whose block is gone yields null on the next line until the entry goes
        // stale.
        if (cached != null && !stale && level.m_8055_(cached).m_60734_() instanceof TurretBlock) return cached;
        if (!stale) return null;                 // cache still fresh — no scan until it goes stale
        // Engines that lose this race get no turret this tick and keep their old timestamp, so
        // they scan on a later aim.
        if (op.turretScanAt == now) return null;  // another engine already scanned this tick
        op.turretScanAt = now;
        BlockPos found = nearestEnemyTurret(level, op, muzzle);
        op.turretCacheAt.put(id, now);
        if (found == null) op.turretCache.remove(id); else op.turretCache.put(id, found);
        return found;
    }

    /** Nearest enemy ballista turret within 90 blocks of the muzzle, found by scanning every
     *  second column of a 48-block square around it near the surface. Null when none. */
    @Nullable
    private static BlockPos nearestEnemyTurret(ServerLevel level, SiegeDirector.Operation op, Vec3 muzzle) {
        BlockPos best = null;
        double bd = 90.0 * 90.0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int mx = (int) muzzle.f_82479_, mz = (int) muzzle.f_82481_;
        // This scans every second column over ±48 blocks, 49 × 49 columns, at five heights around
        // the surface.
        for (int x = mx - 48; x <= mx + 48; x += 2) for (int z = mz - 48; z <= mz + 48; z += 2) {
            if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;  // skip unloaded chunks
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int y = top - 2; y <= top + 2; y++) {
                mp.m_122178_(x, y, z);
                if (!(level.m_8055_(mp).m_60734_() instanceof TurretBlock)) continue;
                // Turrets of the attacking faction, or without a turret block entity, are skipped.
                if (!(level.m_7702_(mp) instanceof TurretBlockEntity tbe) || tbe.ownerFaction() == op.faction) continue;
                double d = muzzle.m_82557_(Vec3.m_82512_(mp));
                if (d < bd) { bd = d; best = mp.m_7949_(); }
            }
        }
        return best;
    }

    /** Wall target without a range cap. */
    private static Vec3 wallTarget(ServerLevel level, Vec3 from, SiegeDirector.Operation op) {
        return wallTarget(level, from, op, null);
    }

    /** Wall target: a ray cast from {@code from} toward a point swept sideways across the city
     *  centre, stopping at the first block hit. With a tier, the point is pulled back inside that
     *  engine's reach. */
    private static Vec3 wallTarget(ServerLevel level, Vec3 from, SiegeDirector.Operation op,
                                   @Nullable CatapultTier tier) {
        Vec3 c = Vec3.m_82512_(op.center).m_82520_(0.0, 1.5, 0.0);
        Vec3 dir = c.m_82546_(from);
        double len = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // This is the horizontal perpendicular to the line of fire. When from is directly above or
        // below the centre, the sweep falls back to the x axis.
        double px = len > 0.001 ? -dir.f_82481_ / len : 1.0;
        double pz = len > 0.001 ? dir.f_82479_ / len : 0.0;
        // The half-width is 30% of the city radius, at least 30 and at most 50: radius 60 gives
        // 30, 120 gives 36, and 200 gives 50.
        double sweep = Math.min(50.0, Math.max(WALL_SWEEP, op.cityRadius * 0.3));
        double lateral = (level.f_46441_.m_188500_() - 0.5) * 2.0 * sweep;
        Vec3 to = c.m_82520_(px * lateral, 0.0, pz * lateral);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        // If the ray hits nothing, the swept point itself is the target.
        Vec3 result = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : to;
        // pull the point back inside this engine's reach
        if (tier != null) {
            double dist = from.m_82554_(result);
            double range = SiegeBallistics.effectiveRange(level, tier, from);
            // The point is pulled back along the same line to 92% of range; with range 100 and a
            // point 130 away, it lands 92 blocks out.
            if (dist > range) result = from.m_82549_(result.m_82546_(from).m_82541_().m_82490_(range * 0.92));
        }
        // The height is always reset to centre level plus WALL_AIM_LEVEL, whatever height the ray
        // struck.
        return new Vec3(result.f_82479_, op.center.m_123342_() + WALL_AIM_LEVEL, result.f_82481_);
    }

    /** Random 2–5 block scatter on an aim point. */
    private static Vec3 spread(ServerLevel level, Vec3 aim) {
        double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
        // d is uniform in [2, 5).
        double d = SPREAD_MIN + level.f_46441_.m_188500_() * (SPREAD_MAX - SPREAD_MIN);
        return aim.m_82520_(Math.cos(a) * d, 0.0, Math.sin(a) * d);
    }

    /** Random splash of up to {@link #FOCUS_JITTER} blocks on the shared focus point. */
    private static Vec3 focusJitter(ServerLevel level, Vec3 focus) {
        double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
        double d = level.f_46441_.m_188500_() * FOCUS_JITTER;
        return focus.m_82520_(Math.cos(a) * d, 0.0, Math.sin(a) * d);
    }

}
