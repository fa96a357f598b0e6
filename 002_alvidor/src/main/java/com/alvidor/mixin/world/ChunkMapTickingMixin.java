/*
 * Forwards every full-status change of a chunk in ChunkMap to TickingChunks, together with the
 * ChunkMap's level and the chunk's position. The HEAD hook never cancels, so vanilla handling
 * proceeds after TickingChunks has been told.
 */
package com.alvidor.mixin.world;

import com.alvidor.world.TickingChunks;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Передаёт каждую смену полного статуса чанка ({@code onFullChunkStatusChange}) в
 * {@link TickingChunks}; перехват стоит в начале метода.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapTickingMixin {

    /**
     * Level passed with every status report, so TickingChunks can keep levels apart.
     */
    @Shadow @Final ServerLevel f_140133_;

    @Inject(method = "onFullChunkStatusChange", at = @At("HEAD"))
    private void alvidor$tickingStatus(ChunkPos pos, FullChunkStatus status, CallbackInfo ci) {
        // Called for every status value, including changes that lower a chunk's status.
        TickingChunks.onStatus(this.f_140133_, pos, status);
    }
}
