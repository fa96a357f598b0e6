/*
 * Drives mobs of a city-category squad around their owner's territory beacon while nothing more
 * urgent is going on. Guards hold posts or walk the perimeter, WORK and DAILY citizens wander, and
 * DAILY citizens sleep in beds at night. The start check, reused as the continue check, rejects
 * down or crawling mobs, sieges, live targets, warnings, arrests, patrol groups and a missing
 * squad or beacon. Each tick derives a radius from the beacon radius, reads the mob's squad index
 * and city role, and grants small role-based XP every 600 ticks before picking one behaviour.
 * Movement goes through locomotion requests, and one shared repath counter throttles them across
 * all behaviours.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.XpFatigue;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class CityGarrisonGoal extends Goal {

    private static final double WALK        = 1.0;
    private static final int    TRAIN_TICKS = 600;       // ~30с между "тренировочными" xp-тиками
    private static final float  TRAIN_XP    = 0.3F;
    private static final int    BED_RESCAN  = 6000;      // ~5 мин — пересбор кэша коек

    private final KenshiMobBase mob;
    private int repath = 0;
    private int wpIndex = -1;          // текущая точка патруля (периметр)
    private int wanderCd = 0;          // пауза на граждан-досуг
    private BlockPos wanderTarget = null;
    /**
     * Starts full, so the first XP grant comes 600 ticks after the first tick.
     */
    private int trainCd = TRAIN_TICKS;

    // гражданин ночью — койка: кэш рядом, пересбор редко, не каждый тик
    private BlockPos bed = null;
    /**
     * Starting at 0 lets the first bedless night tick scan at once.
     */
    private int bedRescanCd = 0;

    public CityGarrisonGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Claims only movement.
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        if (mob.siege().clash() != null) return false;       // идёт штурм — то поведение рулит
        // A dead target does not block the goal.
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (mob.brain().patrolGroupId() != 0L) return false;  // в патруле своя логика
        Squad s = squad(sl);
        if (s == null || s.getCategory() != Squad.Category.CITY) return false;
        return beacon(sl) != null;                            // нет маяка — некуда охранять
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8041_() {
        // Wakes the mob if it is sleeping, stops movement and clears the aggressive pose.
        if (mob.m_5803_()) mob.m_5796_();
        mob.locomotion.hold();
        mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        Squad s = squad(sl);
        BlockPos b = beacon(sl);
        if (s == null || b == null) return;
        mob.m_6858_(false);   // охрана не в агрессивной позе

        UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return;
        // Keeps posts two blocks inside the beacon radius, but never under 4: a radius of 12 gives
        // 10, and a radius of 5 gives 4.
        int r = Math.max(4, Territories.beaconRadius(sl, owner) - 2);

        // порядок и роль из squad
        java.util.List<UUID> members = s.getMembers();
        // A mob missing from the member list is treated as index 0.
        int idx = Math.max(0, members.indexOf(mob.m_20148_()));
        Squad.CityRole role = s.getCityRole();

        // пассивная тренировка: ~раз в TRAIN_TICKS — маленький xp по роли
        if (--trainCd <= 0) {
            trainCd = TRAIN_TICKS;
            // GUARD trains melee attack and defence, WORK trains strength and DAILY trains
            // toughness, each scaled by XpFatigue under the key train; other roles get nothing.
            switch (role) {
                case GUARD -> {
                    mob.addSkillXp(KenshiSkill.MELEE_ATTACK, XpFatigue.scale(mob, KenshiSkill.MELEE_ATTACK, "train", TRAIN_XP));
                    mob.addSkillXp(KenshiSkill.MELEE_DEFENCE, XpFatigue.scale(mob, KenshiSkill.MELEE_DEFENCE, "train", TRAIN_XP));
                }
                case WORK  -> mob.addSkillXp(KenshiSkill.STRENGTH,  XpFatigue.scale(mob, KenshiSkill.STRENGTH,  "train", TRAIN_XP));
                case DAILY -> mob.addSkillXp(KenshiSkill.TOUGHNESS, XpFatigue.scale(mob, KenshiSkill.TOUGHNESS, "train", TRAIN_XP));
                default -> { }
            }
        }

        if (role == Squad.CityRole.GUARD) {
            // Guards never stay asleep.
            if (mob.m_5803_()) mob.m_5796_();
            // Splits guards by squad index: 0, 3, 6… hold an outer post, 1, 4, 7… walk the
            // perimeter, and 2, 5, 8… hold an inner post.
            switch (idx % 3) {
                case 0 -> tickPost(sl, b, r, idx);
                case 1 -> tickPerimeter(sl, b, r, idx);
                default -> tickInnerPost(sl, b, r, idx);
            }
            return;
        }

        // DAILY / WORK — жизнь гражданина
        long dt = sl.m_46468_() % 24000L;
        boolean night = dt >= 13000L && dt <= 23500L;
        // WORK citizens keep wandering through the night; DAILY and any other non-guard role go to
        // bed.
        if (night && role != Squad.CityRole.WORK) {
            tickSleep(sl, b, r, idx);
        } else {
            if (mob.m_5803_()) mob.m_5796_();
            tickWander(sl, b, r);
        }
    }

    // ── охрана ────────────────────────────────────────────────────────────────
    /** Пост: середина одной из четырёх сторон, сторона выбирается по индексу. */
    private void tickPost(ServerLevel sl, BlockPos b, int r, int idx) {
        // Side 0 is +x, 1 is -x, 2 is +z and 3 is -z, at distance r. Only indices divisible by 3
        // reach here: idx 0 gives side 0, idx 3 side 1, idx 6 side 3, idx 9 side 0 and idx 12 side
        // 2.
        int side = (idx / 2) % 4;
        int px = b.m_123341_() + (side == 0 ? r : side == 1 ? -r : 0);
        int pz = b.m_123343_() + (side == 2 ? r : side == 3 ? -r : 0);
        // Stops within 2 blocks (4.0 squared) and resends the move every 20 ticks while farther
        // away.
        moveOrStand(sl, px, pz, 4.0, 20);
    }

    /** Внутренний пост — ближе к маяку. */
    private void tickInnerPost(ServerLevel sl, BlockPos b, int r, int idx) {
        int inner = Math.max(3, r / 2);
        double a = idx * 2.399963 % 6.283185307179586;   // golden angle, чтоб посты не слипались
        // With r = 10 the inner distance is 5, and idx 2 gives the angle 4.799926 rad; cos ≈ 0.087
        // and sin ≈ -0.996 round to an offset of (0, -5).
        int px = b.m_123341_() + (int) Math.round(Math.cos(a) * inner);
        int pz = b.m_123343_() + (int) Math.round(Math.sin(a) * inner);
        moveOrStand(sl, px, pz, 4.0, 20);
    }

    /** Периметр: восемь точек по квадрату со стороной 2r, по очереди. */
    private void tickPerimeter(ServerLevel sl, BlockPos b, int r, int idx) {
        // Each guard starts at waypoint idx % 8; wpIndex persists across runs because stop does
        // not reset it.
        if (wpIndex < 0) wpIndex = idx % 8;
        // Corners and side midpoints of the square, listed so that consecutive entries are
        // neighbours around it.
        int[][] pts = { {r,0}, {r,r}, {0,r}, {-r,r}, {-r,0}, {-r,-r}, {0,-r}, {r,-r} };
        int wx = b.m_123341_() + pts[wpIndex][0];
        int wz = b.m_123343_() + pts[wpIndex][1];
        double dx = wx + 0.5 - mob.m_20185_(), dz = wz + 0.5 - mob.m_20189_();
        // Within 3 blocks horizontally the waypoint counts as reached; zeroing repath makes the
        // next tick request the new waypoint at once.
        if (dx * dx + dz * dz < 9.0) {
            wpIndex = (wpIndex + 1) % 8;
            repath = 0;
            return;   // повернёмся к следующей точке со следующего тика
        }
        moveOrStand(sl, wx, wz, 9.0, 30);
    }

    // ── досуг гражданина ──────────────────────────────────────────────────────
    private void tickWander(ServerLevel sl, BlockPos b, int r) {
        // The wander half-width stays 4 blocks inside r and is at least 3: r = 10 gives 6.
        int w = Math.max(3, r - 4);
        if (wanderTarget != null) {
            double dx = wanderTarget.m_123341_() + 0.5 - mob.m_20185_();
            double dz = wanderTarget.m_123343_() + 0.5 - mob.m_20189_();
            // Arrival means within about 2.45 blocks (6.0 squared), measured horizontally.
            if (dx * dx + dz * dz < 6.0) {
                wanderTarget = null;
                wanderCd = 100 + mob.m_217043_().m_188503_(200);   // ~5–15 с безделья
                return;
            }
            // Resends the walk every 30 ticks at speed 0.9.
            if (--repath <= 0) {
                repath = 30;
                mob.locomotion.request(new MoveIntent(
                        new Vec3(wanderTarget.m_123341_() + 0.5, wanderTarget.m_123342_(), wanderTarget.m_123343_() + 0.5),
                        Urgency.PATROL, 0.9).withSteering(false));
            }
            return;
        }
        // wanderCd starts at 0, so the first call picks a target at once; after each arrival the
        // mob idles for 100 to 299 ticks.
        if (--wanderCd > 0) return;
        // nextInt(2w+1) - w spans -w..w: with w = 6, offsets run from -6 to 6 around the beacon.
        int x = b.m_123341_() + mob.m_217043_().m_188503_(2 * w + 1) - w;
        int z = b.m_123343_() + mob.m_217043_().m_188503_(2 * w + 1) - w;
        // Snaps the target to the surface height of that column.
        wanderTarget = surface(sl, x, z);
        repath = 0;
    }

    // ── ночной сон на койке ───────────────────────────────────────────────────
    private void tickSleep(ServerLevel sl, BlockPos b, int r, int idx) {
        // валидируем текущую кровать
        if (bed != null && !(sl.m_8055_(bed).m_60734_() instanceof BedBlock)) bed = null;
        // Scans only while bedless and at most once per 6000 ticks, so after a failed scan the mob
        // wanders until the next one.
        if (bed == null && --bedRescanCd <= 0) {
            bedRescanCd = BED_RESCAN;
            java.util.List<BlockPos> beds = scanBeds(sl, b, Math.min(r, 20));
            // Taking the index modulo the count spreads squad members over beds: three beds and
            // idx 4 give bed 1; with more members than beds, some share a bed.
            if (!beds.isEmpty()) bed = beds.get(idx % beds.size());   // своя у каждого, если коек хватит
        }
        if (bed == null) { tickWander(sl, b, r); return; }   // коек нет — просто бродим
        double d2 = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        // Farther than 2 blocks, the mob walks toward the bed and resends every 25 ticks.
        if (d2 > 4.0) {
            if (--repath <= 0) {
                repath = 25;
                mob.locomotion.request(new MoveIntent(new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5),
                        Urgency.PATROL, 1.0).withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        // Rechecks the block before lying down, since the bed may have been broken.
        if (!mob.m_5803_() && (sl.m_8055_(bed).m_60734_() instanceof BedBlock))
            mob.m_5802_(bed);   // ложимся
    }

    /**
     * Reads every block in a square of half-width r around the beacon, from 6 below to 8 above it:
     * r = 20 means 41·41·15 = 25215 states. Only head parts are kept, so each two-block bed
     * appears once, ordered by x, then z, then y.
     */
    private List<BlockPos> scanBeds(ServerLevel sl, BlockPos b, int r) {
        List<BlockPos> beds = new ArrayList<>();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = b.m_123341_() - r; x <= b.m_123341_() + r; x++)
            for (int z = b.m_123343_() - r; z <= b.m_123343_() + r; z++)
                for (int y = b.m_123342_() - 6; y <= b.m_123342_() + 8; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = sl.m_8055_(mp);
                    if (st.m_60734_() instanceof BedBlock
                            && st.m_61143_(BedBlock.f_49440_) == BedPart.HEAD)
                        beds.add(mp.m_7949_());
                }
        return beds;   // дорогой перебор — вызывается раз в BED_RESCAN тиков
    }

    /**
     * Targets the surface at (x, z). Beyond stopDist2 (a squared 3D distance) it requests a walk
     * every repathTicks ticks; otherwise it holds in place.
     */
    private void moveOrStand(ServerLevel sl, int x, int z, double stopDist2, int repathTicks) {
        BlockPos p = surface(sl, x, z);
        double d2 = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (d2 > stopDist2) {
            if (--repath <= 0) {
                repath = repathTicks;
                mob.locomotion.request(new MoveIntent(new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                        Urgency.PATROL, WALK).withSteering(false));
            }
        } else {
            mob.locomotion.hold();
        }
    }

    /**
     * Uses the motion-blocking heightmap that ignores leaves, passing the mob's block Y as the
     * fallback height.
     */
    private BlockPos surface(ServerLevel sl, int x, int z) {
        int y = com.alvidor.util.LoadedChunks.surfaceOr(
                sl, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z, mob.m_146904_());
        return new BlockPos(x, y, z);
    }

    /**
     * Needs both an owner and a squad id; otherwise it returns null, which makes the start check
     * fail.
     */
    private Squad squad(ServerLevel sl) {
        return mob.getOwnerUUID()
                .flatMap(o -> mob.getSquadId().map(id -> PlayerSquadData.get(sl).findSquad(o, id)))
                .orElse(null);
    }

    /**
     * The owner's beacon from territory data, or null when there is no owner.
     */
    private BlockPos beacon(ServerLevel sl) {
        return mob.getOwnerUUID().map(o -> TerritoryData.get(sl).beaconOf(o)).orElse(null);
    }
}
