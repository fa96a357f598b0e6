package com.alvidor.mixin.net;

import com.alvidor.network.track.NetTracker;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rate-limit the vanilla entity tracker. Every packet the tracked entity
 * broadcasts goes through {@link NetTracker#broadcast} first; when it
 * reports the packet as handled, vanilla's broadcast is skipped.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityBudgetMixin {

    @Shadow @Final ServerEntity f_140471_;
    @Shadow @Final Entity f_140472_;
    /** The connections currently tracking this entity. */
    @Shadow @Final private Set<ServerPlayerConnection> f_140475_;

    /**
     * HEAD, so the decision is made before vanilla sends anything to the tracking connections.
     */
    @Inject(method = "broadcast", at = @At("HEAD"), cancellable = true)
    private void alvidor$budget(Packet<?> packet, CallbackInfo ci) {
        // True means NetTracker handled the packet, and cancelling keeps vanilla from sending it a
        // second time. False leaves vanilla's broadcast unchanged.
        if (NetTracker.broadcast(f_140472_, f_140471_, f_140475_, packet)) {
            ci.cancel();
        }
    }
}
