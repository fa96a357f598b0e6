package com.alvidor.entity.ai.locomotion;

import com.alvidor.block.door.DoorInteractions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * WalkNodeEvaluator, который пересматривает только тип FENCE: закрытую
 * калитку, которую мобу разрешено открыть (DoorInteractions.mobMayOpenGate),
 * отдаёт как закрытую деревянную дверь.
 *
 * Все остальные типы берутся из ванильного расчёта без изменений.
 */
public final class KenshiNodeEvaluator extends WalkNodeEvaluator {

    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        // Starts from the vanilla type. Only a FENCE result is reconsidered, so every other type
        // passes through unchanged.
        BlockPathTypes t = super.m_7209_(level, x, y, z, mob);

        if (t != BlockPathTypes.FENCE) {
            return t;
        }

        BlockState state = level.m_8055_(new BlockPos(x, y, z));

        // Только закрытая калитка: если мобу можно её открыть, она считается
        // дверью, иначе остаётся забором. Обычный забор не трогаем.
        if (state.m_60734_() instanceof FenceGateBlock
                && !((Boolean) state.m_61143_(FenceGateBlock.f_53341_))) {
            // Permission is checked in the mob's own level at the same position. If it is refused,
            // the gate stays FENCE and the path must go round it.
            return DoorInteractions.mobMayOpenGate(mob.m_9236_(), new BlockPos(x, y, z), mob)
                    ? BlockPathTypes.DOOR_WOOD_CLOSED : BlockPathTypes.FENCE;
        }

        return t;
    }
}
