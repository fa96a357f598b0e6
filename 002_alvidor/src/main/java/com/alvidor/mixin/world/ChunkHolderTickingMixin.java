/*
 * Reports each scheduled full-chunk promotion of a ChunkHolder to TickingChunks, passing the
 * owning level, the holder's position field f_140009_ and the target FullChunkStatus. The hook
 * runs at HEAD, so TickingChunks is told before the promotion work is scheduled, and the original
 * method is never cancelled.
 */
package com.alvidor.mixin.world;

import com.alvidor.world.TickingChunks;
import com.mojang.datafixers.util.Either;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Сообщает {@link TickingChunks} о запланированном повышении статуса чанка
 * ({@code scheduleFullChunkPromotion}) вместе с его уровнем и позицией.
 */
@Mixin(ChunkHolder.class)
public abstract class ChunkHolderTickingMixin {

    /**
     * Position passed to TickingChunks for each promotion reported by this holder.
     */
    @Shadow @Final ChunkPos f_140009_;

    /**
     * The future and executor arguments are needed only to match the target signature; just the
     * map and status are used.
     */
    @Inject(method = "scheduleFullChunkPromotion", at = @At("HEAD"))
    private void alvidor$promotion(ChunkMap map,
            CompletableFuture<Either<LevelChunk, ChunkHolder.ChunkLoadingFailure>> future,
            Executor executor, FullChunkStatus status, CallbackInfo ci) {
        // The cast works because ChunkMapAccessor is mixed into ChunkMap, which exposes its level
        // field.
        TickingChunks.onPromotionScheduled(((ChunkMapAccessor) map).alvidor$level(), this.f_140009_, status);
    }
}
