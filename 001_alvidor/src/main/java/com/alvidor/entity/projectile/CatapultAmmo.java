/*
 * Maps each catapult ammo item to its block and entity damage values, which are fixed per
 * constant.
 */
package com.alvidor.entity.projectile;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Боеприпасы катапульты: предмет-снаряд → урон по блокам и по сущностям.
 */
public enum CatapultAmmo {
    STONE    (Items.f_42594_, 22f, 14f),
    TNT      (Items.f_41996_,  0f,  8f),   // без урона по блокам
    OBSIDIAN (Items.f_41999_, 22f, 12f),
    MAGMA    (Items.f_42258_, 24f,  8f),
    DIAMOND  (Items.f_41959_, 90f, 80f);

    public final Item item;
    public final float blockDamage;
    public final float entityDamage;

    CatapultAmmo(Item item, float blockDamage, float entityDamage) {
        this.item = item;
        this.blockDamage = blockDamage;
        this.entityDamage = entityDamage;
    }

    /**
     * Linear scan comparing items by identity; returns the first match in declaration order, or
     * null for any item not listed.
     */
    public static CatapultAmmo byItem(Item item) {
        for (CatapultAmmo a : values()) if (a.item == item) return a;
        return null;
    }
}
