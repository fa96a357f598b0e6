package com.alvidor.mixin.horse;

import com.alvidor.mount.NpcRiding;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Живую лошадь, которой управляет НПЦ (не игрок), на сервере ведёт
 * {@link NpcRiding}; ванильный ввод в {@code travel} при этом обнуляется.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHorseTravelMixin {

    /**
     * HEAD with argsOnly replaces the travel input before vanilla reads it.
     */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 alvidor$npcRidesHorse(Vec3 input) {
        // Non-horses and the client side pass through unchanged.
        if (!((Object) this instanceof AbstractHorse h) || h.m_9236_().m_5776_()) return input;
        LivingEntity rider = h.m_6688_();
        // No rider, a player rider, or a failed m_6084_ check keeps vanilla input.
        if (rider == null || rider instanceof Player || !h.m_6084_()) return input;

        NpcRiding.drive(h, rider);
        // Zeroed after drive, so vanilla travel adds no movement of its own.
        return Vec3.f_82478_;
    }
}
