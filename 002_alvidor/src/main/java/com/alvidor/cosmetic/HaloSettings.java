package com.alvidor.cosmetic;

import com.alvidor.network.HaloSettingsPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Per-player halo preferences, persisted in the player's NBT and broadcast to clients on join and
 * on change.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HaloSettings {
  /** Bounds for the halo's spin speed. */
  public static final float MIN_SPEED = 0.25f;

  /**
   * Together with MIN_SPEED, limits clamp to the range 0.25 to 3.0.
   */
  public static final float MAX_SPEED = 3.0f;

  private static final String KEY = "alvidor_halo";

  /** No override: the halo follows the nickname and the sponsor perks. */
  public static final int KIND_AUTO = -1;

  /** A player's halo preferences. */
  public static final record Entry(
          boolean enabled,
          float speed,
          boolean crown,
          boolean lasers,
          /** Which halo this player shows ({@link Halo} ordinal), or {@link #KIND_AUTO}. */
          int kind) {

    /** Used when nothing has been saved yet. */
    public static final Entry DEFAULT = new Entry(true, 1.0f, false, false, KIND_AUTO);
  }

  private HaloSettings() {}

  /** Whether this player has a halo at all: by nickname or through any sponsor perk. */
  public static boolean eligible(ServerPlayer sp) {
    return Halo.byName(sp.m_36316_().getName()) != Halo.NONE || SponsorPerks.any(sp);
  }

  public static Entry of(ServerPlayer sp) {
    CompoundTag t = sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(KEY);
    // An empty or absent tag means nothing was saved yet.
    if (t.m_128456_()) return Entry.DEFAULT;
    // Stored values are re-sanitized on every read, so perks lost since saving stop taking effect.
    return sanitize(
        sp,
        new Entry(
            !t.m_128441_("on") || t.m_128471_("on"),
            clamp(t.m_128441_("speed") ? t.m_128457_("speed") : 1.0f),
            t.m_128471_("crown"),
            t.m_128471_("lasers"),
            t.m_128441_("kind") ? t.m_128451_("kind") : KIND_AUTO));
  }

  /** Clamps a spin rate into the allowed bounds. NaN becomes the default rather than a clamped value. */
  public static float clamp(float v) {
    // NaN needs its own check because Math.min and Math.max would pass NaN through. Other inputs
    // clamp: 5.0 → 3.0, 0.1 → 0.25, +∞ → 3.0.
    return Float.isNaN(v) ? 1.0f : Math.max(MIN_SPEED, Math.min(MAX_SPEED, v));
  }

  /** Drops flags and halo kinds the player is not entitled to, and clamps the speed. */
  private static Entry sanitize(ServerPlayer sp, Entry e) {
    boolean crown = e.crown() && SponsorPerks.has(sp, Perk.CROWN);
    boolean lasers = e.lasers() && SponsorPerks.has(sp, Perk.LASERS);
    int kind = e.kind();
    // A disallowed halo reverts to KIND_AUTO rather than to NONE.
    if (kind != KIND_AUTO && !haloAllowed(sp, Halo.byId(kind))) kind = KIND_AUTO;
    return new Entry(e.enabled(), clamp(e.speed()), crown, lasers, kind);
  }

  /**
   * May this player render {@code halo}? {@code NONE} is always allowed. A named halo needs its
   * nickname or a sponsor perk.
   */
  public static boolean haloAllowed(Player p, Halo h) {
    if (h == Halo.NONE) return true;
    if (Halo.byName(p.m_36316_().getName()) == h) return true;
    // A perk that unlocks no halo maps to NONE, which returned earlier, so it cannot match here.
    for (Perk k : SponsorPerks.of(p)) if (k.halo() == h) return true;
    return false;
  }

  public static void set(ServerPlayer sp, Entry in) {
    // Requests from ineligible players are ignored and nothing is stored.
    if (!eligible(sp)) return;
    Entry e = sanitize(sp, in);
    CompoundTag persisted = sp.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    // A fresh tag replaces the whole saved entry; no old keys survive.
    CompoundTag t = new CompoundTag();
    t.m_128379_("on", e.enabled());
    t.m_128350_("speed", e.speed());
    t.m_128379_("crown", e.crown());
    t.m_128379_("lasers", e.lasers());
    t.m_128405_("kind", e.kind());
    persisted.m_128365_(KEY, t);
    sp.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    broadcast(sp);
  }

  /** Keeps the current crown, laser and halo-kind settings. */
  public static void set(ServerPlayer sp, boolean enabled, float speed) {
    // The new speed is still clamped by sanitize inside set.
    Entry o = of(sp);
    set(sp, new Entry(enabled, speed, o.crown(), o.lasers(), o.kind()));
  }

  private static void broadcast(ServerPlayer sp) {
    // Re-reads from NBT so clients receive the stored, sanitized values.
    Entry e = of(sp);
    KenshiPackets.CHANNEL.send(
        PacketDistributor.ALL.noArg(), HaloSettingsPacket.of(sp.m_20148_(), e));
  }

  /** Broadcasts the joiner's settings and sends the joiner those of every other eligible player. */
  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer joiner)) return;
    // The broadcast to all players already reaches the joiner itself.
    if (eligible(joiner)) broadcast(joiner);
    for (ServerPlayer other : joiner.f_8924_.m_6846_().m_11314_()) {
      // Skipping the joiner avoids sending its own settings twice.
      if (other == joiner || !eligible(other)) continue;
      Entry en = of(other);
      KenshiPackets.CHANNEL.send(
          PacketDistributor.PLAYER.with(() -> joiner),
          HaloSettingsPacket.of(other.m_20148_(), en));
    }
  }
}
