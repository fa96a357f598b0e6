package com.alvidor.mixin.ui;

import com.alvidor.config.KenshiClientConfig;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Replaces the GUI scale passed to {@code setGuiScale}: the configured {@code uiScale} if set,
 * otherwise a scale derived from the window height, clamped between 1 and the largest scale that
 * still leaves a 320×240 GUI area.
 */
@Mixin(Window.class)
public abstract class WindowScaleMixin {

  @Shadow
  public abstract int m_85441_(); // window width

  @Shadow
  public abstract int m_85442_(); // window height

  @ModifyVariable(method = "setGuiScale", at = @At("HEAD"), argsOnly = true)
  private double alvidor$smoothScale(double vanilla) {
    int w = this.m_85441_();
    int h = this.m_85442_();
    double max = Math.max(1.0, Math.min(w / 320.0, h / 240.0));
    double s = KenshiClientConfig.uiScale > 0 ? KenshiClientConfig.uiScale : autoScale(h);
    // Clamped to `max` so neither a configured nor an automatic scale exceeds what the window fits.
    return Math.max(1.0, Math.min(max, s));
  }

  /** The auto (scale&le;0) baseline: height/540 rounded to quarters, floored at 1.5. */
  private static double autoScale(int h) {
    return Math.max(1.5, Math.round((h / 540.0) * 4.0) / 4.0);
  }
}
