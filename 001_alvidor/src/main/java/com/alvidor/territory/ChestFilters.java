package com.alvidor.territory;

import com.alvidor.item.KenshiItemCategory;
import com.alvidor.lock.ChestLink;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Filter queries on top of {@link ChestFilterRegistry}'s state. */
public final class ChestFilters {
    private ChestFilters() {}

    /** False if this storage has been disabled. */
    public static boolean isUsable(ServerLevel level, BlockPos pos) {
        return !ChestFilterRegistry.get(level).get(key(level, pos)).disabled();
    }

    /** Filters are keyed by the position {@link ChestLink#canonical} resolves to. */
    private static BlockPos key(ServerLevel level, BlockPos pos) {
        return ChestLink.canonical(level, pos);
    }

    /** False if the storage is disabled, or the stack's item id or category is denied by its filter. */
    public static boolean isAllowed(ServerLevel level, BlockPos pos, ItemStack stack) {
        ChestFilterRegistry.Filter f = ChestFilterRegistry.get(level).get(key(level, pos));
        if (f.disabled()) return false;
        // Nothing denied: skip the item id lookup.
        if (f.deniedItemIds().isEmpty() && f.deniedCategories().isEmpty()) return true;
        // Ids compare as full "namespace:path" strings, so deniedItemIds must be stored in that
        // form.
        String id = BuiltInRegistries.f_257033_
                .m_7981_(stack.m_41720_()).toString();
        // A denied id blocks the item whatever its category.
        if (f.deniedItemIds().contains(id)) return false;
        KenshiItemCategory cat = KenshiItemCategory.of(stack);
        // An item with no category is never blocked by category rules.
        return cat == null || !f.deniedCategories().contains(cat);
    }
}
