/*
 * Exposes DeathScreen's private causeOfDeath field as alvidor$cause() so other code can read it.
 */
package com.alvidor.mixin.ui;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the death screen's private causeOfDeath. */
@Mixin(DeathScreen.class)
public interface DeathScreenAccessor {
  @Accessor("causeOfDeath")
  Component alvidor$cause();
}
