package com.alvidor.item;

import net.minecraft.world.item.Item;

/**
 * The Kat coin, the trade currency: a plain stackable item. Traders pay and take it by the
 * stack, and a {@link KatPouchItem} absorbs it into its balance.
 */
public class KatItem extends Item {

    public KatItem() {
        super(new Properties());
    }
}
