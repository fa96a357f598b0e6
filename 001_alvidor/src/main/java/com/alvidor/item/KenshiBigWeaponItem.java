package com.alvidor.item;

import com.alvidor.combat.BigWeapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * A big weapon — same stats as {@link KenshiSwordItem}, marked with
 * {@link BigWeapon}.
 */
public class KenshiBigWeaponItem extends KenshiSwordItem implements BigWeapon {

    /**
     * Adds nothing beyond the BigWeapon marker. All arguments pass straight to KenshiSwordItem.
     */
    public KenshiBigWeaponItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }
}
