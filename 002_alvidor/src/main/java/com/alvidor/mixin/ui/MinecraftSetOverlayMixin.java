package com.alvidor.mixin.ui;

import com.alvidor.client.menu.LoadingOverlayInstaller;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Single choke point for the Kenshi skin: every overlay passes through
 * {@link Minecraft#setOverlay}, so dressing here applies regardless of caller.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(Minecraft.class)
public abstract class MinecraftSetOverlayMixin {

  /** Every non-null overlay is passed through the Kenshi loading overlay dresser. */
  @ModifyVariable(method = "setOverlay", at = @At("HEAD"), argsOnly = true)
  private Overlay alvidor$dressOverlay(Overlay overlay) {
    return overlay == null ? null : LoadingOverlayInstaller.dress(overlay);
  }
}
