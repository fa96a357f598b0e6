/*
 * Wraps a KFood.Props into an item: the props build the food data handed to the item properties,
 * and their drink flag decides how using the item looks and sounds.
 */
package com.alvidor.production;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/** A simple food or drink item built from KFood.Props. */
public class KFoodItem extends Item {
    private final boolean drink;

    public KFoodItem(String id, KFood.Props props) {
        super(new Item.Properties().m_41489_(props.build(id)));
        this.drink = props.drink();
    }

    /**
     * Drinks play the drinking animation and everything else eats.
     */
    @Override public UseAnim m_6164_(ItemStack stack) { return drink ? UseAnim.DRINK : UseAnim.EAT; }

    @Override public SoundEvent m_6061_() { return drink ? SoundEvents.f_11911_ : super.m_6061_(); }
}
