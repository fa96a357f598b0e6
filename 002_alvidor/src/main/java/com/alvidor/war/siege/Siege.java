/*
 * Decides, for each beat of a siege campaign, whether its fighters exist as real entities, wait
 * for terrain to load, or advance only on paper. stage calls mode, which checks observation
 * through live, renews chunk leases through keep and tests the ground through ready. WAIT adds to
 * stageWaited so that since leaves it out, and LIVE runs liveStep. liveStep reconciles the
 * campaign's bodies map with the roster, stands up undeployed fighters, copies body state back and
 * then calls Watch. fold and foldOne undo deploy: they discard the entities and clear each
 * fighter's deployed flag.
 */
package com.alvidor.war.siege;

import com.alvidor.alife.Bodies;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Campaign;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Targets;
import com.alvidor.war.WarDoctrine;
import com.alvidor.war.WarLog;
import com.alvidor.world.ChunkLeases;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 围攻的现场部分：有人观看时把卷宗上的兵立成真实的实体，无人观看时只在账面上推进。
 *
 * <p>{@link #stage} 每个节拍调用一次，按 {@link #mode} 分流：
 * LIVE 按真实战场推进（{@link #liveStep}）；WAIT 等待场地加载；PAPER 收回躯壳，交给账面。
 */
public final class Siege {
    /** 判定观测与发放场景租约时，在目标半径外再加的方块余量。 */
    static final int SCENE_EXTRA = 64;
    /** 续租间隔（gt）。 */
    static final long KEEP_EVERY = 100L;
    /** 各据点租约半径外加的区块余量。 */
    static final int EDGE = 2;

    /** 城心租约在目标半径外额外计入的方块数。 */
    static final int TERRITORY_MARGIN = 24;

    /**
     * 场地迟迟未加载时最多等待的 gt 数（一分钟）；超时后有名城走账面，否则按可见的部分打下去。
     */
    public static final long READY_WAIT = 1200L;

    /** 无玩家带兵且未强制攻城时，存活人数低于此数就按掠夺打。 */
    public static final int SIEGE_MIN = 8;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Siege() {}

    /** 玩家是这场战役的主人，或者是它的目标。 */
    public static boolean playerInvolved(Campaign c) {
        return c.owner != null || c.target.player() != null;
    }

    /** 还有人在看吗？—— 这张卡片该不该驻留这只 tick。 */
    public static boolean live(ServerLevel level, Campaign c) {
        // Player involvement keeps the card live whether or not anyone is near the target.
        return playerInvolved(c)
                || ChunkLeases.observed(level, c.target.x(), c.target.z(), c.target.radius() + SCENE_EXTRA, 0);
    }

    /**
     * 每隔 {@link #KEEP_EVERY} gt 给各据点续租：有玩家参与时无条件租下，否则只在有人观看目标时租下场景。
     */
    public static void keep(ServerLevel level, Campaign c) {
        long now = level.m_46467_();
        // Throttles renewal: with keptAt at 1000, a call at 1050 returns early and a call at 1100
        // renews.
        if (now - c.keptAt < KEEP_EVERY) return;
        c.keptAt = now;
        boolean stake = playerInvolved(c);
        for (int[] s : spots(level, c)) {
            // The shift turns block coordinates into chunk coordinates and floors negatives, so
            // block -1 falls in chunk -1.
            ChunkPos at = new ChunkPos(s[0] >> 4, s[1] >> 4);
            int r = s[2] + EDGE;
            if (stake) {
                // Stake leases ignore observation, and continue skips the scene lease for that
                // spot.
                ChunkLeases.leaseUnobserved(level, ChunkLeases.Kind.SIEGE_STAKE, at, r);
                continue;
            }
            ChunkLeases.lease(level, ChunkLeases.Kind.SIEGE_SCENE, at, r, c.target.x(), c.target.z(),
                    c.target.radius() + SCENE_EXTRA);
        }
    }

    /**
     * 需要租约的三个据点：城心（含领地余量）、营地锚点、入城墙点；每项为 {x, z, 区块半径}。
     */
    static List<int[]> spots(ServerLevel level, Campaign c) {
        List<int[]> spots = new ArrayList<>(3);
        // Ceiling division gives the chunk radius: a radius of 40 gives (40+24+15)/16 = 4. The
        // result is never less than 1.
        spots.add(new int[]{c.target.x(), c.target.z(), Math.max(1, (c.target.radius() + TERRITORY_MARGIN + 15) / 16)});
        BlockPos a = anchor(level, c);
        spots.add(new int[]{a.m_123341_(), a.m_123343_(), EDGE});
        CityAnalysis.Entry e = Staff.of(level, c).entry();
        spots.add(new int[]{e.wallX(), e.wallZ(), 1});
        return spots;
    }

    /** 该列已加载、所在区块可以承载活动的实体时，才算能落脚。 */
    public static boolean standable(ServerLevel level, int x, int z) {
        if (!LoadedChunks.column(level, x, z)) return false;
        BlockPos p = new BlockPos(x, level.m_141937_() + 1, z);
        return level.m_143340_(p) && level.m_143319_(ChunkPos.m_45589_(x >> 4, z >> 4));
    }

    /**
     * 卡片能安全地成为真实战场吗？锚点与入城墙点都要能落脚；有玩家参与时，
     * 目标半径内按区块采样的每一格也都要能落脚。
     */
    static boolean ready(ServerLevel level, Campaign c) {
        BlockPos a = anchor(level, c);
        if (!standable(level, a.m_123341_(), a.m_123343_())) return false;
        CityAnalysis.Entry e = Staff.of(level, c).entry();
        if (!standable(level, e.wallX(), e.wallZ())) return false;
        if (!playerInvolved(c)) return true;
        int r = c.target.radius();
        // Samples the square around the target every 16 blocks and clamps the last sample to the
        // edge. With x=100 and r=20, samples fall at 80, 96, 112 and 128, and 128 is clamped to
        // 120.
        for (int x = c.target.x() - r; x <= c.target.x() + r + 15; x += 16) {
            for (int z = c.target.z() - r; z <= c.target.z() + r + 15; z += 16) {
                int px = Math.min(x, c.target.x() + r);
                int pz = Math.min(z, c.target.z() + r);
                double dx = px - c.target.x();
                double dz = pz - c.target.z();
                // Skips corner samples that lie outside a circle of radius r+16.
                if (dx * dx + dz * dz > (double) (r + 16) * (r + 16)) continue;
                if (!standable(level, px, pz)) return false;
            }
        }
        return true;
    }

    /** 这个节拍卡片所处的状态。 */
    public enum Mode { LIVE, WAIT, PAPER }

    /**
     * 无人观看时收回躯壳、转入账面；场地未就绪时先等待，超时后有名城走账面，否则按可见的部分打。
     */
    public static Mode mode(ServerLevel level, Campaign c, long now) {
        // When nobody watches, any standing bodies are folded. Resetting unreadySince makes a
        // later wait start its timer afresh.
        if (!live(level, c)) {
            if (c.roster().stream().anyMatch(Fighter::deployed)) {
                Garrison.release(level, c);
                fold(level, c);
                WarLog.note(c, "зритель ушёл - тела свёрнуты, дальше на бумаге");
            }
            c.unreadySince = -1;
            return Mode.PAPER;
        }
        // Leases are renewed before the readiness check so the chunks being waited on stay
        // requested.
        keep(level, c);
        if (ready(level, c)) {
            // Divides by 20 ticks per second to log the wait in seconds.
            if (c.unreadySince >= 0) WarLog.note(c, "место прогружено за " + ((now - c.unreadySince) / 20) + " с");
            c.unreadySince = -1;
            return Mode.LIVE;
        }
        // -1 means no wait is in progress, so the first unready beat records its start.
        if (c.unreadySince < 0) {
            c.unreadySince = now;
            WarLog.note(c, "ждём прогрузки места у цели");
        }
        if (now - c.unreadySince < READY_WAIT) return Mode.WAIT;
        // Falls back to paper only for a target with a non-empty key whose name resolves to a
        // city.
        boolean paper = !c.target.key().isEmpty() && Targets.city(level, c.target.name()) != null;
        // Logs only during the first 20 ticks of each 1200-tick window: a wait of 1205 logs and a
        // wait of 1300 does not.
        if ((now - c.unreadySince) % READY_WAIT < 20) {
            WarLog.note(c, "место не прогрузилось за " + (READY_WAIT / 20) + " с - "
                    + (paper ? "решаем на бумаге" : "идём с тем, что видно"));
        }
        // An unnamed target goes live with what is loaded, and deploy skips spots that cannot be
        // stood on.
        if (!paper) return Mode.LIVE;
        if (c.roster().stream().anyMatch(Fighter::deployed)) {
            Garrison.release(level, c);
            fold(level, c);
        }
        return Mode.PAPER;
    }

    /**
     * 没有攻城器械时按掠夺打；无玩家带兵且未强制攻城时，兵力不足 {@link #SIEGE_MIN} 或派系教条为掠夺，也按掠夺打。
     */
    public static boolean raidStyle(Campaign c, CityAnalysis a) {
        // Without siege machines the fight is a raid, even with an owner or forceSiege.
        if (CampBuilder.machines(c.cargo).isEmpty()) return true;
        if (c.owner == null && !c.forceSiege) {
            // For example, 7 survivors is below 8, so the fight is a raid.
            if (c.alive() < SIEGE_MIN) return true;
            return WarDoctrine.of(FactionId.fromString(c.faction)).style() == WarDoctrine.Style.RAID;
        }
        return false;
    }

    /** 把尚未部署的战士立到营地掩体位或锚点周围的环上，返回本次立起的人数。 */
    public static int deploy(ServerLevel level, Campaign c) {
        BlockPos anchor = anchor(level, c);
        int i = 0;
        int stood = 0;
        for (Fighter f : c.roster()) {
            if (f.deployed()) continue;
            // i advances only for undeployed fighters, including those whose spot is skipped
            // below, so a skipped fighter leaves its slot unused this beat.
            BlockPos at = c.camp != null && i < c.camp.cover.size() ? c.camp.cover.get(i) : ring(anchor, i);
            i++;
            if (!standable(level, at.m_123341_(), at.m_123343_())) continue;
            int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_(), at.m_123342_());
            // Adding 0.5 centres the body on the block.
            KenshiMobBase m = Fold.unfold(level, f, at.m_123341_() + 0.5, y, at.m_123343_() + 0.5, 0);
            // A failed unfold leaves the fighter undeployed, so a later beat tries again.
            if (m == null) continue;
            m.setColumnBody();
            m.siege().clash(c.id);
            m.siege().side(0);
            // The body is registered in the map before the fighter is marked deployed, so lost and
            // refresh find it.
            c.bodies.put(f.id, m);
            Fold.markDeployed(f, true);
            stood++;
        }
        return stood;
    }

    /** 让在场且未倒下的战士守在各自的营地位置。 */
    public static void holdAtCamp(ServerLevel level, Campaign c, long now) {
        BlockPos anchor = anchor(level, c);
        int i = 0;
        for (Fighter f : c.roster()) {
            // Here i counts every fighter, so each slot follows roster position.
            BlockPos at = c.camp != null && i < c.camp.cover.size() ? c.camp.cover.get(i) : ring(anchor, i);
            i++;
            KenshiMobBase m = f.deployed() ? c.bodies.get(f.id) : null;
            if (m == null || m.m_213877_() || m.isDown()) continue;
            // 有目标且离自己的位置不到 16 格的，不拉回。
            if (m.m_5448_() != null && m.m_20275_(at.m_123341_() + 0.5, m.m_20186_(), at.m_123343_() + 0.5) < 16.0 * 16.0) continue;
            // Any other live body is sent back to its slot, and its target is cleared so it stops
            // chasing.
            Battery.hold(m, at, now);
            if (m.m_5448_() != null) m.m_6710_(null);
        }
    }

    /** 有营地取营地中心，否则取入城点。 */
    public static BlockPos anchor(ServerLevel level, Campaign c) {
        if (c.camp != null) return c.camp.center();
        CityAnalysis.Entry e = Staff.of(level, c).entry();
        // Takes x and z from the entry point and y from the target.
        return new BlockPos(e.x(), c.target.y(), e.z());
    }

    /** 锚点周围螺旋上的第 i 个位置。 */
    private static BlockPos ring(BlockPos at, int i) {
        // Spiral positions: i=0 gives radius 3 at angle 0, which is (+3, 0). i=1 gives radius 4.2
        // at about 2.4 radians, which rounds to (-3, +3).
        double a = i * 2.399963; // 黄金角
        double r = 3 + Math.sqrt(i) * 1.2;
        return new BlockPos(at.m_123341_() + (int) Math.round(Math.cos(a) * r), at.m_123342_(),
                at.m_123343_() + (int) Math.round(Math.sin(a) * r));
    }

    /**
     * 围攻的入口——每个节拍调一次，返回这个节拍的模式。
     */
    public static Mode stage(ServerLevel level, Campaign c, long now, long dt) {
        Mode m = mode(level, c, now);
        // PAPER beats change neither counter, so only waiting is excluded from since.
        if (m == Mode.WAIT) c.stageWaited += dt;
        else if (m == Mode.LIVE) liveStep(level, c, now);
        return m;
    }

    /**
     * 本阶段已进行的时长，不计等待场地加载的时间。
     */
    public static long since(Campaign c, long now) {
        // For example, with stageSince 1000, 300 waited and now 2000, the stage has run for 700.
        return now - c.stageSince() - c.stageWaited;
    }

    /**
     * 把卡片当真实战场推进一个节拍：续租、重新规划盲营地、清点失踪的躯壳、部署、同步状态、看守。
     */
    public static void liveStep(ServerLevel level, Campaign c, long now) {
        c.wasLive = true;
        keep(level, c);
        replanIfBlind(level, c);
        lost(level, c);
        // Checked before deploy, so the camp is finished only on the beat when the first bodies
        // appear.
        boolean bodies = c.roster().stream().anyMatch(Fighter::deployed);
        int stood = deploy(level, c);
        // 第一批战士立起时把营地建完。
        if (!bodies && stood > 0 && c.camp != null) CampBuilder.finish(level, c, c.camp);
        // Runs after deploy so newly stood bodies are snapshotted at once.
        refresh(c, now);
        Watch.tick(level, c, now);
    }

    /**
     * Reconciles deployed fighters with their entities. A present body stays. A body missing from
     * the map but found by uuid is reattached. A body for which m_21224_ returns true stays
     * marked. Any other fighter loses its map entry and its deployed flag, so deploy can stand it
     * up again.
     */
    private static void lost(ServerLevel level, Campaign c) {
        for (Fighter f : c.roster()) {
            if (!f.deployed()) continue;
            KenshiMobBase m = c.bodies.get(f.id);
            if (m != null && !m.m_213877_()) continue;
            // 表里没有引用时，按 uuid 再找一次在场的。
            if (m == null && level.m_8791_(f.id) instanceof KenshiMobBase found && !found.m_213877_()) {
                c.bodies.put(f.id, found);
                continue;
            }
            if (m != null && m.m_21224_()) continue;
            c.bodies.remove(f.id);
            Fold.markDeployed(f, false);
        }
    }

    /**
     * 盲规划的营地在所在列加载后，按实际地表重新规划。
     */
    static void replanIfBlind(ServerLevel level, Campaign c) {
        Camp camp = c.camp;
        // Replans only a blind camp with nothing built yet (done is 0) whose column has loaded.
        if (camp == null || !camp.blind || camp.done > 0 || !LoadedChunks.column(level, camp.x, camp.z)) return;
        int y = LoadedChunks.surfaceOr(level, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, camp.x, camp.z, camp.y);
        // The new plan replaces c.camp entirely and is sized by current survivors and the machine
        // limit.
        c.camp = CampBuilder.plan(level, new CampSite.Site(camp.x, y, camp.z, camp.entry, true), c.cargo, c.alive(), CampBuilder.maxMachines(c));
    }

    /** 把在场活着的战士的身体状态写回卷宗。 */
    public static void refresh(Campaign c, long now) {
        for (Fighter f : c.roster()) {
            if (!f.deployed()) continue;
            KenshiMobBase m = c.bodies.get(f.id);
            // Snapshots only living, unremoved bodies, so a fighter keeps its last recorded state
            // otherwise.
            if (m != null && m.m_6084_() && !m.m_213877_()) f.body(Bodies.snapshot(m));
        }
    }

    /** 撤场：躯壳全部收回册页。 */
    public static void fold(ServerLevel level, Campaign c) {
        for (Fighter f : c.roster()) foldOne(level, c, f);
        // Clearing after the loop also drops map entries whose fighters were not marked deployed.
        c.bodies.clear();
    }

    /** 单兵收回。 */
    public static void foldOne(ServerLevel level, Campaign c, Fighter f) {
        if (!f.deployed()) return;
        // If the map lacks the body, the level is searched by uuid before giving up.
        KenshiMobBase m = c.bodies.remove(f.id); // 表里没有时按 uuid 找回躯壳再回收。
        if (m == null && level.m_8791_(f.id) instanceof KenshiMobBase found) m = found;
        if (m != null && !m.m_213877_()) {
            Staff.release(m);
            m.siege().clash(null);
            if (m.m_6084_()) f.body(Bodies.snapshot(m));
            // columnRemoval is set before the entity is discarded.
            m.columnRemoval = true;
            m.m_146870_();
        }
        // The flag is cleared even when no body was found, so the fighter can be deployed again.
        Fold.markDeployed(f, false);
    }

}
