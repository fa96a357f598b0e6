// Stand-in for Minecraft's Entity (host class; no registry serves Minecraft): any thing in the world; keeps its kind, level, id, UUID, position, size (its dimensions for its pose, through Forge's size event), motion, tick count, removal, air and synced data.
package net.minecraft.world.entity;

public class Entity {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();
    private net.minecraft.world.entity.EntityType<?> type;
    private net.minecraft.world.level.Level level;
    private int id = NEXT_ID.incrementAndGet();
    private java.util.UUID uuid = java.util.UUID.randomUUID();
    private double x, y, z;
    private net.minecraft.world.phys.Vec3 motion = net.minecraft.world.phys.Vec3.f_82478_;
    private float yRot, xRot; // the rotation: yaw and pitch, in degrees
    private net.minecraft.world.entity.Entity.RemovalReason removalReason;
    public net.minecraft.util.RandomSource f_19796_ = new net.minecraft.util.RandomSource();
    /** Mojang name of m_9236_, used by a few files. */
    public net.minecraft.world.level.Level level() { return level; }
    /** Puts the entity in another level (Mojang name: a player changing dimension). */
    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() { return f_19804_; }
    /** Sets the entity's UUID. */
    public void m_20084_(java.util.UUID a0) { uuid = a0; }
    /* members written from the mod's callers */
    public int f_19797_;
    public boolean f_19794_;
    public boolean f_19850_;
    public net.minecraft.network.syncher.SynchedEntityData f_19804_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19860_;
    public boolean f_19864_;
    public boolean f_19812_;
    public float f_20883_;
    public float f_20902_;
    public Entity(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) {
        this.type = a0;
        this.level = a1;
        this.f_19804_ = new net.minecraft.network.syncher.SynchedEntityData(this);
        this.m_8097_();
    }
    protected Entity() { this.f_19804_ = new net.minecraft.network.syncher.SynchedEntityData(this); }
    /** Called when a synced value of the entity changed. */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> a0) {}
    public double m_20238_(net.minecraft.world.phys.Vec3 a0) { return m_20275_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
    public net.minecraft.world.phys.Vec3 m_20182_() { return new net.minecraft.world.phys.Vec3(x, y, z); }
    /** getBbHeight: the height of its size. */
    public float m_20206_() { return dims().f_20378_; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public net.minecraft.world.level.Level m_9236_() { return level; }
    /** The bounding box: its size standing at its position. */
    public net.minecraft.world.phys.AABB m_20191_() { return dims().m_20393_(new net.minecraft.world.phys.Vec3(x, y, z)); }
    public net.minecraft.world.phys.AABB m_6921_() { return null; }
    public int m_19879_() { return id; }
    /** setId: the entity takes that id (the client's player takes its server player's). */
    public void m_20234_(int a0) { id = a0; }
    public float m_20270_(net.minecraft.world.entity.Entity a0) { return (float) Math.sqrt(m_20275_(a0.m_20185_(), a0.m_20186_(), a0.m_20189_())); }
    public java.util.UUID m_20148_() { return uuid; }
    /** getStringUUID: the UUID as text. */
    public String m_20149_() { return uuid.toString(); }
    /** The look direction, from the stored rotation (yaw m_146908_, pitch m_146909_, in degrees): yaw 0 faces +z, a positive pitch looks down. */
    public net.minecraft.world.phys.Vec3 m_20154_() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new net.minecraft.world.phys.Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    /** getForward: the direction of its rotation, as the look direction. */
    public net.minecraft.world.phys.Vec3 m_20156_() { return m_20154_(); }
    /** The height of the eyes: the feet's height plus the eye height (m_20192_). */
    public double m_20188_() { return y + m_20192_(); }
    public float m_146908_() { return yRot; }
    public boolean m_20159_() { return m_20202_() != null; }
    /** isVehicle: it has passengers (m_20197_). */
    public boolean m_20160_() { return !m_20197_().isEmpty(); }
    public boolean m_142038_() { return false; }
    /** isOnFire: its fire ticks last and it is not immune to fire. */
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }
    // The ticks it burns on (the host starts a plain entity at -1, its fire-immune ticks, and puts it back there once its fire is out and it is out of fire and lava).
    private int remainingFireTicks = -1;
    /** getRemainingFireTicks. */
    public int m_20094_() { return remainingFireTicks; }
    /** setRemainingFireTicks. */
    public void m_7311_(int a0) { remainingFireTicks = a0; }
    /** clearFire: the fire goes out. */
    public void m_20095_() { remainingFireTicks = 0; }
    // The air left, in ticks (the host starts an entity with its most, 300).
    private int airSupply = 300;
    /** getAirSupply. */
    public int m_20146_() { return airSupply; }
    /** setAirSupply. */
    public void m_20301_(int a0) { airSupply = a0; }
    /** getMaxAirSupply: 300 ticks' worth. */
    public int m_6062_() { return 300; }
    /** isEyeInFluid: the fluid at the height of its eyes is in the tag. */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> a0) {
        return level != null && level.m_6425_(net.minecraft.core.BlockPos.m_274561_(x, m_20188_(), z)).m_205070_(a0);
    }
    /** isUnderWater: its eyes are in water. */
    public boolean m_5842_() { return m_204029_(net.minecraft.tags.FluidTags.f_13131_); }
    protected void m_8097_() {}
    /** A tick: the position and rotation so far become the previous ones (f_19854_.., f_19790_.., f_19859_, f_19860_: the mod reads a tick's movement as now minus previous), and the tick count runs on, and it updates its swimming (m_5844_); on the server, one more than 64 blocks below the world's floor is below the world (m_6088_). */
    public void m_8119_() {
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
        if (level != null && !level.m_5776_() && remainingFireTicks > 0) {
            if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else { if (remainingFireTicks % 20 == 0) m_6469_(level.m_269111_().m_269549_(), 1.0F); remainingFireTicks--; }
        }
        if (level != null && !level.m_5776_() && y < level.m_141937_() - 64) m_6088_();
        m_5844_();
    }
    /** updateSwimming, each tick: it starts swimming when it sprints with its eyes under water in a water block, not riding; it keeps on while it sprints in water, not riding. */
    public void m_5844_() {
        if (m_6069_()) m_20282_(m_20142_() && m_20069_() && !m_20159_());
        else m_20282_(m_20142_() && m_5842_() && !m_20159_() && m_9236_().m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_));
    }
    /** onBelowWorld: the entity is discarded. */
    protected void m_6088_() { m_146870_(); }
    public boolean m_142391_() { return false; }
    protected void m_7378_(net.minecraft.nbt.CompoundTag a0) {}
    protected void m_7380_(net.minecraft.nbt.CompoundTag a0) {}
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; }
    public boolean m_6087_() { return false; }
    /** isPassengerOfSameVehicle: the two have the same root vehicle (m_20201_; by id: a client's copy and its server's are one). */
    public boolean m_20365_(net.minecraft.world.entity.Entity a0) { return m_20201_().m_19879_() == a0.m_20201_().m_19879_(); }
    public boolean m_6094_() { return false; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /** kill: the entity is removed as killed. */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    /**
     * teleportTo: in its own level the entity moves there with the rotation (the pitch within ±90); into another level a copy
     * of it (its saved data) is put there and it is removed; false when its kind makes none.
     */
    public boolean m_264318_(net.minecraft.server.level.ServerLevel a0, double a1, double a2, double a3, java.util.Set<net.minecraft.world.entity.RelativeMovement> a4, float a5, float a6) {
        float pitch = Math.max(-90.0F, Math.min(90.0F, a6));
        Entity moved = this;
        if (a0 != level) {
            moved = type == null ? null : type.m_20615_(a0);
            if (moved == null) return false;
            moved.m_20258_(m_20240_(new net.minecraft.nbt.CompoundTag()));
        }
        moved.m_7678_(a1, a2, a3, a5, pitch);
        moved.m_5616_(a5);
        if (moved != this) {
            m_142687_(RemovalReason.CHANGED_DIMENSION);
            a0.m_7967_(moved);
        }
        return true;
    }
    public boolean m_213877_() { return removalReason != null; }
    /** Whether the vehicle takes another passenger (canAddPassenger): while it carries none. */
    protected boolean m_7310_(net.minecraft.world.entity.Entity a0) { return passengers.isEmpty(); }
    public boolean canRiderInteract() { return false; }
    /** getDismountLocationForPassenger: where the passenger is let off: where the vehicle stands (nothing falls here, so not on top of it). */
    public net.minecraft.world.phys.Vec3 m_7688_(net.minecraft.world.entity.LivingEntity a0) { return m_20182_(); }
    /** hasPassenger: whether the entity is one of its passengers. */
    public boolean m_20363_(net.minecraft.world.entity.Entity a0) { return passengers.contains(a0); }
    public java.util.List<net.minecraft.world.entity.Entity> m_20197_() { return passengers; }
    public net.minecraft.core.BlockPos m_20183_() { return net.minecraft.core.BlockPos.m_274561_(x, y, z); }
    /** The chunk it stands in. */
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    /** Whether it stands on the ground: as its last move found it (m_6478_); for one not moved yet, the block just under its feet has a collision shape. */
    public boolean m_20096_() {
        if (moved) return onGround;
        if (level == null) return false;
        net.minecraft.core.BlockPos on = net.minecraft.core.BlockPos.m_274561_(x, y - 0.2, z);
        return !level.m_8055_(on).m_60812_(level, on).m_83281_();
    }
    public net.minecraft.world.phys.Vec3 m_20184_() { return motion; }
    public net.minecraft.world.entity.Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    /** Stops riding (Forge may veto the dismount through EntityMountEvent): the vehicle lets go of it. */
    public void m_8127_() {
        Entity v = vehicle;
        if (v == null || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, v, level, false))) return;
        vehicle = null;
        v.passengers = v.passengers.stream().filter(p -> p != this).toList();
    }
    /**
     * Starts riding the vehicle: not one already ridden, not one riding this; unless forced, the vehicle must take
     * the passenger (m_7310_); Forge may veto (EntityMountEvent). A ride before is left first; the vehicle keeps its
     * passengers in order, the first controls.
     */
    public boolean m_7998_(net.minecraft.world.entity.Entity a0, boolean a1) {
        if (a0 == vehicle) return false;
        for (Entity e = a0; e != null; e = e.vehicle) if (e == this) return false;
        if (!a1 && !a0.m_7310_(this)) return false;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, a0, level, true))) return false;
        if (vehicle != null) m_8127_();
        vehicle = a0;
        java.util.List<Entity> list = new java.util.ArrayList<>(a0.passengers);
        list.add(this);
        a0.passengers = java.util.List.copyOf(list);
        return true;
    }
    /** Starts riding the vehicle if it takes the passenger. */
    public boolean m_20329_(net.minecraft.world.entity.Entity a0) { return m_7998_(a0, false); }
    /** Every passenger stops riding this. */
    public void m_20153_() { for (Entity p : passengers) p.m_8127_(); }
    /** The passenger that steers: none for a plain entity. */
    public net.minecraft.world.entity.LivingEntity m_6688_() { return null; }
    // The vehicle this rides and the passengers it carries.
    private Entity vehicle;
    private java.util.List<Entity> passengers = java.util.List.of();
    public void onAddedToWorld() {}
    public void onRemovedFromWorld() {}
    public boolean m_5825_() { return false; }
    /** setInvulnerable, isInvulnerable: an invulnerable entity is hurt only by a damage that bypasses invulnerability. */
    public void m_20331_(boolean a0) { invulnerable = a0; }
    public boolean m_20147_() { return invulnerable; }
    private boolean invulnerable;
    /** isInvulnerableTo: removed, or invulnerable to a damage that doesn't bypass invulnerability (/kill, the void). */
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource a0) { return m_213877_() || invulnerable && !a0.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_); }
    public boolean m_6084_() { return !m_213877_(); }
    public void m_6034_(double a0, double a1, double a2) { x = a0; y = a1; z = a2; }
    public void m_146922_(float a0) { yRot = a0; }
    public int m_146903_() { return (int) Math.floor(x); }
    public int m_146907_() { return (int) Math.floor(z); }
    /** pick: the clip along the look from the eyes, a0 blocks far, through fluids unless a2. */
    public net.minecraft.world.phys.HitResult m_19907_(double a0, float a1, boolean a2) {
        net.minecraft.world.phys.Vec3 eye = m_20299_(a1);
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(eye, eye.m_82549_(m_20252_(a1).m_82490_(a0)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE, a2 ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }
    /** The eye position at a partial tick: the eye position (nothing moves between ticks here). */
    public net.minecraft.world.phys.Vec3 m_20299_(float a0) { return m_146892_(); }
    /** The view vector at a partial tick: the look direction. */
    public net.minecraft.world.phys.Vec3 m_20252_(float a0) { return m_20154_(); }
    public boolean shouldRiderSit() { return false; }
    public double m_6048_() { return 0.0; }
    public void m_6021_(double a0, double a1, double a2) { m_6034_(a0, a1, a2); }
    /** The entity's name: its kind's name. */
    public net.minecraft.network.chat.Component m_7755_() { return net.minecraft.network.chat.Component.m_237113_(String.valueOf(type)); }

    /** The eye position. */
    public net.minecraft.world.phys.Vec3 m_146892_() { return new net.minecraft.world.phys.Vec3(x, m_20188_(), z); }
    public void m_5618_(float a0) {}
    public void m_5616_(float a0) {}
    public double m_20275_(double a0, double a1, double a2) { double dx = x - a0, dy = y - a1, dz = z - a2; return dx * dx + dy * dy + dz * dz; }
    public net.minecraft.world.phys.Vec3 m_20318_(float a0) { return null; }
    public net.minecraft.world.entity.EntityType<?> m_6095_() { return type; }
    public net.minecraft.world.entity.Entity m_20202_() { return vehicle; }
    /** getBbWidth: the width of its size. */
    public float m_20205_() { return dims().f_20377_; }
    public int getId() { return id; }
    /** The eye height above the feet: as its size last set it (nine tenths of the height unless Forge's size event set another). */
    public double m_20192_() { dims(); return eyeHeight; }
    // Its size and eye height, set when first read and on each refreshDimensions.
    private net.minecraft.world.entity.EntityDimensions dimensions;
    private float eyeHeight;
    private net.minecraft.world.entity.EntityDimensions dims() { if (dimensions == null) m_6210_(); return dimensions; }
    // Its pose (standing unless set).
    private net.minecraft.world.entity.Pose pose = net.minecraft.world.entity.Pose.STANDING;
    /** getPose: the pose last set. */
    public net.minecraft.world.entity.Pose m_20089_() { return pose; }
    /** setPose: a new pose refreshes its size. */
    public void m_20124_(net.minecraft.world.entity.Pose a0) { if (pose != a0) { pose = a0; m_6210_(); } }
    /**
     * refreshDimensions: the size for its pose (m_6972_), with the eye at nine tenths of its height, goes through
     * Forge's EntityEvent.Size, whose handlers may change both.
     */
    public void m_6210_() {
        net.minecraft.world.entity.Pose pose = m_20089_();
        net.minecraft.world.entity.EntityDimensions was = dimensions, now = m_6972_(pose);
        net.minecraftforge.event.entity.EntityEvent.Size size = new net.minecraftforge.event.entity.EntityEvent.Size(this, pose, was != null ? was : now, now, eyeHeight, now.f_20378_ * 0.9F);
        dimensions = now;
        eyeHeight = now.f_20378_ * 0.9F;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(size);
        dimensions = size.getNewSize();
        eyeHeight = size.getNewEyeHeight();
    }
    public float m_146909_() { return xRot; }
    public boolean m_20163_() { return false; }
    public float m_278726_() { return 0.0F; }
    public net.minecraft.util.RandomSource m_217043_() { return f_19796_; }
    public boolean m_6063_() { return false; }
    public boolean m_5829_() { return false; }
    public void m_20334_(double a0, double a1, double a2) { motion = new net.minecraft.world.phys.Vec3(a0, a1, a2); }
    /** The entity's tags. */
    public java.util.Set<java.lang.String> m_19880_() { return tags; }
    private final java.util.Set<java.lang.String> tags = new java.util.HashSet<>();
    public double m_20280_(java.lang.Object a0) { Entity e = (Entity) a0; return m_20275_(e.m_20185_(), e.m_20186_(), e.m_20189_()); }
    public void m_6453_(double a0, double a1, double a2, float a3, float a4, int a5, boolean a6) {}
    /** setOnGround: whether it stands on the ground, until its next move finds it. */
    public void m_6853_(boolean a0) { onGround = a0; moved = true; }
    public void m_6541_(float a0, int a1) {}
    public void m_146926_(float a0) { xRot = a0; }
    public boolean m_5833_() { return false; }
    /**
     * push: two entities apart across, not riding together nor without physics: each pushable one that carries none by up
     * to 0.05 away from the other, the nearer the more.
     */
    public void m_7334_(net.minecraft.world.entity.Entity a0) {
        if (m_20365_(a0) || a0.f_19794_ || f_19794_) return;
        double dx = a0.x - x, dz = a0.z - z, far = Math.max(Math.abs(dx), Math.abs(dz));
        if (far < 0.01) return;
        far = Math.sqrt(far);
        double scale = Math.min(1.0, 1.0 / far) * 0.05 / far;
        if (!m_20160_() && m_6094_()) m_5997_(-dx * scale, 0.0, -dz * scale);
        if (!a0.m_20160_() && a0.m_6094_()) a0.m_5997_(dx * scale, 0.0, dz * scale);
    }
    /** push: the motion is added to its own, an impulse. */
    public void m_5997_(double a0, double a1, double a2) { m_20256_(motion.m_82520_(a0, a1, a2)); f_19812_ = true; }
    /** The root vehicle: the bottom of the chain of vehicles (m_20202_), or the entity itself when it rides nothing. */
    public net.minecraft.world.entity.Entity m_20201_() { Entity e = this; while (e.m_20202_() != null) e = e.m_20202_(); return e; }
    public net.minecraft.server.MinecraftServer m_20194_() { return level instanceof net.minecraft.server.level.ServerLevel sl ? sl.m_7654_() : null; }
    /** isInWater: a block its box reaches holds water (a fluid in the water tag). */
    public boolean m_20069_() {
        if (level == null) return false;
        net.minecraft.world.phys.AABB box = m_20191_();
        for (int bx = (int) Math.floor(box.f_82288_); bx <= (int) Math.floor(box.f_82291_ - 1.0E-7); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by <= (int) Math.floor(box.f_82292_ - 1.0E-7); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz <= (int) Math.floor(box.f_82293_ - 1.0E-7); bz++)
                    if (level.m_6425_(new net.minecraft.core.BlockPos(bx, by, bz)).m_205070_(net.minecraft.tags.FluidTags.f_13131_)) return true;
        return false;
    }
    /** isFree: its box moved by that much meets no block's collision shape and no fluid. */
    public boolean m_20229_(double a0, double a1, double a2) {
        net.minecraft.world.phys.AABB b = m_20191_().m_82386_(a0, a1, a2);
        return level.m_45756_(this, b) && net.minecraft.core.BlockPos.m_121940_(net.minecraft.core.BlockPos.m_274561_(b.f_82288_, b.f_82289_, b.f_82290_), net.minecraft.core.BlockPos.m_274561_(b.f_82291_ - 1.0E-7, b.f_82292_ - 1.0E-7, b.f_82293_ - 1.0E-7)).stream()
                .allMatch(p -> level.m_6425_(p).m_76152_() == net.minecraft.world.level.material.Fluids.f_76191_);
    }
    /** getPickRadius: how far a look or a projectile's pick grows its box (none for a plain entity). */
    public float m_6143_() { return 0.0F; }
    /** A player's right-click on it (interact): a plain entity does not take it. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player a0, net.minecraft.world.InteractionHand a1) { return net.minecraft.world.InteractionResult.PASS; }
    /** positionRider: a passenger it carries goes to its position, raised by the passengers' riding offset (m_6048_). */
    protected void m_19956_(net.minecraft.world.entity.Entity a0, net.minecraft.world.entity.Entity.MoveFunction a1) { if (passengers.contains(a0)) a1.m_20372_(a0, x, y + m_6048_(), z); }
    /** positionRider: the vehicle places the passenger on its seat (m_19956_, with a move that sets the position). */
    public void m_7332_(net.minecraft.world.entity.Entity a0) { m_19956_(a0, new MoveFunction()); }
    /** rideTick: a passenger's tick as its vehicle ticks it: no motion of its own, its tick, then its vehicle places it. */
    public void m_6083_() {
        motion = net.minecraft.world.phys.Vec3.f_82478_;
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }
    /** Removes the entity; one that was in its level leaves it (Forge's EntityLeaveLevelEvent); one destroyed (not unloaded) stops riding and lets its passengers off. */
    public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason a0) {
        boolean leaves = removalReason == null && level != null && level.m_6815_(id) == this;
        if (removalReason == null) removalReason = a0;
        if (leaves) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(this, level));
        if (removalReason != RemovalReason.UNLOADED_TO_CHUNK) m_8127_();
        m_20153_();
    }
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource a0, float a1) { return false; }
    public void m_20256_(net.minecraft.world.phys.Vec3 a0) { motion = a0; }
    /** moveTo: it is put there with the rotation, and the previous position and rotation become the new ones (a jump there is no walk). */
    public void m_7678_(double a0, double a1, double a2, float a3, float a4) {
        m_6034_(a0, a1, a2); yRot = a3; xRot = a4;
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
    }
    /**
     * collideBoundingBox: the movement a1 of the box a2 cut short by the collision shapes of the level's blocks it
     * sweeps through or the cells just under it (a fence reaches 1.5 up), for the entity a0's collision context, and the shapes a4, along y first, then along the larger of x and z last.
     */
    public static net.minecraft.world.phys.Vec3 m_198894_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1, net.minecraft.world.phys.AABB a2, net.minecraft.world.level.Level a3, java.util.List a4) {
        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = new java.util.ArrayList<>();
        for (Object s : a4) shapes.add((net.minecraft.world.phys.shapes.VoxelShape) s);
        net.minecraft.world.phys.AABB swept = a2.m_82369_(a1);
        Object context = a0 instanceof Entity e ? net.minecraft.world.phys.shapes.CollisionContext.m_82750_(e) : net.minecraft.world.phys.shapes.CollisionContext.m_82749_();
        for (int x = (int) Math.floor(swept.f_82288_ - 1.0E-7); x <= (int) Math.floor(swept.f_82291_ + 1.0E-7); x++)
            for (int y = (int) Math.floor(swept.f_82289_ - 1.0E-7) - 1; y <= (int) Math.floor(swept.f_82292_ + 1.0E-7); y++)
                for (int z = (int) Math.floor(swept.f_82290_ - 1.0E-7); z <= (int) Math.floor(swept.f_82293_ + 1.0E-7); z++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
                    net.minecraft.world.phys.shapes.VoxelShape s = a3.m_8055_(p).m_60742_(a3, p, context);
                    if (!s.m_83281_()) shapes.add(s.m_83216_(x, y, z));
                }
        double[] move = {a1.f_82479_, a1.f_82480_, a1.f_82481_};
        boolean zFirst = Math.abs(move[0]) < Math.abs(move[2]);
        net.minecraft.core.Direction.Axis[] order = zFirst
                ? new net.minecraft.core.Direction.Axis[]{net.minecraft.core.Direction.Axis.Y, net.minecraft.core.Direction.Axis.Z, net.minecraft.core.Direction.Axis.X}
                : new net.minecraft.core.Direction.Axis[]{net.minecraft.core.Direction.Axis.Y, net.minecraft.core.Direction.Axis.X, net.minecraft.core.Direction.Axis.Z};
        net.minecraft.world.phys.AABB box = a2;
        for (net.minecraft.core.Direction.Axis axis : order) {
            int i = axis == net.minecraft.core.Direction.Axis.X ? 0 : axis == net.minecraft.core.Direction.Axis.Y ? 1 : 2;
            if (move[i] == 0) continue;
            for (net.minecraft.world.phys.shapes.VoxelShape s : shapes) move[i] = s.m_83259_(axis, box, move[i]);
            box = box.m_82386_(i == 0 ? move[0] : 0, i == 1 ? move[1] : 0, i == 2 ? move[2] : 0);
        }
        return new net.minecraft.world.phys.Vec3(move[0], move[1], move[2]);
    }
    public void m_6027_(double a0, double a1, double a2) { m_6034_(a0, a1, a2); }
    // What its last move found (onGround), and whether it has been moved by m_6478_ yet.
    private boolean onGround, moved;
    /** horizontalCollision: the last move was stopped across. */
    public boolean f_19862_;
    // The shared flags (bit 3: sprinting; bit 4: swimming; bit 7: fall flying, gliding on wings).
    private byte sharedFlags;
    /** setSharedFlag */
    protected void m_20115_(int a0, boolean a1) { sharedFlags = (byte) (a1 ? sharedFlags | 1 << a0 : sharedFlags & ~(1 << a0)); }
    /** getSharedFlag */
    protected boolean m_20291_(int a0) { return (sharedFlags & 1 << a0) != 0; }
    /** isSprinting */
    public boolean m_20142_() { return m_20291_(3); }
    /** isSwimming: the swimming flag it was given. */
    public boolean m_6069_() { return m_20291_(4); }
    /** setSwimming */
    public void m_20282_(boolean a0) { m_20115_(4, a0); }
    /** The fall distance: how far it has come down since it last stood on the ground. */
    public float f_19789_;
    // The height it steps up without a jump (maxUpStep).
    private float maxUpStep;
    /** maxUpStep */
    public float m_274421_() { return maxUpStep; }
    /** setMaxUpStep */
    public void m_274367_(float a0) { maxUpStep = a0; }
    /** Forge's step height: its maxUpStep. */
    public float getStepHeight() { return m_274421_(); }
    /**
     * move: the entity goes by the movement as far as the level's blocks let it (m_198894_; with noPhysics, f_19794_,
     * straight through). Stopped across while on the ground or landing, it tries the move again lifted by up to its
     * step height (getStepHeight) and set down after, and takes that when it gets further. The move finds whether it
     * stands on the ground (stopped going down) and whether it was stopped across (f_19862_), ends its motion along
     * each axis it was stopped on, and counts the fall (m_7840_).
     */
    public void m_6478_(java.lang.Object a0, net.minecraft.world.phys.Vec3 a1) {
        if (f_19794_ || level == null) {
            m_6034_(x + a1.f_82479_, y + a1.f_82480_, z + a1.f_82481_);
            return;
        }
        net.minecraft.world.phys.AABB box = m_20191_();
        net.minecraft.world.phys.Vec3 done = m_198894_(this, a1, box, level, java.util.List.of());
        boolean across = done.f_82479_ != a1.f_82479_ || done.f_82481_ != a1.f_82481_;
        float step = getStepHeight();
        if (step > 0.0F && across && (m_20096_() || a1.f_82480_ < 0.0 && done.f_82480_ != a1.f_82480_)) {
            net.minecraft.world.phys.Vec3 up = m_198894_(this, new net.minecraft.world.phys.Vec3(0.0, step, 0.0), box, level, java.util.List.of());
            net.minecraft.world.phys.AABB lifted = box.m_82383_(up);
            net.minecraft.world.phys.Vec3 side = m_198894_(this, new net.minecraft.world.phys.Vec3(a1.f_82479_, 0.0, a1.f_82481_), lifted, level, java.util.List.of());
            net.minecraft.world.phys.Vec3 down = m_198894_(this, new net.minecraft.world.phys.Vec3(0.0, Math.min(0.0, a1.f_82480_) - up.f_82480_, 0.0), lifted.m_82383_(side), level, java.util.List.of());
            if (side.m_165925_() > done.m_165925_()) done = new net.minecraft.world.phys.Vec3(side.f_82479_, up.f_82480_ + down.f_82480_, side.f_82481_);
        }
        m_6034_(x + done.f_82479_, y + done.f_82480_, z + done.f_82481_);
        boolean stoppedX = Math.abs(done.f_82479_ - a1.f_82479_) > 1.0E-5, stoppedZ = Math.abs(done.f_82481_ - a1.f_82481_) > 1.0E-5, stoppedY = done.f_82480_ != a1.f_82480_;
        f_19862_ = stoppedX || stoppedZ;
        onGround = stoppedY && a1.f_82480_ < 0.0;
        moved = true;
        net.minecraft.core.BlockPos on = net.minecraft.core.BlockPos.m_274561_(x, y - 0.2, z);
        m_7840_(done.f_82480_, onGround, level.m_8055_(on), on);
        if (stoppedX || stoppedY || stoppedZ) motion = new net.minecraft.world.phys.Vec3(stoppedX ? 0.0 : motion.f_82479_, stoppedY ? 0.0 : motion.f_82480_, stoppedZ ? 0.0 : motion.f_82481_);
        m_20101_();
        net.minecraft.world.phys.AABB b = m_20191_();
        if (remainingFireTicks == 0 && net.minecraft.core.BlockPos.m_121940_(net.minecraft.core.BlockPos.m_274561_(b.f_82288_, b.f_82289_, b.f_82290_), net.minecraft.core.BlockPos.m_274561_(b.f_82291_, b.f_82292_, b.f_82293_)).stream()
                .map(level::m_8055_).noneMatch(st -> st.m_60734_() instanceof net.minecraft.world.level.block.BaseFireBlock || st.m_60713_(net.minecraft.world.level.block.Blocks.f_49991_))) remainingFireTicks = -1;
    }
    /** checkInsideBlocks: each block its box is in (the box drawn in by 1.0E-7) has the entity inside (entityInside). */
    public void m_20101_() {
        net.minecraft.world.phys.AABB b = m_20191_();
        net.minecraft.core.BlockPos from = net.minecraft.core.BlockPos.m_274561_(b.f_82288_ + 1.0E-7, b.f_82289_ + 1.0E-7, b.f_82290_ + 1.0E-7), to = net.minecraft.core.BlockPos.m_274561_(b.f_82291_ - 1.0E-7, b.f_82292_ - 1.0E-7, b.f_82293_ - 1.0E-7);
        for (int x = from.m_123341_(); x <= to.m_123341_(); x++)
            for (int y = from.m_123342_(); y <= to.m_123342_(); y++)
                for (int z = from.m_123343_(); z <= to.m_123343_(); z++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
                    level.m_8055_(p).m_60682_(level, p, this);
                }
    }
    /** checkFallDamage: touching water ends a fall (the distance goes back to 0); landed, the block it lands on takes the fall (fallOn) and the fall distance is over; going down, it grows. */
    protected void m_7840_(double a0, boolean a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.core.BlockPos a3) {
        if ((a0 < 0.0 || f_19789_ > 0.0F) && m_20069_()) f_19789_ = 0.0F;
        if (a1) {
            if (f_19789_ > 0.0F) a2.m_60734_().m_142072_(level, a2, a3, this, f_19789_);
            f_19789_ = 0.0F;
        } else if (a0 < 0.0) f_19789_ -= (float) a0;
    }
    /** causeFallDamage: a plain entity takes no harm from a fall. */
    public boolean m_142535_(float a0, float a1, net.minecraft.world.damagesource.DamageSource a2) { return false; }
    public net.minecraft.world.entity.LivingEntity m_5448_() { return null; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(java.lang.Object a0) { return null; }
    public void m_7910_(float a0) {}
    public float m_6113_() { return 0.0F; }
    /** getDimensions: the size of its kind's entities (a player's for one of no kind; the stand-in keeps no size per pose). */
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose a0) { return type != null ? type.m_20680_() : net.minecraft.world.entity.EntityDimensions.m_20395_(0.6F, 1.8F); }
    public void m_6710_(net.minecraft.world.entity.LivingEntity a0) {}
    public net.minecraft.world.entity.Entity m_19749_() { return null; }
    public void m_21564_(float a0) {}
    public static class MoveFunction {
        public MoveFunction() {}
        /** Moves the passenger there (the server's positionRider sets its position). */
        public void m_20372_(net.minecraft.world.entity.Entity a0, double a1, double a2, double a3) { a0.m_6034_(a1, a2, a3); }
    }
    public static enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
    }
    public net.minecraft.world.entity.Entity.RemovalReason m_146911_() { return removalReason; }
    /** playerTouch: a player's box met it; nothing happens to a plain entity. */
    public void m_6123_(net.minecraft.world.entity.player.Player a0) {}
    /** unsetRemoved: it is in a level again (a player taken into another). */
    public void m_146912_() { removalReason = null; }
    /* end of members written from callers */
    // The entity's own tag of mod data, made on first use.
    private net.minecraft.nbt.CompoundTag persistentData;

    /** The entity's own tag of mod data. */
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new net.minecraft.nbt.CompoundTag();
        return persistentData;
    }
    /** saveWithoutId: the position, motion, rotation, air, UUID and Forge's data of the entity, then its own (m_7380_). */
    public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag a0) {
        a0.m_128365_("Pos", doubles(x, y, z));
        a0.m_128365_("Motion", doubles(motion.f_82479_, motion.f_82480_, motion.f_82481_));
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(yRot));
        rotation.add(net.minecraft.nbt.FloatTag.m_128566_(xRot));
        a0.m_128365_("Rotation", rotation);
        a0.m_128362_("UUID", uuid);
        a0.m_128376_("Air", (short) airSupply);
        a0.m_128379_("Invulnerable", invulnerable);
        if (persistentData != null) a0.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(a0);
        return a0;
    }
    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(net.minecraft.nbt.DoubleTag.m_128500_(v));
        return list;
    }
    /** saveAsPassenger: the id of its kind, then m_20240_; false for a killed or discarded entity or a kind outside the registry. */
    public boolean m_20086_(net.minecraft.nbt.CompoundTag a0) {
        net.minecraft.resources.ResourceLocation id = type == null ? null : net.minecraft.world.entity.EntityType.m_20613_(type);
        if (id == null || removalReason == RemovalReason.KILLED || removalReason == RemovalReason.DISCARDED) return false;
        a0.m_128359_("id", id.toString());
        m_20240_(a0);
        return true;
    }
    /** save: as m_20086_. */
    public boolean m_20223_(net.minecraft.nbt.CompoundTag a0) { return m_20086_(a0); }
    /** load: what m_20240_ saved, then the entity's own data (m_7378_). */
    public void m_20258_(net.minecraft.nbt.CompoundTag a0) {
        net.minecraft.nbt.ListTag pos = a0.m_128437_("Pos", 6), mot = a0.m_128437_("Motion", 6), rot = a0.m_128437_("Rotation", 5);
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        if (mot.size() == 3) motion = new net.minecraft.world.phys.Vec3(mot.m_128772_(0), mot.m_128772_(1), mot.m_128772_(2));
        if (rot.size() == 2) { yRot = rot.m_128775_(0); xRot = rot.m_128775_(1); }
        if (a0.m_128403_("UUID")) uuid = a0.m_128342_("UUID");
        airSupply = a0.m_128451_("Air");
        invulnerable = a0.m_128471_("Invulnerable");
        if (a0.m_128441_("ForgeData")) persistentData = a0.m_128469_("ForgeData").m_6426_();
        m_7378_(a0);
    }
    public float f_19859_;
    /** setSecondsOnFire: it burns for at least that many seconds. */
    public void m_20254_(int a0) { remainingFireTicks = Math.max(remainingFireTicks, a0 * 20); }
    public boolean m_20077_() { return false; }
    public boolean m_7337_(net.minecraft.world.entity.Entity a0) { return false; }
    public void m_20219_(net.minecraft.world.phys.Vec3 a0) { m_6034_(a0.f_82479_, a0.f_82480_, a0.f_82481_); }
}
