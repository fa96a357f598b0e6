package com.alvidor.block.siege;

import com.alvidor.block.GunnerStation;
import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.entity.projectile.SiegeBoltEntity;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeBallistics;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeFx;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLaunchVelocityPacket;
import com.alvidor.sound.KenshiSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Block entity for a siege engine that also serves as a gunner station. It holds health, aim, mark
 * and tension, and runs a deferred shot: begin() freezes the aim, and releasePending() launches
 * once the throw ticks run out.
 */
public class SiegeEngineBlockEntity extends BlockEntity implements GunnerStation {

    private static final int HURT_TICKS = 10;

    private UUID engineId = UUID.randomUUID();
    /** Session-local handle from {@link SiegeEngines#nextHandle}. */
    private final int handle = SiegeEngines.nextHandle();
    /**
     * Starts at the tier maximum, which equals maxHealth() only at mark 1.
     */
    private float health;
    private float yaw;
    private long lastFireTick = -1000;
    /**
     * At 0, cooldown() is 0 for any non-negative game time.
     */
    private long reloadUntil = 0;
    private int hurt = 0;
    private boolean noDrop = false;
    private int seatId = -1;
    private long placedAt = -1;      // game time of the first server tick, -1 before it
    private int gunnerId = -1;        // synced to the client, which has no seat to read the gunner from
    private int mark = 1;            // 1..3; scales power and health, shortens the reload
    // 0.35–1.0: draw fraction applied to the launch power.
    private float tension = 1f;

    // Per-mark multipliers, indexed by mark (index 0 unused).
    public static final float[] MARK_POWER  = {0f, 1.35f, 1.55f, 1.75f};
    /**
     * Worked example for launch power: tier power 2 at mark 3 and tension 0.5 gives 2 × 1.75 × 0.5
     * = 1.75.
     */
    public static final float[] MARK_HEALTH = {0f, 1.0f,  1.3f,  1.6f};
    public static final float[] MARK_RELOAD = {0f, 1.0f,  0.9f,  0.8f};

    /** Lowest allowed tension. */
    public static final float TENSION_MIN = 0.35f;

    // The deferred shot: aim is frozen at fire time, the shot leaves when the throw finishes.
    // Server-only and never saved — a mid-throw unload just eats the shot (and the cooldown).
    private int pendingTicks = -1;
    @Nullable private LivingEntity pendingShooter;
    @Nullable private CatapultAmmo pendingAmmo;
    private boolean pendingSelf, pendingDirect;
    @Nullable private Vec3 pendingLook;
    private float pendingPitch;

    // Client-side view state (smoothed aim + animation clocks).
    public float viewYaw;
    public float viewPitch;
    public boolean viewInit = false;
    public long lastFrameNanos = 0L;
    public long smokeShownFor = Long.MIN_VALUE;
    /**
     * Set by syncSoon(). serverTick flushes it only on game times divisible by 4, so bursts of
     * changes cost one block update and reach clients up to 3 ticks late.
     */
    private boolean dirtySync;

    // Side spread of the Heavy's mark-1 volley, in radians (5°).
    private static final float SIDE_SHOT_ANGLE = 0.08726646f;

