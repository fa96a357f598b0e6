/*
 * Carries a thrower-set damage and splash radius from construction to impact, then discards itself
 * on the server when it strikes any block or any entity other than its thrower. With a positive
 * radius, every living entity in the struck target's box grown by that radius is hurt, scaled by
 * distance; otherwise only the struck living target is hurt. Both values go into and come back
 * from the saved tag.
 */
package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * A thrown limb: a gory projectile that hits hard on impact, optionally splashing
 * living entities within a small radius of the struck target.
 */
public class ThrownLimbEntity extends ThrowableItemProjectile {

    /**
     * The type-only constructor keeps these defaults: a radius of zero disables splash, so such a
     * limb hits one target for 6.
     */
    private float damage = 6.0F;
    private float splashRadius = 0.0F;

    public ThrownLimbEntity(EntityType<? extends ThrownLimbEntity> type, Level level) {
        super(type, level);
    }

    public ThrownLimbEntity(Level level, LivingEntity thrower, ItemStack visual, float damage, float splashRadius) {
        super(KenshiEntities.THROWN_LIMB.get(), thrower, level);
        this.m_37446_(visual);
        this.damage = damage;
        this.splashRadius = splashRadius;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42500_; // fallback — the spawned visual overrides it
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (this.m_9236_().f_46443_) return;
        Entity hit = result.m_82443_();
        Entity owner = this.m_19749_();
        if (hit == owner) return; // never hits its own thrower
        // A non-living target with splash set matches neither branch, so nothing is damaged but
        // the limb is still removed.
        if (splashRadius > 0.0F && hit instanceof LivingEntity) {
            // gory pile-up: slam everything within the splash radius of the impact
            AABB splash = hit.m_20191_().m_82400_(splashRadius);
            for (LivingEntity le : this.m_9236_().m_45976_(LivingEntity.class, splash)) {
                if (le == owner) continue;
                // Bystanders a mob thrower reports it cannot attack are spared; the struck target
                // itself is never filtered here.
                if (le != hit && owner instanceof KenshiMobBase km && !km.m_6779_(le)) continue;
                float dist = le.m_20270_(hit);
                // Distance is to the struck target: with radius 4, a bystander 1 away takes 0.75x;
                // one 3.5 away would get 0.125x but is floored to 0.25x.
                float mult = le == hit ? 1.0F : Math.max(0.25F, 1.0F - dist / splashRadius);
                le.m_6469_(this.m_9236_().m_269111_().m_269390_(this, owner), damage * mult);
            }
        } else if (hit instanceof LivingEntity le) {
            le.m_6469_(this.m_9236_().m_269111_().m_269390_(this, owner), damage);
        }
        this.m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (!this.m_9236_().f_46443_) this.m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("TLDamage", damage);
        tag.m_128350_("TLSplash", splashRadius);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag lacking these keys leaves the current values in place.
        if (tag.m_128441_("TLDamage")) damage = tag.m_128457_("TLDamage");
        if (tag.m_128441_("TLSplash")) splashRadius = tag.m_128457_("TLSplash");
    }
}
