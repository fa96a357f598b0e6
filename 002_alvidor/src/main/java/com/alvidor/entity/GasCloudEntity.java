/*
 * Poison cloud run entirely on the server: each tick advances lifeTick, sets the radius for the
 * grow, hold or shrink phase, moves the cloud along a direction rolled on its first tick while
 * snapping it to the ground, and once per 20 ticks damages unroofed non-Hive entities within the
 * radius. Radius and direction sit in synced entity data, read by both the tick loop and the
 * static exposure query. They are saved with lifeTick, so a reloaded cloud resumes its phase and
 * heading.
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

/**
 * A Gas Cloud: a roaming cloud of poison gas that drifts across the open
 * world. Once a second it damages LivingEntities inside its radius; Hive
 * are exempt and anything under a roof is shielded (sky-light check, same
 * gate as dust storms).
 *
 * <p>Lifetime: grows in over {@link #EXPAND_TICKS}, holds, dissipates.
 * Drifts slowly in a rolled direction and follows the terrain height.</p>
 */
public class GasCloudEntity extends Entity {

    /**
     * Rewritten every server tick and read by getCurrentRadius, so isEntityExposed sees each
     * cloud's live size; 0 until the first tick.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(GasCloudEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Cosine and sine of one rolled angle, forming a unit drift vector; both stay 0 until the
     * first server tick sets them.
     */
    private static final EntityDataAccessor<Float> DATA_DIR_X =
            SynchedEntityData.m_135353_(GasCloudEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Z =
            SynchedEntityData.m_135353_(GasCloudEntity.class, EntityDataSerializers.f_135029_);

    public static final float MAX_RADIUS = 5.0f;
    public static final int EXPAND_TICKS = 140;       // ~7s grow
    public static final int HOLD_TICKS = 800;         // ~40s full, roaming
    public static final int SHRINK_TICKS = 140;       // ~7s dissipate
    /**
     * 1080 ticks in all; on tick 1081 the cloud removes itself.
     */
    private static final int TOTAL_TICKS = EXPAND_TICKS + HOLD_TICKS + SHRINK_TICKS;
    /** Weather-class damage per second while exposed inside the cloud. */
    public static final float DPS = 3.0f;

    private int lifeTick = 0;
    /**
     * Ticks since the last poison pass; not saved, so a reloaded cloud counts from 0 again.
     */
    private int damageTick = 0;

    public GasCloudEntity(EntityType<?> type, Level level) {
        super((EntityType) type, level);
        this.f_19794_ = true;
    }

    /**
     * Builds and positions a cloud; nothing in this method adds it to the level.
     */
    public static GasCloudEntity spawn(Level level, double x, double y, double z) {
        GasCloudEntity cloud = new GasCloudEntity(KenshiEntities.GAS_CLOUD.get(), level);
        cloud.m_6034_(x, y, z);
        return cloud;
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
        // Returns on the client; life, movement, particles and damage all run on the server.
        if (this.m_9236_().f_46443_) return;

        this.lifeTick++;
        // A loaded cloud has lifeTick past 1 here, so it keeps the direction read from NBT instead
        // of rolling a new one.
        if (this.lifeTick == 1) {
            float angle = this.m_9236_().m_213780_().m_188501_() * (float) (Math.PI * 2);
            this.f_19804_.m_135381_(DATA_DIR_X, (float) Math.cos(angle));
            this.f_19804_.m_135381_(DATA_DIR_Z, (float) Math.sin(angle));
        }

        float radius;
        if (this.lifeTick <= EXPAND_TICKS) {
            float f = this.lifeTick / (float) EXPAND_TICKS;
            // Smoothstep: tick 70 gives f = 0.5 and radius 5 × 0.25 × 2 = 2.5; tick 140 gives
            // exactly 5.
            radius = MAX_RADIUS * f * f * (3 - 2 * f);
        } else if (this.lifeTick <= EXPAND_TICKS + HOLD_TICKS) {
            radius = MAX_RADIUS;
        } else if (this.lifeTick <= TOTAL_TICKS) {
            float f = (this.lifeTick - EXPAND_TICKS - HOLD_TICKS) / (float) SHRINK_TICKS;
            // Linear: tick 1010 gives f = 70 / 140 = 0.5 and radius 2.5; tick 1080 gives 0.
            radius = MAX_RADIUS * (1 - f);
        } else {
            this.m_146870_();
            return;
        }
        this.f_19804_.m_135381_(DATA_RADIUS, radius);

        // Drift + ground-follow (top of the motion-blocking heightmap).
        double nx = this.m_20185_() + this.f_19804_.m_135370_(DATA_DIR_X) * 0.03;
        double nz = this.m_20189_() + this.f_19804_.m_135370_(DATA_DIR_Z) * 0.03;
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        // Flooring before the cast picks the right column for negative coordinates, where a plain
        // cast rounds toward zero; the cloud then sits on that column's motion-blocking top.
        double ny = slevel.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(nx), (int) Math.floor(nz));
        this.m_6034_(nx, ny, nz);

        // Green swirling gas particles.
        if (radius > 0.5f) {
            spawnGasParticles(radius);
        }

        // Damage tick every 20 ticks.
        this.damageTick++;
        // damageTick keeps counting while the radius is 0.5 or less, so the first pass fires as
        // soon as the radius crosses 0.5: at tick 28 (f = 0.2, radius 0.52) damageTick is already
        // 28.
        if (this.damageTick >= 20 && radius > 0.5f) {
            this.damageTick = 0;
            applyPoison(radius);
        }
    }

