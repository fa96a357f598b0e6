package com.alvidor.entity.ai.locomotion;

import com.alvidor.block.door.AbstractSlidingDoorBlockEntity;
import com.alvidor.block.door.DoorInteractions;
import com.alvidor.block.door.SlidingDoor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.war.siege.BreakIn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Opens the sliding doors, hand-openable vanilla doors and fence gates on the
 * path nodes around the mob's current node, and closes the last one it opened
 * again once the mob is clear of it.
 *
 * <p>Locked sliding doors are only worked on by raiders, through {@link BreakIn}.
 */
final class Doorway {

    private final KenshiMobBase mob;

    /**
     * Only the latest opened door is remembered. Opening another replaces it, and the earlier one
     * is never closed here.
     */
    private BlockPos opened = null;        // door we opened, to close again
    private boolean openedIsGate = false;
    private int closeTimer = 0;
    /**
     * Throttle. With pre-decrement and a reset to 4, the body runs once every 4 calls.
     */
    private int cd = 0;

    Doorway(KenshiMobBase mob) {
        this.mob = mob;
    }

    void tick() {
        if (--cd > 0) return;
        cd = 4;

        Level level = mob.m_9236_();

        // When the close timer runs out, close the door we opened once we are clear of it, and
        // forget it then; while we stay near it, it is kept and tried again on the next run.
        if (opened != null && --closeTimer <= 0) {
            // Same scale as the 9.0 (3 blocks) check below, so 6.0 is about 2.45 blocks.
            if (mob.m_20183_().m_123331_(opened) > 6.0) {
                BlockState cur = level.m_8055_(opened);
                // The state is re-read at close time. The door is closed only if the block is
                // still the same kind and still open; otherwise nothing changes.
                if (!openedIsGate && cur.m_60734_() instanceof SlidingDoor door) {
                    door.mobToggle(level, opened, false, mob);
                } else if (!openedIsGate && cur.m_60734_() instanceof DoorBlock doorBlock
                        && doorBlock.m_52815_(cur)) {
                    doorBlock.m_153165_(mob, level, cur, opened, false);
                } else if (openedIsGate && cur.m_60734_() instanceof FenceGateBlock
                        && cur.m_61143_(FenceGateBlock.f_53341_)) {
                    closeGate(level, opened, cur);
                }
                opened = null;
            }
        }

        // Check the nodes from one behind to one ahead of the current one.
        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) return;

        int i = path.m_77399_();
        // Window is i-1 to i+1, clipped to the node range. For example, i = 0 with 5 nodes checks
        // nodes 0 and 1.
        int end = Math.min(path.m_77398_(), i + 2);
        for (int j = Math.max(0, i - 1); j < end; j++) {
            Node node = path.m_77375_(j);
            BlockPos np = new BlockPos(node.f_77271_, node.f_77272_, node.f_77273_);
            // Only doors within 3 blocks.
            if (np.m_123331_(mob.m_20183_()) > 9.0) continue;

            BlockState st = level.m_8055_(np);
            // Sliding doors without the open property are skipped.
            if (st.m_60734_() instanceof SlidingDoor door
                    && st.m_61138_(BlockStateProperties.f_61446_)
                    && !st.m_61143_(BlockStateProperties.f_61446_)) {
                // Closed sliding door. Locked and we are raiding it → break in first.
                BlockPos master = door.masterPos(level, np, st);
                // Without a master position or block entity, the door simply opens.
                if (master != null
                        && level instanceof ServerLevel sl
                        && level.m_7702_(master) instanceof AbstractSlidingDoorBlockEntity be
                        && be.isLocked()
                        && BreakIn.raider(level, np, be.lockKeyId(), mob)) {
                    // Work the lock; stop here until the work lets us through.
                    if (!BreakIn.work(sl, mob, master, be, 4)) {
                        // The lock still holds. Returning also skips the later nodes, and the lock
                        // is tried again on the next throttled run.
                        return;
                    }
                    if (!(level.m_8055_(np).m_60734_() instanceof SlidingDoor)) {
                        return; // the door is gone — nothing left to open
                    }
                }
                door.mobToggle(level, np, true, mob);
                opened = np.m_7949_();
                openedIsGate = false;
                // Every branch sets the same 15-run timer. If several doors open in one window,
                // the last one wins.
                closeTimer = 15;
            } else if (st.m_60734_() instanceof DoorBlock doorBlock
                    && doorBlock.m_278711_().f_278463_()
                    && !doorBlock.m_52815_(st)
                    && DoorInteractions.mobMayOpenGate(level, np, mob)) {
                // Closed hand-openable vanilla door that this mob may open.
                doorBlock.m_153165_(mob, level, st, np, true);
                opened = np.m_7949_();
                openedIsGate = false;
                closeTimer = 15;
            } else if (st.m_60734_() instanceof FenceGateBlock && !st.m_61143_(FenceGateBlock.f_53341_)
                    // Closed fence gate that this mob may open.
                    && DoorInteractions.mobMayOpenGate(level, np, mob)) {
                openGate(level, np, st);
                opened = np.m_7949_();
                openedIsGate = true;
                closeTimer = 15;
            }
        }
    }

    private static void openGate(Level level, BlockPos pos, BlockState st) {
        level.m_7731_(pos, st.m_61124_(FenceGateBlock.f_53341_, true), 3);
        level.m_5594_(null, pos, SoundEvents.f_11873_, SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    private static void closeGate(Level level, BlockPos pos, BlockState st) {
        level.m_7731_(pos, st.m_61124_(FenceGateBlock.f_53341_, false), 3);
        level.m_5594_(null, pos, SoundEvents.f_11872_, SoundSource.BLOCKS, 1.0f, 1.0f);
    }
}
