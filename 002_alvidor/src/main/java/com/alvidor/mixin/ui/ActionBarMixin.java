package com.alvidor.mixin.ui;

import com.alvidor.client.ui.Notify;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In Kenshi the action bar is just another line in the message log. */
@Mixin(Gui.class)
public abstract class ActionBarMixin {

  /** Every overlay (action-bar) message goes to the notification log instead of the action bar. */
  @Inject(method = "setOverlayMessage", at = @At("HEAD"), cancellable = true)
  private void alvidor$actionLine(Component text, boolean animate, CallbackInfo ci) {
    Notify.action(text, false);
    ci.cancel();
  }
}
