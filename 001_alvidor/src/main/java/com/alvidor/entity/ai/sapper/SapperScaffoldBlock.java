package com.alvidor.entity.ai.sapper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Temporary scaffolding placed by sappers. Some time after placement the
 * block checks itself and breaks without drops once no living entity is
 * nearby; otherwise it checks again later.
 */
public final class SapperScaffoldBlock extends Block {
    /** First inspection, in game ticks. */
    private static final int FIRST_CHECK = 600;
    /** Next inspection while something is still nearby. */
    private static final int RECHECK = 200;

    public SapperScaffoldBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        if (!level.m_5776_() && !old.m_60713_(this)) {
            // Only when old was not this block, so a state change of an existing scaffold does not
            // start another check. 600 ticks is 30 seconds at 20 ticks per second.
            level.m_186460_(pos, this, FIRST_CHECK);
        }
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A living entity nearby keeps the block for another check.
        var inside = new AABB(pos).m_82377_(2.0, 3.0, 2.0);
        if (!level.m_6443_(LivingEntity.class, inside, LivingEntity::m_6084_).isEmpty()) {
            // RECHECK is 10 seconds. The block stays as long as something living is near.
            level.m_186460_(pos, this, RECHECK);
            return;
        }
        level.m_46961_(pos, false);
    }
}
