package com.alvidor.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;

/** Контейнер в точке: двойной сундук собирается в единый {@link Container}, иначе — блок-сущность, если она контейнер. */
public final class Containers {
    private Containers() {}

    /** Как {@link #at}, но только если за блок уже отвечает живой тик — иначе {@code null}. */
    @Nullable
    public static Container loaded(Level level, BlockPos pos) {
        // The loaded check comes first, so at() never touches a block in an unloaded chunk.
        return LoadedChunks.block(level, pos) ? at(level, pos) : null;
    }

    /** Контейнер по точке или {@code null}. */
    @Nullable
    public static Container at(Level level, BlockPos pos) {
        var state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock chest) {
            // For a chest, the combined container is preferred, so a double chest is returned as
            // one container spanning both halves.
            var combined = ChestBlock.m_51511_(chest, state, level, pos, true);
            // A null result falls through to the block-entity check below.
            if (combined != null) return combined;
        }
        // A block entity that is not a Container gives null.
        return level.m_7702_(pos) instanceof Container c ? c : null;
    }
}
