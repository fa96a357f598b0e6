package com.alvidor.mixin.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.client.tutorial.TutorialSteps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Kenshi shows no tutorial hints: the tutorial step is set to NONE and the tutorial never starts.
 */
@Mixin(Tutorial.class)
public abstract class TutorialOffMixin {

  @Inject(method = "start", at = @At("HEAD"), cancellable = true)
  private void alvidor$noTutorial(CallbackInfo ci) {
    Minecraft.m_91087_().f_91066_.f_92030_ = TutorialSteps.NONE;
    ci.cancel();
  }
}
