package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * City garrison AI for a squad member with {@link Squad.Category#CITY}, anchored on the squad
 * owner's territory beacon. Guards hold posts, patrol the perimeter or stand an inner ring;
 * other members wander inside the area by day and, unless they are on WORK duty, sleep in a
 * nearby bed at night. Members also slowly gain skill XP according to their city role.
 */
public final class CityGarrisonGoal extends Goal {

    private static final double WALK = 1.0;
    /** Ticks between skill-XP grants. */
    private static final int TRAIN_TICKS = 600;
    /**
     * XP per grant. Guards get it in two skills, so 0.6 every 600 ticks in total.
     */
    private static final float TRAIN_XP = 0.3F;
    /** Ticks between bed searches while no bed is known. */
    private static final int BED_RESCAN = 6000;
    private final KenshiMobBase mob;
    private int repath = 0;
    /**
     * -1 means unset. It is not reset when the goal stops, so a perimeter guard resumes at its
     * last waypoint.
     */
    private int wpIndex = -1;

    /** Non-guards mill around the surface between walks. */
    private int wanderCd = 0;
    private net.minecraft.core.BlockPos wanderTarget = null;
    private int trainCd = TRAIN_TICKS;
    /** Bed used at night. */
    private net.minecraft.core.BlockPos bed = null;
    /**
     * Zero makes the first night tick scan for beds at once.
     */
    private int bedRescanCd = 0;

    public CityGarrisonGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (mob.isDown() || mob.isCrawling()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false; // already fighting
        // A value of 0 or more means a warn or arrest target is set; those take precedence over
        // garrison duty.
        if (mob.warnTargetId >= 0 || mob.arrestTargetId >= 0) return false;
        if (mob.marching || com.alvidor.entity.siege.SiegeDirector.isCommitted(sl, mob.m_20148_())) return false;
        Squad squad = squad(sl);
        return squad != null && squad.getCategory() == Squad.Category.CITY
                && beacon(sl) != null;
    }

    @Override
    public boolean m_8045_() {
        // Reusing the start check means any fight, warn, arrest, march or siege ends the goal, and
        // stopping wakes the mob.
        return m_8036_();
    }

    @Override
    public void m_8041_() {
        if (mob.m_5803_()) mob.m_5796_(); // wake up when the goal ends
        mob.locomotion.hold();
        mob.m_6858_(false);
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        Squad squad = squad(sl);
        net.minecraft.core.BlockPos b = beacon(sl);
        if (squad == null || b == null) return;
        // Garrison duty is not combat.
        mob.m_6858_(false);
        java.util.UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return;
        int controlR = com.alvidor.territory.Territories.beaconRadius(sl, owner);
        // Example: radius 20 gives 18. Any radius of 6 or less gives the floor of 4.
        int r = Math.max(4, controlR - 2); // stay just inside the beacon radius
        // A mob missing from the member list gets -1, which is clamped to 0 and so behaves as a
        // post guard.
        int idx = Math.max(0, squad.getMembers().indexOf(mob.m_20148_()));
        // Slow skill XP according to the city role.
        if (--trainCd <= 0) {
            trainCd = TRAIN_TICKS;
            // Roles other than these three get no XP.
            switch (squad.getCityRole()) {
                case DAILY -> mob.addSkillXp(com.alvidor.skills.KenshiSkill.TOUGHNESS,
                        TRAIN_XP);
                case GUARD -> {
                    mob.addSkillXp(com.alvidor.skills.KenshiSkill.MELEE_ATTACK, TRAIN_XP);
                    mob.addSkillXp(com.alvidor.skills.KenshiSkill.MELEE_DEFENCE, TRAIN_XP);
                }
                case WORK -> mob.addSkillXp(com.alvidor.skills.KenshiSkill.STRENGTH,
                        TRAIN_XP);
            }
        }
        if (squad.getCityRole() == Squad.CityRole.GUARD) {
            if (mob.m_5803_()) mob.m_5796_(); // guards stay awake
            // Split guards by squad index: fixed posts, perimeter patrol, inner ring.
            switch (idx % 3) {
                case 0 -> tickPost(sl, b, r, idx);
                case 1 -> tickPerimeter(sl, b, r, idx);
                default -> tickInnerPost(sl, b, r, idx);
            }
        } else {
            // Night is 13000–23500 inclusive of the 24000-tick day. WORK members and guards never
            // sleep.
            long day = sl.m_46468_() % 24000L;
            // Night: everyone except WORK goes to bed.
            if (day >= 13000L && day <= 23500L && squad.getCityRole() != Squad.CityRole.WORK) {
                tickSleep(sl, b, r, idx);
            } else {
                if (mob.m_5803_()) mob.m_5796_(); // awake by day
                tickWander(sl, b, r);
            }
        }
    }

    /** Static post on one side of the anchor — spread by index so the squad does not stack. */
    private void tickPost(ServerLevel sl, net.minecraft.core.BlockPos b, int r, int idx) {
        // Post guards have index 0, 3, 6, 9, 12, which map to sides 0, 1, 3, 0, 2. Two guards can
        // share a side.
        int side = (idx / 2) % 4; // one of the four sides
        int px = b.m_123341_() + (side == 0 ? r : side == 1 ? -r : 0);
        int pz = b.m_123343_() + (side == 2 ? r : side == 3 ? -r : 0);
        // Stands within 2 blocks (4 squared) and repaths every 20 ticks.
        moveOrStand(sl, px, pz, 4.0, 20);
    }

    /** Inner ring posts at half the radius, spread by index. */
    private void tickInnerPost(ServerLevel sl, net.minecraft.core.BlockPos b, int r, int idx) {
        int inner = Math.max(3, r / 2);
        // 2.399963 rad is about 137.5 degrees. Example: r = 18 gives a ring radius of 9.
        double ang = idx * 2.399963 % (2 * Math.PI); // golden angle: posts spiral apart
        int px = b.m_123341_() + (int) Math.round(Math.cos(ang) * inner);
        int pz = b.m_123343_() + (int) Math.round(Math.sin(ang) * inner);
        moveOrStand(sl, px, pz, 4.0, 20);
    }

    /** Patrol the eight corner and edge points of the square around the anchor. */
    private void tickPerimeter(ServerLevel sl, net.minecraft.core.BlockPos b, int r, int idx) {
        if (wpIndex < 0) wpIndex = idx % 8; // staggered start: patrols fan out, not march as a column
        int[][] wps = {
            {r, 0}, {r, r}, {0, r}, {-r, r}, {-r, 0}, {-r, -r}, {0, -r}, {r, -r}
        };
        int wx = b.m_123341_() + wps[wpIndex][0];
        int wz = b.m_123343_() + wps[wpIndex][1];
        double dx = wx + 0.5 - mob.m_20185_(), dz = wz + 0.5 - mob.m_20189_();
        // Horizontal check within 3 blocks. Resetting repath makes the next waypoint's move
        // request go out at once.
        if (dx * dx + dz * dz < 9.0) { // reached the waypoint — head for the next
            wpIndex = (wpIndex + 1) % 8;
            repath = 0;
            return;
        }
        moveOrStand(sl, wx, wz, 9.0, 30);
    }

    /**
     * Pick a surface point inside the area, walk there, idle a while, pick again.
     */
    private void tickWander(ServerLevel sl, net.minecraft.core.BlockPos b, int r) {
        // Example: r = 18 gives w = 14, so targets fall 14 blocks either side of the anchor.
        int w = Math.max(3, r - 4); // stay well inside the radius
        if (wanderTarget != null) {
            double dx = wanderTarget.m_123341_() + 0.5 - mob.m_20185_();
            double dz = wanderTarget.m_123343_() + 0.5 - mob.m_20189_();
            // Within about 2.45 blocks horizontally. The idle time is 100–299 ticks.
            if (dx * dx + dz * dz < 6.0) { // got there: idle a while, then go again
                wanderTarget = null;
                wanderCd = 100 + mob.m_217043_().m_188503_(200);
            } else if (--repath <= 0) { // ambient strolling, not urgent
                repath = 30;
                mob.locomotion.request(
                        new MoveIntent(
                                        new Vec3(wanderTarget.m_123341_() + 0.5, wanderTarget.m_123342_(), wanderTarget.m_123343_() + 0.5),
                                        Urgency.PATROL,
                                        0.9)
                                .withSteering(false));
            }
            return;
        }
        // wanderCd starts at 0, so the first call picks a target at once.
        if (--wanderCd > 0) return;
        int x = b.m_123341_() + mob.m_217043_().m_188503_(w * 2 + 1) - w;
        int z = b.m_123343_() + mob.m_217043_().m_188503_(w * 2 + 1) - w;
        wanderTarget = surface(sl, x, z);
        repath = 0;
    }

    /**
     * Find a bed near the anchor and sleep in it. Without a bed the member
     * wanders instead ({@link #tickWander}).
     */
    private void tickSleep(ServerLevel sl, net.minecraft.core.BlockPos b, int r, int idx) {
        // The bed is gone — forget it until rescanned.
        if (bed != null && !(sl.m_8055_(bed).m_60734_() instanceof net.minecraft.world.level.block.BedBlock)) bed = null;
        if (bed == null && --bedRescanCd <= 0) {
            bedRescanCd = BED_RESCAN;
            // The radius is capped at 20, so at most 41 x 41 x 15 = 25215 block reads, once per
            // 6000 ticks while no bed is known. Members whose indices match modulo the bed count
            // share a bed.
            var beds = scanBeds(sl, b, Math.min(r, 20));
            if (!beds.isEmpty()) bed = beds.get(idx % beds.size()); // spread across the beds
        }
        if (bed == null) {
            tickWander(sl, b, r);
            return;
        }
        double d2 = mob.m_20275_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5);
        // 4 squared is 2 blocks from the bed's centre.
        if (d2 > 4.0) {
            if (--repath <= 0) {
                repath = 25;
                mob.locomotion.request(new MoveIntent(new Vec3(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5), Urgency.PATROL, 1.0)
                        .withSteering(false));
            }
            return;
        }
        mob.locomotion.hold();
        // The block is checked again because the bed may have been removed since the check at the
        // top.
        if (!mob.m_5803_() && sl.m_8055_(bed).m_60734_() instanceof net.minecraft.world.level.block.BedBlock) mob.m_5802_(bed);
    }

    /** Find bed heads around the anchor. */
    private java.util.List<net.minecraft.core.BlockPos> scanBeds(
            ServerLevel sl, net.minecraft.core.BlockPos b, int r) {
        var out = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        var mp = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int x = b.m_123341_() - r; x <= b.m_123341_() + r; x++)
            for (int z = b.m_123343_() - r; z <= b.m_123343_() + r; z++)
                // From 6 blocks below to 8 blocks above the anchor.
                for (int y = b.m_123342_() - 6; y <= b.m_123342_() + 8; y++) {
                    mp.m_122178_(x, y, z);
                    var st = sl.m_8055_(mp);
                    if (st.m_60734_() instanceof net.minecraft.world.level.block.BedBlock
                            && st.m_61143_(net.minecraft.world.level.block.BedBlock.f_49440_)
                                    == net.minecraft.world.level.block.state.properties.BedPart.HEAD) {
                        // mp is overwritten on every iteration, so the stored value must not be mp
                        // itself.
                        out.add(mp.m_7949_());
                    }
                }
        return out;
    }

    private void moveOrStand(ServerLevel sl, int x, int z, double stopDist2, int repathTicks) {
        net.minecraft.core.BlockPos p = surface(sl, x, z);
        double d2 = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (d2 > stopDist2) {
            if (--repath <= 0) {
                repath = repathTicks;
                mob.locomotion.request(new com.alvidor.entity.ai.locomotion.MoveIntent(
                        new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5),
                        com.alvidor.entity.ai.locomotion.Urgency.PATROL,
                        1.0).withSteering(false));
            }
        } else {
            mob.locomotion.hold();
        }
    }

    /** Top surface position (ignoring leaves) at the given column. */
    private static net.minecraft.core.BlockPos surface(ServerLevel sl, int x, int z) {
        net.minecraft.core.BlockPos top = new net.minecraft.core.BlockPos(x, sl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        return top;
    }

    private Squad squad(ServerLevel sl) {
        return mob.getOwnerUUID()
                .flatMap(o -> mob.getSquadId().map(s -> PlayerSquadData.get(sl).findSquad(o, s)))
                .orElse(null);
    }

    private net.minecraft.core.BlockPos beacon(ServerLevel sl) {
        // Null when the mob has no owner or the owner has no beacon.
        return mob.getOwnerUUID().map(o -> com.alvidor.territory.TerritoryData.get(sl).beaconOf(o)).orElse(null);
    }
}
