/*
 * Adapts a KenshiMobBase's six equipment slots to the Container interface. Each slot index maps
 * through SLOTS to an EquipmentSlot, and every read or write goes straight to the mob through
 * m_6844_ and m_8061_, so the mob holds all the state and m_6596_ has nothing to flush.
 */
package com.alvidor.inventory;

import com.alvidor.entity.KenshiMobBase;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class MobEquipContainer implements Container {
    /**
     * Index order here fixes the menu's slot order; RecruitEquipMenu's EQUIP_POS and SLOT_ICONS
     * rows follow it.
     */
    public static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
        EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    private final KenshiMobBase mob;

    public MobEquipContainer(KenshiMobBase mob) { this.mob = mob; }

    @Override public int m_6643_() { return SLOTS.length; }

    @Override public boolean m_7983_() {
        for (EquipmentSlot s : SLOTS) if (!mob.m_6844_(s).m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) {
        return mob.m_6844_(SLOTS[slot]);
    }

    @Override public ItemStack m_7407_(int slot, int count) {
        ItemStack current = mob.m_6844_(SLOTS[slot]);
        if (current.m_41619_()) return ItemStack.f_41583_;
        // Math.min keeps take at most m_41613_ of current, so the second m_255036_ count is never
        // negative: with 5 held and count 8, take is 5 and the remainder count is 0.
        final int take = Math.min(count, current.m_41613_());
        final ItemStack taken = current.m_255036_(take);
        final ItemStack remaining = current.m_255036_(current.m_41613_() - take);
        mob.m_8061_(SLOTS[slot], remaining.m_41619_() ? ItemStack.f_41583_ : remaining);
        return taken;
    }

    @Override public ItemStack m_8016_(int slot) {
        final ItemStack current = mob.m_6844_(SLOTS[slot]);
        mob.m_8061_(SLOTS[slot], ItemStack.f_41583_);
        return current;
    }

    @Override public void m_6836_(int slot, ItemStack stack) {
        mob.m_8061_(SLOTS[slot], stack);
    }

    @Override public void m_6596_() { /* no-op */ }

    @Override public boolean m_6542_(Player player) {
        // Fixed reach of 10.0, the same limit RecruitEquipMenu.m_6875_ uses.
        return mob.m_20270_(player) <= 10.0f;
    }

    @Override public void m_6211_() {
        for (int i = 0; i < SLOTS.length; i++) m_6836_(i, ItemStack.f_41583_);
    }
}
