package com.alvidor.slot;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.EconomyHelper;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.sound.KenshiSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A casino slot machine. With nobody hostile around it idles, chats and takes
 * bets; when an enemy or an attacker shows up it shuts its shutter and works as
 * a harpoon turret until the target is lost. On death it bursts apart and drops
 * salvage.
 *
 * <p>Synced state: the three reels' previous and current faces (one int), the
 * state machine (one byte with its start tick), the last spoken line, the shot
 * counter and the tick of the last shot. The drum state stays on the server.
 */
public class SlotMachineEntity extends PathfinderMob {

  // ---------- machine states -------------------------------------------------
  public static final int IDLE    = 0;
  public static final int SPIN    = 1;
  public static final int CLOSING = 2;   // shutter coming down
  public static final int TURRET  = 3;   // shuttered: manning the cannon
  public static final int OPENING = 4;   // shutter coming up

  // ---------- spin timing (shared with client animation) ---------------------
  /** Ticks (since spin start) at which reels 0,1,2 stop. */
  public static final int[] STOP_AT = {38, 54, 70};
  public static final int SPIN_TICKS = 82;   // spin settles after this many ticks
  public static final int LEVER_TICKS = 22;
  /** Shutter speed: closing/opening ticks. */
  public static final int CLOSE_TICKS = 14;
  public static final int FIRE_EVERY = 4;    // fire-rate knob: lower = faster

  private static final int RELOAD = 50;      // drum reload: ~2.5s break
  private static final int CHAMBERS = 20;    // shots per drum before reload
  private static final double SIGHT = 24.0;
  private static final double REACH = 3.6;
  private static final float SHOT_DAMAGE = 4.0f;
  private static final float SHOT_SPEED = 5.0f;
  private static final float SHOT_SPREAD = 0.025f; // ~1.4 deg
  private static final int GIVE_UP = 100;    // no target this long: shutter goes up

