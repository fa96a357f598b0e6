/*
 * Drives a drifting disc whose radius follows a 460-tick grow, hold and shrink schedule and is
 * discarded once that schedule ends. Radius and direction live in synced entity data, so they are
 * readable on both sides, while all world changes happen only in the server-side branch of the
 * tick. On a fixed tick cadence the disc sets fire on the ground, ignites entities inside it,
 * re-places five light blocks around it, emits edge particles and plays a sound. The light
 * positions it placed are tracked in a set so it can delete them on each refresh and when removed.
 */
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

/**
 * Death ray: grows, burns blocks and entities, drops hidden light
 * source blocks that follow the ray then collapse with it.
 */
public class DeathRayEntity extends Entity {
  private static final EntityDataAccessor<Float> DATA_RADIUS =
      SynchedEntityData.m_135353_(DeathRayEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Float> DATA_DIR_X =
      SynchedEntityData.m_135353_(DeathRayEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Float> DATA_DIR_Z =
      SynchedEntityData.m_135353_(DeathRayEntity.class, EntityDataSerializers.f_135029_);

  public static final float MAX_RADIUS = 8.0F;
  public static final int EXPAND_TICKS = 200;
  public static final int HOLD_TICKS = 60;
  public static final int SHRINK_TICKS = 200;
  private static final int TOTAL_TICKS = EXPAND_TICKS + HOLD_TICKS + SHRINK_TICKS; // 460

  /**
   * Counts server ticks since spawn; radius, discard time and every periodic action derive from
   * it.
   */
  private int lifeTick = 0;
  /** Light blocks placed around the ray; the ray must remove them itself. */
  private final Set<BlockPos> lightBlocks = new HashSet<>();

  public DeathRayEntity(EntityType<?> type, Level level) {
    super(type, level);
    this.f_19794_ = true;
  }

  /**
   * Sets position and direction only; the returned ray still has to be added to the level by the
   * caller.
   */
  public static DeathRayEntity spawn(Level level, double x, double y, double z, float dirX, float dirZ) {
    DeathRayEntity ray = new DeathRayEntity(KenshiEntities.DEATH_RAY.get(), level);
    ray.m_6034_(x, y, z);
    ray.f_19804_.m_135381_(DATA_DIR_X, dirX);
    ray.f_19804_.m_135381_(DATA_DIR_Z, dirZ);
    return ray;
  }

  @Override
  protected void m_8097_() {
    this.f_19804_.m_135372_(DATA_RADIUS, 0.0F);
    this.f_19804_.m_135372_(DATA_DIR_X, 0.0F);
    this.f_19804_.m_135372_(DATA_DIR_Z, 0.0F);
  }

  public float getCurrentRadius() { return this.f_19804_.m_135370_(DATA_RADIUS); }
  public float getDirX() { return this.f_19804_.m_135370_(DATA_DIR_X); }
  public float getDirZ() { return this.f_19804_.m_135370_(DATA_DIR_Z); }

  @Override
  public void m_8119_() {
    super.m_8119_();
    if (m_9236_().f_46443_) return;

    lifeTick++;

    // Random horizontal travel direction set once at the start.
    if (lifeTick == 1 && getDirX() == 0.0F && getDirZ() == 0.0F) {
      float angle = m_9236_().m_213780_().m_188501_() * ((float) Math.PI * 2F);
      this.f_19804_.m_135381_(DATA_DIR_X, (float) Math.cos(angle));
      this.f_19804_.m_135381_(DATA_DIR_Z, (float) Math.sin(angle));
    }

    // Grow, hold, then shrink the radius; discard once the schedule ends.
    float radius;
    if (lifeTick <= EXPAND_TICKS) {
      float t = (float) lifeTick / EXPAND_TICKS;
      // At lifeTick 100, t is 0.5 and the factor is 0.25 times 2, so radius is 4. At lifeTick 200
      // it reaches 8.
      radius = MAX_RADIUS * (t * t * (3F - 2F * t)); // smoothstep grow
    } else if (lifeTick <= EXPAND_TICKS + HOLD_TICKS) {
      radius = MAX_RADIUS;
    } else if (lifeTick <= TOTAL_TICKS) {
      int shrinkTick = lifeTick - EXPAND_TICKS - HOLD_TICKS;
      // Linear shrink: at lifeTick 360, shrinkTick is 100 and radius is 4; at lifeTick 460 it is
      // 0, and tick 461 discards.
      radius = MAX_RADIUS * (1F - (float) shrinkTick / SHRINK_TICKS);
    } else {
      this.m_146870_();
      return;
    }
    this.f_19804_.m_135381_(DATA_RADIUS, radius);

    // Slow drift (2 blocks/sec at 20 TPS).
    double speed = 0.10D;
    // The direction is a unit vector, so the ray moves 0.1 per tick regardless of heading.
    this.m_6034_(this.m_20185_() + getDirX() * speed, this.m_20186_(), this.m_20189_() + getDirZ() * speed);

    if (lifeTick % 5 == 0 && radius > 0.5F) applyFire(radius);
    if (lifeTick % 20 == 0) updateLightBlocks(radius);
    if (lifeTick % 10 == 0 && radius > 1.0F) spawnEdgeParticles(radius);
    if (lifeTick % 40 == 0 && radius > 0.5F) {
      this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
          SoundEvents.f_11737_, SoundSource.AMBIENT, 1.0F, 0.35F);
    }
  }

  /** Place fire on the surface under the disc and set entities alight. */
  private void applyFire(float radius) {
    // The square is scanned with a margin and then cut to a disc. For radius 2, ri is 3 and r2 is
    // 4, so offset (2,0) passes while (2,1) is skipped because 5 exceeds 4.
    int ri = (int) (radius + 1.5F);
    float r2 = radius * radius;
    int cx = this.m_146903_(), cz = this.m_146907_();
    for (int x = -ri; x <= ri; x++) {
      for (int z = -ri; z <= ri; z++) {
        if (x * x + z * z > r2) continue;
        BlockPos col = new BlockPos(cx + x, 0, cz + z);
        BlockPos ground = m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING, col);
        BlockPos below = ground.m_7495_();
        // Fire is placed only on a column's heightmap top where the block under it passes
        // m_280296_ and the top itself passes m_60795_.
        if (m_9236_().m_8055_(below).m_280296_() && m_9236_().m_8055_(ground).m_60795_()) {
          m_9236_().m_7731_(ground, Blocks.f_50083_.m_49966_(), 18);
        }
      }
    }
    // The box reaches from 2 below the ray to 300 above it, and the horizontal distance check then
    // trims its square corners to the same disc used for blocks.
    AABB box = new AABB(m_20185_() - radius, m_20186_() - 2.0D, m_20189_() - radius,
        m_20185_() + radius, m_20186_() + 300.0D, m_20189_() + radius);
    for (LivingEntity ent : m_9236_().m_45976_(LivingEntity.class, box)) {
      double dx = ent.m_20185_() - m_20185_();
      double dz = ent.m_20189_() - m_20189_();
      if (dx * dx + dz * dz <= r2) ent.m_20254_(5);
    }
  }

