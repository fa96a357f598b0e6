/*
 * Scans a mob's head, legs and feet slots every 100 ticks of f_19797_ and empties any it finds
 * filled, while allowedSlot reports whether a slot is outside that set.
 */
package com.alvidor.entity;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps hive elites from using the head, legs and feet slots; anything found there is dropped.
 */
final class HiveEliteArmorLock {
    private static final int CHECK_INTERVAL = 100;
    private HiveEliteArmorLock() {}

    private static final EquipmentSlot[] FORBIDDEN = {
            EquipmentSlot.HEAD, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    static boolean allowedSlot(EquipmentSlot slot) {
        for (EquipmentSlot forbidden : FORBIDDEN) {
            if (slot == forbidden) {
                return false;
            }
        }
        return true;
    }

    static void enforce(KenshiMobBase mob) {
        // Only multiples pass, so at f_19797_ 200 the scan runs and at 250 it returns early.
        if (mob.f_19797_ % CHECK_INTERVAL != 0) {
            return;
        }
        for (EquipmentSlot slot : FORBIDDEN) {
            ItemStack stack = mob.m_6844_(slot);
            if (!stack.m_41619_()) {
                // The stack was read into a local first, so it is still available to m_19983_
                // after the slot is set to ItemStack.f_41583_.
                mob.m_8061_(slot, ItemStack.f_41583_);
                mob.m_19983_(stack);
            }
        }
    }
}
