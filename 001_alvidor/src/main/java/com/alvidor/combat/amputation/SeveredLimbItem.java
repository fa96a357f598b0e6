/*
 * Plain item with no behaviour of its own, built from properties passed through SrgSafeVanilla
 * with 1.
 */
package com.alvidor.combat.amputation;

import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.item.Item;

public final class SeveredLimbItem extends Item {
    public SeveredLimbItem() {
        super(SrgSafeVanilla.itemPropertiesStacksTo(new Item.Properties(), 1));
    }
}
