package com.alvidor.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

/**
 * Invisible death ray entity.
 * Expands outward over 200 ticks, holds for 60 ticks, shrinks over 200 ticks,
 * then removes itself. Travels slowly along its fixed direction.
 *
 * Every 5 ticks it sets fire to the ground within the current radius and
 * sets all living entities in radius on fire.
 * Every 20 ticks it places light blocks (level 15) at its center and 4 edge points.
 */
public class DeathRayEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(DeathRayEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_X =
            SynchedEntityData.m_135353_(DeathRayEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIR_Z =
            SynchedEntityData.m_135353_(DeathRayEntity.class, EntityDataSerializers.f_135029_);

    public static final float MAX_RADIUS   = 8f;  // final diameter ~16 blocks
    public static final int EXPAND_TICKS   = 200; // expand over ~10 seconds
    public static final int HOLD_TICKS     = 60;  // hold for ~3 seconds
    public static final int SHRINK_TICKS   = 200; // shrink over ~10 seconds
    /**
     * 200 + 60 + 200 = 460 ticks. The ray removes itself on tick 461.
     */
    private static final int TOTAL_TICKS   = EXPAND_TICKS + HOLD_TICKS + SHRINK_TICKS;

    private int lifeTick = 0;
    /**
     * Holds only positions this ray placed light at, so cleanup touches nothing else.
     */
    private final Set<BlockPos> lightBlocks = new HashSet<>();

    public DeathRayEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // no block collision
    }

    /** Static factory: create a DeathRayEntity at the given location heading in a fixed direction. */
    public static DeathRayEntity spawn(Level level, double x, double y, double z,
                                       float dirX, float dirZ) {
        DeathRayEntity ray = new DeathRayEntity(KenshiEntities.DEATH_RAY.get(), level);
        ray.m_6034_(x, y, z);
        ray.f_19804_.m_135381_(DATA_DIR_X, dirX);
        ray.f_19804_.m_135381_(DATA_DIR_Z, dirZ);
        return ray;
    }

    @Override
    protected void m_8097_() {
        // A zero direction means "unset": a ray still at 0,0 picks a random heading on its first
        // tick.
        this.f_19804_.m_135372_(DATA_RADIUS, 0f);
        this.f_19804_.m_135372_(DATA_DIR_X, 0f);
        this.f_19804_.m_135372_(DATA_DIR_Z, 0f);
    }

    public float getCurrentRadius() { return this.f_19804_.m_135370_(DATA_RADIUS); }
    public float getDirX() { return this.f_19804_.m_135370_(DATA_DIR_X); }
    public float getDirZ() { return this.f_19804_.m_135370_(DATA_DIR_Z); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only past this return, including the ServerLevel cast in
        // spawnEdgeParticles.
        if (this.m_9236_().f_46443_) return;

        lifeTick++;

        // Set random direction on first tick if not already set
        if (lifeTick == 1 && getDirX() == 0f && getDirZ() == 0f) {
            // cos and sin of one angle form a unit vector, so travel stays 0.10 blocks per tick
            // whatever heading is picked.
            float angle = this.m_9236_().m_213780_().m_188501_() * (float)(Math.PI * 2);
            this.f_19804_.m_135381_(DATA_DIR_X, (float) Math.cos(angle));
            this.f_19804_.m_135381_(DATA_DIR_Z, (float) Math.sin(angle));
        }

        // --- Radius state machine ---
        float radius;
        if (lifeTick <= EXPAND_TICKS) {
            // Expand: smooth step from 0 to MAX_RADIUS
            float t = (float) lifeTick / EXPAND_TICKS;
            // Smoothstep starts and ends flat. At tick 100, t = 0.5 gives 8 * 0.25 * 2 = 4 blocks.
            radius = MAX_RADIUS * t * t * (3f - 2f * t); // smoothstep
        } else if (lifeTick <= EXPAND_TICKS + HOLD_TICKS) {
            // Hold at maximum
            radius = MAX_RADIUS;
        } else if (lifeTick <= TOTAL_TICKS) {
            // Shrink: linear from MAX_RADIUS to 0
            int shrinkTick = lifeTick - EXPAND_TICKS - HOLD_TICKS;
            float t = (float) shrinkTick / SHRINK_TICKS;
            // At tick 360, shrinkTick = 100 and t = 0.5, so the radius is 4. At tick 460 it
            // reaches 0.
            radius = MAX_RADIUS * (1f - t);
        } else {
            // Ray exhausted — remove self (lights are cleared on removal)
            this.m_146870_();
            return;
        }

        // Synced so clients can read the radius through getCurrentRadius.
        this.f_19804_.m_135381_(DATA_RADIUS, radius);

        // --- Travel along direction ---
        double speed = 0.10; // modest 2 blocks/sec travel in the set direction
        double newX = this.m_20185_() + getDirX() * speed;
        double newZ = this.m_20189_() + getDirZ() * speed;
        this.m_6034_(newX, this.m_20186_(), newZ);

        // --- Fire every 5 ticks ---
        if (lifeTick % 5 == 0 && radius > 0.5f) {
            // Below 0.5 blocks the ray neither burns nor plays sound, but it still moves and
            // refreshes its lights.
            applyFire(radius);
        }

        // --- Light blocks every 20 ticks ---
        if (lifeTick % 20 == 0) {
            updateLightBlocks(radius);
        }

        // --- Edge particles (ground level) every 10 ticks while active ---
        if (lifeTick % 10 == 0 && radius > 1.0f) {
            spawnEdgeParticles(radius);
        }

        // --- Periodic ambient sound ---
        if (lifeTick % 40 == 0 && radius > 0.5f) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11737_, SoundSource.AMBIENT, 1.0f, 0.35f);
        }
    }

    private void applyFire(float radius) {
        // The scan square is padded past the radius and then trimmed to the circle. Radius 4 gives
        // r = 5: an 11 by 11 square, keeping cells with dx² + dz² ≤ 16.
        int r = (int)(radius + 1.5f);
        float radiusSq = radius * radius;
        int cx = this.m_146903_();
        int cz = this.m_146907_();

        // Place fire on top of the surface block, where it is solid and the space above is air
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > radiusSq) continue;
                BlockPos col = new BlockPos(cx + dx, 0, cz + dz);
                BlockPos top = this.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING, col);
                BlockPos groundPos = top.m_7495_();
                if (this.m_9236_().m_8055_(groundPos).m_280296_()
                        && this.m_9236_().m_8055_(top).m_60795_()) {
                    this.m_9236_().m_7731_(top, Blocks.f_50083_.m_49966_(), 18);
                }
            }
        }

        // Set entities in radius on fire (5 seconds)
        AABB box = new AABB(
                this.m_20185_() - radius, this.m_20186_() - 2, this.m_20189_() - radius,
                this.m_20185_() + radius, this.m_20186_() + 300, this.m_20189_() + radius);
        // The box reaches 2 blocks below and 300 above the ray, so height hardly limits who burns.
        // The horizontal circle test below decides.
        for (LivingEntity ent : this.m_9236_().m_45976_(LivingEntity.class, box)) {
            double dx = ent.m_20185_() - this.m_20185_();
            double dz = ent.m_20189_() - this.m_20189_();
            if (dx * dx + dz * dz <= radiusSq) {
                ent.m_20254_(5);
            }
        }
    }

    /**
     * Old lights go first, so as the ray moves and its radius changes, only the latest five
     * positions stay lit.
     */
    private void updateLightBlocks(float radius) {
        // Remove old light blocks
        removeLightBlocks();

        // Place new light blocks on the ground surface at center + 4 edge points
        int cx = this.m_146903_();
        int cz = this.m_146907_();
        int groundY = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, cx, cz);

        placeLight(new BlockPos(cx, groundY, cz));
        if (radius > 1f) {
            // The radius is truncated: 7.9 puts the edge lights 7 blocks out. At radius 1 or less
            // only the center light is placed.
            int r = (int) radius;
            placeLight(new BlockPos(cx + r, groundY, cz));
            placeLight(new BlockPos(cx - r, groundY, cz));
            placeLight(new BlockPos(cx, groundY, cz + r));
            placeLight(new BlockPos(cx, groundY, cz - r));
        }
    }

    /**
     * Occupied positions are skipped and not recorded, so removal never touches blocks this ray
     * didn't set.
     */
    private void placeLight(BlockPos pos) {
        if (!this.m_9236_().m_8055_(pos).m_60795_()) return;
        this.m_9236_().m_7731_(pos,
                Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 18);
        lightBlocks.add(pos);
    }

    private void removeLightBlocks() {
        for (BlockPos pos : lightBlocks) {
            // A position is cleared only while it still holds the light block. Anything put there
            // since is left alone.
            if (this.m_9236_().m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                this.m_9236_().m_7471_(pos, false);
            }
        }
        lightBlocks.clear();
    }

    private void spawnEdgeParticles(float radius) {
        // Spawn particles around the ring at ground level
        ServerLevel slevel = (ServerLevel) this.m_9236_();
        int count = 8;
        for (int i = 0; i < count; i++) {
            double angle = i * (2 * Math.PI / count);
            double px = this.m_20185_() + radius * Math.cos(angle);
            double pz = this.m_20189_() + radius * Math.sin(angle);
            // Particles sit half a block above the surface column at each of the 8 ring points, 45
            // degrees apart.
            int gy = slevel.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(px), (int) Math.floor(pz));
            slevel.m_8767_(ParticleTypes.f_123744_, px, gy + 0.5, pz, 2, 0.3, 0.4, 0.3, 0.06);
            slevel.m_8767_(ParticleTypes.f_123755_, px, gy + 0.5, pz, 1, 0.2, 0.2, 0.2, 0.01);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // Clean up all light blocks on removal
        if (!this.m_9236_().m_5776_()) removeLightBlocks();
        // This runs for every removal, not only at the end of life. It runs only on the server
        // side, where lightBlocks gets filled.
        super.m_142687_(reason);
    }

    @Override public boolean m_142391_() { return false; }

    @Override protected void m_7378_(CompoundTag tag) {
        // lifeTick is restored, so a reloaded ray resumes the same phase of its radius schedule.
        lifeTick = tag.m_128451_("LifeTick");
        this.f_19804_.m_135381_(DATA_RADIUS, tag.m_128457_("Radius"));
        this.f_19804_.m_135381_(DATA_DIR_X, tag.m_128457_("DirX"));
        this.f_19804_.m_135381_(DATA_DIR_Z, tag.m_128457_("DirZ"));
    }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("LifeTick", lifeTick);
        tag.m_128350_("Radius", this.f_19804_.m_135370_(DATA_RADIUS));
        tag.m_128350_("DirX", this.f_19804_.m_135370_(DATA_DIR_X));
        tag.m_128350_("DirZ", this.f_19804_.m_135370_(DATA_DIR_Z));
    }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override public boolean m_6087_() { return false; } // not pickable
    @Override public boolean m_6094_() { return false; } // not pushable
}
