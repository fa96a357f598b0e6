package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.network.CameraShakePacket;
import com.alvidor.territory.SiegeDamageData;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Heavy siege bolt: pierces bodies and damages blocks through {@link SiegeDamageData}. */
public class SiegeBoltEntity extends Arrow {
    /** Flesh damage; the base damage is this divided by the launch velocity. */
    private static final float BODY_DAMAGE = 34f;
    /** Pierce level. */
    private static final byte PIERCE = 4;
    /** How many broken blocks the bolt may pass through before it stops. */
    private static final int MAX_BREAKS = 2;
    /** How far the shaft is pushed into the block it stops in. */
    private static final double EMBED = 0.55;
    /** Ticks a stuck bolt stays before it is removed. */
    private static final int GROUND_LIFE = 6000; // 300s
    /**
     * Counts blocks passed through. This count, flight and groundLife are not saved.
     */
    private int breaks = 0;
    private int groundLife = 0;
    private int flight = 0;
    private static final long MAX_FLIGHT_TICKS = 200; // bounded in-flight life

    /** Per-level queue of grounded bolts; the oldest are removed above the cap. */
    private static final Map<Level, ArrayDeque<WeakReference<SiegeBoltEntity>>> GROUNDED
        = new WeakHashMap<>();
    private static final int GROUND_CAP = 48;
    private void landed() {
        // Same per-level queue as the harpoon's, with a cap of 48.
        ArrayDeque<WeakReference<SiegeBoltEntity>> q = GROUNDED.computeIfAbsent(m_9236_(), l -> new ArrayDeque<>());
        q.removeIf(r -> { SiegeBoltEntity b = r.get(); return b == null || b.m_213877_(); });
        q.addLast(new WeakReference<>(this));
        while (q.size() > GROUND_CAP) { SiegeBoltEntity b = q.removeFirst().get(); if (b != null) b.m_146870_(); }
    }

    public SiegeBoltEntity(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        this.m_20242_(true); // gravity is applied manually in tick
        this.m_36767_(PIERCE);
    }

    public SiegeBoltEntity(Level level, double x, double y, double z) {
        // Delegates so pickup, gravity and pierce are set in one place.
        this(KenshiEntities.SIEGE_BOLT.get(), level);
        this.m_6034_(x, y, z);
    }

    @Override
    public void m_6686_(double x, double y, double z, float speed, float inaccuracy) {
        super.m_6686_(x, y, z, speed, inaccuracy);
        // base damage scaled so the velocity-dependent hit lands near BODY_DAMAGE
        this.m_36781_(BODY_DAMAGE / Math.max(0.5f, speed));
    }

    @Override
    public void m_8119_() {
        // Pre-increment: discards on the 201st airborne tick. flight stops counting once grounded.
        if (!m_9236_().m_5776_() && !f_36703_ && ++flight > MAX_FLIGHT_TICKS) { m_146870_(); return; }
        super.m_8119_();
        // custom, lighter gravity while in flight
        if (!(f_36703_)) {
            // Lowers vertical speed by 0.0258 every airborne tick.
            this.m_20256_(this.m_20184_().m_82492_(0D, 0.0258F, 0D));
            return;
        }
        if (m_9236_().m_5776_()) return;
        // landed() runs once, on the first grounded tick. The bolt is discarded after 6000
        // grounded ticks.
        if (groundLife++ == 0) landed(); // first tick in the ground joins the queue
        if (groundLife > GROUND_LIFE) m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        if (m_9236_() instanceof ServerLevel level) {
            Vec3 vel = this.m_20184_();
            Vec3 vn = vel.m_82541_();
            BlockPos pos = hit.m_82425_();
            BlockState state = level.m_8055_(pos);
            // At speed 4 the block takes full bolt damage; at speed 2 it takes half.
            float scale = (float) vel.m_82553_() / 4.0f;
            float damage = CatapultAmmo.BOLT.blockDamage * scale;
            SiegeDamageData d = SiegeDamageData.get(level);
            // Only this block's result decides whether the bolt flies on. The block behind is
            // damaged either way.
            boolean cracked = d.hit(level, pos, damage, this.m_19749_(), this.m_20182_());
            // half damage to the block behind, along the flight direction
            d.hit(level, BlockPos.m_274446_(Vec3.m_82512_(pos).m_82549_(vn)), damage*0.5f, this.m_19749_(), this.m_20182_()); 
            // heavy impact sound, then the block's own break sound
            level.m_5594_(null, pos, SoundEvents.f_12514_, SoundSource.BLOCKS, 1.6f, 0.5f);
            level.m_5594_(null, pos, state.m_60827_().m_56775_(), SoundSource.BLOCKS, 1.2f, 0.7f);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_, 24, 0.25, 0.25, 0.25, 0.15);
            CameraShakePacket.sendAround(level, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_, 12.0, 0.35f);
            // Short-circuit: a block that does not crack uses up no break. The third cracked block
            // stops the bolt.
            if (cracked && ++breaks <= MAX_BREAKS) {
                // Returning here skips the lodging below. Each pass cuts speed, e.g. 4 → 2.4 →
                // 1.44, so later blocks take less damage.
                m_20256_(vel.m_82490_(0.6)); // breaking a block costs momentum; the bolt flies on
                return;
            }
            // stop: lodge like a vanilla arrow, pushed a little into the block
            super.m_8060_(hit);
            // Moved only after the vanilla lodge has set the resting position, so the shaft sits
            // EMBED deep into the block.
            m_146884_(m_20182_().m_82549_(vn.m_82490_(EMBED)));
            m_36740_(SoundEvents.f_12515_);
            return;
        }
        super.m_8060_(hit); // client: vanilla handling
    }

    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_; // never yields an item
    }

    /** Knocks the target back along the flight direction. */
    @Override
    protected void m_7761_(LivingEntity target) {
        super.m_7761_(target);
        // Uses the unit flight direction, so a steep shot gives less sideways push. The upward
        // push is always 0.25.
        Vec3 push = m_20184_().m_82541_().m_82490_(0.9);
        target.m_5997_(push.f_82479_, 0.25, push.f_82481_);
    }

}
