package com.alvidor.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/** Wapen-detectie op basis van de vanillaklassen (Sword/Axe/Trident/ProjectileWeapon),
 *  zodat ook items die daarvan erven als wapen tellen. */
public final class Weapons {

    private Weapons() {}

    /**
     * Instanceof checks, so subclasses count too. Pickaxes and other non-axe tools do not count.
     */
    public static boolean isWeapon(ItemStack stack) {
        Item item = stack.m_41720_();
        return item instanceof SwordItem
                || item instanceof AxeItem
                || item instanceof TridentItem
                || item instanceof ProjectileWeaponItem;
    }

    /** Draagt de speler een wapen in hoofd- of nevenhand? */
    public static boolean isArmed(Player player) {
        // Either hand is enough; the main hand is checked first.
        return isWeapon(player.m_21205_()) || isWeapon(player.m_21206_());
    }
}
