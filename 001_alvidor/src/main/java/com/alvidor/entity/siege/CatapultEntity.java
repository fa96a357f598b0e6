package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLaunchVelocityPacket;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * A rideable siege engine. Its gunner fires stones, launches themselves, or the engine throws
 * troops, depending on its {@link CatapultTier}.
 */
public class CatapultEntity extends Entity {

    private static final EntityDataAccessor<Integer> DATA_FIRE_TICK =
            SynchedEntityData.m_135353_(CatapultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.m_135353_(CatapultEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_HURT =
            SynchedEntityData.m_135353_(CatapultEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set far in the past rather than to Integer.MIN_VALUE so the subtraction in fireAge can't
     * overflow. At tick 0 the age reads 1,073,741,824, and it stays positive until the tick count
     * passes about 1.07 billion.
     */
    private static final int NEVER_FIRED = -1_073_741_824;

    public static final float GRAVITY = 0.0258f;
    public static final float DRAG = 0.99f;
    private static final float DEFAULT_HEALTH = 60f;
    private static final float TRAVERSE_SPEED = 6f; // deg/tick, swiveling the mount toward the gunner

    private final CatapultTier tier;

    private int cooldown = 0;
    private int pendingTicks = -1;
    private LivingEntity pendingShooter;
    private CatapultAmmo pendingAmmo;
    private boolean pendingLaunchSelf;
    /** Direct shots fly without the tier's loft. */
    private boolean pendingDirect;
    private Vec3 pendingLook;
    private float pendingPitchDeg;
    /** 5° yaw offset of the heavy tier's two side stones. */
    private static final float SIDE_SHOT_ANGLE = 0.08726646f;

    public CatapultEntity(EntityType<? extends CatapultEntity> type, Level level, CatapultTier tier) {
        super(type, level);
        this.tier = tier;
        this.f_19850_ = true;
        // The DEFAULT_HEALTH registered with the synched data is only a placeholder. It is
        // replaced here by the tier's maximum once tier has been assigned.
        this.f_19804_.m_135381_(DATA_HEALTH, tier.maxHealth);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_FIRE_TICK, NEVER_FIRED);
        this.f_19804_.m_135372_(DATA_HEALTH, DEFAULT_HEALTH);
        // >0 for a few ticks after the hull is struck.
        this.f_19804_.m_135372_(DATA_HURT, 0);
    }

    public CatapultTier tier() {
        return tier;
    }

    /** Ticks since the last shot or bash, interpolated by partialTick. */
    public float fireAge(float partialTick) {
        // Before any shot, DATA_FIRE_TICK holds NEVER_FIRED, so the result is huge rather than
        // near zero.
        return (this.f_19797_ - this.f_19804_.m_135370_(DATA_FIRE_TICK)) + partialTick;
    }

    public float launchPower() {
        return tier.launchPower;
    }

    // ---------------- seating ----------------

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.m_20363_(player)) {
            // The mounted player loads + fires with whatever they're holding — empty hand = their body.
            if (tryFireWithItem(player, player.m_21120_(hand)))
                return InteractionResult.m_19078_(this.m_9236_().m_5776_());
            return InteractionResult.PASS;
        }
        if (player.m_36341_()) return InteractionResult.PASS;
        // A player is seated only on the server and only when no one is riding. The returned
        // result is the same either way.
        if (!this.m_9236_().m_5776_() && this.m_20197_().isEmpty()) {
            player.m_20329_(this);
        }
        return InteractionResult.m_19078_(this.m_9236_().m_5776_());
    }

