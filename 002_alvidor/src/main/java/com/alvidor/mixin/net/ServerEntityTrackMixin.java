/*
 * Lets the net tracker read a ServerEntity's delta-codec base and three shadowed int fields
 * through NetTracker.Tracked. It also stores one extra motion vector per ServerEntity, which only
 * the Tracked getter and setter touch. Both pairing hooks drop the tracker's per-player record for
 * the entity before vanilla's pairing code runs.
 */
package com.alvidor.mixin.net;

import com.alvidor.network.track.NetTracker;

import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracker bookkeeping on {@code ServerEntity}: expose the fields the
 * tracker needs (delta base + last-sent rotations) as {@link
 * NetTracker.Tracked}, and make the tracker forget its per-player state
 * for this entity on (un)pairing.
 */
@Mixin(ServerEntity.class)
public abstract class ServerEntityTrackMixin implements NetTracker.Tracked {

    @Shadow @Final private Entity f_8510_;
    @Shadow @Final private VecDeltaCodec f_214995_;
    @Shadow private int f_8517_;
    @Shadow private int f_8518_;
    @Shadow private int f_8519_;

    /**
     * The base is read through VecDeltaCodecAccessor because the codec keeps it private. The cast
     * works only while that accessor mixin is applied to VecDeltaCodec.
     */
    @Override public Vec3 alvidor$base()      { return ((VecDeltaCodecAccessor) f_214995_).alvidor$base(); }
    @Override public int alvidor$yRotp()      { return f_8517_; }
    @Override public int alvidor$xRotp()      { return f_8518_; }
    @Override public int alvidor$yHeadRotp()  { return f_8519_; }

    // last motion recorded for this entity (Tracked).
    @Unique
    private Vec3 alvidor$lastMotion =
            Vec3.f_82478_;

    @Override public Vec3 alvidor$lastMotion() {
        return alvidor$lastMotion;
    }

    /**
     * Plain store with no copy or null check, so later reads return exactly what the tracker
     * passed in.
     */
    @Override public void alvidor$setLastMotion(Vec3 v) {
        alvidor$lastMotion = v;
    }

    /**
     * Runs at HEAD, so the forget happens before vanilla's own pairing work. Both hooks key on the
     * same shadowed f_8510_ entity, so pairing and unpairing clear the same record.
     */
    @Inject(method = "addPairing", at = @At("HEAD"))
    private void alvidor$paired(ServerPlayer player, CallbackInfo ci) {
        NetTracker.forget(player, f_8510_);
    }

    @Inject(method = "removePairing", at = @At("HEAD"))
    private void alvidor$unpaired(ServerPlayer player, CallbackInfo ci) {
        NetTracker.forget(player, f_8510_);
    }
}