    /** Poison-green swirl, built like the dust storm's: particles spread
     * over the current radius, 0.2 to 2.2 blocks up, moving tangentially
     * with a slight upward drift. */
    private static final Vector3f POISON_GREEN = new Vector3f(0.32f, 0.82f, 0.30f);
    private static final float SWIRL_SPEED = 0.07f;

    private void spawnGasParticles(float radius) {
        ServerLevel server = (ServerLevel) this.m_9236_();
        RandomSource rand = server.f_46441_;
        DustParticleOptions dust = new DustParticleOptions(POISON_GREEN, 2.0F);
        int n = 2 + (int) radius;
        for (int i = 0; i < n; i++) {
            double ang = rand.m_188500_() * 2.0 * Math.PI;
            // The square root spreads points evenly over the disc's area rather than bunching them
            // at the centre.
            double r = radius * Math.sqrt(rand.m_188500_());
            double px = this.m_20185_() + r * Math.cos(ang);
            double pz = this.m_20189_() + r * Math.sin(ang);
            double py = this.m_20186_() + 0.2 + rand.m_188501_() * 2.0;
            // (-sin, cos) is perpendicular to the radial direction, so particles circle the
            // centre; unlike the dust storm, no drift term is added.
            double vx = -Math.sin(ang) * SWIRL_SPEED;
            double vz = Math.cos(ang) * SWIRL_SPEED;
            server.m_8767_(dust, px, py, pz, 0, vx, rand.m_188501_() * 0.01, vz, 1.0);
        }
    }

    private void applyPoison(float radius) {
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        // The square box covers the whole disc, from 3 blocks below to 4 above the cloud; the
        // distance test below trims its corners.
        AABB box = new AABB(
                this.m_20185_() - radius, this.m_20186_() - 3, this.m_20189_() - radius,
                this.m_20185_() + radius, this.m_20186_() + 4, this.m_20189_() + radius);
        for (LivingEntity e : slevel.m_45976_(LivingEntity.class, box)) {
            double dx = e.m_20185_() - this.m_20185_();
            double dz = e.m_20189_() - this.m_20189_();
            // At radius 5, an entity at dx = 4, dz = 4 is inside the box but 32 > 25, so it is
            // skipped.
            if (dx * dx + dz * dz > (double) radius * radius) continue;
            if (FirstAid.isHive(e)) continue;
            if (slevel.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) continue; // roofed = safe
            // One call per pass and one pass per 20 ticks, so DPS lands once per second.
            EnvironmentalDamage.weather(e, DPS);
        }
    }

    /** Exposure query: inside the live cloud radius and under the open sky. */
    public static boolean isEntityExposed(LivingEntity e) {
        Level level = e.m_9236_();
        if (level.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) return false;
        // Inflating by 6 reaches any cloud whose radius, at most 5, could cover the entity; there
        // is no Hive check here, unlike applyPoison.
        List<GasCloudEntity> candidates = level.m_45976_(GasCloudEntity.class,
                e.m_20191_().m_82400_(6.0));
        for (GasCloudEntity cloud : candidates) {
            double dx = e.m_20185_() - cloud.m_20185_();
            double dz = e.m_20189_() - cloud.m_20189_();
            float r = cloud.getCurrentRadius();
            if (dx * dx + dz * dz <= (double) r * r) return true;
        }
        return false;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_142391_() { return false; }

    /**
     * damageTick is not restored, so the next pass comes at the earliest 20 ticks after loading.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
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
