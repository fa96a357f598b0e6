/*
 * Draws checkboxes with VanillaSkin.checkbox instead of vanilla's renderWidget, feeding it the
 * result of m_93840_() and the shadowed f_93823_ field.
 */
package com.alvidor.mixin.ui;

import com.alvidor.client.ui.VanillaSkin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Kenshi-paint every checkbox. */
@OnlyIn(Dist.CLIENT)
@Mixin(Checkbox.class)
public abstract class VanillaCheckboxMixin {
  /**
   * Shadowed final field of Checkbox, passed unchanged as the last argument to the painter.
   */
  @Shadow @Final private boolean f_93823_;

  @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
  private void alvidor$paintCheckbox(GuiGraphics g, int mx, int my, float pt, CallbackInfo ci) {
    Checkbox self = (Checkbox) (Object) this;
    // Both values are read on every render, so the painter always gets their current state.
    VanillaSkin.checkbox(g, self, self.m_93840_(), f_93823_);
    // The original renderWidget body is skipped entirely.
    ci.cancel();
  }
}