  /** Place hidden light source blocks that follow the ray; removed on removal. */
  private void updateLightBlocks(float radius) {
    // Previous lights are cleared first, so positions left behind as the ray drifts do not stay
    // lit.
    removeLightBlocks();
    int cx = this.m_146903_(), cz = this.m_146907_();
    // All five lights use the centre column's height, including the four edge positions.
    int groundY = m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, cx, cz);
    placeLight(new BlockPos(cx, groundY, cz));
    if (radius > 1.0F) {
      // For radius 3.7, ri is 3, so the four extra lights sit 3 blocks out along each axis.
      int ri = (int) radius;
      placeLight(new BlockPos(cx + ri, groundY, cz));
      placeLight(new BlockPos(cx - ri, groundY, cz));
      placeLight(new BlockPos(cx, groundY, cz + ri));
      placeLight(new BlockPos(cx, groundY, cz - ri));
    }
  }

  private void placeLight(BlockPos pos) {
    // A light is only placed where m_60795_ holds, and only placed positions enter the set.
    if (!m_9236_().m_8055_(pos).m_60795_()) return;
    m_9236_().m_7731_(pos, (BlockState) Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15), 18);
    lightBlocks.add(pos);
  }

  private void removeLightBlocks() {
    for (BlockPos p : lightBlocks) {
      // A tracked position is only cleared if it still holds the light block, so anything placed
      // there since is left alone.
      if (m_9236_().m_8055_(p).m_60713_(Blocks.f_152480_)) {
        m_9236_().m_7471_(p, false);
      }
    }
    lightBlocks.clear();
  }

  private void spawnEdgeParticles(float radius) {
    // The cast relies on being reached only after the tick's early return for the f_46443_ side.
    ServerLevel slevel = (ServerLevel) m_9236_();
    int N = 8;
    for (int i = 0; i < N; i++) {
      // Eight points 45 degrees apart on the rim; with radius 4, i equal to 2 lands 4 along z from
      // the centre.
      double angle = i * (2 * Math.PI / N);
      double px = m_20185_() + radius * Math.cos(angle);
      double pz = m_20189_() + radius * Math.sin(angle);
      int groundY = slevel.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(px), (int) Math.floor(pz));
      slevel.m_8767_(ParticleTypes.f_123744_, px, groundY + 0.5D, pz, 2, 0.3D, 0.4D, 0.3D, 0.06D);
      slevel.m_8767_(ParticleTypes.f_123755_, px, groundY + 0.5D, pz, 1, 0.2D, 0.2D, 0.2D, 0.01D);
    }
  }

  @Override
  public void m_142687_(Entity.RemovalReason reason) {
    // Lights are deleted before the superclass removal runs, and only when m_5776_() is false.
    if (!m_9236_().m_5776_()) removeLightBlocks();
    super.m_142687_(reason);
  }

  @Override public boolean m_142391_() { return false; }

  @Override
  protected void m_7378_(CompoundTag tag) {
    // Restoring lifeTick lets a reloaded ray resume its schedule where it stopped. Only these four
    // values are stored; the light position set is not.
    lifeTick = tag.m_128451_("LifeTick");
    this.f_19804_.m_135381_(DATA_RADIUS, tag.m_128457_("Radius"));
    this.f_19804_.m_135381_(DATA_DIR_X, tag.m_128457_("DirX"));
    this.f_19804_.m_135381_(DATA_DIR_Z, tag.m_128457_("DirZ"));
  }

  @Override
  protected void m_7380_(CompoundTag tag) {
    tag.m_128405_("LifeTick", lifeTick);
    tag.m_128350_("Radius", this.f_19804_.m_135370_(DATA_RADIUS));
    tag.m_128350_("DirX", this.f_19804_.m_135370_(DATA_DIR_X));
    tag.m_128350_("DirZ", this.f_19804_.m_135370_(DATA_DIR_Z));
  }

  @Override
  public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }
  @Override public boolean m_6087_() { return false; }
  @Override public boolean m_6094_() { return false; }
}
