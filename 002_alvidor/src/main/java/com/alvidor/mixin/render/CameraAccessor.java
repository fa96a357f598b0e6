/*
 * Generates a call into Camera's setPosition so other code can place the camera at exact x, y, z.
 */
package com.alvidor.mixin.render;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the camera's position setter.
 */
@Mixin(Camera.class)
public interface CameraAccessor {
    @Invoker("setPosition")
    void alvidor$setPosition(double x, double y, double z);
}
