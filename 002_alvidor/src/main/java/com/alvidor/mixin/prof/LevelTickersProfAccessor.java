package com.alvidor.mixin.prof;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a level's ticking block entities for the prof meter.
 */
@Mixin(Level.class)
public interface LevelTickersProfAccessor {
    /**
     * The accessor hands back the level's own ticker list, so the prof meter must treat it as
     * read-only.
     */
    @Accessor("blockEntityTickers") List<TickingBlockEntity> alvidor$blockEntityTickers();
}
