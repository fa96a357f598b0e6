/*
 * Draws sliders with VanillaSkin.slider instead of vanilla's renderWidget. The slider is passed as
 * a plain widget along with the shadowed f_93577_ field, and the original rendering is cancelled.
 */
package com.alvidor.mixin.ui;

import com.alvidor.client.ui.VanillaSkin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Kenshi-paint every slider, passing along its current value. */
@OnlyIn(Dist.CLIENT)
@Mixin(AbstractSliderButton.class)
public abstract class VanillaSliderMixin {
  /**
   * Not final, so it is read fresh at each render rather than captured once.
   */
  @Shadow protected double f_93577_;

  @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
  private void alvidor$paintSlider(GuiGraphics g, int mx, int my, float pt, CallbackInfo ci) {
    // Hand the painter the widget as an AbstractWidget plus the raw f_93577_ double, with no
    // scaling or clamping.
    VanillaSkin.slider(g, (AbstractWidget) (Object) this, f_93577_);
    // Skips vanilla's slider drawing so it doesn't show under the skin.
    ci.cancel();
  }
}
