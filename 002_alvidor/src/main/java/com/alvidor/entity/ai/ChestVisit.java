package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.work.WorkSite;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.ChestBlock;

/**
 * 상자 앞 짧은 멈춤(뚜껑 열기·소리·대기)을 여러 Goal이 공유한다.
 */
final class ChestVisit {
    /** 상자를 연 뒤 바라보며 기다리는 틱. */
    private static final int LOOK_TICKS = 40;

    private boolean open;
    /**
     * -1 means no wait is in progress.
     */
    private int waitTicks = -1;

    /** 업무 상자가 이 거리(블록)보다 멀면 다가가지 않고 바로 처리한다. */
    static final double REMOTE_FROM = 24;

    /** 상자 앞 멈춤이 끝났으면(또는 멀리 있는 업무 상자면) true. */
    boolean arrive(ServerLevel sl, KenshiMobBase mob, BlockPos pos) {
        if (remote(sl, mob, pos)) return true;
        mob.m_21563_().m_24946_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        if (!open) {
            open = true;
            waitTicks = LOOK_TICKS;
            if (sl.m_8055_(pos).m_60734_() instanceof ChestBlock cb) {
                // For a chest, block event 1 sets the viewer count. A count of 1 opens the lid,
                // and 0 in close shuts it.
                sl.m_7696_(pos, cb, 1, 1);
                sl.m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11749_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.0f);
            }
            // The call that opens the chest returns false. Then 40 more calls wait, so true first
            // comes on the 42nd call.
            return false;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return false;
        }
        return true;
    }

    /** 열어 둔 상자의 뚜껑을 내린다. 열지 않았으면 아무것도 하지 않는다. */
    void close(ServerLevel sl, BlockPos pos) {
        boolean wasOpen = open;
        open = false;
        waitTicks = -1;
        // State is reset even when nothing was opened or pos is null.
        if (!wasOpen || pos == null) return;
        if (sl.m_8055_(pos).m_60734_() instanceof ChestBlock cb) {
            sl.m_7696_(pos, cb, 1, 0);
            sl.m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11747_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.0f);
        }
    }

    boolean isOpen() {
        return open;
    }

    /** REMOTE_FROM 밖에 있는 고용주 소유의 상자인가 — arrive를 거치지 않고 바로 처리해도 되는가. */
    static boolean remote(ServerLevel sl, KenshiMobBase mob, BlockPos pos) {
        // Without a position or a work city, a chest is never treated as remote.
        if (pos == null || mob.brain().workCity().isEmpty()) return false;
        // 24 blocks squared is 576.
        if (mob.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)
                <= REMOTE_FROM * REMOTE_FROM) return false; // 가까우면 직접 다가간다
        java.util.UUID employer = WorkSite.employer(mob);
        return employer != null && WorkSite.cityOf(sl, employer) != null && WorkSite.owns(sl, employer, pos);
    }
}
