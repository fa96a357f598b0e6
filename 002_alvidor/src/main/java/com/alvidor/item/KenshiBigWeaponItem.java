package com.alvidor.item;

import com.alvidor.combat.BigWeapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * Big Kenshi weapon — a {@link KenshiSwordItem} carrying the {@link BigWeapon} marker.
 */
public class KenshiBigWeaponItem extends KenshiSwordItem implements BigWeapon {

    /**
     * Takes the same arguments as KenshiSwordItem; only the BigWeapon marker differs.
     */
    public KenshiBigWeaponItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }
}
