package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StuckHarpoonPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;
import com.alvidor.slot.SlotMachineEntity;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.network.PacketDistributor;

/** Harpoon / bolt projectile. Extends the vanilla {@link Arrow} but adds a two-state {@link #kind()}. */
public class HarpoonEntity extends Arrow {
    public enum Kind {
        HARPOON, BOLT
    }

    /**
     * Synced byte holding the Kind ordinal: 0 is HARPOON, 1 is BOLT. Only its low bit is ever read
     * back.
     */
    private static final EntityDataAccessor<Byte> KIND =
        SynchedEntityData.m_135353_(HarpoonEntity.class, EntityDataSerializers.f_135027_);

    /** Practice mode — the bolt neither harms hit mobs nor stays in the ground (discards on
     *  touching either). Not persisted. */
    private boolean practice;
    /** Marks a shot fired by a turret. Not persisted. */
    private boolean turretShot;
    /** Fired from a turret's gunner seat — a connected hit grants the gunner a little TURRETS xp.
     *  Not persisted. */
    private boolean gunnerXp;
    /** Shots owned by a slot machine never hit living entities it does not count as enemies. */
    @Override
    protected boolean m_5603_(Entity t) {
        if (m_19749_() instanceof SlotMachineEntity m
                && t instanceof LivingEntity le
                && !m.isEnemy(le)) return false;
        return super.m_5603_(t);
    }

    public void setGunnerXp(boolean v) { this.gunnerXp = v; }

    public void setPractice(boolean v) { this.practice = v; }
    public void setTurretShot(boolean v) { this.turretShot = v; }
    public boolean turretShot() { return turretShot; }

    public HarpoonEntity(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        this.bornAt = level.m_46467_();
    }

