/*
 * Replaces vanilla button drawing. At the head of AbstractButton.renderWidget the widget is handed
 * to VanillaSkin.button, then the original rendering is cancelled, so any button whose render
 * reaches this method shows only the Kenshi paint.
 */
package com.alvidor.mixin.ui;

import com.alvidor.client.ui.VanillaSkin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Kenshi-paint every button from one hook on AbstractButton.renderWidget. */
@OnlyIn(Dist.CLIENT)
@Mixin(AbstractButton.class)
public abstract class VanillaButtonMixin {
  @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
  private void alvidor$paintButton(GuiGraphics g, int mx, int my, float pt, CallbackInfo ci) {
    // The cast through Object is how a mixin refers to its target instance; mouse position and
    // partial tick are not passed on.
    VanillaSkin.button(g, (AbstractWidget) (Object) this);
    // Without the cancel, vanilla's own drawing would run too.
    ci.cancel();
  }
}
