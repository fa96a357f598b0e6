package com.alvidor.entity.siege;

import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * A boardable siege engine with a single seat. Every tier except the battering
 * ram turns itself into a siege-engine block on the server; the ram stays an
 * entity that falls, slides to a stop on the ground and turns toward where its
 * rider faces.
 */
public class CatapultEntity extends Entity {

    /**
     * Synced values are registered in declaration order. DATA_FIRE_TICK holds the entity tick
     * count at the last shot.
     */
    private static final EntityDataAccessor<Integer> DATA_FIRE_TICK = SynchedEntityData
            .m_135353_(CatapultEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData
            .m_135353_(CatapultEntity.class, EntityDataSerializers.f_135029_);
    /** Hit-recoil timer in ticks. */
    private static final EntityDataAccessor<Integer> DATA_HURT = SynchedEntityData
            .m_135353_(CatapultEntity.class, EntityDataSerializers.f_135028_);

    /** "Never fired" sentinel: large enough that fireAge >= any cooldown at start. */
    private static final int NEVER_FIRED = -0x4000_0000;
    private static final float DEFAULT_HEALTH = 60F;
    private static final float TRAVERSE_SPEED = 6F; // deg/tick the chassis turns toward its rider

    private final CatapultTier tier;

    public CatapultEntity(EntityType<? extends CatapultEntity> type, Level level, CatapultTier tier) {
        super(type, level);
        this.tier = tier;
        this.f_19850_ = true;
        // super registers the data with DEFAULT_HEALTH first, so this overwrites it with the
        // tier's maximum. The 60 is only seen before this line runs.
        this.f_19804_.m_135381_(DATA_HEALTH, tier.maxHealth);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_FIRE_TICK, NEVER_FIRED);
        f_19804_.m_135372_(DATA_HEALTH, DEFAULT_HEALTH);
        f_19804_.m_135372_(DATA_HURT, 0);
    }

    public CatapultTier tier() {
        return tier;
    }

    /** Ticks since the last shot, plus the partial tick. */
    public float fireAge(float partialTick) {
        // Example: fired at tick 40 and now at tick 100 with partialTick 0.5 gives 60.5, just past
        // LIGHT's 60-tick cooldown. With NEVER_FIRED the age is the tick count plus 2^30.
        return (this.f_19797_ - f_19804_.m_135370_(DATA_FIRE_TICK)) + partialTick;
    }

