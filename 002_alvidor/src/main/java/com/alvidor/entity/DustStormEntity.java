package com.alvidor.entity;

import com.alvidor.combat.kenshi.GearEffects;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

/**
 * A Dust Storm: a travelling cloud of swirling dust that rolls across the
 * open world. It deals no damage itself, but anything caught in it under
 * open sky gets {@link #MELEE_DEBUFF} slower melee attacks unless it has
 * Clear-Eyes gear ({@link GearEffects#clearEyes}).
 *
 * <p>Lifetime: grows in over {@link #EXPAND_TICKS}, holds at
 * {@link #MAX_RADIUS} for {@link #HOLD_TICKS}, then dissipates over
 * {@link #SHRINK_TICKS}. Drifts slowly in the direction rolled on its first
 * tick. Radius and position are decided server-side.</p>
 */
public class DustStormEntity extends Entity {

    /**
     * Radius and drift direction are synced so clients can read them. Only the server writes them,
     * because the tick returns early on clients.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(DustStormEntity.class, EntityDataSerializers.f_135029_);
    /** Drift direction (cos/sin components), fixed on the first tick. */
    private static final EntityDataAccessor<Float> DATA_DIR_X =
            SynchedEntityData.m_135353_(DustStormEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Z =
            SynchedEntityData.m_135353_(DustStormEntity.class, EntityDataSerializers.f_135029_);

    public static final float MAX_RADIUS = 7.0f;
    public static final int EXPAND_TICKS = 160;   // 8s grow-in
    public static final int HOLD_TICKS = 900;     // 45s at full size
    public static final int SHRINK_TICKS = 160;   // 8s dissipate

    /**
     * 160 + 900 + 160 = 1220 ticks in all, and the storm is removed on tick 1221.
     */
    private static final int TOTAL_TICKS = EXPAND_TICKS + HOLD_TICKS + SHRINK_TICKS;

    /** Extra ticks of cooldown on melee attacks while caught unprotected —
     * a flat penalty, not a %. */
    public static final int MELEE_DEBUFF = 10;

    /**
     * Counts server ticks since spawn. It is saved to NBT so a reloaded storm resumes in the same
     * phase.
     */
    private int lifeTick = 0;

    public DustStormEntity(EntityType<?> type, Level level) {
        super((EntityType) type, level);
        this.f_19794_ = true;
    }

    /**
     * Only builds and positions the storm; nothing here adds it to the level.
     */
    public static DustStormEntity spawn(Level level, double x, double y, double z) {
        DustStormEntity storm = new DustStormEntity(KenshiEntities.DUST_STORM.get(), level);
        storm.m_6034_(x, y, z);
        return storm;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_RADIUS, 0.0f);
        this.f_19804_.m_135372_(DATA_DIR_X, 0.0f);
        this.f_19804_.m_135372_(DATA_DIR_Z, 0.0f);
    }

    public float getCurrentRadius() {
        return this.f_19804_.m_135370_(DATA_RADIUS);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Client copies stop here, so lifeTick, radius and drift advance only on the server.
        if (this.m_9236_().f_46443_) return;

        this.lifeTick++;
        // Runs once. A restored storm has lifeTick above 0, so its saved direction is kept rather
        // than rerolled.
        if (this.lifeTick == 1) {
            // First server tick: roll a drift direction.
            float angle = this.m_9236_().m_213780_().m_188501_() * (float) (Math.PI * 2);
            this.f_19804_.m_135381_(DATA_DIR_X, (float) Math.cos(angle));
            this.f_19804_.m_135381_(DATA_DIR_Z, (float) Math.sin(angle));
        }

        float radius;
        if (this.lifeTick <= EXPAND_TICKS) {
            float f = this.lifeTick / (float) EXPAND_TICKS;
            // Smoothstep over 0..1. For example, tick 80 gives f = 0.5 and 7 × 0.25 × 2 = 3.5
            // blocks, and tick 160 gives exactly 7.
            radius = MAX_RADIUS * f * f * (3 - 2 * f); // ease in
        } else if (this.lifeTick <= EXPAND_TICKS + HOLD_TICKS) {
            radius = MAX_RADIUS;
        } else if (this.lifeTick <= TOTAL_TICKS) {
            float f = (this.lifeTick - EXPAND_TICKS - HOLD_TICKS) / (float) SHRINK_TICKS;
            // Linear fade. Tick 1140 gives f = 0.5 and radius 3.5, and tick 1220 gives 0.
            radius = MAX_RADIUS * (1 - f);
        } else {
            this.m_146870_();
            return;
        }
        this.f_19804_.m_135381_(DATA_RADIUS, radius);

        // Drift.
        final double DRIFT = 0.03;
        // Moves 0.03 blocks per tick along a unit direction, about 36 blocks over the whole
        // lifetime. Y is left unchanged, so unlike the gas cloud the storm does not follow the
        // ground.
        this.m_6034_(
                this.m_20185_() + this.f_19804_.m_135370_(DATA_DIR_X) * DRIFT,
                this.m_20186_(),
                this.m_20189_() + this.f_19804_.m_135370_(DATA_DIR_Z) * DRIFT);

        // No particles are drawn at half a block or less, which skips the first and last few
        // ticks.
        if (radius > 0.5f) this.spawnDustCloud(radius);
    }

