package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.ChestBlock;

/**
 * One stop's beat at a chest: "open the chest, wait a beat, close it", using the
 * {@link ServerLevel#m_7696_} block-event open/close idiom with a controllable dwell.
 */
final class ChestVisit {

    private static final int LOOK_TICKS = 40;

    private boolean open;
    private int waitTicks = -1;

    /** Advances the open-wait beat. First call opens the chest, looks at it, and reports not yet
     *  arrived; once the {@link #LOOK_TICKS} dwell elapses, reports arrived. */
    boolean arrive(ServerLevel level, KenshiMobBase mob, BlockPos pos) {
        // Re-aimed on every call so the mob keeps facing the block centre for the whole dwell.
        mob.m_21563_().m_24946_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        if (!open) {
            open = true;
            waitTicks = LOOK_TICKS;
            // The visit counts as open even when the block is no longer a chest, so the dwell
            // still runs and close() still resets state.
            if (level.m_8055_(pos).m_60734_() instanceof ChestBlock chest) {
                // Block event 1 with 1 opens the chest lid for viewers; close() sends 0.
                level.m_7696_(pos, chest, 1, 1);
                level.m_5594_(null, pos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.5f, 1f);
            }
            return false;
        }
        // Timing: call 1 opens, calls 2 to 41 count 40 down to 0, call 42 reports arrived.
        if (waitTicks > 0) {
            waitTicks--;
            return false;
        }
        return true;
    }

    /** Closes the chest if it's still open — tolerant of the chest having been broken mid-visit. */
    void close(ServerLevel level, BlockPos pos) {
        // State is reset before the block check, so a broken or replaced chest only skips the
        // event and sound.
        boolean wasOpen = open;
        open = false;
        waitTicks = -1;
        if (wasOpen && pos != null && level.m_8055_(pos).m_60734_() instanceof ChestBlock chest) {
            level.m_7696_(pos, chest, 1, 0);
            level.m_5594_(null, pos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5f, 1f);
        }
    }

    boolean isOpen() {
        return open;
    }
}
