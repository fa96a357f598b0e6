package com.alvidor.mixin.ui;

import com.alvidor.client.gui.UiFx;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces vanilla's widget-down sound with the Kenshi UI click. {@code AbstractWidget.playDownSound}
 * is the shared hook for widgets, so one replacement here covers them all.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(AbstractWidget.class)
public abstract class VanillaClickSoundMixin {

  @Inject(method = "playDownSound", at = @At("HEAD"), cancellable = true)
  private void alvidor$kenshiClick(SoundManager sounds, CallbackInfo ci) {
    UiFx.click();
    ci.cancel();
  }
}
