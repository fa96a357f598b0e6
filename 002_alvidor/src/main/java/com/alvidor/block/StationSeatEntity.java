package com.alvidor.block;

import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.entity.KenshiEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The invisible seat a {@link GunnerStation} mounts its gunner on. The rider is kept standing at the
 * station's stand point, and the seat removes itself once it has no rider or its station is gone.
 */
public class StationSeatEntity extends Entity {
  private static final EntityDataAccessor<BlockPos> TURRET =
      SynchedEntityData.m_135353_(StationSeatEntity.class, EntityDataSerializers.f_135038_);

  /** The last stand point where the rider fitted without colliding. */
  @Nullable private Vec3 lastFree;

  public StationSeatEntity(EntityType<? extends StationSeatEntity> type, Level level) {
    super(type, level);
    this.f_19794_ = true;
  }

  /**
   * Seats {@code gunner} at the station at {@code pos}.
   * @return whether the gunner was mounted — false if there is no station or it already has a gunner.
   */
  public static boolean mount(Level level, BlockPos pos, LivingEntity gunner) {
    // The seat is refused when the station is missing or already has a gunner.
    if (!(level.m_7702_(pos) instanceof GunnerStation be) || be.hasGunner(level)) return false;
    StationSeatEntity seat = new StationSeatEntity(KenshiEntities.TURRET_SEAT.get(), level);
    // The station position must be set before standPoint, because standPoint looks the station up
    // through it.
    seat.f_19804_.m_135381_(TURRET, pos);
    Vec3 at = seat.standPoint(gunner.m_146908_());
    seat.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, gunner.m_146908_(), 0.0F);
    level.m_7967_(seat);
    be.attachSeat(seat);
    // If riding fails, the seat is already spawned and attached; its next server tick removes it
    // because it has no rider.
    return gunner.m_7998_(seat, true);
  }

  @Override protected void m_8097_() {
    // Until a station position is set or loaded, the seat points at the origin.
    this.f_19804_.m_135372_(TURRET, BlockPos.f_121853_);
  }

  public BlockPos turretPos() { return this.f_19804_.m_135370_(TURRET); }

  /** The station this seat belongs to, or null if it is gone. */
  @Nullable public GunnerStation station() {
    return m_9236_().m_7702_(turretPos()) instanceof GunnerStation be ? be : null;
  }

  /** The station as a turret, or null if it is not one. */
  @Nullable public TurretBlockEntity turret() {
    return station() instanceof TurretBlockEntity t ? t : null;
  }

  /** Where the gunner stands for the given yaw; the block centre if the station is gone. */
  public Vec3 standPoint(float yawDeg) {
    GunnerStation station = station();
    if (station != null) return station.standPoint(yawDeg);
    BlockPos p = turretPos();
    return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
  }

  @Override public void m_8119_() {
    super.m_8119_();
    Entity rider = m_146895_();
    // Server side: an empty seat or one whose station is gone removes itself.
    if (!m_9236_().m_5776_() && (rider == null || station() == null)) { m_146870_(); return; }
    // Follow the station's stand point.
    if (rider != null) {
      Vec3 at = freeStand(rider);
      m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }
  }

  @Override protected void m_19956_(Entity rider, Entity.MoveFunction move) {
    Vec3 at = freeStand(rider);
    move.m_20372_(rider, at.f_82479_, at.f_82480_, at.f_82481_);
  }

  /**
   * The stand point for the rider's yaw if the rider fits there without colliding; otherwise the
   * last point that fitted, or the stand point if none has yet.
   */
  private Vec3 freeStand(Entity rider) {
    Vec3 at = standPoint(rider.m_146908_());
    // The rider's box is shifted by the offset from the rider to the stand point, and that spot is
    // checked for collisions.
    if (m_9236_().m_45756_(rider, rider.m_20191_().m_82383_(at.m_82546_(rider.m_20182_())))) {
      lastFree = at;
      return at;
    }
    // The last fitting point is not saved, so after a reload the unchecked stand point is used
    // until one fits.
    return lastFree != null ? lastFree : at;
  }

  /** The gunner stands at the station rather than sitting. */
  @Override public boolean shouldRiderSit() { return false; }

  @Override public double m_6048_() { return 0.0; }

  /** Only one passenger at a time. */
  @Override protected boolean m_7310_(Entity passenger) { return m_20197_().isEmpty(); }

  @Override public Vec3 m_7688_(LivingEntity passenger) {
    // The gunner dismounts at the seat's own position.
    return m_20182_();
  }

  @Override public boolean m_6087_() { return false; }
  @Override public boolean m_6094_() { return false; }

  @Override protected void m_7378_(CompoundTag tag) {
    // Only the station position is saved, as three integers; the last free point is not.
    this.f_19804_.m_135381_(TURRET, new BlockPos(tag.m_128451_("TX"), tag.m_128451_("TY"), tag.m_128451_("TZ")));
  }

  @Override protected void m_7380_(CompoundTag tag) {
    BlockPos p = turretPos();
    tag.m_128405_("TX", p.m_123341_());
    tag.m_128405_("TY", p.m_123342_());
    tag.m_128405_("TZ", p.m_123343_());
  }

  @Override public boolean m_142391_() { return false; }
}
