/*
 * Puts one blood block, coloured through KenshiBlocks.bloodBlockFor, on top of the first block
 * with a non-empty shape found by a short downward scan from the hit point. Nothing is placed if
 * the scan finds no ground, or if the cell above that ground already holds blood or cannot be
 * replaced.
 */
package com.alvidor.combat.blood;

import com.alvidor.block.KenshiBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Кровавая лужа — BloodBlock, поставленный на первую твёрдую поверхность
 * не более чем в 6 блоках под точкой удара.
 */
public final class BloodPoolEntity {

    private BloodPoolEntity() {}

    public static void spawn(ServerLevel level, double x, double y, double z, float size, BloodColor color) {
        double py = y;
        boolean foundGround = false;
        for (int dy = 0; dy <= 6; dy++) {
            // Probes seven cells, dy from 0 to 6. The 0.01 offset makes a hit exactly on a block's
            // top, e.g. y = 64.0, sample block 63 rather than the air at 64.
            BlockPos p = BlockPos.m_274561_(x, py - dy - 0.01, z);
            if (p.m_123342_() < level.m_141937_()) break;
            BlockState st = level.m_8055_(p);
            if (st.m_60734_() instanceof BloodBlock) continue;
            if (st.m_60812_(level, p).m_83281_()) continue;
            py = p.m_123342_() + 1.0;
            foundGround = true;
            break;
        }
        if (!foundGround) return;

        BlockPos pos = BlockPos.m_274561_(x, py, z);
        BlockState current = level.m_8055_(pos);
        if (current.m_60734_() instanceof BloodBlock) return;
        if (!current.m_247087_()) return;

        Block blockType = KenshiBlocks.bloodBlockFor(color).get();
        level.m_7731_(pos, blockType.m_49966_(), 3);
    }
}
