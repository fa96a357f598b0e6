package com.alvidor.entity.projectile;

import com.alvidor.item.KenshiItems;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Виды снарядов камнемёта. Каждый тип = трио: предмет-расходник,
 * базовый урон блокам и урон сущностям.
 */
public enum CatapultAmmo {
    STONE(() -> KenshiItems.ONAGER_SHOT.get(), 22, 14),
    TNT(() -> Items.f_41996_, 0, 8),
    OBSIDIAN(() -> Items.f_41999_, 22, 12),
    MAGMA(() -> Items.f_42258_, 24, 8),
    DIAMOND(() -> Items.f_41959_, 90, 80),
    BOLT(() -> KenshiItems.SIEGE_BOLT.get(), 40, 30),
    SHRAPNEL(() -> KenshiItems.TREBUCHET_SHRAPNEL.get(), 10, 10),
    /** Осколок: своего предмета-расходника нет. */
    SHARD(null, 6, 9);

    /** Множитель урона по сущностям. */
    public static final float LIVING_MULT = 2.0F;

    /** {@code null} — у снаряда нет предмета-расходника. */
    @Nullable
    private final Supplier<Item> item;
    public final float blockDamage;
    /** Уже с {@link #LIVING_MULT}. */
    public final float entityDamage;

    CatapultAmmo(@Nullable Supplier<Item> item, float blockDamage, float entityDamage) {
        this.item = item;
        this.blockDamage = blockDamage;
        // The stored value is already doubled, e.g. DIAMOND 80 becomes 160 and SHARD 9 becomes 18.
        this.entityDamage = entityDamage * LIVING_MULT;
    }

    @Nullable
    public Item item() {
        // The supplier is resolved on every call, not when the enum is initialised.
        return item != null ? item.get() : null;
    }

    /** Тип снаряда по предмету или null, если предмет не снаряд. */
    @Nullable
    public static CatapultAmmo byItem(Item i) {
        // The first match in declaration order wins. SHARD has no item, so it is never returned
        // here.
        for (var a : values()) if (a.item != null && a.item.get() == i) return a;
        return null;
    }
}
