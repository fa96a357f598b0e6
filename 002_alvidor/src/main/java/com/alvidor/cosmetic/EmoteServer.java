package com.alvidor.cosmetic;

import com.alvidor.network.EmoteStatePacket;
import com.alvidor.network.KenshiPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side emote state. The server starts and stops dances and tells the dancer and everyone
 * tracking them; any horizontal movement ends a dance.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmoteServer {

  /**
   * Static-only holder; never instantiated.
   */
  private EmoteServer() {}

  /** A dance in progress. Records <em>where</em> it began so movement can stop it. */
  private record Active(int emote, Vec3 at) {}

  /**
   * Keyed by player UUID. An entry exists only while that player is dancing, and it is removed on
   * stop or logout.
   */
  private static final Map<UUID, Active> ACTIVE = new HashMap<>();
  /**
   * Tick of each player's last successful start. Cancels and rejected requests do not update it.
   */
  private static final Map<UUID, Long> LAST = new HashMap<>();

  /** Horizontal displacement that stops a dance, squared (0.4 blocks). */
  private static final double MOVE_SQ = 0.16;

  /** Minimum ticks between two dances from one player. */
  static final int COOLDOWN = 10;

  /** Which emote this player is doing, for the client to render, or {@code -1}. */
  public static int current(UUID player) {
    Active a = ACTIVE.get(player);
    return a == null ? -1 : a.emote;
  }

  /** The client asked for emote {@code emote}; {@code -1} cancels. Validates everything. */
  public static void request(ServerPlayer sp, int emote) {
    // This runs before the cancel branch, so a player without the perk can neither start nor
    // cancel a dance.
    if (!SponsorPerks.has(sp, Perk.EMOTES)) return;
    if (emote == -1) {
      stop(sp);
      return;
    }
    // Cancels skip both this check and the cooldown; only starts are validated and throttled.
    if (!Emotes.valid(emote) || !canStart(sp)) return;
    long now = sp.m_284548_().m_46467_();
    Long last = LAST.get(sp.m_20148_());
    // With a cooldown of 10, a start at tick 100 blocks requests until tick 110. A request at tick
    // 109 is silently dropped.
    if (last != null && now - last < COOLDOWN) return;
    LAST.put(sp.m_20148_(), now);
    // The starting position is stored so that onTick can measure horizontal drift from it.
    ACTIVE.put(sp.m_20148_(), new Active(emote, sp.m_20182_()));
    send(sp, emote);
  }

  /** Whether the player is in a state that allows starting a dance. */
  static boolean canStart(ServerPlayer sp) {
    return sp.m_6084_()
        && sp.m_20096_()
        && !sp.m_20159_()
        && !sp.m_20069_()
        && !sp.m_5803_()
        && !sp.m_6069_()
        && !sp.m_21255_()
        && !sp.m_6047_()
        && !sp.m_6117_();
  }

  private static void stop(ServerPlayer sp) {
    // A -1 packet is sent only if a dance was actually removed, so repeated stops send nothing.
    if (ACTIVE.remove(sp.m_20148_()) != null) send(sp, -1);
  }

  private static void send(ServerPlayer sp, int emote) {
    // Goes to the dancer and to current trackers. Players who start tracking later are handled by
    // onStartTracking.
    KenshiPackets.CHANNEL.send(
        PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
        new EmoteStatePacket(sp.m_20148_(), emote));
  }

  public static void onTick(TickEvent.PlayerTickEvent e) {
    // Acts once per tick, after the player's movement for that tick.
    if (e.phase != TickEvent.Phase.END) return;
    // Cheap early exit when nobody on the server is dancing.
    if (ACTIVE.isEmpty() || !(e.player instanceof ServerPlayer sp)) return;
    Active a = ACTIVE.get(sp.m_20148_());
    if (a == null) return;
    // Stop when the player leaves a still, grounded state, is hurt, swings, or drifts horizontally.
    Vec3 p = sp.m_20182_();
    // Only x and z are compared, so vertical movement alone never ends a dance.
    double dx = p.f_82479_ - a.at.f_82479_;
    double dz = p.f_82481_ - a.at.f_82481_;
    if (!sp.m_6084_()
        || !sp.m_20096_()
        || sp.f_20916_ > 0
        || sp.f_20911_
        || sp.m_20159_()
        || sp.m_20069_()
        || sp.m_5803_()
        || sp.m_6047_()
        || sp.m_6117_()
        || dx * dx + dz * dz > MOVE_SQ) stop(sp);
  }

  /** Someone started watching {@code dancer} — tell this viewer what they are doing now. */
  @SubscribeEvent
  public static void onStartTracking(PlayerEvent.StartTracking e) {
    if (!(e.getEntity() instanceof ServerPlayer viewer)) return;
    if (!(e.getTarget() instanceof ServerPlayer dancer)) return;
    Active a = ACTIVE.get(dancer.m_20148_());
    // Idle dancers produce no packet; the viewer is expected to assume no emote.
    if (a != null) {
      KenshiPackets.CHANNEL.send(
          PacketDistributor.PLAYER.with(() -> viewer), new EmoteStatePacket(dancer.m_20148_(), a.emote));
    }
  }

  /** Drop the server-owned state when its player disconnects. */
  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
    // Clearing LAST here means the cooldown starts fresh after a reconnect.
    ACTIVE.remove(e.getEntity().m_20148_());
    LAST.remove(e.getEntity().m_20148_());
  }

  /**
   * Empties both maps without sending any stop packets.
   */
  public static void clearAll() {
    ACTIVE.clear();
    LAST.clear();
  }
}
