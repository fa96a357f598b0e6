/*
 * Moves one mob on patrol. Members of a patrol group walk after the mob ahead of them, while the
 * group's leader either walks its own circuit or walks to the waypoint held in the brain's intent.
 * Each tick a live PeaceOrder column supplies leader and predecessor when both resolve. Otherwise
 * they are recomputed every 10 ticks from nearby patrollers of the same group, ordered by entity
 * id. Followers start and stop on two distance thresholds, and a blocked leader either reports to
 * the agent or reverses its next circuit leg.
 */
package com.alvidor.entity.npc.patrol;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.mob.Intent;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class PatrolGoal extends Goal {

    private static final double WALK_LEAD = 0.8;   // 巡逻步速（勿冲刺）
    private static final double LEADER_RANGE = 80.0;
    /**
     * Compared as squared distances: a follower starts above 16 and stops below 4.
     */
    private static final double SPACING = 2.0;       // 跟随间距：拉开超过 2 倍起追，进入 1 倍内停

    private final KenshiMobBase mob;
    private int repath = 0;
    // 当前巡逻朝向
    private double dirX = 1, dirZ = 0;
    /**
     * NaN marks the centre as unset; m_8056_ fills it only once, so the circuit centre survives
     * goal restarts.
     */
    private double homeX = Double.NaN, homeZ;   // 巡逻圈中心（首次启动时的位置）
    private int circuitCd = 0;

    public PatrolGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    /** 巡逻/游荡角色，或跟随 agent 的行商；倒地、爬行、对话中或有活目标时不跑。 */
    @Override
    public boolean m_8036_() {
        com.alvidor.entity.npc.BehaviorRole r = mob.brain().role();
        if (r == com.alvidor.entity.npc.BehaviorRole.TRADER) {
            if (!mob.brain().followsAgent()) return false;   // 行商只在跟随 agent 时巡逻
        } else if (r != com.alvidor.entity.npc.BehaviorRole.PATROL
                && r != com.alvidor.entity.npc.BehaviorRole.WANDERER) return false;
        if (mob.isDown() || mob.isCrawling() || mob.isInDialog()) return false;
        return mob.m_5448_() == null || !mob.m_5448_().m_6084_();
    }

    /**
     * Continuing re-checks the start conditions, so gaining a live target or being downed ends the
     * goal on the next check.
     */
    @Override public boolean m_8045_() { return this.m_8036_(); }
    @Override public void m_8041_() { }

    // 队形缓存（10 tick 重算一次·免每 tick 全体重扫）
    private KenshiMobBase leader = null;
    private KenshiMobBase predecessor = null;
    private int myRank = 0;
    private boolean followMoving = false;   // 跟随滞回：跟紧停·拉远动
    private int groupCd = 0;

    /**
     * Zeroing groupCd and repath forces a group recompute and a fresh move request on the first
     * tick after start.
     */
    public void m_8056_() { groupCd = 0; repath = 0; if (Double.isNaN(homeX)) { homeX = mob.m_20185_(); homeZ = mob.m_20189_(); } }

    @Override
    public void m_8037_() {
        mob.m_6858_(false); // 巡逻不冲刺
        // 行军队形：接管成功时沿用其领队/前车，否则按巡逻组重算
        com.alvidor.mob.overmind.PeaceOrder col = mob.peace.live(mob.m_9236_().m_46467_());
        // A column takes over only when its leaderId is set and its leader and any predecessor
        // resolve; the 10-tick counter then calls noteSaved instead of recomputing.
        if (col != null && col.leaderId() >= 0 && takeColumn(col)) {
            if (--groupCd <= 0) { groupCd = 10; mob.peace.noteSaved(); }
        } else if (--groupCd <= 0 || leader != mob && (leader == null || !leader.m_6084_())
                || predecessor != null && !predecessor.m_6084_()) {   // 领队/前车倒下→立即重选
            computeGroup(); groupCd = 10;
        }
        if (leader != mob) {
            // The first mob behind the leader has no predecessor and follows the leader directly.
            KenshiMobBase ahead = predecessor != null ? predecessor : leader;
            double dsq = mob.m_20280_(ahead);
            double near = SPACING, far = SPACING * 2.0;
            if (followMoving) { if (dsq < near * near) followMoving = false; } else if (dsq > far * far) followMoving = true;
            if (followMoving) {
                if (--repath <= 0) {
                    // While catching up, the move request is refreshed every 5 ticks.
                    repath = 5;
                    double dist = Math.sqrt(dsq);
                    // Example: 6 blocks behind gives 1 + 4 × 0.12 = 1.48, a speed of about 1.18;
                    // from 7 blocks on, the 1.6 cap holds at 1.28.
                    double mul = Mth.m_14008_(1.0 + (dist - near) * 0.12, 1.0, 1.6);   // 离得越远追得越快
                    mob.locomotion.request(new MoveIntent(ahead.m_20182_(), Urgency.PATROL,
                            WALK_LEAD * mul).withSteering(false));   // 贴车：直接朝前车走·不绕侧向
                }
            } else {
                mob.locomotion.hold();
            }
            return;   // 队成员不走圈
        }

        if (col != null && col.halted()) { mob.locomotion.hold(); return; }   // 队形停下时领队原地等

        Intent intent = mob.brain().intent();
        // When following an agent this goal sets no waypoint; it only walks whatever the intent
        // holds.
        if (!mob.brain().followsAgent()) {
            ownCircuit(intent);   // 不跟随 agent 时自行走巡逻圈
        }
        long wp = intent.waypoint();
        // A waypoint of Long.MIN_VALUE is treated as none.
        if (wp == Long.MIN_VALUE) { mob.locomotion.hold(); return; }
        // 走向当前 waypoint 时被卡住
        if (mob.locomotion.isBlocked() && wp == askedWp) {
            if (mob.brain().followsAgent()) intent.reportBlocked(wp);   // 交给 agent 处理
            else { circuitCd = 0; turnBack = true; }   // 巡逻圈撞墙＝下轮反向
        }
        net.minecraft.core.BlockPos tp = net.minecraft.core.BlockPos.m_122022_(wp);
        // Y is taken from the mob itself, so height differences do not count.
        double d2 = mob.m_20275_(tp.m_123341_() + 0.5, mob.m_20186_(), tp.m_123343_() + 0.5);
        if (d2 > 4.0) {  // 水平距离 2 格外才继续走
            // A changed waypoint is requested at once; an unchanged one is re-requested every 10
            // ticks.
            if (--repath <= 0 || wp != askedWp) {
                repath = 10; askedWp = wp;
                mob.locomotion.request(new MoveIntent(Vec3.m_82539_(tp), Urgency.PATROL, WALK_LEAD));
            }
        } else {
            mob.locomotion.hold();   // 到点站岗·免原地来回抽搐
        }
    }

    /** 按队形单取领队与前车；任一在本机找不到或已死则不接管。
     *  @return true＝队形接管本 tick 的领队/前车。 */
    private boolean takeColumn(com.alvidor.mob.overmind.PeaceOrder col) {
        if (!(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        // The column's leader may be this mob itself, matched by entity id.
        KenshiMobBase lead = col.leaderId() == mob.m_19879_() ? mob
                : sl.m_6815_(col.leaderId()) instanceof KenshiMobBase k && k.m_6084_() ? k : null;
        if (lead == null) return false;   // 领队不在本机
        // A negative predId means no predecessor, which leaves predecessor null and still lets the
        // column take over.
        KenshiMobBase ahead = col.predId() >= 0 && sl.m_6815_(col.predId()) instanceof KenshiMobBase k2
                && k2.m_6084_() ? k2 : null;
        if (col.predId() >= 0 && ahead == null) return false;   // 前车不在或已死
        leader = lead; predecessor = ahead;
        return true;
    }

    private boolean turnBack = false;   // 圈撞墙转向·一次性标
    private long askedWp = Long.MIN_VALUE;
    private void ownCircuit(Intent intent) {
        if (--circuitCd > 0 || !(mob.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        circuitCd = 20;   // 每 20 tick 推进一次巡逻圈
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf = com.alvidor.alife.WorldSim.tdf();
        if (tdf == null) return;
        com.alvidor.worldgen.faction.WorldFaction home = mob.brain().patrolHome() != null
                ? mob.brain().patrolHome() : com.alvidor.worldgen.faction.WorldFaction.homeOf(mob.getFactionId());
        // The result gives the new heading in slots 0 and 1 and the next target x and z in slots 2
        // and 3.
        double[] hd = turnBack
                ? com.alvidor.alife.PatrolCircuit.reverse(mob.m_20185_(), mob.m_20189_(), dirX, dirZ)
                : com.alvidor.alife.PatrolCircuit.heading(sl, tdf, mob.m_20185_(), mob.m_20189_(),
                        dirX, dirZ, home, mob.getFactionId(), homeX, homeZ);
        // Cleared after one use, so a single collision reverses only one leg.
        turnBack = false;
        dirX = hd[0]; dirZ = hd[1];
        // 区块已加载才取地表高度，否则沿用自身高度
        int ix = Mth.m_14107_(hd[2]), iz = Mth.m_14107_(hd[3]);
        int y = com.alvidor.util.LoadedChunks.column(sl, ix, iz)
                ? sl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz)
                : mob.m_146904_();
        // The intent's anchor is the circuit centre at y 0; the int cast truncates toward zero, so
        // -3.7 becomes -3.
        intent.set(com.alvidor.mob.Intent.Reason.PATROL, net.minecraft.core.BlockPos.m_121882_((int) homeX, 0, (int) homeZ));
        intent.setWaypoint(net.minecraft.core.BlockPos.m_121882_(ix, y, iz));
    }

    /** 找我前面的同伍 + 本伍领队（二者皆更早生＝列序上更前）。 */
    private void computeGroup() {
        // Defaults to leading alone, which a mob with group id 0 keeps.
        leader = mob; predecessor = null; myRank = 0;
        long myGroup = mob.brain().patrolGroupId();
        if (myGroup == 0L) return;   // 单体／未编队＝就地
        int predId = Integer.MIN_VALUE;
        net.minecraft.world.phys.AABB box = mob.m_20191_().m_82400_(LEADER_RANGE);
        // Only PATROL mobs count here. This mob is included too, but being neither below its own
        // id nor below a smaller leader id, it changes nothing.
        for (KenshiMobBase o : mob.m_9236_().m_6443_(KenshiMobBase.class, box,
                e -> e.m_6084_() && e.brain().patrolGroupId() == myGroup
                        && e.brain().role() == com.alvidor.entity.npc.BehaviorRole.PATROL)) {
            int id = o.m_19879_();
            if (id < mob.m_19879_()) {   // id 更小＝生成更早＝列序前
                myRank++;
                // Example: same-group ids 5, 9 and 12, with this mob 12, give myRank 2,
                // predecessor 9 and leader 5.
                if (id > predId) { predId = id; predecessor = o; }   // 取最近的前车
            }
            // The leader is the lowest id among all matches in range, whether or not it is ahead
            // of this mob's predecessor.
            if (id < leader.m_19879_()) leader = o;       // 领队＝组里最早生
        }
    }
}