    /**
     * Yaw and health are seeded only when the state's block is a SiegeEngineBlock.
     */
    public SiegeEngineBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.SIEGE_ENGINE.get(), pos, state);
        if (state.m_60734_() instanceof SiegeEngineBlock b) {
            this.yaw = state.m_61143_(SiegeEngineBlock.FACING).m_122435_();
            this.health = b.tier.maxHealth;
        }
    }

    public CatapultTier tier() {
        // Falls back to LIGHT when the block at this position is not a siege engine.
        return m_58900_().m_60734_() instanceof SiegeEngineBlock b ? b.tier : CatapultTier.LIGHT;
    }

    public UUID engineId() { return engineId; }

    /** See {@link #handle}. */
    public int handle() { return handle; }

    public boolean isAlive() { return !m_58901_() && f_58857_ != null && health > 0f; }

    // --- entity-like accessors ---
    public Level level() { return f_58857_; }
    public BlockPos blockPosition() { return f_58858_; }
    /**
     * The centre of the block's bottom face. The distance helpers all measure from here.
     */
    public Vec3 position() { return new Vec3(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_(), f_58858_.m_123343_() + 0.5); }
    public Vec3 center() { return position(); }
    public double getX() { return f_58858_.m_123341_() + 0.5; }
    public double getY() { return f_58858_.m_123342_(); }
    public double getZ() { return f_58858_.m_123343_() + 0.5; }
    public double distanceToSqr(Entity e) { return e.m_20182_().m_82557_(position()); }
    public double distanceToSqr(Vec3 v) { return v.m_82557_(position()); }
    public double distanceToSqr(double x, double y, double z) { return position().m_82531_(x, y, z); }
    public float getYRot() { return yaw; }
    /**
     * Clamped to the tier's arc around the facing; a near-equal value changes nothing and queues
     * no sync.
     */
    public void setYRot(float y) {
        y = SiegeRig.clampYaw(tier(), facingYaw(), y);
        if (Mth.m_14033_(y, yaw)) return;
        this.yaw = y;
        syncSoon();
    }

    /** The block's FACING as a yaw, or 0 if the state has no FACING. */
    public float facingYaw() {
        return m_58900_().m_61138_(SiegeEngineBlock.FACING)
                ? m_58900_().m_61143_(SiegeEngineBlock.FACING).m_122435_() : 0f;
    }

    /**
     * Remaining reload ticks, never negative, and 0 without a level.
     */
    public int cooldown() {
        if (f_58857_ == null) return 0;
        return (int) Math.max(0, reloadUntil - f_58857_.m_46467_());
    }

    public long lastFireTick() { return lastFireTick; }
    public long reloadUntil() { return reloadUntil; }

    public int gunnerId() { return gunnerId; }

    /** Launch velocity for the current mark and tension. */
    public float launchPower() { return tier().launchPower * MARK_POWER[mark] * tension; }

    /** Launch velocity for the current mark at full tension. */
    public float fullPower() { return tier().launchPower * MARK_POWER[mark]; }

    /**
     * For example, a tier maximum of 200 at mark 2 gives 260.
     */
    public float maxHealth() { return tier().maxHealth * MARK_HEALTH[mark]; }

    /** Health as a fraction of the current maximum, clamped to 0..1. */
    public float healthFraction() {
        return Mth.m_14036_(health / maxHealth(), 0f, 1f);
    }

    public int mark() { return mark; }

    public float tension() { return tension; }

    /** Sets the mark (clamped to 1..3) and refills health to the new maximum. */
    public void setMark(int mark) {
        // Lowering the mark also refills health. Only saving is marked; clients see the new mark
        // with a later sync.
        this.mark = Mth.m_14045_(mark, 1, 3);
        this.health = maxHealth();
        m_6596_();
    }

    /** Clamped to {@link #TENSION_MIN}..1; syncs only on a real change. */
    public void setTension(float tension) {
        float t = Mth.m_14036_(tension, TENSION_MIN, 1f);
        if (Mth.m_14033_(t, this.tension)) return;
        this.tension = t;
        syncSoon();
        m_6596_();
    }

    /** Flinch after a hit: 1 right after, fading to 0 over {@link #HURT_TICKS}. */
    public float hurtAmount() { return hurt / (float) HURT_TICKS; }

    public void setNoDrop(boolean v) { noDrop = v; m_6596_(); }

    /** Server game time of the first tick, or -1 before it. */
    public long placedAt() { return placedAt; }

    public boolean noDrop() { return noDrop; }

    // --- GunnerStation ---

    /** The crew's standing spot at the current yaw. */
    public Vec3 crewPoint() { return SiegeRig.standPoint(tier(), f_58858_, yaw); }

    /** The gunner's standing spot; on the client the smoothed view yaw is used once initialised. */
    @Override
    public Vec3 standPoint(float gunnerYawDeg) {
        // The gunner's yaw argument is not used.
        float y = f_58857_ != null && f_58857_.m_5776_() && viewInit ? viewYaw : yaw;
        return SiegeRig.standPoint(tier(), f_58858_, y);
    }

    @Override
    public void attachSeat(StationSeatEntity seat) { this.seatId = seat.m_19879_(); }

    @Override
    @Nullable
    public LivingEntity gunner(Level level) {
        if (level.m_5776_()) {
            // The client reads the synced gunnerId, and the server reads the passenger of its
            // seat.
            return gunnerId >= 0 && level.m_6815_(gunnerId) instanceof LivingEntity le ? le : null;
        }
        return seatId >= 0 && level.m_6815_(seatId) instanceof StationSeatEntity seat
                && seat.m_146895_() instanceof LivingEntity le ? le : null;
    }

    /** The seated gunner as a live, standing companion, or null. */
    @Nullable
    public KenshiMobBase crewGunner() {
        return f_58857_ != null && gunner(f_58857_) instanceof KenshiMobBase mob && mob.m_6084_() && !mob.isDown() ? mob : null;
    }

    /** Sits the given mob down at the engine (server side only). */
    public boolean seat(LivingEntity rider) {
        return !(f_58857_ == null) && !f_58857_.m_5776_() && StationSeatEntity.mount(f_58857_, f_58858_, rider);
    }

    // --- aiming grips ---

    /** Hand positions on the rig, using the smoothed view aim once initialised. */
    @Override
    @Nullable
    public Vec3[] grips() {
        // Uses the view aim whenever viewInit is set, on either side; pitch is 0 until then.
        float y = viewInit ? viewYaw : yaw;
        return SiegeRig.grips(tier(), f_58858_, y, viewInit ? viewPitch : 0f);
    }

    // --- ticking + reload duties ---

    public static void serverTick(Level level, BlockPos pos, BlockState state, SiegeEngineBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;

        // Set once, on the first server tick after placement or on any load where PlacedAt was
        // absent.
        if (be.placedAt < 0) {
            be.placedAt = sl.m_46467_();
            be.m_6596_();
        }

        // Sync only when the flinch ends, so the client's hurt value returns to 0.
        if (be.hurt > 0 && --be.hurt == 0) be.syncSoon();
        LivingEntity crew = be.gunner(sl);
        int gid = crew != null ? crew.m_19879_() : -1;
        if (gid != be.gunnerId) {
            be.gunnerId = gid;
            be.syncSoon();
        }
        // Traverse the yaw toward the gunner's look, within the tier's arc and at its slew rate.
        if (crew != null) {
            // The difference is wrapped to -180..180 so the turn takes the short way. Each tick
            // moves at most the tier's rate: with rate 3 and diff 10, yaw moves 3 this tick.
            float want = SiegeRig.clampYaw(be.tier(), be.facingYaw(), crew.m_146908_());
            float diff = Mth.m_14177_(want - be.yaw);
            float rate = SiegeRig.traverse(be.tier());
            if (Math.abs(diff) > 0.01f) be.yaw = Mth.m_14177_(be.yaw + Mth.m_14036_(diff, -rate, rate));
        }
        // The ready sound plays once, and only if the engine ticks on exactly that game time.
        if (sl.m_46467_() == be.reloadUntil) {
            sl.m_5594_(null, pos, SoundEvents.f_12088_, SoundSource.BLOCKS, 0.8f, 1.1f);
        }

        // The deferred shot leaves once the throw has run its ticks.
        if (be.pendingTicks > 0 && --be.pendingTicks == 0) be.releasePending(sl);

        // Flag 2 sends the block update to clients, which then read getUpdateTag.
        if (be.dirtySync && sl.m_46467_() % 4 == 0) {
            be.dirtySync = false;
            sl.m_7260_(pos, state, state, 2);
            be.m_6596_();
        }
    }

    private void syncSoon() {
        dirtySync = true;
    }

    // --- firing ---

    /** A seated player's fire request: takes ammo from the hand or inventory and uses up one round
     *  unless in creative. */
    public void requestFire(ServerPlayer player) {
        // Only the seated gunner may fire; requests from anyone else are ignored silently.
        if (f_58857_ == null || gunner(f_58857_) != player) return;
        if (cooldown() > 0 || pendingTicks > 0) {
            player.m_5661_(Component.m_237115_("alvidor.msg.catapult.reloading"), true);
            return;
        }
        ItemStack ammo = findAmmo(player);
        // findAmmo returns an empty stack when nothing fits. The message then names the tier's
        // default ammo.
        CatapultAmmo type = ammo.m_41619_() ? null : CatapultAmmo.byItem(ammo.m_41720_());
        if (type == null) {
            player.m_5661_(Component.m_237110_("alvidor.msg.siege.no_ammo",
                    new net.minecraft.world.item.ItemStack(tier().defaultAmmo().item()).m_41786_()), true);
            return;
        }
        // Ammo is taken at fire time, not at release. A creative player keeps the stack.
        if (fire(player, type, false) && !player.m_7500_()) ammo.m_41774_(1);
    }

    /** Held ammo if accepted, else the tier's default ammo from the inventory, else any accepted
     *  ammo; creative players fall back to a fresh default round. */
    private net.minecraft.world.item.ItemStack findAmmo(Player player) {
        net.minecraft.world.item.ItemStack held = player.m_21205_();
        if (tier().accepts(CatapultAmmo.byItem(held.m_41720_()))) return held;
        Inventory inv = player.m_150109_();
        net.minecraft.world.item.ItemStack fallback = net.minecraft.world.item.ItemStack.f_41583_;
        for (int i = 0; i < inv.m_6643_(); i++) {
            var s = inv.m_8020_(i);
            CatapultAmmo c = s.m_41619_() ? null : CatapultAmmo.byItem(s.m_41720_());
            if (tier().accepts(c)) {
                // The tier's default ammo wins wherever it sits. Otherwise the first accepted
                // stack in slot order is kept as the fallback.
                if (c == tier().defaultAmmo()) return s;
                if (fallback.m_41619_()) fallback = s;
            }
        }
        if (fallback.m_41619_() && player.m_7500_()) return new net.minecraft.world.item.ItemStack(tier().defaultAmmo().item());
        return fallback;
    }

    /** Fire a lobbed round. */
    public boolean fire(LivingEntity shooter, CatapultAmmo ammo) { return fire(shooter, ammo, false); }

    /** Fire a round. {@code direct} drops the tier's loft from the launch direction. */
    public boolean fire(LivingEntity shooter, CatapultAmmo ammo, boolean direct) {
        if (!(f_58857_ instanceof ServerLevel sl) || cooldown() > 0 || pendingTicks > 0
                || !tier().accepts(ammo)) return false;
        // begin() clears pendingAmmo, so the ammo and the direct flag must be set after it.
        // Swapping the order would leave a shot with no round.
        begin(sl, shooter);
        this.pendingAmmo = ammo;
        this.pendingDirect = direct;
        return true;
    }

    /** Launches the shooter themself instead of a round. Not available on the MEDIUM tier. */
    public boolean fireSelf(LivingEntity shooter) {
        if (!(f_58857_ instanceof ServerLevel sl) || cooldown() > 0 || pendingTicks > 0 || tier() == CatapultTier.MEDIUM) return false;
        // begin() resets pendingSelf to false, so the flag is set only after it.
        begin(sl, shooter);
        this.pendingSelf = true;
        return true;
    }

    /** Shared start of a shot: freezes the aim, starts the throw and the reload, plays the fire sound.
     *  The shot itself leaves after {@link SiegeRig#throwTicks}. */
    private void begin(ServerLevel sl, LivingEntity shooter) {
        this.pendingShooter = shooter;
        // Pitch: the shooter's own, except players on a lobbing tier get a solved arc to their look target.
        this.pendingPitch = shooter.m_146909_();
        // Players on a lobbing tier get a pitch solved from launch power at the current tension
        // and a muzzle at pitch 0. Mobs and the Medium keep their own pitch.
        if (shooter instanceof Player && tier() != CatapultTier.MEDIUM) {
            Vec3 aim = SiegeBallistics.lookTarget(shooter, 1f);
            this.pendingPitch = SiegeBallistics.lob(sl, tier(), launchPower(),
                    SiegeRig.muzzle(tier(), f_58858_, yaw, 0f), yaw, aim).pitch();
        }
        this.pendingLook = SiegeBallistics.lookVector(yaw, this.pendingPitch);
        this.pendingSelf = false;
        this.pendingAmmo = null;
        // throwTicks must be positive. serverTick only counts down values above 0 and releases the
        // shot when the count reaches 0.
        this.pendingTicks = SiegeRig.throwTicks(tier());
        this.lastFireTick = sl.m_46467_();
        // The reload is counted from the fire tick, so it runs alongside the throw. For example, a
        // 100-tick tier cooldown gives 100 ticks at mark 1, 90 at mark 2 and 80 at mark 3.
        this.reloadUntil = this.lastFireTick + Math.round(tier().cooldownTicks * MARK_RELOAD[mark]);
        if (tier() == CatapultTier.MEDIUM) {
            sl.m_5594_(null, f_58858_, KenshiSounds.SCORPION_FIRE.get(), SoundSource.BLOCKS, 2.0f, 1.0f);
        } else {
            sl.m_5594_(null, f_58858_, SoundEvents.f_12629_, SoundSource.BLOCKS, 1.4f,
                    tier() == CatapultTier.HEAVY ? 0.5f : 0.7f);
        }
        // An immediate update rather than syncSoon(), so clients see the new fire and reload times
        // at once.
        sl.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        m_6596_();
    }

    /** The deferred release: the round(s) or the self-launch leave along the frozen aim. */
    private void releasePending(ServerLevel sl) {
        // Copy and clear every pending field before launching, so no stale state survives into the
        // next shot. A missing shooter or look ends the release with no round and no sound.
        LivingEntity shooter = pendingShooter;
        CatapultAmmo ammo = pendingAmmo;
        Vec3 look = pendingLook;
        boolean self = pendingSelf, direct = pendingDirect;
        pendingShooter = null;
        pendingAmmo = null;
        pendingLook = null;
        pendingSelf = pendingDirect = false;
        if (shooter == null || look == null) return;
        if (self) {
            launchShooter(sl, shooter, look);
        } else if (ammo != null) {
            // From mark 2 the Light throws shrapnel instead of stone, the Heavy stone instead of shrapnel.
            if (tier() == CatapultTier.LIGHT && mark >= 2 && ammo == CatapultAmmo.STONE) ammo = CatapultAmmo.SHRAPNEL;
            if (tier() == CatapultTier.HEAVY && mark >= 2 && ammo == CatapultAmmo.SHRAPNEL) ammo = CatapultAmmo.STONE;
            launchOne(sl, shooter, ammo, look, direct);
            // Extra shots by tier and mark, fanned sideways.
            switch (tier()) {
                case HEAVY -> {
                    // At mark 1 the Heavy throws three rounds, the centre one and one 5° to each
                    // side. Mark 2 throws one round, and mark 3 adds a second round at 2.5°.
                    if (mark == 1) { launchOne(sl, shooter, ammo, look.m_82524_(SIDE_SHOT_ANGLE), direct);
                                     launchOne(sl, shooter, ammo, look.m_82524_(-SIDE_SHOT_ANGLE), direct); }
                    if (mark == 3) launchOne(sl, shooter, ammo, look.m_82524_(0.04363323f), direct);
                }
                // The Medium throws one round at mark 1, adds one at +3° from mark 2, and adds one
                // at -3° at mark 3.
                case MEDIUM -> { if (mark >= 2) launchOne(sl, shooter, ammo, look.m_82524_(0.05235988f), direct);
                                 if (mark >= 3) launchOne(sl, shooter, ammo, look.m_82524_(-0.05235988f), direct); }
                default -> { }
            }
        }
        // Release sound; the MEDIUM tier has its own at fire time.
        if (tier() != CatapultTier.MEDIUM) {
            sl.m_5594_(null, f_58858_, SoundEvents.f_12312_, SoundSource.BLOCKS, 1.3f, 0.55f);
        }
    }

    private void launchOne(ServerLevel sl, LivingEntity shooter, CatapultAmmo ammo, Vec3 dir, boolean direct) {
        // The muzzle uses the yaw at release time, while the direction is the one frozen at fire.
        // Every fanned round leaves from the same muzzle.
        Vec3 muzzle = SiegeRig.muzzle(tier(), f_58858_, yaw, pendingPitch);
        // shoot normalises the direction, so loft tilts the aim upward and does not add speed.
        float loft = direct ? 0f : tier().loft;
        if (ammo == CatapultAmmo.BOLT) {
            SiegeBoltEntity bolt = new SiegeBoltEntity(sl, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            bolt.m_5602_(shooter);
            bolt.m_6686_(dir.f_82479_, dir.f_82480_ + loft, dir.f_82481_, launchPower(), 0f);
            sl.m_7967_(bolt);
            SiegeFx.launch(sl, bolt, (byte) 1, 0.05f, 0.99f);
        } else {
            CatapultStoneEntity stone = new CatapultStoneEntity(sl, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            stone.m_5602_(shooter);
            // Round sturdiness by mark is 1.0, 1.25 or 1.5. It scales both entity damage and block
            // damage.
            float sturdy = 1 + 0.25f * (mark - 1);
            stone.setAmmo(ammo, tier().damageMultiplier * sturdy, tier().blockDamageMultiplier() * sturdy);
            stone.m_6686_(dir.f_82479_, dir.f_82480_ + loft, dir.f_82481_, launchPower(), 0f);
            sl.m_7967_(stone);
            SiegeFx.launch(sl, stone, ammo == CatapultAmmo.MAGMA ? (byte) 2 : (byte) 0, 0.0258f, 0.99f);
        }
    }

    private void launchShooter(ServerLevel sl, LivingEntity shooter, Vec3 dir) {
        // Dismount first, so the teleport and the motion apply to the shooter and not to the seat.
        shooter.m_8127_();
        // The direction is normalised, then scaled. For example, self-launch power 2 at mark 2 and
        // tension 0.8 gives 2 × 1.55 × 0.8 = 2.48 blocks per tick.
        Vec3 fling = new Vec3(dir.f_82479_, dir.f_82480_ + tier().loft, dir.f_82481_).m_82541_()
                .m_82490_(tier().selfLaunchPower() * MARK_POWER[mark] * tension);
        Vec3 muzzle = SiegeRig.muzzle(tier(), f_58858_, yaw, pendingPitch);
        // A player's motion is handled by their own client, so setting it on the server is not
        // enough on its own.
        if (shooter instanceof ServerPlayer sp) {
            sp.m_6021_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            sp.m_20256_(fling);
            // Flag the velocity for sending, clear the fall distance and leave the ground, so the
            // fling is not cancelled or punished on landing.
            sp.f_19864_ = true;
            sp.f_19789_ = 0f;
            sp.m_6853_(false);
            // Send the launch velocity to the player's client as well.
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PlayerLaunchVelocityPacket(fling.f_82479_, fling.f_82480_, fling.f_82481_));
        } else {
            shooter.m_6021_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            shooter.m_20256_(fling);
            shooter.f_19864_ = true;
            shooter.f_19789_ = 0f;
            shooter.m_6853_(false);
        }
    }

    // --- durability + destruction ---

    public boolean hurt(DamageSource source, float amount) {
        // No damage on the client or after the engine has died; this also stops a second
        // destroy().
        if (!(f_58857_ instanceof ServerLevel sl) || !isAlive()) return false;
        Entity attacker = source.m_7639_();
        // The engine's own gunner can't damage it.
        if (attacker != null && attacker == gunner(sl)) return false;
        // A creative player removes it at once; anyone else wears it down.
        if (attacker instanceof Player p && p.m_7500_()) { destroy(sl, false); return true; }

        // Direct hits from living attackers deal less than projectiles, explosions or fire.
        if (attacker instanceof LivingEntity && !source.m_269533_(DamageTypeTags.f_268415_)
                && !source.m_269533_(DamageTypeTags.f_268745_) && !source.m_269533_(DamageTypeTags.f_268524_)) {
            // For example, a melee hit of 9 becomes 6.
            amount /= 1.5f;
        }

        this.health -= amount;
        this.hurt = HURT_TICKS;
        Vec3 hit = position().m_82520_(0, 1, 0);
        sl.m_5594_(null, f_58858_, SoundEvents.f_12630_, SoundSource.BLOCKS, 0.9f, 0.7f + sl.f_46441_.m_188501_() * 0.2f);
        sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                hit.f_82479_, hit.f_82480_, hit.f_82481_, 12, 0.5, 0.5, 0.5, 0.02);
        syncSoon();
        m_6596_();
        // Health may go below 0; destroy() sets it to 0.
        if (health <= 0f) destroy(sl, true);
        return true;
    }

    /** Removes the engine block; {@code wasDurability} adds the wreck sound and debris burst. */
    public void destroy(ServerLevel sl, boolean wasDurability) {
        if (wasDurability) {
            Vec3 hit = position().m_82520_(0, 1, 0);
            sl.m_5594_(null, f_58858_, SoundEvents.f_12630_, SoundSource.BLOCKS, 1.4f, 0.5f);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                    hit.f_82479_, hit.f_82480_, hit.f_82481_, 60, 0.8, 0.8, 0.8, 0.1);
        }
        this.health = 0f;
        // Set before the block is replaced, so the removal sees it. Flag 3 updates neighbours and
        // clients.
        this.noDrop = true;                 // don't drop the engine item when the block goes
        sl.m_7731_(f_58858_, Blocks.f_50016_.m_49966_(), 3);
    }

    public void discard() {
        // Does nothing once the block entity is removed.
        if (f_58857_ instanceof ServerLevel sl && !m_58901_()) destroy(sl, false);
    }

    /** Dismounts the gunner and, for a companion, clears the gunner duty and resumes its AI. */
    public void releaseCrew(ServerLevel sl) {
        LivingEntity crew = gunner(sl);
        if (crew == null) return;
        crew.m_8127_();
        if (crew instanceof KenshiMobBase mob) {
            mob.siege().gunner(false);
            mob.siege().moveToId(-1);
            mob.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
        }
    }

    // --- lifecycle ---

    @Override
    public void onLoad() {
        super.onLoad();
        // Registered on the server only. setRemoved, onBroken and chunk unload take it out again.
        if (f_58857_ != null && !f_58857_.m_5776_()) SiegeEngines.add(this);
    }

    @Override
    public void m_7651_() {
        SiegeEngines.remove(this);
        super.m_7651_();
    }

    /**
     * Zero health makes isAlive() false before the crew is released.
     */
    void onBroken(ServerLevel sl) {
        this.health = 0f;
        releaseCrew(sl);
        SiegeEngines.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        SiegeEngines.remove(this);
    }

    // --- persistence ---

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Hurt, Gunner and the pending shot are never written to disk.
        super.m_183515_(tag);
        tag.m_128362_("EngineId", engineId);
        tag.m_128350_("Health", health);
        tag.m_128350_("Yaw", yaw);
        tag.m_128356_("LastFire", lastFireTick);
        tag.m_128356_("ReloadUntil", reloadUntil);
        tag.m_128379_("NoDrop", noDrop);
        tag.m_128356_("PlacedAt", placedAt);
        tag.m_128405_("Mark", mark);
        tag.m_128350_("Tension", tension);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Keys absent from older tags keep their defaults or read as 0.
        if (tag.m_128403_("EngineId")) this.engineId = tag.m_128342_("EngineId");
        if (tag.m_128441_("Health")) this.health = tag.m_128457_("Health");
        this.yaw = tag.m_128457_("Yaw");
        this.lastFireTick = tag.m_128454_("LastFire");
        this.reloadUntil = tag.m_128454_("ReloadUntil");
        this.noDrop = tag.m_128471_("NoDrop");
        this.placedAt = tag.m_128441_("PlacedAt") ? tag.m_128454_("PlacedAt") : -1;
        this.mark = tag.m_128441_("Mark") ? Mth.m_14045_(tag.m_128451_("Mark"), 1, 3) : 1;
        this.tension = tag.m_128441_("Tension") ? Mth.m_14036_(tag.m_128457_("Tension"), TENSION_MIN, 1f) : 1f;
        // Hurt and Gunner arrive only in the update tag; after a disk load they read as 0 and -1.
        this.hurt = tag.m_128451_("Hurt");
        this.gunnerId = tag.m_128441_("Gunner") ? tag.m_128451_("Gunner") : -1;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Wide and tall enough to cover the throwing arm.
        return new AABB(f_58858_).m_82377_(6.5, 0, 6.5).m_82363_(0, 12, 0);
    }

    @Override
    public CompoundTag m_5995_() {
        // The full save data plus client-only fields, used by the update packet.
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        tag.m_128405_("Hurt", hurt);
        tag.m_128405_("Gunner", gunnerId); // client-only: the client has no seat to find the gunner from
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
