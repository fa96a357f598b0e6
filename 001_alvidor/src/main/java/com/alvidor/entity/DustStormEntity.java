/*
 * A drifting dust storm, run on the server, whose radius grows, holds and shrinks over a fixed
 * life before it removes itself. Each tick updates a synched radius and heading, moves the storm
 * slowly along that heading and sprays swirling tan dust. Static helpers let other code ask
 * whether a living entity stands inside a nearby storm under open sky, and turn that into a melee
 * penalty. Life tick, radius and heading are saved and restored, so a reloaded storm resumes its
 * phase.
 */
package com.alvidor.entity;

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

public class DustStormEntity extends Entity {

    /**
     * Radius and the heading's X and Z components are synched entity data, so clients read the
     * same size and direction the server computes.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(DustStormEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Float> DATA_DIR_X = SynchedEntityData.m_135353_(DustStormEntity.class, EntityDataSerializers.f_135029_);

    private static final EntityDataAccessor<Float> DATA_DIR_Z = SynchedEntityData.m_135353_(DustStormEntity.class, EntityDataSerializers.f_135029_);

    public static final float MAX_RADIUS = 7f;

    public static final int EXPAND_TICKS = 160;
    public static final int HOLD_TICKS = 900;
    public static final int SHRINK_TICKS = 160;
    /**
     * The full life is 1220 ticks, and the tick after that discards the entity.
     */
    private static final int TOTAL_TICKS = EXPAND_TICKS + HOLD_TICKS + SHRINK_TICKS;

    public static final int MELEE_DEBUFF = 10;

    private int lifeTick = 0;

    public DustStormEntity(EntityType<?> type, Level level) {
        super((EntityType<? extends Entity>) type, level);
        this.f_19794_ = true;
    }

    /**
     * Only constructs and positions the storm; the caller must still add it to the level.
     */
    public static DustStormEntity spawn(Level level, double x, double y, double z) {
        DustStormEntity storm = new DustStormEntity(KenshiEntities.DUST_STORM.get(), level);
        storm.m_6034_(x, y, z);
        return storm;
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
        // All lifecycle logic runs on the server, and clients only see the synched values.
        if (this.m_9236_().f_46443_) return;

        this.lifeTick++;

        // The heading is picked once, as a unit vector from a random angle. A loaded storm already
        // has lifeTick above zero, so it keeps its saved heading.
        if (this.lifeTick == 1) {
            float angle = this.m_9236_().m_213780_().m_188501_() * 6.2831855f;
            this.f_19804_.m_135381_(DATA_DIR_X, (float) Math.cos((double) angle));
            this.f_19804_.m_135381_(DATA_DIR_Z, (float) Math.sin((double) angle));
        }

        float radius;
        // Expansion uses smoothstep. At tick 80, t = 0.5, so radius = 7 × 0.25 × 2 = 3.5.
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

        // Moves 0.03 blocks per tick along the heading and leaves Y unchanged.
        double speed = 0.03;
        this.m_6034_(this.m_20185_() + (double) ((Float) this.f_19804_.m_135370_(DATA_DIR_X)).floatValue() * speed, this.m_20186_(), this.m_20189_() + (double) ((Float) this.f_19804_.m_135370_(DATA_DIR_Z)).floatValue() * speed);

        // Below half a block of radius no particles are sent, so the very start and end of the
        // life stay clear.
        if (radius > 0.5f) spawnDustCloud(radius);
    }
    private static final Vector3f DESERT_TAN = new Vector3f(0.80f, 0.66f, 0.42f);
    private static final float SWIRL_SPEED = 0.09f;
    private static final float FORWARD_SPEED = 0.05f;

    private void spawnDustCloud(float radius) {
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        RandomSource rand = slevel.f_46441_;
        DustParticleOptions dust = new DustParticleOptions(DESERT_TAN, 1.8f);
        float dirX = ((Float) this.f_19804_.m_135370_(DATA_DIR_X)).floatValue();
        float dirZ = ((Float) this.f_19804_.m_135370_(DATA_DIR_Z)).floatValue();
        // The particle count scales with radius, giving 9 per tick at full size.
        int n = 2 + (int) radius;
        for (int i = 0; i < n; i++) {
            double ang = rand.m_188500_() * 2.0 * Math.PI;
            // Taking the square root of a uniform value spreads points evenly over the disc area
            // instead of crowding the centre.
            double r = radius * Math.sqrt(rand.m_188500_());
            double px = this.m_20185_() + r * Math.cos(ang);
            double pz = this.m_20189_() + r * Math.sin(ang);
            double py = this.m_20186_() + 0.3 + rand.m_188501_() * 2.4;
            // (-sin, cos) is perpendicular to the radius, so each particle circles the centre, and
            // the heading term adds the storm's drift.
            double tx = -Math.sin(ang);
            double tz = Math.cos(ang);
            double vx = tx * 0.09000000357627869 + (double) dirX * 0.05f;
            double vz = tz * 0.09000000357627869 + (double) dirZ * 0.05f;
            double vy = rand.m_188501_() * 0.015;
            // With a count of 0, the spread arguments act as the particle's velocity, scaled by
            // the final 1.0.
            slevel.m_8767_(dust, px, py, pz, 0, vx, vy, vz, 1.0);
        }
    }

    public static boolean isEntityExposed(LivingEntity e) {
        Level level = e.m_9236_();
        // An entity with sky light below 9 at its position counts as sheltered and is never
        // exposed.
        if (level.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) return false;
        // The search box is grown by 8, which covers the 7-block maximum radius. The test below
        // compares horizontal distance only.
        List<DustStormEntity> candidates = level.m_45976_(DustStormEntity.class, e.m_20191_().m_82400_(8.0));
        for (DustStormEntity storm : candidates) {
            double dx = e.m_20185_() - storm.m_20185_();
            double dz = e.m_20189_() - storm.m_20189_();
            float r = storm.getCurrentRadius();
            if (dx * dx + dz * dz <= (double) r * r) return true;
        }
        return false;
    }

    public static int meleeDebuffFor(LivingEntity e) {
        return isEntityExposed(e) ? MELEE_DEBUFF : 0;
    }

    public boolean m_142391_() { return false; }

    protected void m_7378_(CompoundTag tag) {
        // Restoring lifeTick lets the storm continue its phase; a missing key reads as 0.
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
