/*
 * Keeps a mob whose brain role is TRADER at its guard post and keeps its shop door unlocked and
 * open. tick does this work only while the mob has a nonzero post, is not disturbed, has no living
 * target and is not down, crawling, m_20159_ or in a med bed. disturb sets traderDisturbedUntil,
 * and tick reads it, so one disturb pauses both the snapping and the door handling for
 * DISTURBED_TICKS.
 */
package com.alvidor.entity.npc.trader;

import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class TraderAnchor {
    private TraderAnchor() {}

    private static final int SNAP_INTERVAL = 100;
    /**
     * Kept squared so it can be compared straight with m_20275_; a drift of more than 0.35 blocks
     * (0.1225 squared) triggers a snap.
     */
    private static final double SNAP_DIST_SQ = 0.35 * 0.35;
    private static final int DISTURBED_TICKS = 1200;
    private static final int DOOR_CHECK_INTERVAL = 40;

    /** Временно выводит торговца из трейдерского режима. */
    public static void disturb(KenshiMobBase m) {
        if (m.brain().role() != BehaviorRole.TRADER) return;
        // With f_19797_ at 500, tick does nothing until 1700; calls on non-traders leave the field
        // untouched.
        m.traderDisturbedUntil = m.f_19797_ + DISTURBED_TICKS;
    }

    /** Держит торговца на посту и дверь магазина открытой. */
    public static void tick(KenshiMobBase m) {
        BlockPos p;
        if (m.brain().role() != BehaviorRole.TRADER) return;
        if (!(m.m_9236_() instanceof ServerLevel sl)) return;
        long post = m.brain().guardPost();
        // A post of 0 is read as "no post assigned", so the mob is left free.
        if (post == 0) return;
        if (m.f_19797_ < m.traderDisturbedUntil) return;
        if (m.m_5448_() != null && m.m_5448_().m_6084_()) return;        // держит цель
        // не прерываем медицину/посадку
        if (m.isDown() || m.isCrawling() || m.m_20159_() || m.medRestBed != null) return;

        // Checked only when f_19797_ is a multiple of 100, so between checks the mob may drift
        // freely.
        if (m.f_19797_ % SNAP_INTERVAL == 0) {
            p = BlockPos.m_122022_(post);
            // Targets the centre of the post block in x and z, but its bottom in y.
            double cx = p.m_123341_() + 0.5, cy = p.m_123342_(), cz = p.m_123343_() + 0.5;
            if (m.m_20275_(cx, cy, cz) > SNAP_DIST_SQ) {                 // сдвинут с поста
                m.m_6021_(cx, cy, cz);
                m.m_20256_(Vec3.f_82478_);
            }
        }
        tickDoor(m, sl);
    }

    /** Магазинная дверь — всегда разлочена + открыта. */
    private static void tickDoor(KenshiMobBase m, ServerLevel sl) {
        if (m.f_19797_ % DOOR_CHECK_INTERVAL != 0) return;
        if (m.traderDoor == null) return;
        // Acts only when the block at traderDoor is a SlidingDoor; it unlocks first and then asks
        // for the open state.
        if (sl.m_8055_(m.traderDoor).m_60734_() instanceof SlidingDoor sd) {
            sd.npcSetLocked(sl, m.traderDoor, false);
            sd.mobToggle(sl, m.traderDoor, true);
        }
    }
}
