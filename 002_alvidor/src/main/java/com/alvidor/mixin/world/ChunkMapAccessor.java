/*
 * Exposes ChunkMap's chunk holders and its server level to other AlviDor mixins through generated
 * methods, with no logic of its own.
 */
package com.alvidor.mixin.world;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Доступ к ChunkMap: список чанков и уровень. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    /**
     * Invokes ChunkMap.getChunks and returns its result unchanged.
     */
    @Invoker("getChunks")
    Iterable<ChunkHolder> alvidor$getChunks();

    /**
     * Reads ChunkMap's level field; ChunkHolderTickingMixin uses it to name the level in promotion
     * reports.
     */
    @Accessor("level")
    ServerLevel alvidor$level();
}