  // ---------- synced data ----------------------------------------------------
  private static final EntityDataAccessor<Byte> STATE =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135027_);
  private static final EntityDataAccessor<Integer> STATE_AT =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135028_);
  /** low 12 bits: faces[reel], 4 bits each; high 12 bits: the previous spin's faces. */
  private static final EntityDataAccessor<Integer> FACES =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> SHOTS =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> LAST_SHOT =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135028_);
  /** The line it last spoke; empty = silent. */
  private static final EntityDataAccessor<Component> SPEECH =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135031_);
  private static final EntityDataAccessor<Integer> SPEECH_AT =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135028_);
  /** 0 = chirp, 1 = alert. */
  private static final EntityDataAccessor<Byte> SPEECH_MOOD =
      SynchedEntityData.m_135353_(SlotMachineEntity.class, EntityDataSerializers.f_135027_);

  // ---------- server-only fields ----------------------------------------------
  private FactionId faction = FactionId.NONE;
  @Nullable private String homeKey;        // key of the spawn record it belongs to
  private int placedVer;          // version recorded at placement
  @Nullable private UUID spinner;          // whose bet is riding on this pull
  private long spinBet;
  @Nullable private SlotMath.Result pending;
  private final Map<UUID, Long> bets = new HashMap<>();

  @Nullable private UUID aggressor;        // whoever hurt me last
  private long aggressorUntil;
  private int targetId = -1;      // turret’s target (server only)
  private int noTargetTicks;
  private int shotsInDrum;
  private long nextShotAt;
  private long nextSpeechAt;      // server: rate cap on chatter

  public SlotMachineEntity(EntityType<? extends SlotMachineEntity> type, Level level) {
    super(type, level);
    this.f_21364_ = 0;          // you do not grind a robot
    this.m_21530_();            // never despawns
  }

  public static AttributeSupplier.Builder createAttributes() {
    return PathfinderMob.m_21552_()
        .m_22268_(Attributes.f_22276_, 110.0)
        .m_22268_(Attributes.f_22279_, 0.0)   // bolted down (AI still turns the turret)
        .m_22268_(Attributes.f_22278_, 1.0)
        .m_22268_(Attributes.f_22284_, 8.0)
        .m_22268_(Attributes.f_22277_, SIGHT);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(STATE, (byte) IDLE);
    f_19804_.m_135372_(STATE_AT, 0);
    f_19804_.m_135372_(FACES, 0);
    f_19804_.m_135372_(SHOTS, 0);
    // Starting far in the past means the client never sees a recent shot on spawn.
    f_19804_.m_135372_(LAST_SHOT, -1000);
    f_19804_.m_135372_(SPEECH, Component.m_237119_());
    // Starting far in the past means no bubble is shown on spawn.
    f_19804_.m_135372_(SPEECH_AT, -1000);
    f_19804_.m_135372_(SPEECH_MOOD, (byte) 0);
  }

  /** Standing still, it only needs to watch nearby players. */
  protected void m_8099_() {
    f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 6f));
  }

  public int state() {
    return f_19804_.m_135370_(STATE);
  }

  public int stateAt() {
    return f_19804_.m_135370_(STATE_AT);
  }

  /** Reels' current faces (client draws these). */
  public int facesNow(int reel) {
    // Each reel takes one 4-bit nibble: reel 0 in bits 0-3, reel 1 in bits 4-7, reel 2 in bits
    // 8-11, so a face is 0..15. For example, faces 3, 7, 1 pack to 0x173.
    return (f_19804_.m_135370_(FACES) >> (4 * reel)) & 0xF;
  }

  public int facesPrev(int reel) {
    return (f_19804_.m_135370_(FACES) >> (12 + 4 * reel)) & 0xF;
  }

  public int shots() {
    return f_19804_.m_135370_(SHOTS);
  }

  public int lastShotAt() {
    return f_19804_.m_135370_(LAST_SHOT);
  }

  @Nullable public Component speechText() {
    Component c = f_19804_.m_135370_(SPEECH);
    // An empty line means silence, and callers get null for it.
    return c.getString().isEmpty() ? null : c;
  }

  public int speechAt() {
    return f_19804_.m_135370_(SPEECH_AT);
  }

  public byte speechMood() {
    return f_19804_.m_135370_(SPEECH_MOOD);
  }

  public FactionId factionId() {
    return faction;
  }

  public void setFactionId(FactionId f) {
    // A null faction is stored as NONE, so the field is never null.
    faction = f == null ? FactionId.NONE : f;
  }

  public void setHomeKey(@Nullable String key) {
    homeKey = key;
  }

  public int placedVer() {
    return placedVer;
  }

  public void setPlacedVer(int v) {
    placedVer = v;
  }

  @Nullable public String homeKey() {
    return homeKey;
  }

  public boolean closed() {
    int s = state();
    return s == CLOSING || s == TURRET;
  }

  // ---------- it is a machine ---------------------------------------------
  // Bolted down: it cannot be pushed or knocked back and it never despawns.

  @Override
  public boolean m_6094_() {
    return false;
  }

  public boolean m_5829_() {
    return true;
  }

  /** No knockback. */
  @Override
  public void m_147240_(double s, double dx, double dz) {
  }

  public boolean m_6785_(double d) {
    return false;
  }

  public boolean m_21531_() {
    return false;
  }

  @Override
  public boolean m_6673_(DamageSource src) {
    return super.m_6673_(src) || src.m_276093_(DamageTypes.f_268722_);
  }

  @Override
  public boolean m_6469_(DamageSource src, float amount) {
    if (m_9236_().m_5776_()) {
      return super.m_6469_(src, amount);
    }
    // Anyone who hands us damage has made themselves the problem.
    Entity attacker = src.m_7639_();
    if (attacker instanceof LivingEntity le && le != this) {
      aggressor = le.m_20148_();
      // Remembers the attacker for 600 ticks (30 seconds at 20 ticks per second), and a new hit
      // renews the window.
      aggressorUntil = m_9236_().m_46467_() + 600;
    }
    if (closed()) {
      // Applies during CLOSING and TURRET but not OPENING. A 10-point hit lands as 4.
      amount *= 0.4f;              // inside the shutter the mechanism takes the hit
    }
    return super.m_6469_(src, amount);
  }

  /**
   * BOOM. On death the machine bursts apart, scatters salvage and reports
   * the death to its spawn record.
   */
  @Override
  public void m_6667_(DamageSource src) {
    // Only on the server side, and only while the entity is not already removed.
    if (!m_9236_().m_5776_() && m_9236_() instanceof ServerLevel sl && !m_213877_()) {
      blowUp(sl);
      if (homeKey != null) {
        SlotData.get(sl).markDead(homeKey, sl.m_46467_());
      }
    }
    super.m_6667_(src);
  }

  private void blowUp(ServerLevel sl) {
    sl.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_() + 1.2, m_20189_(),
        1, 0, 0, 0, 0);
    sl.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.2, m_20189_(),
        10, 0.4, 0.6, 0.4, 0.02);
    sl.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + 1.2, m_20189_(),
        5, 0.4, 0.5, 0.4, 0.0);
    sl.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.4, m_20189_(),
        16, 0.5, 0.7, 0.5, 0.15);
    sl.m_5594_(null, m_20183_(), SoundEvents.f_11913_,
        SoundSource.HOSTILE, 0.6f, 1.3f);
    RandomSource r = m_217043_();
    // [item, min, max, chance%]: the cabinet guts worth harvesting when it dies
    String[][] parts = {
        {"electrical_components", "1", "3", "90"},
        {"armour_plating", "1", "2", "70"},
        {"copper_alloy", "1", "3", "60"},
        {"robotics_components", "1", "1", "40"},
        {"cpu_unit", "1", "1", "40"},
        {"damaged_cpu", "1", "2", "70"},
        {"steel_bars", "1", "2", "40"},
        {"ai_core", "1", "1", "8"},      // rare!
    };
    for (String[] p : parts) {
      // nextInt(100) gives 0..99, so a chance of 90 passes 90 of the 100 values and the ai_core
      // drops 8% of the time.
      if (r.m_188503_(100) >= Integer.parseInt(p[3])) {
        continue;
      }
      Item item = ForgeRegistries.ITEMS.getValue(
          new ResourceLocation("alvidor", p[0]));
      // A part whose id does not resolve to a real item drops nothing.
      if (item == null || item == Items.f_41852_) {
        continue;
      }
      int lo = Integer.parseInt(p[1]), hi = Integer.parseInt(p[2]);
      ItemEntity ie = new ItemEntity(sl, m_20185_(), m_20186_() + 1.4, m_20189_(),
          new ItemStack(item, lo + r.m_188503_(hi - lo + 1)));
      ie.m_20334_((r.m_188500_() - 0.5) * 0.5, 0.25 + r.m_188500_() * 0.3,
          (r.m_188500_() - 0.5) * 0.5);
      ie.m_32060_();
      sl.m_7967_(ie);
    }
  }

  /** No vanilla death loot; blowUp scatters the salvage. */
  protected void m_6668_(DamageSource src) {
  }

  // ---------- noise: a machine screams, it does not grunt ---------

  protected SoundEvent m_7975_(DamageSource s) {
    return SoundEvents.f_12058_;
  }

  protected float m_6121_() {
    return 0.45f;
  }

  protected SoundEvent m_5592_() {
    return SoundEvents.f_12059_;
  }

  public void m_8032_() {
  }

  // ---------- the one interaction ---------------------------------------------

  /** Each player carries their own stake. */
  public long betOf(Player p) {
    // A player without a recorded stake bets 25.
    return bets.getOrDefault(p.m_20148_(), 25L);
  }

  /** Turn the bet knob one notch. */
  public void changeBet(ServerPlayer p, boolean up) {
    if (!canServe(p, true)) {
      return;
    }
    long bal = EconomyHelper.katBalance(p);
    long bet = SlotBet.next(betOf(p), up, bal);
    bets.put(p.m_20148_(), bet);
    FeedbackPacket.reply(p, Component.m_237110_("alvidor.slot.bet", new Object[]{bet, bal}), true);
    m_9236_().m_5594_(null, m_20183_(), KenshiSounds.SLOT_CLICK.get(),
        SoundSource.NEUTRAL, 0.25f, 1.0f + (up ? 0.1f : -0.1f));
  }

  /**
   * quiet suppresses the refusal messages, so knob turns fail silently while a pull explains why.
   */
  private boolean canServe(ServerPlayer p, boolean quiet) {
    // 26.01 is 5.1 squared: the player must be within 5.1 blocks.
    if (!m_6084_() || p.m_20280_(this) > 26.01 || !p.m_6084_() || p.m_5833_()) {
      return false;
    }
    // Bets and pulls are refused while the shutter is down or still rising.
    if (closed() || state() == OPENING) {
      if (!quiet) {
        FeedbackPacket.reply(p, Component.m_237115_("alvidor.slot.closed"), true);
      }
      return false;
    }
    // Nobody hands cash to the thing that wants to pot them.
    if (isEnemy(p)) {
      if (!quiet) {
        FeedbackPacket.reply(p, Component.m_237115_("alvidor.slot.refuse"), true);
      }
      return false;
    }
    return true;
  }

  /** The lever: take the stake, roll, start the spin. */
  public void pull(ServerPlayer p) {
    if (!canServe(p, false)) {
      return;
    }
    if (state() == SPIN) {
      // The spinner is told their own spin is running, and anyone else that the machine is busy.
      FeedbackPacket.reply(p, Component.m_237115_(p.m_20148_().equals(spinner)
          ? "alvidor.slot.spinning" : "alvidor.slot.busy"), true);
      return;
    }
    long bal = EconomyHelper.katBalance(p);
    long bet = SlotBet.clamp(betOf(p), bal);
    // A balance under 5, or a failed withdrawal, counts as broke. The bet has already been clamped
    // to the balance.
    if (bal < 5L || !EconomyHelper.tryRemoveKats(p, bet)) {
      FeedbackPacket.reply(p, Component.m_237110_("alvidor.slot.broke", new Object[]{5L}), true);
      say(SlotLines.Sit.BROKE, p, 0);
      return;
    }
    bets.put(p.m_20148_(), bet);   // remember it for the next pull
    spinner = p.m_20148_();
    spinBet = bet;
    int[] roll = SlotMath.roll(m_217043_());
    pending = SlotMath.result(roll, bet);
    // Faces animate from the last shown to the rolled result, one reel at a time.
    int prev = f_19804_.m_135370_(FACES) & 0xFFF;
    // Every roll value must fit in 0..15, or it spills into the next reel's nibble or into the
    // previous-spin bits.
    int now = roll[0] | (roll[1] << 4) | (roll[2] << 8);
    f_19804_.m_135381_(FACES, now | (prev << 12));
    setState(SPIN);
    m_9236_().m_5594_(null, m_20183_(), KenshiSounds.SLOT_LEVER.get(), SoundSource.NEUTRAL, 0.5f, 1.0f);
    m_9236_().m_5594_(null, m_20183_(), KenshiSounds.SLOT_SPIN.get(), SoundSource.NEUTRAL, 0.4f, 1.0f);
    FeedbackPacket.reply(p, Component.m_237110_("alvidor.slot.pulled", new Object[]{bet}), true);
    say(SlotLines.Sit.PULL, p, 40);
  }

  private void setState(int s) {
    f_19804_.m_135381_(STATE, (byte) s);
    f_19804_.m_135381_(STATE_AT, (int) m_9236_().m_46467_());
  }

  /** Reels stopped: pay out, show the result, comment on it. */
  private void settle() {
    // Spin state is cleared before paying out. If the spinner is offline when the reels stop,
    // nothing is paid, though the result still plays.
    UUID id = spinner;
    SlotMath.Result res = pending;
    spinner = null;
    pending = null;
    int faces = f_19804_.m_135370_(FACES) & 0xFFF;
    // Copying the current faces into the previous slot leaves the stopped reels on screen and
    // gives the next spin a correct starting point.
    f_19804_.m_135381_(FACES, faces | (faces << 12)); // prev = now: next spin animates fresh
    setState(IDLE);
    // With no pending result the machine just returns to IDLE and pays nothing.
    if (res == null || !(m_9236_() instanceof ServerLevel sl)) {
      return;
    }
    ServerPlayer p = id == null ? null
        : sl.m_7654_().m_6846_().m_11259_(id);
    if (p != null && res.payout() > 0) {
      EconomyHelper.giveKats(p, res.payout());
    }
    // Bigger wins get a louder show.
    SoundEvent snd = switch (res.tier()) {
      case JACKPOT -> KenshiSounds.SLOT_WIN3.get();
      case BIG -> KenshiSounds.SLOT_WIN2.get();
      case WIN, SMALL -> KenshiSounds.SLOT_WIN1.get();
      default -> KenshiSounds.SLOT_LOSE.get();
    };
    sl.m_5594_(null, m_20183_(), snd, SoundSource.NEUTRAL,
        res.tier() == SlotMath.Tier.JACKPOT ? 0.7f : 0.45f, 1.0f);
    if (res.payout() > 0) {
      // Particle bursts scale with the tier: 24 for a jackpot, 12 for big, 4 otherwise.
      int n = res.tier() == SlotMath.Tier.JACKPOT ? 24 : res.tier() == SlotMath.Tier.BIG ? 12 : 4;
      sl.m_8767_(ParticleTypes.f_123748_, m_20185_(), m_20186_() + 0.9, m_20189_() - 0.3,
          n, 0.5, 0.3, 0.5, 0.0);
      sl.m_8767_(ParticleTypes.f_175830_, m_20185_(), m_20186_() + 1.5, m_20189_(),
          n, 0.6, 0.6, 0.6, 0.15);
    }
    if (p != null) {
      // A bet of 100 paying 250 reports a win of 150. Paying 60 reports 60 back with 40 lost.
      long net = res.payout() - spinBet;
      Component msg = res.payout() <= 0
          ? Component.m_237110_("alvidor.slot.lost", new Object[]{spinBet})
          : net >= 0
              ? Component.m_237110_("alvidor.slot.won", new Object[]{res.payout(), net})
              : Component.m_237110_("alvidor.slot.back", new Object[]{res.payout(), -net});
      FeedbackPacket.reply(p, msg, true);
    }
    SlotLines.Sit sit = switch (res.tier()) {
      case JACKPOT -> SlotLines.Sit.JACKPOT;
      case BIG -> SlotLines.Sit.BIG;
      case WIN -> SlotLines.Sit.WIN;
      case SMALL -> SlotLines.Sit.SMALL;
      default -> SlotLines.Sit.LOSE;
    };
    say(sit, p, 0);
  }

  // ---------- voice: lines on a list --------------------

  /** Speak a line: synced bubble text plus a voice sound. */
  private void say(SlotLines.Sit sit, @Nullable Player to, int gap) {
    long now = m_9236_().m_46467_();
    // Ordinary lines are dropped, not queued, while the cap is on. After a line the cap lasts 60
    // ticks plus gap, so idle chatter with a gap of 600..1199 holds the next line back 660..1259
    // ticks.
    if (now < nextSpeechAt && sit != SlotLines.Sit.ALERT) {
      return; // rate cap; alerts always get through
    }
    Component line = SlotLines.pick(sit, to, m_217043_());
    if (line == null) {
      return;
    }
    f_19804_.m_135381_(SPEECH, line);
    f_19804_.m_135381_(SPEECH_AT, (int) now);
    f_19804_.m_135381_(SPEECH_MOOD, (byte) (sit == SlotLines.Sit.ALERT ? 1 : 0));
    // Hold the next line back for 60 ticks plus the caller's gap.
    nextSpeechAt = now + 60 + gap;
    SoundEvent v = SlotLines.voiceFor(m_217043_());
    m_9236_().m_5594_(null, m_20183_(), v, SoundSource.NEUTRAL,
        0.45f, 0.9f + m_217043_().m_188501_() * 0.25f);
  }

  // ---------- the brain: idle chatter, turret logic -------------------

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (m_9236_().m_5776_() || !(m_9236_() instanceof ServerLevel sl)) {
      return;
    }
    long now = sl.m_46467_();
    // A spoken bubble is cleared 100 ticks after it was set.
    if (!noSpeech() && now - speechAt() > 100) {
      f_19804_.m_135381_(SPEECH, Component.m_237119_());
    }
    int st = state();
    int t = (int) (now - stateAt());

    // Spin resolves on the clock, even with nobody watching.
    if (st == SPIN) {
      // Exact equality only plays the stop clicks. Settling uses >=, so a skipped tick still ends
      // the spin.
      if (t == STOP_AT[0] || t == STOP_AT[1] || t == STOP_AT[2]) {
        sl.m_5594_(null, m_20183_(), KenshiSounds.SLOT_STOP.get(), SoundSource.NEUTRAL,
            0.4f, 0.9f + 0.1f * (t == STOP_AT[0] ? 1 : t == STOP_AT[1] ? 2 : 3));
      }
      if (t >= SPIN_TICKS) {
        settle();
      }
      // Returning here skips the enemy scan, so a spin always finishes before the shutter can
      // close.
      return;
    }

    // On the periodic check tick, do nothing unless a player is within 64 blocks.
    if ((now + this.m_19879_()) % 10 == 0 && !sl.m_45914_(m_20185_(), m_20186_(), m_20189_(), 64.0)) {
      return;
    }

    if (st == IDLE) {
      // Idle scanning and chatter happen once every 10 ticks, on the same staggered phase.
      if ((now + this.m_19879_()) % 10 != 0) {
        return;
      }
      LivingEntity foe = findEnemy(sl);
      if (foe != null) {
        targetId = foe.m_19879_();
        noTargetTicks = 0;
        beginClose();
        return;
      }
      chatter(sl, now);
    } else if (st == CLOSING) {
      if (t >= CLOSE_TICKS) {
        setState(TURRET);
        shotsInDrum = 0;
        // A fresh drum each time the shutter shuts, and a 10-tick pause before the first shot.
        nextShotAt = now + 10;
      }
    } else if (st == TURRET) {
      turretTick(sl, now);
    } else if (st == OPENING) {
      if (t >= CLOSE_TICKS) {
        setState(IDLE);
      }
    }
  }

  private boolean noSpeech() {
    return speechText() == null;
  }

  private void beginClose() {
    setState(CLOSING);
    m_9236_().m_5594_(null, m_20183_(), KenshiSounds.SLOT_SHUTTER.get(), SoundSource.HOSTILE, 0.45f, 1.0f);
    say(SlotLines.Sit.ALERT, null, 80);
  }

  /** Idle life: now and then a line for a friendly player standing nearby. */
  private void chatter(ServerLevel sl, long now) {
    if (now < nextSpeechAt) {
      return;
    }
    Player near = sl.m_45930_(this, 6.0);
    if (near == null || near.m_5833_() || isEnemy(near)) {
      return;
    }
    // Speaks rarely: one check in twelve.
    if (m_217043_().m_188503_(12) != 0) {
      return;
    }
    // The long random gap spaces out the idle lines.
    say(SlotLines.Sit.IDLE, near, 600 + m_217043_().m_188503_(600));
  }

  // ---------- hostility ---------------------------------------------------

  public boolean isEnemy(LivingEntity e) {
    if (e == this || !e.m_6084_() || !(m_9236_() instanceof ServerLevel sl)) {
      return false;
    }
    // Attackers are checked before faction, so even a machine without a faction fights back, but
    // only for 600 ticks after the last hit. Creative-mode attackers are never targeted.
    if (aggressor != null && aggressor.equals(e.m_20148_()) && m_9236_().m_46467_() < aggressorUntil) {
      return !(e instanceof Player p) || !p.m_7500_(); // creative attackers are ignored
    }
    if (faction == FactionId.NONE) {
      return false; // without a faction it only answers attackers
    }
    FactionManager fm = FactionManager.get(sl);
    if (e instanceof Player p) {
      if (p.m_7500_() || p.m_5833_()) {
        return false;
      }
      return fm.hostileToPlayer(p.m_20148_(), faction);
    }
    if (e instanceof KenshiMobBase m) {
      if (m.isDown()) {
        return false; // a downed mob is not a threat
      }
      FactionId f = m.getFactionId();
      if (f == FactionId.NONE) {
        return false;
      }
      if (f.attacksEverything()) {
        return true; // factions that attack everything are always hostile
      }
      return fm.areHostile(faction, f);
    }
    return false; // other mobs are ignored
  }

  @Nullable private LivingEntity findEnemy(ServerLevel sl) {
    AABB box = m_20191_().m_82377_(SIGHT, 8, SIGHT);
    LivingEntity best = null;
    double bd = Double.MAX_VALUE;
    for (LivingEntity e : sl.m_6443_(LivingEntity.class, box, this::isEnemy)) {
      double d = e.m_20280_(this);
      if (d < bd && m_142582_(e)) {
        bd = d;
        best = e;
      }
    }
    return best;
  }

  // ---------- the turret ----------------------------------------------------

  private void turretTick(ServerLevel sl, long now) {
    // A target is kept only while it is still an enemy, within SIGHT (compared squared, 24 * 24 =
    // 576) and in line of sight.
    LivingEntity tgt = targetId >= 0 && sl.m_6815_(targetId) instanceof LivingEntity le
        && isEnemy(le) && le.m_20280_(this) < SIGHT * SIGHT && m_142582_(le) ? le : null;
    // A lost target is searched for again only on every fifth tick.
    if (tgt == null && (now + this.m_19879_()) % 5 == 0) {
      LivingEntity foe = findEnemy(sl);
      if (foe != null) {
        tgt = foe;
        targetId = foe.m_19879_();
      }
    }
    if (tgt == null) {
      // Counts only the ticks without a target. After GIVE_UP (100) of them, the shutter opens.
      // The count resets whenever a target is held or a new one triggers closing.
      if (++noTargetTicks > GIVE_UP) {
        targetId = -1;
        setState(OPENING);
        m_9236_().m_5594_(null, m_20183_(), KenshiSounds.SLOT_SHUTTER.get(), SoundSource.NEUTRAL, 0.4f, 0.8f);
        say(SlotLines.Sit.CLOSE, null, 200);
      }
      return;
    }
    noTargetTicks = 0;
    Vec3 muzzle = muzzle();
    Vec3 aim = aimPoint(tgt, muzzle);
    double dx = aim.f_82479_ - m_20185_(), dz = aim.f_82481_ - m_20189_();
    // atan2 gives the angle from +x, and subtracting 90 turns it into entity yaw, where 0 faces
    // +z. A target straight along +z gives 90 - 90 = 0.
    float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0f;
    // Negated because entity pitch is negative when looking up.
    float pitch = (float) -(Mth.m_14136_(aim.f_82480_ - muzzle.f_82480_, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
    // Turn the turret toward the aim point: yaw, body, head, pitch.
    this.m_146922_(Mth.m_14148_(this.m_146908_(), yaw, 20.0f));
    this.f_20883_ = this.m_146908_();
    this.m_5616_(Mth.m_14148_(this.m_6080_(), yaw, 40.0f));
    this.m_146926_(Mth.m_14121_(this.m_146909_(), pitch, 25.0f));
    // Fires only once the cooldown has passed and the head has turned to within 8 degrees of the
    // aim. Otherwise the turret keeps turning without shooting.
    if (now >= nextShotAt && Math.abs(Mth.m_14118_(this.m_6080_(), yaw)) < 8.0f) {
      fire(sl, now, muzzle, aim);
    }
  }

  private Vec3 muzzle() {
    // The muzzle sits 0.85 blocks ahead along the head's yaw and 2.2 blocks up, so it follows the
    // turret's turn.
    Vec3 f = Vec3.m_82498_(0, m_6080_());
    return new Vec3(m_20185_() + f.f_82479_ * 0.85, m_20186_() + 2.2, m_20189_() + f.f_82481_ * 0.85);
  }

  private static Vec3 aimPoint(LivingEntity t, Vec3 from) {
    Vec3 c = t.m_20191_().m_82399_();
    // Leads the target by its flight time at SHOT_SPEED blocks per tick. At 20 blocks that is 4
    // ticks, so the aim shifts by four ticks of the target's horizontal motion and rises by 0.025
    // * 16 = 0.4 to allow for drop.
    double flight = c.m_82554_(from) / SHOT_SPEED;
    Vec3 v = t.m_20184_();
    return c.m_82520_(v.f_82479_ * flight, 0.025 * flight * flight, v.f_82481_ * flight);
  }

  private void fire(ServerLevel sl, long now, Vec3 from, Vec3 aim) {
    // After CHAMBERS shots, the next attempt fires nothing. It dry-clicks and waits RELOAD ticks.
    // At FIRE_EVERY = 4, twenty shots go out on ticks 0..76, the click comes at 80 and firing
    // resumes at 130.
    if (shotsInDrum >= CHAMBERS) {
      shotsInDrum = 0;
      nextShotAt = now + RELOAD;
      sl.m_5594_(null, m_20183_(), KenshiSounds.SLOT_CLICK.get(), SoundSource.HOSTILE, 0.4f, 0.6f); // dry click
      return;
    }
    shotsInDrum++;
    nextShotAt = now + FIRE_EVERY;
    f_19804_.m_135381_(SHOTS, shots() + 1);
    f_19804_.m_135381_(LAST_SHOT, (int) now);
    Vec3 dir = aim.m_82546_(from).m_82541_();
    RandomSource r = m_217043_();
    // Each axis is nudged by up to ±SHOT_SPREAD/2 before renormalising, so shots scatter slightly
    // around the aim.
    dir = dir.m_82520_((r.m_188500_() - 0.5) * SHOT_SPREAD, (r.m_188500_() - 0.5) * SHOT_SPREAD,
        (r.m_188500_() - 0.5) * SHOT_SPREAD).m_82541_();
    HarpoonEntity shot = new HarpoonEntity(sl, from.f_82479_, from.f_82480_, from.f_82481_);
    shot.setKind(HarpoonEntity.Kind.HARPOON);
    shot.m_5602_(this);
    shot.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, SHOT_SPEED, 0f);
    shot.m_36781_(0.8f);
    sl.m_7967_(shot);
    // Muzzle puff.
    sl.m_8767_(ParticleTypes.f_123762_, from.f_82479_, from.f_82480_, from.f_82481_, 1, 0.05, 0.05, 0.05, 0.005);
    sl.m_5594_(null, m_20183_(), KenshiSounds.HARPOON_TURRET_FIRE.get(),
        SoundSource.HOSTILE, 0.5f, 0.95f + r.m_188501_() * 0.1f);
  }

  // ---------- persistence ------------------------------------------------------

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128359_("SlotFaction", faction.name());
    if (homeKey != null) {
      tag.m_128359_("SlotHome", homeKey);
    }
    // Only the current faces are saved; the previous half is rebuilt on load.
    tag.m_128405_("SlotFaces", f_19804_.m_135370_(FACES) & 0xFFF);
    tag.m_128405_("SlotPlaced", placedVer);
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // Missing keys leave the defaults in place.
    if (tag.m_128441_("SlotFaction")) {
      faction = FactionId.fromString(tag.m_128461_("SlotFaction"));
    }
    if (tag.m_128441_("SlotHome")) {
      homeKey = tag.m_128461_("SlotHome");
    }
    // A missing key reads as 0.
    placedVer = tag.m_128451_("SlotPlaced");
    int f = tag.m_128451_("SlotFaces");
    // Previous and current faces both load as the saved faces, so a reloaded machine shows its
    // last result instead of animating from zero.
    f_19804_.m_135381_(FACES, f | (f << 12));
  }
}
