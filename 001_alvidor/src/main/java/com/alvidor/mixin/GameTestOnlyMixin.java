/*
 * Filters the result of GameTestRegistry.getAllTestFunctions by the system property
 * alvidor.onlyTests after the original returns. An unset or blank property leaves the list
 * untouched.
 */
package com.alvidor.mixin;

import java.util.Collection;
import java.util.Locale;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Restricts {@link GameTestRegistry#getAllTestFunctions()} to tests whose
 * name contains a substring from {@code -Dalvidor.onlyTests=comma,separated}.
 */
@Mixin(GameTestRegistry.class)
public abstract class GameTestOnlyMixin {

    @Inject(method = "getAllTestFunctions", at = @At("RETURN"), cancellable = true)
    private static void alvidor$onlyTests(CallbackInfoReturnable<Collection<TestFunction>> cir) {
        String only = System.getProperty("alvidor.onlyTests", "").trim().toLowerCase(Locale.ROOT);
        if (only.isEmpty()) return;
        // Both sides are lowercased, so matching ignores case. Each comma part is trimmed and
        // blank parts are skipped, and a test stays if its m_128075_() name contains any part. For
        // example ' Limb, ,swing' keeps 'combat.limb_test' and drops 'worldgen.cave'.
        String[] parts = only.split(",");
        cir.setReturnValue(cir.getReturnValue().stream()
                .filter(f -> {
                    String n = f.m_128075_().toLowerCase(Locale.ROOT);
                    for (String p : parts) {
                        if (!p.isBlank() && n.contains(p.trim())) return true;
                    }
                    return false;
                })
                .toList());
    }
}