    /**
     * Fires for a mounted player according to the held stack: an empty hand launches the player, an ammo
     * item fires it. Returns true when a shot or the "reloading" message was produced; false when the
     * player isn't riding this catapult, this isn't the server, or the held item isn't ammo.
     */
    public boolean tryFireWithItem(Player player, ItemStack stack) {
        if (!this.m_20363_(player)) return false;
        if (player instanceof ServerPlayer sp) {
            if (stack.m_41619_()) {
                // A refused self-launch still returns true, so the click counts as handled and the
                // reloading notice is shown.
                if (!fireSelf(sp)) sp.m_5661_(Component.m_237115_("alvidor.msg.catapult.reloading").m_130940_(ChatFormatting.GRAY), true);
                return true;
            }
            CatapultAmmo ammo = CatapultAmmo.byItem(stack.m_41720_());
            // Items that aren't ammo return false so the caller passes the interaction on.
            if (ammo == null) return false;
            if (!fire(sp, ammo)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.catapult.reloading").m_130940_(ChatFormatting.GRAY), true);
                return true;
            }
            // Ammo is taken only after fire accepted the shot. One item is used even when the
            // heavy tier throws three stones.
            if (!sp.m_7500_()) stack.m_41774_(1);
            return true;
        }
        return false;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Only one gunner.
        return this.m_20197_().isEmpty();
    }

