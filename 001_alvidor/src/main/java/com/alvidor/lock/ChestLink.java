package com.alvidor.lock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Both halves of a double chest share one lock entry. The LEFT half is
 * mapped onto its connected half; single chests and other blocks keep
 * their own position as the key.
 */
public final class ChestLink {

    private ChestLink() { }

    public static BlockPos canonical(BlockGetter level, BlockPos pos) {
        // A null position comes back unchanged as null.
        if (level == null || pos == null) return pos;
        BlockState st = level.m_8055_(pos);
        if (!(st.m_60734_() instanceof ChestBlock)) return pos;
        if (!st.m_61138_(ChestBlock.f_51479_)) return pos;
        ChestType type = st.m_61143_(ChestBlock.f_51479_);
        // Only LEFT moves, so both halves of a double chest resolve to the same position and share
        // one lock entry.
        if (type != ChestType.LEFT) return pos;
        return pos.m_121945_(ChestBlock.m_51584_(st));
    }
}
