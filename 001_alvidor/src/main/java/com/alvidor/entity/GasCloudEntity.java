/*
 * A poison gas cloud that drifts along a random heading and hugs the terrain surface. Its radius
 * eases up, holds and shrinks over a fixed life, and then the cloud removes itself. Each server
 * tick updates the synched radius and heading, moves the cloud and emits swirling green particles.
 * Every 20 ticks it deals blunt damage to all limbs of living entities inside the disc, except
 * hive and sheltered ones. isEntityExposed lets other code test whether an entity stands in a
 * cloud, and life tick, radius and heading persist through save data.
 */
package com.alvidor.entity;

import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.combat.FirstAid;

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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

import org.joml.Vector3f;

public class GasCloudEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(GasCloudEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_X = SynchedEntityData.m_135353_(GasCloudEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Z = SynchedEntityData.m_135353_(GasCloudEntity.class, EntityDataSerializers.f_135029_);

    public static final float MAX_RADIUS = 5f;
    public static final int EXPAND_TICKS = 140;
    public static final int HOLD_TICKS = 800;
    public static final int SHRINK_TICKS = 140;
    /**
     * The full life is 1080 ticks, and the next tick discards the cloud.
     */
    private static final int TOTAL_TICKS = EXPAND_TICKS + HOLD_TICKS + SHRINK_TICKS;
    public static final float DPS = 3f;

    private int lifeTick = 0;
    /**
     * Counts ticks toward the next damage pulse and resets only when a pulse fires.
     */
    private int damageTick = 0;

    public GasCloudEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.f_19794_ = true;
    }

    /**
     * Only constructs and positions the cloud; the caller must add it to the level.
     */
    public static GasCloudEntity spawn(Level level, double x, double y, double z) {
        GasCloudEntity cloud = new GasCloudEntity(KenshiEntities.GAS_CLOUD.get(), level);
        cloud.m_6034_(x, y, z);
        return cloud;
    }

    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_RADIUS, 0f);
        this.f_19804_.m_135372_(DATA_DIR_X, 0f);
        this.f_19804_.m_135372_(DATA_DIR_Z, 0f);
    }

    public float getCurrentRadius() { return ((Float) this.f_19804_.m_135370_(DATA_RADIUS)); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients skip all of this and see only the synched values.
        if (this.m_9236_().f_46443_) return;

        this.lifeTick++;

        // The heading is rolled once on the first server tick, and a loaded cloud keeps its saved
        // heading.
        if (this.lifeTick == 1) {
            float angle = this.m_9236_().m_213780_().m_188501_() * 6.2831855f;
            this.f_19804_.m_135381_(DATA_DIR_X, (float) Math.cos((double) angle));
            this.f_19804_.m_135381_(DATA_DIR_Z, (float) Math.sin((double) angle));
        }

        float radius;
        // Smoothstep expansion: at tick 70, t = 0.5, so radius = 5 × 0.25 × 2 = 2.5.
        if (this.lifeTick <= EXPAND_TICKS) {
            float t = (float) this.lifeTick / (float) EXPAND_TICKS;
            radius = MAX_RADIUS * t * t * (3f - 2f * t);
        } else if (this.lifeTick <= EXPAND_TICKS + HOLD_TICKS) {
            radius = MAX_RADIUS;
        } else if (this.lifeTick <= TOTAL_TICKS) {
            int shrinkTick = this.lifeTick - EXPAND_TICKS - HOLD_TICKS;
            radius = MAX_RADIUS * (1f - (float) shrinkTick / (float) SHRINK_TICKS);
        } else {
            this.m_146870_();
            return;
        }
        this.f_19804_.m_135381_(DATA_RADIUS, radius);

        double speed = 0.03;
        double nx = this.m_20185_() + (double) ((Float) this.f_19804_.m_135370_(DATA_DIR_X)).floatValue() * speed;
        double nz = this.m_20189_() + (double) ((Float) this.f_19804_.m_135370_(DATA_DIR_Z)).floatValue() * speed;
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        // Y snaps to the MOTION_BLOCKING heightmap at the new column each tick, so the cloud
        // follows the surface up and down.
        double ny = (double) slevel.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(nx), (int) Math.floor(nz));
        this.m_6034_(nx, ny, nz);

        if (radius > 0.5f) spawnGasParticles(radius);

        this.damageTick++;
        // damageTick keeps counting while the cloud is still tiny. The first pulse therefore lands
        // on tick 28, the first tick the radius exceeds 0.5, and later pulses come every 20 ticks.
        if (this.damageTick >= 20 && radius > 0.5f) {
            this.damageTick = 0;
            applyPoison(radius);
        }
    }
    private static final Vector3f POISON_GREEN = new Vector3f(0.32f, 0.82f, 0.30f);
    private static final float SWIRL_SPEED = 0.07f;

    private void spawnGasParticles(float radius) {
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        RandomSource rand = slevel.f_46441_;
        DustParticleOptions dust = new DustParticleOptions(POISON_GREEN, 2.0f);
        // The count grows with radius, giving 7 particles per tick at full size.
        int n = 2 + (int) radius;
        for (int i = 0; i < n; i++) {
            double ang = rand.m_188500_() * 2.0 * Math.PI;
            // Taking the square root keeps points evenly spread over the disc area.
            double r = radius * Math.sqrt(rand.m_188500_());
            double px = this.m_20185_() + r * Math.cos(ang);
            double pz = this.m_20189_() + r * Math.sin(ang);
            double py = this.m_20186_() + 0.2 + rand.m_188501_() * 2.0;
            // The velocity is tangential only, with no drift term, so the gas swirls around its
            // centre while rising slightly.
            double vx = -Math.sin(ang) * 0.07000000029802322;
            double vz = Math.cos(ang) * 0.07000000029802322;
            slevel.m_8767_(dust, px, py, pz, 0, vx, (double) rand.m_188501_() * 0.01, vz, 1.0);
        }
    }

    private void applyPoison(float radius) {
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        // The candidate box spans the radius horizontally and runs from 3 below to 4 above the
        // cloud. The circle test below trims its corners.
        AABB box = new AABB(this.m_20185_() - (double) radius, this.m_20186_() - 3.0, this.m_20189_() - (double) radius, this.m_20185_() + (double) radius, this.m_20186_() + 4.0, this.m_20189_() + (double) radius);
        for (LivingEntity e : slevel.m_45976_(LivingEntity.class, box)) {
            double dx = e.m_20185_() - this.m_20185_();
            double dz = e.m_20189_() - this.m_20189_();
            if (dx * dx + dz * dz > (double) radius * radius) continue;
            // Hive entities and those with sky light below 9 take no damage.
            if (FirstAid.isHive(e)) continue;
            if (slevel.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) continue;
            // Each pulse deals 3 blunt damage to every limb.
            EnvironmentalDamage.bluntAllLimbs(e, 3f);
        }
    }

    public static boolean isEntityExposed(LivingEntity e) {
        Level level = e.m_9236_();
        if (level.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) return false;
        // Growing the box by 6 covers the 5-block maximum radius; only horizontal distance decides
        // exposure.
        List<GasCloudEntity> candidates = level.m_45976_(GasCloudEntity.class, e.m_20191_().m_82400_(6.0));
        for (GasCloudEntity cloud : candidates) {
            double dx = e.m_20185_() - cloud.m_20185_();
            double dz = e.m_20189_() - cloud.m_20189_();
            float r = cloud.getCurrentRadius();
            if (dx * dx + dz * dz <= (double) r * r) return true;
        }
        return false;
    }

    public boolean m_142391_() { return false; }

    protected void m_7378_(CompoundTag tag) {
        this.lifeTick = tag.m_128451_("LifeTick");
        this.f_19804_.m_135381_(DATA_RADIUS, tag.m_128457_("Radius"));
        this.f_19804_.m_135381_(DATA_DIR_X, tag.m_128457_("DirX"));
        this.f_19804_.m_135381_(DATA_DIR_Z, tag.m_128457_("DirZ"));
    }

    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("LifeTick", this.lifeTick);
        tag.m_128350_("Radius", ((Float) this.f_19804_.m_135370_(DATA_RADIUS)).floatValue());
        tag.m_128350_("DirX", ((Float) this.f_19804_.m_135370_(DATA_DIR_X)).floatValue());
        tag.m_128350_("DirZ", ((Float) this.f_19804_.m_135370_(DATA_DIR_Z)).floatValue());
    }

    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
}
