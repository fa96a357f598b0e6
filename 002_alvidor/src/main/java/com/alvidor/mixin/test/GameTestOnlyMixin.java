package com.alvidor.mixin.test;

import java.util.Collection;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Test infrastructure: if the {@code alvidor.onlyTests} system property (a comma-separated set
 * of substrings) is set, the collected test list is filtered so only tests whose name contains one
 * of them (case-insensitive) are returned.
 */
@Mixin(GameTestRegistry.class)
public abstract class GameTestOnlyMixin {

  @Inject(method = "getAllTestFunctions", at = @At("RETURN"), cancellable = true)
  private static void alvidor$onlyTests(CallbackInfoReturnable<Collection<TestFunction>> cir) {
    String only = System.getProperty("alvidor.onlyTests", "").trim().toLowerCase(Locale.ROOT);
    if (only.isEmpty()) {
      return;
    }
    String[] parts = only.split(",");
    cir.setReturnValue(
        cir.getReturnValue().stream()
            .filter(
                f -> {
                  String n = f.m_128075_().toLowerCase(Locale.ROOT);
                  for (String p : parts) {
                    if (!p.isBlank() && n.contains(p.trim())) return true;
                  }
                  return false;
                })
            .toList());
  }
}
