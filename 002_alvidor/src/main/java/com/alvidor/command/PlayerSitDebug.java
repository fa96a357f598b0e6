package com.alvidor.command;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.event.TickEvent;

/** DEV ONLY: force-sits the player (SITTING pose) — for judging body proportions at
 *  sitting height. Toggle, or auto-off on movement/crouching/swimming. */
public final class PlayerSitDebug {
  private PlayerSitDebug() {}

  /**
   * Held only in memory. An entry leaves through toggle or when the tick handler sees movement.
   */
  private static final java.util.Set<UUID> SITTING = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /** Toggles {@code id} → true if now sitting. */
  static boolean toggle(UUID id) {
    boolean nowSitting = !SITTING.contains(id);
    if (nowSitting) SITTING.add(id); else SITTING.remove(id);
    return nowSitting;
  }

  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    // Runs after the player's own tick, so the pose set below is the last one written that tick.
    if (event.phase != TickEvent.Phase.END) return;
    // Server players only; client-side tick events are ignored.
    if (!(event.player instanceof ServerPlayer sp)) return;
    if (!SITTING.contains(sp.m_20148_())) return;
    // 0.003 is squared horizontal speed, about 0.055 blocks per tick, so small drift keeps the
    // player seated.
    if (sp.m_20184_().m_165925_() > 0.003 || sp.m_6047_() || sp.m_6069_()) {
      SITTING.remove(sp.m_20148_());                 // moved/crouched/swam → stand up
      return;
    }
    sp.m_20124_(Pose.SITTING);                       // re-assert every tick
  }
}
