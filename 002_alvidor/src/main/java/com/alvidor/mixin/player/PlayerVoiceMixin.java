package com.alvidor.mixin.player;

import com.alvidor.sound.KenshiVoice;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces a player's hurt and death sounds with the voice {@link KenshiVoice} picks for them.
 * When it has none, the vanilla sound is left alone.
 */
@Mixin(Player.class)
public abstract class PlayerVoiceMixin {

    /**
     * Runs before vanilla. Setting a return value cancels getHurtSound, so only a non-null voice
     * replaces the sound, and null falls through to vanilla.
     */
    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void alvidor$hurtVoice(DamageSource src, CallbackInfoReturnable<SoundEvent> cir) {
        // The cast through Object is needed because the mixin class is not a Player subtype at
        // compile time.
        SoundEvent voice = KenshiVoice.of((Player) (Object) this, KenshiVoice.Kind.HURT);
        if (voice != null) cir.setReturnValue(voice);
    }

    /**
     * The death sound follows the same rule: null from KenshiVoice keeps the vanilla death sound.
     */
    @Inject(method = "getDeathSound", at = @At("HEAD"), cancellable = true)
    private void alvidor$deathVoice(CallbackInfoReturnable<SoundEvent> cir) {
        SoundEvent voice = KenshiVoice.of((Player) (Object) this, KenshiVoice.Kind.DEATH);
        if (voice != null) cir.setReturnValue(voice);
    }
}
