/*
 * Remembers whether the local player's m_6144_() was true at the moment a container screen opened.
 * While a container screen stays open, it forces the movement input's f_108573_ flag to true on
 * every movement update. onOpen sets the latch, and onInput applies it and clears it.
 */
package com.alvidor.client.lock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SneakHold {
   /**
    * Latch shared by both handlers. Only container-screen openings set it, and it is cleared only
    * in onInput once the client's f_91080_ no longer holds a container screen.
    */
   private static boolean hold;

   private SneakHold() {
   }

   @SubscribeEvent
   public static void onOpen(ScreenEvent.Opening event) {
      LocalPlayer p = Minecraft.m_91087_().f_91074_;
      if (event.getNewScreen() instanceof AbstractContainerScreen) {
         // A null player latches false. Opening a non-container screen leaves the latch untouched,
         // and the next input update clears it.
         hold = p != null && p.m_6144_();
      }
   }

   @SubscribeEvent
   public static void onInput(MovementInputUpdateEvent event) {
      if (!hold) {
         return;
      } 
      // A null f_91080_ also fails instanceof, so closing the screen entirely releases the latch
      // too.
      if (!(Minecraft.m_91087_().f_91080_ instanceof AbstractContainerScreen)) {
         hold = false;
         return;
      } 
      // This overwrites whatever this update produced, so the flag stays true for as long as the
      // latch holds.
      event.getInput().f_108573_ = true;
   }
}
