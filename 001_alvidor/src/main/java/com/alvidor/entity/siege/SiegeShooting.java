/*
 * Fires one arrow from a siege mob at a structure, limited by a per-mob cooldown kept in the mob's
 * siege state. shootStructures picks a target through two search helpers: the nearest visible
 * non-city catapult when engines is set, otherwise the nearest ballista turret block owned by
 * another faction. Each helper returns null when nothing qualifies, and the shot is then skipped.
 * After the RangedGate check, an arrow that cannot be picked up is spawned, with sound and a
 * swing.
 */
package com.alvidor.entity.siege;

import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.block.turret.BallistaTurretBlockEntity;
import com.alvidor.combat.RangedGate;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.util.LoadedChunks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/*
 * Обстрел структур стрелками на общем кулдауне: не-городские катапульты в зоне и
 * башни с баллистами чужой фракции.
 */
public final class SiegeShooting {

    private SiegeShooting() {}

    private static final int COOLDOWN = 50; // тиков, 2.5 с

    /** Выстрел стрелой по структуре. При {@code engines=true} целью сначала служит ближайшая
     *  видимая не-городская катапульта; иначе — ближайшая вражеская башня с баллистой
     *  (радиус поиска не больше 24). @return true если выстрел сделан. */
    public static boolean shootStructures(ServerLevel level, KenshiMobBase m, double range,
                                          boolean engines) {
        long now = level.m_46467_();
        // The timestamp is written before any target is searched, so a call that finds nothing
        // still waits out the cooldown; with a last shot at tick 1000, calls before 1050 return
        // false.
        if (now - m.siege().structShotAt() < COOLDOWN) return false;
        m.siege().structShotAt(now);
        Vec3 eye = m.m_146892_();
        Vec3 aim = null;
        CatapultEntity engine = engines ? nearestEngine(level, m, range) : null;
        if (engine != null) {
            // Aims at the catapult's mid-height rather than its feet.
            aim = engine.m_20182_().m_82520_(0, engine.m_20206_() * 0.5, 0);
        } else {
            BlockPos turret = nearestEnemyTurret(level, m, range);
            if (turret != null) aim = Vec3.m_82512_(turret);
        }
        if (aim == null) return false;
        if (!RangedGate.canShoot(m)) return false;
        Vec3 d = aim.m_82546_(eye);
        // Only the horizontal distance is used, to lift the aim and offset arrow drop.
        double gd = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        Arrow arrow = new Arrow(level, m);
        arrow.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        // For a target 20 blocks away horizontally, the aim rises by 1.6 blocks; 2.6 is the launch
        // speed and 3.0 the spread.
        arrow.m_6686_(d.f_82479_, d.f_82480_ + gd * 0.08, d.f_82481_, 2.6F, 3.0F);
        arrow.m_36781_(3.0);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        level.m_7967_(arrow);
        level.m_5594_(null, m.m_20183_(), SoundEvents.f_11847_,
            m.m_5720_(), 1.0f, 1.0f);
        m.m_6674_(InteractionHand.MAIN_HAND);
        return true;
    }

    /** Ближайшая башня с баллистой не нашей фракции (перебор с шагом 2 блока). */
    private static BlockPos nearestEnemyTurret(ServerLevel level, KenshiMobBase m, double range) {
        // The scan box is capped at 24 even when range is larger, though bd still uses the full
        // range squared.
        int r = (int) Math.min(range, 24.0);
        BlockPos at = m.m_20183_();
        BlockPos best = null;
        double bd = range * range;
        // With a step of 2, only even offsets are probed, so a turret at an odd offset from the
        // mob is missed.
        for (int dx = -r; dx <= r; dx += 2)
            for (int dz = -r; dz <= r; dz += 2)
                for (int dy = -6; dy <= 10; dy += 2) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    if (!LoadedChunks.block(level, p)) continue;
                    if (!(level.m_8055_(p).m_60734_()
                            instanceof BallistaTurretBlock)) continue;
                    if (!(level.m_7702_(p) instanceof
                            BallistaTurretBlockEntity be)) continue;
                    if (be.ownerFaction() == m.getFactionId()) continue; // своя — пропускаем
                    // Squared distance, compared against range squared.
                    double d = at.m_123331_(p);
                    if (d < bd) { bd = d; best = p; }
                }
        return best;
    }

    /** Ближайшая живая не-городская катапульта в зоне, которую боец видит. */
    private static CatapultEntity nearestEngine(ServerLevel level, KenshiMobBase m, double range) {
        CatapultEntity best = null;
        double bd = range * range;
        for (CatapultEntity c : level.m_6443_(CatapultEntity.class,
                new AABB(m.m_20183_()).m_82377_(range, 24, range),
                e -> e.m_6084_() && !DefenseDirector.isCityEngine(e))) {
            double d = m.m_20280_(c);
            // A closer catapult is taken only if the mob's sensing reports a line of sight to it.
            if (d < bd && m.m_21574_().m_148306_(c)) { bd = d; best = c; }
        }
        return best;
    }
}
