package com.alvidor.combat;

import com.alvidor.diag.BattleTally;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

/**
 * Whether a AlviDor mob brings its shield up against a hit, and what the shield costs.
 *
 * A raised shield stops what comes at its carrier from the front and does nothing from behind or
 * the side.
 */
public final class MobShield {
    private MobShield() {}

    /**
     * True only when the hit is blocked. Durability, sound, swing and tally happen only in that
     * case.
     */
    public static boolean blocks(KenshiMobBase mob, DamageSource source, float amount) {
        ItemStack shield = mob.m_6844_(EquipmentSlot.OFFHAND);
        if (shield.m_41619_() || !shield.m_150930_(Items.f_42740_)) return false;
        // The shield must be raised and not disabled.
        if (!mob.m_21254_() || mob.isShieldDisabled()) return false;
        // No block while gliding.
        if (BodyRules.gliding(mob)) return false;
        // Damage in this tag is never blocked.
        if (source.m_269533_(DamageTypeTags.f_276146_)) return false;
        if (MartialArts.piercesShield(source)) return false;

        // Facing. The damage position is a point, the mob has a heading, and a shield covers the
        // heading. A blow from directly behind or broadside is not covered, however raised.
        Vec3 src = source.m_7270_();
        boolean front = false;
        // A source with no position is never blocked.
        if (src != null) {
            Vec3 look = mob.m_20252_(1f);
            // The vector points from the source to the mob. A source straight ahead gives a dot of
            // -1 with look. Look may tilt with pitch, while this vector is flat.
            Vec3 to = new Vec3(mob.m_20185_() - src.f_82479_, 0, mob.m_20189_() - src.f_82481_).m_82541_();
            front = to.m_82526_(look) < 0; // anything inside the 180-degree arc the shield faces
        }
        if (!front) return false;

        // Other handlers may cancel the block.
        if (MinecraftForge.EVENT_BUS.post(
            new ShieldBlockEvent(mob, source, amount))) return false;

        // 1 durability per 3 damage, at least 1.
        shield.m_41622_(Math.max(1, (int) (amount / 3f)), mob, m -> m.m_21166_(EquipmentSlot.OFFHAND));
        // An axe disables the shield for a while.
        if (source.m_7640_() instanceof LivingEntity a && a.m_21205_().m_41720_() instanceof AxeItem)
            mob.disableShield(100);
        mob.m_9236_().m_5594_(null, mob.m_20183_(), SoundEvents.f_12346_, SoundSource.NEUTRAL, 1f, 1f);

        if (!mob.m_9236_().m_5776_() && mob.m_9236_() instanceof ServerLevel sl && source.m_7640_() != null)
            DamageNumbers.sendBlock(sl, mob, source.m_7640_());
        // Swing the off hand.
        mob.m_6674_(InteractionHand.OFF_HAND);
        BattleTally.block(mob);
        return true;
    }
}
