package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.crossbow.BoltKind;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.slot.SlotMachineEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A crossbow bolt. Damage, bleed, speed and spread come from the firing bow
 * (see {@link #prepare}); the hit itself resolves through vanilla arrow
 * handling.
 */
public class HandBoltEntity extends AbstractArrow {

    private static final EntityDataAccessor<Byte> KIND =
            SynchedEntityData.m_135353_(HandBoltEntity.class, EntityDataSerializers.f_135027_);

    /** Damage rolled from the bow's range at fire time. */
    private float pierce = 20f;
    /** The bow's bleed value. */
    private float bleed = 1f;
    private boolean armourPiercing;

    public void setArmourPiercing(boolean ap) { this.armourPiercing = ap; }

    /** Armour penetration: 0.6 for armour-piercing bolts, otherwise none. */
    public float armourPen() { return armourPiercing ? 0.6f : 0f; }

    /** Bolts from a slot machine pass through anything it doesn't count as
     *  an enemy. */
    @Override
    protected boolean m_5603_(Entity e) {
        // Only living entities that the slot machine does not count as enemies are skipped;
        // everything else goes to the base check.
        if (this.m_19749_() instanceof SlotMachineEntity m
                && e instanceof LivingEntity le
                && !m.isEnemy(le)) return false;
        return super.m_5603_(e);
    }

    public HandBoltEntity(EntityType<? extends HandBoltEntity> type, Level level) {
        super(type, level);
    }

    public HandBoltEntity(Level level, LivingEntity shooter, BoltKind kind) {
        super(KenshiEntities.HAND_BOLT.get(), shooter, level);
        setKind(kind);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(KIND, (byte) BoltKind.REGULAR.ordinal());
    }

    public BoltKind kind() { return BoltKind.of(f_19804_.m_135370_(KIND)); }
    public void setKind(BoltKind k) { f_19804_.m_135381_(KIND, (byte) k.ordinal()); }

    public float pierce() { return pierce; }
    public float bleed()  { return bleed; }

    /** Bolt speed and spread, set from the bow at fire time. */
    private float speed = 2.5f;
    private float spread = 1f;

    /** Rolls the bolt's damage and takes bleed, speed and spread from the
     *  bow. */
    public void prepare(KenshiCrossbow bow, int precisionSkill, boolean aimed) {
        // Damage is rolled uniformly between the bow's minimum and maximum.
        this.pierce = bow.damageMin() + f_19796_.m_188501_() * (bow.damageMax() - bow.damageMin());
        this.bleed = bow.bleed;
        this.speed = bow.boltSpeed();
        this.spread = spreadOf(bow, precisionSkill, aimed);
    }

    /** The bow's deviation at the given precision skill, halved when aimed. */
    public static float spreadOf(KenshiCrossbow bow, int precisionSkill, boolean aimed) {
        // Deviation 2 gives about 2.03, halved to about 1.01 when aimed.
        return bow.deviation(precisionSkill) / 0.987f * (aimed ? 0.5f : 1f);
    }

    /** Ignores the caller's velocity and inaccuracy in favour of the values
     *  set by {@link #prepare}. */
    @Override
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        // Without a prepare call the defaults of speed 2.5 and spread 1 apply.
        super.m_6686_(x, y, z, this.speed, this.spread);
    }

    /** Never flagged as critical. */
    @Override
    public void m_36762_(boolean crit) {
        // Keeps the hit at the rolled pierce value set before each entity hit.
        super.m_36762_(false);
    }

    /** Always false. */
    @Override
    public boolean m_36792_() {
        return false;
    }

    /** Scales base damage by the current speed so the hit lands with the
     *  rolled pierce value, and swaps a vanilla stuck arrow for a stuck
     *  bolt. */
    @Override
    protected void m_5790_(EntityHitResult res) {
        double v = m_20184_().m_82553_();
        // Base damage times current speed equals pierce: pierce 20 at speed 2.5 sets 8. Below
        // speed 0.001 pierce is used as is, avoiding division by nearly zero.
        m_36781_(v > 1.0E-3 ? pierce / v : pierce);
        // Server side: if the hit added to the body's stuck-arrow count, undo
        // that and attach a bolt instead.
        if (!this.m_9236_().m_5776_() && res.m_82443_() instanceof LivingEntity body) {
            // Captured before the hit is resolved, which may move, slow or remove the bolt.
            Vec3 from = this.m_20182_();
            Vec3 vel = this.m_20184_();
            int before = body.m_21234_();
            super.m_5790_(res); // deals the damage
            if (body.m_21234_() > before) {
                // Only when the count rose is it restored, so a hit that stuck nothing leaves the
                // body as it was.
                body.m_21317_(before);
                HarpoonEntity.stickInto(body, from, vel, (byte) (2 + kind().ordinal()));
            }
        } else {
            super.m_5790_(res);
        }
    }

    @Override
    protected ItemStack m_7941_() {
        // The item depends on kind and the armour-piercing flag, both saved with the bolt.
        return new ItemStack(KenshiItems.bolt(kind(), armourPiercing).get());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("BoltKind", f_19804_.m_135370_(KIND));
        tag.m_128350_("Pierce", pierce);
        tag.m_128350_("Bleed", bleed);
        tag.m_128379_("ArmourPiercing", armourPiercing);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(KIND, tag.m_128445_("BoltKind"));
        // Missing keys fall back to the field defaults of 20 and 1.
        pierce = tag.m_128441_("Pierce") ? tag.m_128457_("Pierce") : 20f;
        bleed = tag.m_128441_("Bleed") ? tag.m_128457_("Bleed") : 1f;
        armourPiercing = tag.m_128471_("ArmourPiercing");
    }
}
