/*
 * Lets a crossbow mob fire at hostile structures. shootStructures applies a cooldown stored in the
 * mob's SiegeComponent. It aims at the nearest visible engine that is not a city engine, or else
 * at the nearest enemy turret, and launches a non-collectable arrow with its aim raised above the
 * target.
 */
package com.alvidor.entity.siege;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

/**
 * 结构射击：弩手远射附近的攻城器械/敌方炮台，高抛弹道。
 */
public final class SiegeShooting {

    private SiegeShooting() {}

    /** 结构射击冷却（tick）。 */
    private static final int COOLDOWN = 50;

    /**
     * 远射附近攻城器械/敌方炮台。
     * @param engines 是否也瞄非本城的攻城器械；炮台恒瞄。
     * @return 本次是否射出一弩。
     */
    public static boolean shootStructures(ServerLevel level, KenshiMobBase mob, double range, boolean engines) {
        long now = level.m_46467_();
        // structShotAt starts at Long.MIN_VALUE / 2, so the first difference is huge but does not
        // overflow, and the first attempt always passes. After that, attempts are at least 50
        // ticks apart.
        if (now - mob.siege().structShotAt() < COOLDOWN) return false;
        // The time is stamped before the target search and the RangedGate check. An attempt that
        // finds no target or is blocked therefore also waits the full cooldown.
        mob.siege().structShotAt(now);
        Vec3 eye = mob.m_146892_();
        Vec3 aim = null;
        SiegeEngineBlockEntity be = engines ? nearestEngine(level, mob, range) : null;
        // An engine is preferred. Turrets are searched only when engines is false or no engine
        // qualifies.
        if (be != null) aim = new Vec3(be.position().f_82479_, be.position().f_82480_ + 1.0D, be.position().f_82481_);
        else {
            BlockPos tbe = nearestEnemyTurret(level, mob, range);
            if (tbe != null) aim = Vec3.m_82512_(tbe);
        }
        if (aim == null) return false;
        if (!com.alvidor.combat.RangedGate.canShoot(mob)) return false;
        Vec3 d = aim.m_82546_(eye);
        double horiz = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // The lift grows with horizontal distance. A target 30 blocks away at eye height gives vy
        // 2.4 instead of 0.
        double vy = d.f_82480_ + horiz * 0.08D;
        AbstractArrow arrow = KenshiCrossbowItem.projectile(mob);
        arrow.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        arrow.m_6686_(d.f_82479_, vy, d.f_82481_, 2.6F, 3.0F);
        arrow.m_36781_(3);
        // Structure shots leave no arrows for anyone to collect.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        level.m_7967_(arrow);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11847_, mob.m_5720_(), 1.0F, 1.0F);
        mob.m_6674_(InteractionHand.MAIN_HAND);
        return true;
    }

    private static SiegeEngineBlockEntity nearestEngine(ServerLevel level, KenshiMobBase mob, double range) {
        SiegeEngineBlockEntity best = null;
        double bd = range * range;
        // The search box extends range blocks horizontally and 24 blocks vertically around the
        // mob's block. Engines counted as city engines are skipped.
        for (SiegeEngineBlockEntity e : SiegeEngines.within(level, new net.minecraft.world.phys.AABB(mob.m_20183_()).m_82377_(range, 24, range))) {
            if (DefenseDirector.isCityEngine(e)) continue;
            double d = e.distanceToSqr(mob);
            // The ray cast runs only for candidates closer than the current best, so engines that
            // are farther away cost no visibility check.
            if (d < bd && SiegeEngines.visibleFrom(level, mob.m_146892_(), e)) { bd = d; best = e; }
        }
        return best;
    }

    /** 半径内（最多 24 格，步长 2）最近的异阵营炮台方块位置。 */
    private static BlockPos nearestEnemyTurret(ServerLevel level, KenshiMobBase mob, double range) {
        // The radius is capped at 24 blocks whatever range is passed. Distance is still compared
        // against range squared.
        int r = (int) Math.min(range, 24.0D);
        BlockPos at = mob.m_20183_(); BlockPos best = null; double bd = range * range;
        // Only even offsets are sampled. Example: with r = 24 there are 25 x-values, 25 z-values
        // and 9 y-values from -6 to 10, so 5625 positions are checked.
        for (int x = -r; x <= r; x += 2) for (int z = -r; z <= r; z += 2) for (int y = -6; y <= 10; y += 2) {
            BlockPos p = at.m_7918_(x, y, z);
            if (!LoadedChunks.block(level, p) || !(level.m_8055_(p).m_60734_() instanceof TurretBlock)) continue;
            // A turret whose owner faction equals the mob's faction is skipped.
            if (!(level.m_7702_(p) instanceof TurretBlockEntity tbe) || tbe.ownerFaction() == mob.getFactionId()) continue;
            // Distance is measured from the mob's block position, and the best candidate must beat
            // the best found so far, starting from range squared.
            double d = at.m_123331_(p);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

}
