package com.alvidor.entity.ai;

import com.alvidor.block.door.DoorInteractions;
import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Mobs open doors they path through, and close them behind.
 *
 * Sliding doors are always opened; fence gates only where DoorInteractions allows it. Each mob
 * remembers only the last door it opened itself and closes it once it has moved away from it.
 */
public class KenshiDoorOpenGoal extends Goal {

    private final KenshiMobBase mob;

    /** The door this mob last opened, and the countdown (in 4-tick steps) until it tries to close it. */
    private BlockPos opened = null;
    private boolean openedIsGate = false;
    private int closeTimer = 0;

    public KenshiDoorOpenGoal(KenshiMobBase mob) {
        this.mob = mob;
        // No flags — this goal must not interfere with movement.
        this.m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        return !mob.m_9236_().m_5776_(); // server-only
    }

    @Override
    public boolean m_8045_() {
        // The goal never stops by itself once it has started on the server.
        return true;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        // Scan the path only every 4th tick.
        if ((mob.f_19797_ % 4) != 0) return;
        Level level = mob.m_9236_();

        // Close what we opened once the timer ran out and we have moved away from it.
        if (opened != null && --closeTimer <= 0) {
            if (mob.m_20183_().m_123331_(opened) > 6.0D) { // we went past it
                BlockState cur = level.m_8055_(opened);
                // The state is read again, so a block that has changed kind, or a gate someone
                // already closed, is left alone.
                if (!openedIsGate && cur.m_60734_() instanceof SlidingDoor door) {
                    door.mobToggle(level, opened, false, mob);
                } else if (openedIsGate && cur.m_60734_() instanceof FenceGateBlock
                        && cur.m_61143_(FenceGateBlock.f_53341_)) {
                    closeGate(level, opened, cur);
                }
                opened = null;
            }
        }

        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) return;

        // Doors in the portion of the path we are standing near (idx-1 .. idx+1).
        int idx = path.m_77399_();
        // Example: idx 0 checks nodes 0 and 1, and idx 5 checks 4 to 6, clamped to the end of the
        // path.
        int end = Math.min(path.m_77398_(), idx + 2);
        for (int i = Math.max(0, idx - 1); i < end; i++) {
            Node node = path.m_77375_(i);
            BlockPos np = new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_);
            if (np.m_123331_(mob.m_20183_()) > 9.0D) continue;

            BlockState st = level.m_8055_(np);
            // Sliding doors always; fence gates only when permitted.
            if (st.m_60734_() instanceof SlidingDoor door
                    && st.m_61138_(BlockStateProperties.f_61446_)
                    && !st.m_61143_(BlockStateProperties.f_61446_)) {
                door.mobToggle(level, np, true, mob);
                // 15 steps of 4 ticks is 60 ticks. Only one door is remembered, so opening another
                // means the earlier one is never closed by this mob.
                opened = np.m_7949_(); openedIsGate = false; closeTimer = 15;           // ~3s, then we close behind ourselves
            } else if (st.m_60734_() instanceof FenceGateBlock
                    && !st.m_61143_(FenceGateBlock.f_53341_)
                    && DoorInteractions.mobMayOpenGate(level, np, mob)) {
                openGate(level, np, st);
                opened = np.m_7949_(); openedIsGate = true; closeTimer = 15;
            }
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private static void openGate(Level level, BlockPos pos, BlockState st) {
        level.m_7731_(pos, st.m_61124_(FenceGateBlock.f_53341_, true), 3);
        level.m_5594_(null, pos, SoundEvents.f_11873_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private static void closeGate(Level level, BlockPos pos, BlockState st) {
        level.m_7731_(pos, st.m_61124_(FenceGateBlock.f_53341_, false), 3);
        level.m_5594_(null, pos, SoundEvents.f_11872_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}
