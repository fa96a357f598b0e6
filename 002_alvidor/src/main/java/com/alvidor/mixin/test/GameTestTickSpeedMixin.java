package com.alvidor.mixin.test;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Makes the game test server run at {@code KENSHI_TICK_SPEED}× game speed for fast feedback.
 *
 * <p>This mixin intercepts the {@code 50L} tick step constant in {@code
 * MinecraftServer.runServer()} and divides it by {@code KENSHI_TICK_SPEED} (default 20 if unset)
 * when the running server is a {@link net.minecraft.gametest.framework.GameTestServer}. Normal play
 * is unaffected.
 */
@Mixin(MinecraftServer.class)
public abstract class GameTestTickSpeedMixin {

  /** Multiplier bound at field-init: KENSHI_TICK_SPEED env var (1..100), or 20 if unset/invalid. */
  private static final long KENSHI_TEST_SPEED = speed();

  private static long speed() {
    try {
      String v = System.getenv("KENSHI_TICK_SPEED");
      return v == null || v.isBlank() ? 20L : Math.max(1L, Math.min(100L, Long.parseLong(v.trim())));
    } catch (NumberFormatException e) {
      return 20L;
    }
  }

  @ModifyConstant(method = "runServer", constant = @Constant(longValue = 50L))
  private long alvidor$testTickStep(long step) {
    if (!((Object) this instanceof GameTestServer)) return step;
    return Math.max(1L, step / KENSHI_TEST_SPEED);
  }
}