    /** Swirling dust look, using vanilla's {@code DustParticleOptions}.
     * Particles spawn spread over the current radius; horizontal velocity is
     * a tangential swirl plus the storm's drift, with a small upward
     * component. */
    private static final Vector3f DESERT_TAN = new Vector3f(0.80f, 0.66f, 0.42f);
    private static final float SWIRL_SPEED = 0.09f;      // tangential blast
    private static final float FORWARD_SPEED = 0.05f;    // rides with the drift

    private void spawnDustCloud(float radius) {
        ServerLevel server = (ServerLevel) this.m_9236_();
        RandomSource rand = server.f_46441_;
        DustParticleOptions dust = new DustParticleOptions(DESERT_TAN, 1.8f);
        float dirX = this.f_19804_.m_135370_(DATA_DIR_X);
        float dirZ = this.f_19804_.m_135370_(DATA_DIR_Z);
        // One particle per whole block of radius plus two, e.g. 9 per tick at full size.
        int n = 2 + (int) radius;
        for (int i = 0; i < n; i++) {
            double ang = rand.m_188500_() * 2.0 * Math.PI;
            // The square root of the roll spreads particles evenly over the disc area instead of
            // bunching them at the centre.
            double r = radius * Math.sqrt(rand.m_188500_());
            double px = this.m_20185_() + r * Math.cos(ang);
            double pz = this.m_20189_() + r * Math.sin(ang);
            // Between 0.3 and 2.7 blocks above the storm's base.
            double py = this.m_20186_() + 0.30 + rand.m_188501_() * 2.4;
            // Tangential = perpendicular to the radial direction.
            double tx = -Math.sin(ang), tz = Math.cos(ang);
            // (-sin, cos) is perpendicular to the radial (cos, sin), so every particle swirls the
            // same way round the centre.
            double vx = tx * SWIRL_SPEED + dirX * FORWARD_SPEED;
            double vz = tz * SWIRL_SPEED + dirZ * FORWARD_SPEED;
            double vy = rand.m_188501_() * 0.015;
            server.m_8767_(dust, px, py, pz, 0, vx, vy, vz, 1.0);
        }
    }

    /** True iff {@code e} is standing under open sky and inside any live
     * storm's current radius. */
    public static boolean isEntityExposed(LivingEntity e) {
        Level level = e.m_9236_();
        // Only matters out in the open — under a roof the storm doesn't reach.
        if (level.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) return false;
        // The 8-block margin must stay above MAX_RADIUS (7), or storms whose edge reaches the
        // entity could be missed.
        List<DustStormEntity> candidates = level.m_45976_(DustStormEntity.class,
                e.m_20191_().m_82400_(8.0));
        for (DustStormEntity storm : candidates) {
            double dx = e.m_20185_() - storm.m_20185_();
            double dz = e.m_20189_() - storm.m_20189_();
            float r = storm.getCurrentRadius();
            // Horizontal distance only, so height difference is ignored. Squared values avoid a
            // square root.
            if (dx * dx + dz * dz <= (double) r * r) return true;
        }
        return false;
    }

    /** The flat tick penalty to add to any melee attack right now. 0 unless
     * exposed AND without Clear-Eyes gear. */
    public static int meleeDebuffFor(LivingEntity e) {
        // Both conditions must hold; Clear-Eyes gear cancels the whole 10 ticks.
        return isEntityExposed(e) && !GearEffects.clearEyes(e) ? MELEE_DEBUFF : 0;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142391_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Direction must be restored along with lifeTick, since a lifeTick above 0 skips the
        // first-tick roll.
        this.lifeTick = tag.m_128451_("LifeTick");
        this.f_19804_.m_135381_(DATA_RADIUS, tag.m_128457_("Radius"));
        this.f_19804_.m_135381_(DATA_DIR_X, tag.m_128457_("DirX"));
        this.f_19804_.m_135381_(DATA_DIR_Z, tag.m_128457_("DirZ"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("LifeTick", this.lifeTick);
        tag.m_128350_("Radius", this.f_19804_.m_135370_(DATA_RADIUS));
        tag.m_128350_("DirX", this.f_19804_.m_135370_(DATA_DIR_X));
        tag.m_128350_("DirZ", this.f_19804_.m_135370_(DATA_DIR_Z));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
