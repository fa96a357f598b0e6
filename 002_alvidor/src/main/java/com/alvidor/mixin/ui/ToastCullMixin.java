/*
 * Filters toasts as they are queued. Advancement and recipe toasts are cancelled at the head of
 * addToast, so the original body never runs for them, while any other toast reaches it untouched.
 */
package com.alvidor.mixin.ui;

import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drop the vanilla advancement and recipe toasts; keep the rest. */
@Mixin(ToastComponent.class)
public abstract class ToastCullMixin {
  @Inject(method = "addToast", at = @At("HEAD"), cancellable = true)
  private void alvidor$cull(Toast toast, CallbackInfo ci) {
    // instanceof also matches subclasses of either type; a null toast fails both checks and passes
    // through.
    if (toast instanceof AdvancementToast || toast instanceof RecipeToast) ci.cancel();
  }
}
