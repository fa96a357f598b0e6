/*
 * A plain item type with no overrides, so all behaviour comes from the base Item class.
 */
package com.alvidor.combat.amputation;

import com.alvidor.worldgen.SrgSafeVanilla;

import net.minecraft.world.item.Item;

/** Picked-up amputated part. */
public final class SeveredLimbItem extends Item {
    /**
     * Item properties come from the SrgSafeVanilla helper, given new Properties and the value 1.
     */
    public SeveredLimbItem() { super(SrgSafeVanilla.itemPropertiesStacksTo(new Properties(), 1)); }
}
