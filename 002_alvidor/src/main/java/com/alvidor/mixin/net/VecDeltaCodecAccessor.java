package com.alvidor.mixin.net;

import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link VecDeltaCodec}'s private delta base to the tracker. */
@Mixin(VecDeltaCodec.class)
public interface VecDeltaCodecAccessor {
    /**
     * Mixin generates the body. The string must match the private field name in VecDeltaCodec.
     */
    @Accessor("base") Vec3 alvidor$base();
}
