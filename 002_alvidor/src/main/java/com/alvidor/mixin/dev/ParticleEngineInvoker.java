/*
 * Client-only Mixin invoker that exposes ParticleEngine's clearParticles as
 * alvidor$clearParticles. Code casts a ParticleEngine to this interface to call it.
 */
package com.alvidor.mixin.dev;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@OnlyIn(Dist.CLIENT)
@Mixin(ParticleEngine.class)
public interface ParticleEngineInvoker {
    @Invoker("clearParticles")
    void alvidor$clearParticles();
}
