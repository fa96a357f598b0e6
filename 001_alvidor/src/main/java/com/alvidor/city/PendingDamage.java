package com.alvidor.city;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One damaged block not yet repaired: its position, original state and the tick it was recorded.
 */
public class PendingDamage {
    /**
     * Only repairDispatched can change after construction; it starts false.
     */
    public final BlockPos pos;
    public final BlockState original;
    public final long tickAdded;
    /** Set once a repair has been dispatched for this damage, so it is not dispatched twice. */
    public boolean repairDispatched = false;

    public PendingDamage(BlockPos pos, BlockState original, long tickAdded) {
        this.pos = pos;
        this.original = original;
        this.tickAdded = tickAdded;
    }
}
