package com.alvidor.race;

import com.alvidor.limbo.PlayerRaceState;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Runtime equipment policy for a race: whether a {@link #playerAllowsSlot} and stripping out any worn equipment that the race can't use
 *
 */
public final class RaceEquip {
    private RaceEquip() {
    }

    /**
     * Looks up the player's current race and consults its {@link RaceProfile#allowsSlot}; with no race every slot is allowed.
     */
    public static boolean playerAllowsSlot(Player player, EquipmentSlot slot) {
        // With no current race nothing is restricted, so such a player never has anything
        // stripped.
        KenshiRace race = PlayerRaceState.current(player);
        return race == null || race.profile().allowsSlot(slot);
    }

    /**
     * Removes any equipment the player's race can't use and returns it to the inventory (or drops it if full).
     * Armour slots only, not the hands.
     */
    public static void stripDisallowed(Player player) {
        // Only the four armour slots are walked; a race whose set lacks MAINHAND or OFFHAND keeps
        // whatever it holds.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (playerAllowsSlot(player, slot)) continue;
            ItemStack worn = player.m_6844_(slot);
            // Empty slots are skipped, so nothing is moved or dropped for them.
            if (worn.m_41619_()) continue;
            // The slot is emptied before the stack is handed on. If the first hand-off returns
            // false, the same stack goes to the fallback call instead.
            player.m_8061_(slot, ItemStack.f_41583_);
            if (!player.m_150109_().m_36054_(worn)) player.m_36176_(worn, false);
        }
    }
}