    // ---- riding / operation -----------------------------------------------

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // A player already riding this engine, or sneaking, falls through to other interactions.
        if (this.m_20363_(player) || player.m_36341_()) return InteractionResult.PASS;
        // Only the server mounts the player, and only into an empty seat. The client still reports
        // a result by side.
        if (!this.m_9236_().m_5776_() && this.m_20197_().isEmpty()) player.m_20329_(this);
        return InteractionResult.m_19078_(this.m_9236_().m_5776_());
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Every engine seats exactly one operator.
        return m_20197_().isEmpty();
    }

    @Override
    public boolean canRiderInteract() {
        return true;
    }

    @Override
    protected void m_19956_(Entity rider, Entity.MoveFunction move) {
        if (!m_20363_(rider)) return;
        float s = tier.seatScale;
        // Rear deck seat, turned with the chassis.
        Vec3 off = new Vec3(-0.42 * s, 0.72 * s, -0.85 * s).m_82524_(-this.m_146908_() * 0.017453292F);
        move.m_20372_(rider, this.m_20185_() + off.f_82479_, this.m_20186_() + off.f_82480_,
                this.m_20189_() + off.f_82481_);
    }

    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        // Drop beside the chassis.
        float s = tier.seatScale;
        // The dismount offset is not rotated. At seatScale 1.45 the rider lands 2.03 blocks along
        // +X and 0.725 up.
        return new Vec3(this.m_20185_() + 1.4 * s, this.m_20186_() + 0.5 * s, this.m_20189_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the client, non-ram tiers run the ram logic below until the server removes them.
        if (tier != CatapultTier.RAM && m_9236_() instanceof ServerLevel sl) { // only the ram stays an entity
            convertToBlock(sl);
            return;
        }
        // Only the server counts down. Clients read the synced value, so a hit shows 10, 9, ... 0
        // over ten ticks.
        if (f_19804_.m_135370_(DATA_HURT) > 0 && !m_9236_().m_5776_()) {
            f_19804_.m_135381_(DATA_HURT, f_19804_.m_135370_(DATA_HURT) - 1);
        }
        // Gravity + friction keep it grounded and coasting; horizontal speed is untouched in the air.
        if (!this.m_20096_()) m_20256_(m_20184_().m_82520_(0, -0.04, 0));
        else m_20256_(m_20184_().m_82542_(0.6, 0.0, 0.6));
        this.m_6478_(MoverType.SELF, m_20184_());

        // Turn the chassis toward the rider's facing, at most TRAVERSE_SPEED degrees a tick.
        Entity rider = m_146895_();
        if (rider != null) {
            float want = rider.m_146908_();
            // Wrapping takes the short way round. With the rider at 170 and the chassis at -170,
            // the 340 difference wraps to -20, clamps to -6, and the chassis moves to -176.
            float turn = Mth.m_14036_(Mth.m_14177_(want - this.m_146908_()), -TRAVERSE_SPEED, TRAVERSE_SPEED);
            this.m_146922_(this.m_146908_() + turn);
        }
    }

    /** Place this engine as a siege-engine block where the spot is replaceable, then remove the entity. */
    private void convertToBlock(ServerLevel sl) {
        m_20153_();
        BlockPos at = m_20183_();
        // A block is placed only on a replaceable spot. The entity is discarded in both cases.
        if (sl.m_8055_(at).m_247087_()) {
            SiegeEngineBlock.placeAt(sl, at, tier, Direction.m_122364_(m_146908_()), false);
        }
        m_146870_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Release every passenger before the engine goes.
        for (Entity passenger : new ArrayList<>(m_20197_())) {
            passenger.m_8127_();
            if (passenger instanceof KenshiMobBase kmb) {
                kmb.siege().gunner(false);
                kmb.siege().moveToId(-1);
                kmb.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
            }
            else if (passenger instanceof Mob mob) mob.m_21557_(false);
        }
        super.m_142687_(reason);
    }

    // ---- health -------------------------------------------------------------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage is handled only on the server and only while the engine exists.
        if (m_9236_().m_5776_() || m_213877_()) return false;
        // Passengers can't damage their own engine.
        if (source.m_7639_() != null && m_20363_(source.m_7639_())) return false;
        // A creative player's hit removes the engine at once, without health loss or effects.
        if (source.m_7639_() instanceof Player p && p.m_7500_()) {
            m_146870_();
            return true;
        }
        // Melee from living attackers is reduced.
        if (source.m_7639_() instanceof LivingEntity
                && !source.m_269533_(DamageTypeTags.f_268415_)
                && !source.m_269533_(DamageTypeTags.f_268745_)
                && !source.m_269533_(DamageTypeTags.f_268524_)) {
            // Example: 30 melee damage becomes 20.
            amount /= CatapultTier.MELEE_RESIST;
        }
        // Health can go below zero. healthFraction clamps it for display.
        float hp = f_19804_.m_135370_(DATA_HEALTH) - amount;
        f_19804_.m_135381_(DATA_HEALTH, hp);
        if (m_9236_() instanceof ServerLevel sl) {
            f_19804_.m_135381_(DATA_HURT, 10);
            sl.m_5594_(null, m_20183_(), SoundEvents.f_12630_, SoundSource.BLOCKS, 0.9F,
                    0.7F + m_9236_().f_46441_.m_188501_() * 0.2F);
            sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                    m_20185_(), m_20186_() + 1.0, m_20189_(), 12, 0.5, 0.5, 0.5, 0.02);
            if (hp <= 0F) {
                sl.m_5594_(null, m_20183_(), SoundEvents.f_12630_, SoundSource.BLOCKS, 1.4F, 0.5F);
                sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                        m_20185_(), m_20186_() + 1.0, m_20189_(), 60, 0.8, 0.8, 0.8, 0.1);
                // On destruction, passengers are dismounted here, before the removal below runs.
                for (Entity passenger : new ArrayList<>(m_20197_())) {
                    passenger.m_8127_();
                    if (passenger instanceof KenshiMobBase kmb) {
                        kmb.siege().gunner(false);
                        kmb.siege().moveToId(-1);
                        kmb.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
                    }
                    else if (passenger instanceof Mob mob) mob.m_21557_(false);
                }
                m_146870_();
            }
        }
        // Any hit that gets past the early checks counts as taken, even at zero damage.
        return true;
    }

    /** 0..1 recoil pulse from the hit-recoil timer. */
    public float hurtAmount() {
        // The timer is set to 10 on a hit, so this reads 1.0, then 0.9, down to 0.
        return f_19804_.m_135370_(DATA_HURT) / 10F;
    }

    /** 0..1 remaining health as a fraction of this tier's maximum. */
    public float healthFraction() {
        // Example: 65 of 130 gives 0.5. Negative health gives 0.
        return Math.max(0F, Math.min(1F, f_19804_.m_135370_(DATA_HEALTH) / tier.maxHealth));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health is saved. The tier comes from the constructor, and the fire and hurt timers
        // restart from their defaults after loading.
        tag.m_128350_("Health", f_19804_.m_135370_(DATA_HEALTH));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Without a saved value, the engine keeps the tier maximum set in the constructor.
        if (tag.m_128441_("Health")) {
            f_19804_.m_135381_(DATA_HEALTH, tag.m_128457_("Health"));
        }
    }
}
