package com.alvidor.mixin.gfx;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Тёплые облака: цвет, который возвращает {@link ClientLevel#getCloudColor(float)},
 * умножается на {@code (1.0, 0.9, 0.78)}. Сам ванильный цикл смены дня и ночи
 * не трогается — меняется только итоговый оттенок.
 */
@Mixin(ClientLevel.class)
public class CloudColorMixin {

    /**
     * Per-channel multipliers. Red stays 1.0, so only green and blue are dimmed: white (1, 1, 1)
     * becomes (1.0, 0.9, 0.78).
     */
    private static final double KEN_R = 1.0, KEN_G = 0.9, KEN_B = 0.78;

    /**
     * Injected at RETURN, so vanilla's day, night and weather colour is fully computed before the
     * tint scales it.
     */
    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void alvidor$tintClouds(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Vec3 c = cir.getReturnValue();
        cir.setReturnValue(new Vec3(c.f_82479_ * KEN_R,
                                    c.f_82480_ * KEN_G,
                                    c.f_82481_ * KEN_B));
    }
}
