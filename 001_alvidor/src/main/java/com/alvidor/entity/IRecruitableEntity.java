package com.alvidor.entity;

import java.util.Set;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Contract for creatures a player can recruit: a recruit price and the
 * equipment slots the creature may not use.
 */
public interface IRecruitableEntity {

    int getRecruitPrice();

    /** Equipment slots this creature must never wear. Default: none. */
    default Set<EquipmentSlot> getBlockedEquipSlots() {
        // Set.of() is immutable, so callers cannot add to this default.
        return Set.of();
    }
}