    public HarpoonEntity(Level level, double x, double y, double z) {
        super(KenshiEntities.HARPOON.get(), level);
        this.m_6034_(x, y, z);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        this.bornAt = level.m_46467_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, (byte) 0);
    }

    /**
     * Masking with 1 keeps the index inside the two-value enum even for an odd stored byte, e.g. 3
     * reads as BOLT. A third Kind would need a wider mask.
     */
    public Kind kind() { return Kind.values()[this.f_19804_.m_135370_(KIND) & 1]; }

    public void setKind(Kind k) { this.f_19804_.m_135381_(KIND, (byte) k.ordinal()); }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("KenshiBornAt", bornAt);
        tag.m_128344_("Kind", this.f_19804_.m_135370_(KIND));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // saves without a birth time are marked LEGACY, which counts as expired
        this.bornAt = tag.m_128441_("KenshiBornAt") ? tag.m_128454_("KenshiBornAt") : LEGACY;
        // Any byte is accepted here, because kind() reads only the low bit.
        this.f_19804_.m_135381_(KIND, tag.m_128445_("Kind"));
    }

    /** Re-assert the no-pickup rule whenever the owner changes. */
    @Override
    public void m_5602_(@Nullable Entity owner) {
        super.m_5602_(owner);
        this.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
    }

    @Override
    protected boolean m_142470_(Player player) { return false; }

    /** Never yields an item. */
    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }

    /** Game time at spawn; LEGACY for loaded saves that carried none. */
    private long bornAt;
    private static final long MAX_FLIGHT_TICKS = 200; // 10s
    private static final long LEGACY = Long.MIN_VALUE;

    public boolean expired() {
        // LEGACY must be tested first. Subtracting Long.MIN_VALUE overflows to a negative age, so
        // such a harpoon would otherwise never expire. Grounded harpoons skip the age check; their
        // life is counted by groundLife.
        return bornAt == LEGACY
            || (!f_36703_ && m_9236_().m_46467_() - bornAt > MAX_FLIGHT_TICKS);
    }

    /** Exposes the in-ground flag for tests. */
    public boolean diagnosticInGround() { return f_36703_; }

    @Override
    public void m_8119_() {
        // Runs before the vanilla tick, so an expired harpoon neither moves nor hits on its last
        // tick. The client never discards on its own.
        if (!m_9236_().m_5776_() && expired()) { m_146870_(); return; }
        super.m_8119_();
        // Checked after the vanilla tick, since that tick can be the one that lands the harpoon.
        if (f_36703_ && !m_9236_().m_5776_()) {
            // practice bolts never stay in the ground
            if (practice) { m_146870_(); return; }
            // The post-increment makes landed() run exactly once, on the tick groundLife goes from
            // 0 to 1. groundLife is not saved, so a reload restarts the count.
            if (groundLife++ == 0) landed(); // first tick in the ground joins the queue
            // Discards on the 601st tick in the ground.
            if (groundLife > GROUND_LIFE) m_146870_();
            return;
        }
    }

    /** Ticks spent in the ground. */
    private int groundLife = 0;
    private static final int GROUND_LIFE = 600; // 30s

    /**
     * Keyed by Level; an entry is dropped when its level unloads. Only the server tick
     * path calls landed().
     */
    private static final Map<Level, ArrayDeque<HarpoonEntity>> GROUNDED
        = new WeakHashMap<>();
    private static final int GROUND_CAP = 96; // per-level cap on grounded harpoons

    static {
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
            if (!e.getLevel().m_5776_()) GROUNDED.remove(e.getLevel());
        });
    }

    /** Adds this harpoon to its level's grounded queue; the oldest ones are discarded above the cap. */
    private void landed() {
        ArrayDeque<HarpoonEntity> q = GROUNDED.computeIfAbsent(m_9236_(), l -> new ArrayDeque<>());
        // Prunes entries matching m_213877_ so they don't count toward the cap.
        q.removeIf(HarpoonEntity::m_213877_);
        // Newest at the tail, so the loop below discards the oldest first. The 97th landing
        // removes the earliest one.
        q.addLast(this);
        while (q.size() > GROUND_CAP) q.removeFirst().m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // client: vanilla handling; server: practice bolts discard on any touch
        if (m_9236_().m_5776_() || practice) { if (m_9236_().m_5776_()) super.m_5790_(result); else this.m_146870_(); return; }
        // Captured before vanilla hit handling, which can change position and velocity.
        Vec3 impactPos = this.m_20182_();
        Vec3 vel = this.m_20184_();
        var target = result.m_82443_() instanceof LivingEntity le ? le : null;
        // A rise in this count after the vanilla hit is the only sign that a vanilla arrow lodged
        // in the target.
        int hitsBefore = target != null ? target.m_21234_() : 0;
        super.m_5790_(result); // target takes damage, may lodge the arrow in its arrow count
        int hitsAfter = target != null ? target.m_21234_() : 0;
        if (target != null && hitsAfter > hitsBefore) {
            // replace the vanilla stuck arrow with a stuck harpoon/bolt
            target.m_21317_(hitsBefore);
            stickInto(target, impactPos, vel, kind() == Kind.BOLT ? (byte) 1 : (byte) 0);
            // shots from a gunner seat grant TURRETS xp
            if (gunnerXp && m_19749_() instanceof LivingEntity gunner) {
                // Base of 6 xp, reduced by the gunner's fatigue at the current spot.
                EntitySkills.addXp(gunner, KenshiSkill.TURRETS,
                    XpFatigue.scale(gunner, KenshiSkill.TURRETS,
                        XpFatigue.here(gunner), SkillConfig.TURRET_XP_HIT));
            }
            m_146870_();
            return;
        }
        // Discarded even when nothing lodged, so a harpoon never bounces off an entity.
        m_146870_();
    }

    /** Sends a stuck harpoon/bolt to the target and everyone tracking it: the offset from the
     *  target's position where the flight ray meets its current bounding box (its centre if the
     *  ray misses), and the flight direction. */
    public static void stickInto(LivingEntity target,
                                 Vec3 impactPos, Vec3 impactVel, byte what) {
        // The ray runs two velocity lengths past the impact point, so a fast shot still reaches
        // the box.
        Vec3 to = impactPos.m_82549_(impactVel.m_82490_(2.0));
        Vec3 isect = target.m_20191_().m_82371_(impactPos, to)
            .orElse(target.m_20191_().m_82399_());
        // Kept relative to the target's position so the stuck shaft follows the target.
        Vec3 off = isect.m_82546_(target.m_20182_());
        Vec3 dir = impactVel.m_82541_();
        // 0 = harpoon, 1 = bolt
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
            new StuckHarpoonPacket(target.m_19879_(), what,
                (float) off.f_82479_, (float) off.f_82480_, (float) off.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
    }
}