    @Override
    public boolean canRiderInteract() {
        return true;
    }

    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction move) {
        if (!this.m_20363_(rider)) return;
        // Gunner seat offset, rotated with the mount's yaw.
        float s = tier.seatScale;
        // 0.017453292 converts degrees to radians. At seatScale 1.45 (HEAVY), the unrotated offset
        // is (-0.609, 1.044, -1.2325).
        Vec3 off = new Vec3(-0.42 * s, 0.72 * s, -0.85 * s).m_82524_(-this.m_146908_() * 0.017453292f);
        move.m_20372_(rider, this.m_20185_() + off.f_82479_, this.m_20186_() + off.f_82480_, this.m_20189_() + off.f_82481_);
    }

    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        // Step free of the hull so the rider isn't shoved into the block.
        float s = tier.seatScale;
        // This offset runs along world X and does not turn with the mount's yaw.
        return new Vec3(this.m_20185_() + 1.4 * s, this.m_20186_() + 0.5 * s, this.m_20189_());
    }

    // ---------------- swivel + cooldown ----------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        int hurt = this.f_19804_.m_135370_(DATA_HURT);
        // The server counts the hurt flash down. From the 10 set on a hit, hurtAmount falls 1.0,
        // 0.9, ... to 0 over ten ticks.
        if (hurt > 0 && !this.m_9236_().m_5776_()) this.f_19804_.m_135381_(DATA_HURT, hurt - 1);
        if (cooldown > 0) {
            cooldown--;
            // The ready sound plays once, on the server, on the tick the cooldown reaches zero.
            if (cooldown == 0 && this.m_9236_() instanceof ServerLevel sl) {
                sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12088_, SoundSource.BLOCKS, 0.8f, 1.1f);
            }
        }
        // pendingTicks rests at -1 or 0 when idle. Only the step from 1 to 0 releases, so each
        // accepted shot is released once.
        if (pendingTicks > 0) {
            pendingTicks--;
            if (pendingTicks == 0 && this.m_9236_() instanceof ServerLevel sl) {
                releasePending(sl);
            }
        }

        // Gravity in the air, friction on the ground.
        if (!this.m_20096_()) this.m_20256_(this.m_20184_().m_82520_(0, -0.04, 0));
        else this.m_20256_(this.m_20184_().m_82542_(0.6, 0, 0.6));
        this.m_6478_(MoverType.SELF, this.m_20184_());

        // Swivel toward the gunner's view, rate-limited.
        Entity gunner = this.m_146895_();
        if (gunner != null) {
            float delta = Mth.m_14177_(gunner.m_146908_() - this.m_146908_());
            float step = Mth.m_14036_(delta, -TRAVERSE_SPEED, TRAVERSE_SPEED);
            // The turn per tick is limited to TRAVERSE_SPEED, so a 180° swing takes 30 ticks.
            this.m_146922_(this.m_146908_() + step);
        }

        // Idle hint so the gunner knows when it's loaded up again.
        if (!this.m_9236_().m_5776_() && this.f_19797_ % 20 == 0 && gunner instanceof ServerPlayer sp) {
            // Sent every 20 ticks. cooldown / 20 + 1 never shows 0 while cooling: 160 ticks shows
            // 9, and 1 to 19 ticks shows 1.
            sp.m_5661_(
                    cooldown > 0
                            ? Component.m_237110_("alvidor.msg.catapult.cooldown", cooldown / 20 + 1)
                            : Component.m_237115_("alvidor.msg.catapult.ready"),
                    true);
        }
    }

    public int cooldown() {
        return cooldown;
    }

    /**
     * Fire an ammo shot along the shooter's look, with the tier's loft. Returns false while cooling down
     * or while a throw is still winding up.
     */
    public boolean fire(LivingEntity shooter, CatapultAmmo ammo) {
        return fire(shooter, ammo, false);
    }

    /** @param direct fire without the tier's loft */
    public boolean fire(LivingEntity shooter, CatapultAmmo ammo, boolean direct) {
        // Refuses on the client, during cooldown, or while a previous throw is still winding up.
        // Nothing is stored in those cases.
        if (cooldown > 0 || pendingTicks > 0 || !(this.m_9236_() instanceof ServerLevel)) return false;
        this.pendingShooter = shooter;
        this.pendingAmmo = ammo;
        this.pendingDirect = direct;
        // The aim is captured at the command. The release then follows where the shooter looked
        // when firing, not where they look after the wind-up.
        this.pendingLook = shooter.m_20154_();
        this.pendingPitchDeg = shooter.m_146909_();
        this.pendingTicks = throwTicksFor(tier);
        // The cooldown starts at the command, so the wind-up counts toward it. HEAVY releases
        // after 10 ticks and is ready 150 ticks after that.
        this.cooldown = tier.cooldownTicks;
        // Stamp the fire tick for the throw animation.
        this.f_19804_.m_135381_(DATA_FIRE_TICK, this.f_19797_);
        AlviDor.LOGGER.info("[CatapultFire] {} tier={} shooter={} tick={}",
                (shooter instanceof Player) ? "PLAYER" : "MOB",
                tier, shooter.m_7755_().getString(), this.f_19797_);
        return true;
    }

    /** "Launch Self": the gunner is thrown from the mount — they do the flying. */
    public boolean fireSelf(LivingEntity shooter) {
        if (cooldown > 0 || pendingTicks > 0 || !(this.m_9236_() instanceof ServerLevel)) return false;
        this.pendingShooter = shooter;
        this.pendingAmmo = null;
        this.pendingLaunchSelf = true;
        this.pendingLook = shooter.m_20154_();
        this.pendingPitchDeg = shooter.m_146909_();
        this.pendingTicks = throwTicksFor(tier);
        this.cooldown = tier.cooldownTicks;
        this.f_19804_.m_135381_(DATA_FIRE_TICK, this.f_19797_);
        return true;
    }

    /** Restarts the fire animation for a ram bash without firing anything. */
    public void triggerBash() {
        this.f_19804_.m_135381_(DATA_FIRE_TICK, this.f_19797_);
    }

    private void releasePending(ServerLevel sl) {
        LivingEntity shooter = pendingShooter;
        CatapultAmmo ammo = pendingAmmo;
        Vec3 look = pendingLook;
        float pitchDeg = pendingPitchDeg;
        boolean launchSelf = pendingLaunchSelf;
        boolean direct = pendingDirect;
        // All pending fields are copied and then cleared before launching, so the early returns
        // below still leave the mount idle for the next fire.
        pendingShooter = null;
        pendingAmmo = null;
        pendingLook = null;
        pendingLaunchSelf = false;
        pendingDirect = false;
        if (shooter == null || look == null) return;

        if (launchSelf) {
            launchShooter(sl, shooter, look, pitchDeg);
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12312_, SoundSource.BLOCKS, 1.3f, 0.55f);
            return;
        }
        if (ammo == null) return;
        launchOne(sl, shooter, ammo, look, pitchDeg, direct);
        // The heavy tier throws two extra stones fanned out to either side.
        if (tier == CatapultTier.HEAVY) {
            // Rotating the look about Y by ±SIDE_SHOT_ANGLE fans the side stones out while keeping
            // their pitch. Each stone gets the full damage multiplier.
            launchOne(sl, shooter, ammo, look.m_82524_(SIDE_SHOT_ANGLE), pitchDeg, direct);
            launchOne(sl, shooter, ammo, look.m_82524_(-SIDE_SHOT_ANGLE), pitchDeg, direct);
        }
        sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12312_, SoundSource.BLOCKS, 1.3f, 0.55f);
    }

    /**
     * The mount hurls its own gunner along the aim plus the tier's loft. Players get their velocity sent
     * to the client as well; other shooters start from the arm's release point.
     */
    private void launchShooter(ServerLevel sl, LivingEntity shooter, Vec3 look, float pitchDeg) {
        // The shooter leaves the seat first. While riding, the seat positioning in m_19956_ would
        // keep placing them on the mount.
        shooter.m_8127_();
        // Loft is added to y before normalizing, so it tilts the direction without changing the
        // speed. A level look (0, 0, 1) with loft 0.35 becomes about (0, 0.330, 0.944).
        Vec3 dir = new Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_).m_82541_();
        // For LIGHT this is 2.094 × 2.2 ≈ 4.61 blocks per tick.
        Vec3 v = dir.m_82490_(tier.selfLaunchPower());
        if (shooter instanceof ServerPlayer sp) {
            sp.m_20256_(v);
            sp.f_19864_ = true;
            sp.f_19789_ = 0f;
            sp.m_6853_(false);
            // The client moves its own player, so the velocity is also sent to that client
            // directly.
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new PlayerLaunchVelocityPacket(v.f_82479_, v.f_82480_, v.f_82481_));
        } else {
            // Start the flight from the arm's release point.
            Vec3 start = releaseMuzzlePos(look, pitchDeg);
            shooter.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
            shooter.m_20256_(v);
            shooter.f_19864_ = true;
            shooter.f_19789_ = 0f;
            shooter.m_6853_(false);
        }
    }

    /**
     * Throw a trooper riding a {@link CatapultStoneEntity} carrier on the high arc solved by
     * {@link SiegeBallistics#solveHigh}.
     *
     * @return false when no high arc reaches the target
     */
    public boolean launchTroop(ServerLevel sl, KenshiMobBase troop, Vec3 target) {
        // The solve starts from a fixed point 1.6 above the mount. The real muzzle depends on the
        // solved aim, so it can only be computed afterwards.
        Vec3 approxMuzzle = this.m_20182_().m_82520_(0, 1.6, 0);
        SiegeBallistics.Aim aim = SiegeBallistics.solveHigh(sl, tier, approxMuzzle, target);
        if (aim == null) return false;
        Vec3 look = SiegeBallistics.lookVector(aim.yaw(), aim.pitch());
        Vec3 muzzle = releaseMuzzlePos(look, aim.yaw(), aim.pitch());
        CatapultStoneEntity carrier = new CatapultStoneEntity(sl, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        carrier.m_5602_(troop);
        carrier.setAmmo(CatapultAmmo.STONE, tier.damageMultiplier);
        carrier.markAsTroopCarrier();
        carrier.m_6686_(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_, tier.launchPower, 0f);
        sl.m_7967_(carrier);
        // The mob rides the carrier through the flight.
        troop.m_7998_(carrier, true);
        troop.markThrown(400);
        return true;
    }

    private void launchOne(ServerLevel sl, LivingEntity shooter, CatapultAmmo ammo, Vec3 look, float pitchDeg, boolean direct) {
        Vec3 start = releaseMuzzlePos(look, pitchDeg);
        CatapultStoneEntity stone = new CatapultStoneEntity(sl, start.f_82479_, start.f_82480_, start.f_82481_);
        stone.m_5602_(shooter);
        stone.setAmmo(ammo, tier.damageMultiplier);
        // Direct shots skip the tier's loft.
        float loft = direct ? 0f : tier.loft;
        stone.m_6686_(look.f_82479_, look.f_82480_ + loft, look.f_82481_, tier.launchPower, 0f);
        sl.m_7967_(stone);
    }

    /** World position where the arm releases the shot, at the mount's own yaw. */
    private Vec3 releaseMuzzlePos(Vec3 look, float pitchDeg) {
        return releaseMuzzlePos(look, this.m_146908_(), pitchDeg);
    }

    /** World position where the arm releases the shot, for the given yaw and pitch. */
    private Vec3 releaseMuzzlePos(Vec3 look, float yawDeg, float pitchDeg) {
        Vec3 m = releaseMuzzleModelOffset(pitchDeg);
        if (m == null) {
            // No throwing arm (ram): use a point above the mount, nudged along the look.
            return this.m_20182_().m_82520_(look.f_82479_, 1.6, look.f_82481_);
        }
        // Model units (1/16 block) to entity-local blocks.
        double lx = -m.f_82479_ / 16.0;
        double ly = -m.f_82480_ / 16.0 + 1.501D;
        double lz = m.f_82481_ / 16.0;
        // The model is rotated 180° about Y relative to the entity's yaw.
        Vec3 world = new Vec3(lx, ly, lz)
                .m_82524_((float) Math.toRadians(180.0F - yawDeg));
        return this.m_20182_().m_82549_(world);
    }

    /** Ticks between the fire command and the release, per tier. */
    private static int throwTicksFor(CatapultTier tier) {
        // The switch has no default. A new tier won't compile until it gets a wind-up here and a
        // release point in releaseMuzzleModelOffset.
        return switch (tier) {
            case LIGHT -> 3;
            case MEDIUM -> 2;
            case HEAVY -> 10;   // 0.5 s wind-up
            case RAM -> 1;
        };
    }

    /** Release point in model space (1/16 block units), or null for a tier without a throwing arm. */
    private Vec3 releaseMuzzleModelOffset(float pitchDeg) {
        return switch (tier) {
            // Bucket tip swung 90° on its own pivot, then the arm swung to 140° at release.
            case HEAVY -> {
                // Order matters here. The bucket tip is turned on its own pivot, moved into arm
                // space, and only then swung with the arm. The result doesn't depend on the aim
                // pitch.
                Vec3 gruzTipLocal = new Vec3(-0.24, 8.16, 1.8);
                Vec3 gruzPivotRelArm = new Vec3(-18.96, -0.6, 56.16);
                Vec3 armPivot = new Vec3(19.2, -9.6, -19.92);
                Vec3 gruzTipAtRelease = rotateX(gruzTipLocal, Math.toRadians(90.0));
                Vec3 combinedRelArm = gruzPivotRelArm.m_82549_(gruzTipAtRelease);
                Vec3 combinedAtRelease = rotateX(combinedRelArm, Math.toRadians(140.0));
                yield armPivot.m_82549_(combinedAtRelease);
            }
            // Arm tip rotated about the arm pivot by the aim pitch.
            case MEDIUM -> {
                Vec3 xmarkTipLocal = new Vec3(-16.64, -2.08, 6.76);
                Vec3 xmarkPivotRelArmAtMuzzle = new Vec3(7.28, 4.16, -40.56);
                Vec3 armPivot = new Vec3(9.36, -5.328, -2.6);
                Vec3 combinedRelArm = xmarkPivotRelArmAtMuzzle.m_82549_(xmarkTipLocal);
                // Only the medium release point follows the aim pitch.
                Vec3 combinedAtRelease = rotateX(combinedRelArm, Math.toRadians(pitchDeg));
                yield armPivot.m_82549_(combinedAtRelease);
            }
            // A battering ram has no throwing arm.
            case RAM -> null;
            // Fixed release point.
            case LIGHT -> new Vec3(0, -26.4, -4.5);
        };
    }

    /**
     * Rotation about the X axis; x is left unchanged.
     */
    private static Vec3 rotateX(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(v.f_82479_, v.f_82480_ * cos - v.f_82481_ * sin, v.f_82480_ * sin + v.f_82481_ * cos);
    }

    /** Muzzle at an explicit aim — for gunners predicting where the bucket WILL be at release. */
    public Vec3 muzzleFor(float yawDeg, float pitchDeg) {
        return releaseMuzzlePos(SiegeBallistics.lookVector(yawDeg, pitchDeg), yawDeg, pitchDeg);
    }

    /** Where a stone thrown from this shooter's current aim leaves the bucket. */
    public Vec3 aimStart(LivingEntity shooter) {
        // Uses the mount's yaw, not the shooter's.
        return releaseMuzzlePos(shooter.m_20154_(), shooter.m_146909_());
    }

    /** The lofted launch direction for this shooter's current aim. */
    public Vec3 aimDir(LivingEntity shooter) {
        Vec3 look = shooter.m_20154_();
        // Not normalized, so its length exceeds 1 whenever loft is non-zero.
        return new Vec3(look.f_82479_, look.f_82480_ + tier.loft, look.f_82481_);
    }

    // ---------------- durability ----------------

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Release every passenger and give mobs their AI back.
        for (Entity pass : new ArrayList<>(this.m_20197_())) {
            pass.m_8127_();
            if (pass instanceof KenshiMobBase kmb) {
                kmb.siege().gunner(false);
                kmb.siege().moveToId(-1);
                kmb.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
            } else if (pass instanceof Mob mob) {
                mob.m_21557_(false);
            }
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        if (this.m_9236_().m_5776_() || this.m_213877_()) return false;
        // The crew can't damage their own mount.
        if (src.m_7639_() != null && this.m_20363_(src.m_7639_())) return false;
        // Melee blows from living attackers are reduced.
        boolean meleeHit = src.m_7639_() instanceof LivingEntity
                && !src.m_269533_(DamageTypeTags.f_268415_)
                && !src.m_269533_(DamageTypeTags.f_268745_)
                && !src.m_269533_(DamageTypeTags.f_268524_);
        // The creative check comes before melee reduction, so any damage from a creative player
        // destroys the mount outright.
        if (src.m_7639_() instanceof Player shooter && shooter.m_7500_()) {
            // Creative players remove it in one hit, without drops.
            if (this.m_9236_() instanceof ServerLevel sl) {
                SiegeDirector.noteDeath(sl, this.m_20148_());
            }
            this.m_146870_();
            return true;
        }
        // A 15-point melee blow, for example, removes 10 health.
        if (meleeHit) amount /= CatapultTier.MELEE_RESIST;
        // Health may go negative here; healthFraction clamps it.
        float hp = this.f_19804_.m_135370_(DATA_HEALTH) - amount;
        this.f_19804_.m_135381_(DATA_HEALTH, hp);
        if (this.m_9236_() instanceof ServerLevel sl) {
            this.f_19804_.m_135381_(DATA_HURT, 10);
            sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12630_, SoundSource.BLOCKS,
                    0.9f, 0.7f + this.m_9236_().f_46441_.m_188501_() * 0.2f);
            // Chip spray.
            sl.m_8767_(new BlockParticleOption(
                            ParticleTypes.f_123794_,
                            Blocks.f_50705_.m_49966_()),
                    this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 12, 0.5, 0.5, 0.5, 0.02);
            if (hp <= 0) {
                // Destroyed: louder crash and a bigger burst of debris.
                sl.m_5594_(null, this.m_20183_(), SoundEvents.f_12630_,
                        SoundSource.BLOCKS, 1.4f, 0.5f);
                sl.m_8767_(new BlockParticleOption(
                                ParticleTypes.f_123794_,
                                Blocks.f_50705_.m_49966_()),
                        this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 60, 0.8, 0.8, 0.8, 0.1);
                // Eject the crew and give them their AI back before the mount is removed.
                for (Entity pass : new ArrayList<>(this.m_20197_())) {
                    pass.m_8127_();
                    if (pass instanceof KenshiMobBase kmb) {
                        kmb.siege().gunner(false);
                        kmb.siege().moveToId(-1);
                        kmb.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
                    } else if (pass instanceof Mob mob) mob.m_21557_(false);
                }
                // Tell the siege director this catapult is gone.
                SiegeDirector.noteDeath(sl, this.m_20148_());
                this.m_146870_();
            }
        }
        return true;
    }

    public float hurtAmount() {
        return this.f_19804_.m_135370_(DATA_HURT) / 10.0f;
    }

    /** 0..1 of max health. */
    public float healthFraction() {
        // For example, 65 of LIGHT's 130 gives 0.5, and negative health gives 0.
        return Math.max(0f, Math.min(1f, this.f_19804_.m_135370_(DATA_HEALTH) / tier.maxHealth));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Without the tag, the tier's maximum set in the constructor stays.
        if (tag.m_128441_("Health")) this.f_19804_.m_135381_(DATA_HEALTH, tag.m_128457_("Health"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health is saved, so cooldown and a pending throw start fresh after loading.
        tag.m_128350_("Health", this.f_19804_.m_135370_(DATA_HEALTH));
    }
}
