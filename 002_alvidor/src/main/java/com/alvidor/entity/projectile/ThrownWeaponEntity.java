package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown melee weapon. It flies like an arrow and hits the first body it meets once, with
 * the damage fixed at the throw (see {@link #damageOf}); then it drops off the body. In a block
 * it sticks. Either way it stays in the world as the weapon and goes back into the inventory of
 * the player who picks it up.
 */
public class ThrownWeaponEntity extends AbstractArrow {

    /** The weapon, synced so the client can draw it. */
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.m_135353_(ThrownWeaponEntity.class, EntityDataSerializers.f_135033_);

    /** Damage of the hit. */
    private float damage = 4f;
    /** Set by the first hit; after it the weapon hits nothing more. Saved. */
    private boolean dealtDamage;

    public ThrownWeaponEntity(EntityType<? extends ThrownWeaponEntity> type, Level level) {
        super(type, level);
    }

    public ThrownWeaponEntity(Level level, LivingEntity thrower, ItemStack weapon, float damage) {
        super(KenshiEntities.THROWN_WEAPON.get(), thrower, level);
        setItem(weapon.m_41777_());
        this.damage = damage;
        // A thrown weapon is never lost to pickup rules: it can always be picked up again.
        this.f_36705_ = AbstractArrow.Pickup.ALLOWED;
    }

    /** Damage of a throw: the thrower's attack plus the weapon's main-hand attack damage. */
    public static float damageOf(ItemStack weapon, LivingEntity thrower) {
        // A tossed stack has already left the hand, so the thrower's attribute carries no weapon
        // bonus and the weapon's own modifiers are added on top.
        float dmg = (float) thrower.m_21133_(Attributes.f_22281_);
        for (AttributeModifier m : weapon.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_)) {
            dmg += (float) m.m_22218_();
        }
        return dmg;
    }

    /** Launch speed from strength: 1.0 at 0, 2.0 at 100. */
    public static float powerOf(LivingEntity thrower) {
        return 1.0f + EntitySkills.get(thrower, KenshiSkill.STRENGTH) / 100f;
    }

    /** Launches the weapon along the thrower's look. */
    public void throwFrom(LivingEntity thrower, float power) {
        Vec3 look = thrower.m_20154_();
        m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, power, 1.0f);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ITEM, ItemStack.f_41583_);
    }

    /** The thrown weapon. */
    public ItemStack getItem() {
        return f_19804_.m_135370_(ITEM);
    }

    private void setItem(ItemStack stack) {
        f_19804_.m_135381_(ITEM, stack);
    }

    /** Stuck in a block. */
    public boolean isStuck() {
        return f_36703_;
    }

    /** One hit; the weapon then drops off the body instead of vanishing like an arrow. */
    @Override
    protected void m_5790_(EntityHitResult result) {
        // Hits resolve on the server only.
        if (m_9236_().m_5776_()) return;
        Entity owner = m_19749_();
        result.m_82443_().m_6469_(m_9236_().m_269111_().m_269390_(this, owner), damage);
        dealtDamage = true;
        // Nearly stopped and falling, so it lands beside the body where it can be picked up.
        m_20256_(m_20184_().m_82542_(-0.01, -0.1, -0.01));
    }

    /** After the first hit the weapon passes through everything. */
    @Override
    protected boolean m_5603_(Entity e) {
        return !dealtDamage && super.m_5603_(e);
    }

    /** Picking it up gives back the weapon itself. */
    @Override
    protected ItemStack m_7941_() {
        return getItem().m_41777_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Weapon", getItem().m_41739_(new CompoundTag()));
        tag.m_128350_("Damage", damage);
        tag.m_128379_("DealtDamage", dealtDamage);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setItem(ItemStack.m_41712_(tag.m_128469_("Weapon")));
        // A missing key keeps the field default of 4.
        if (tag.m_128441_("Damage")) damage = tag.m_128457_("Damage");
        dealtDamage = tag.m_128471_("DealtDamage");
    }
}
