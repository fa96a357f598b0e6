package com.alvidor.mixin.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Kenshi dialogue box: on the chat screen the chat background is redrawn as a bordered panel; on the
 * HUD no chat background is drawn and the chat is kept low.
 */
@Mixin(ChatComponent.class)
public abstract class ChatSkinMixin {

  /** True until the first panel fill of a render has been drawn; that fill also gets the bottom
   *  border line. */
  @Unique private boolean alvidor$first;

  @Inject(method = "render", at = @At("HEAD"))
  private void alvidor$begin(GuiGraphics g, int tick, int mx, int my, CallbackInfo ci) {
    alvidor$first = true;
  }

  /** Keeps vanilla's chat scale (multiplier 1.0). */
  @Inject(method = "getScale", at = @At("RETURN"), cancellable = true)
  private void alvidor$scale(CallbackInfoReturnable<Double> cir) {
    cir.setReturnValue(cir.getReturnValue() * 1.0);
  }

  /** Outside the chat screen the chat height is capped at 36 pixels, a low dialogue band. */
  @Inject(method = "getHeight()I", at = @At("RETURN"), cancellable = true)
  private void alvidor$height(CallbackInfoReturnable<Integer> cir) {
    if (!(Minecraft.m_91087_().f_91080_ instanceof ChatScreen)) {
      // HUD only — the open chat screen keeps full height so the player can read and scroll back.
      cir.setReturnValue(Math.min(cir.getReturnValue(), 36));
    }
  }

  /** Detects the chat background fills by shape (left edge at x=-4). On the chat screen they are
   *  replaced by a dark panel with a thin border; elsewhere, or when fully transparent, they are not
   *  drawn. All other fills pass through unchanged. */
  @Redirect(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V"))
  private void alvidor$fill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
    if (x1 == -4 && x2 > 0) {
      int a = color >>> 24;
      // Draw our own Kenshi panel ONLY on the chat screen. The HUD (no screen) shows no box.
      if (a > 0 && Minecraft.m_91087_().f_91080_ instanceof ChatScreen) {
        int bg = (Math.min(0xC8, a * 2) << 24) | 0x100C06;
        int fr = (Math.min(0xFF, a * 3) << 24) | 0x4A3820;
        g.m_280509_(x1, y1, x2, y2, bg);                               // our recessed panel
        g.m_280509_(x1 - 1, y1 - 1, x2 + 1, y1, fr);                   // hairline top
        g.m_280509_(x1 - 1, y1, x1, y2, fr);                            // hairline left
        g.m_280509_(x2, y1, x2 + 1, y2, fr);                            // hairline right
        if (alvidor$first) {
          g.m_280509_(x1 - 1, y2, x2 + 1, y2 + 1, fr);                  // hairline bottom
          alvidor$first = false;
        }
      }
      // not the chat screen (incl. the HUD) → draw NO chat chrome at all
      return;
    }
    g.m_280509_(x1, y1, x2, y2, color);
  }
}
