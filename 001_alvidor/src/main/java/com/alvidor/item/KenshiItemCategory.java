package com.alvidor.item;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.common.Tags;

/**
 * Coarse item categories for item filters.
 */
public enum KenshiItemCategory {
    FOOD,
    MEDKIT,
    ORE,
    STONE,
    WEAPON,
    OTHER;

    /** Localization key for the category label. */
    public String labelKey() {
        // The label key is built from the lowercased constant name, so MEDKIT gives
        // "alvidor.gui.beacon.filter_cat.medkit". Renaming a constant changes its key and
        // needs a matching language entry.
        return "alvidor.gui.beacon.filter_cat." + name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Categories eligible for auto-sorting. */
    private static final Set<KenshiItemCategory> SORTABLE =
            Set.of(ORE, FOOD, STONE);

    /** Ore-ish items. */
    private static final Set<Item> ORE_ITEMS = Set.of(
            Items.f_151050_, Items.f_151051_, Items.f_151053_,
            Items.f_42416_, Items.f_151052_,
            Items.f_42417_, Items.f_41834_, Items.f_150964_,
            Items.f_150965_, Items.f_150966_,
            Items.f_41833_, Items.f_150967_, Items.f_41836_, Items.f_42792_,
            Items.f_42413_, Items.f_42414_);

    /**
     * Stone is checked after ore in of(), so an item in both sets is classed as ORE.
     */
    private static final Set<Item> STONE_ITEMS = Set.of(
            Items.f_42594_, Items.f_41905_, Items.f_41832_, Items.f_42170_,
            Items.f_42064_, Items.f_41958_);

    /** Extra items counted as farm food besides edible items and the crop/seed/egg tags. */
    private static final Set<Item> FARM_EXTRA = Set.of(
            Items.f_42405_, Items.f_42404_, Items.f_42733_,
            Items.f_42578_, Items.f_42577_, Items.f_42129_,
            Items.f_42028_, Items.f_42046_, Items.f_41909_,
            Items.f_42501_, Items.f_41910_, Items.f_42533_,
            Items.f_42455_, Items.f_41952_, Items.f_41953_, Items.f_271133_,
            Items.f_276594_);

    /**
     * An edible item counts as food before the extras set and the crop, seed and egg tags are
     * checked.
     */
    private static boolean isFarmFood(ItemStack s) {
        if (s.m_41720_().m_41472_()) return true;
        if (FARM_EXTRA.contains(s.m_41720_())) return true;
        return s.m_204117_(Tags.Items.CROPS) || s.m_204117_(Tags.Items.SEEDS)
                || s.m_204117_(Tags.Items.EGGS);
    }

    @Nullable
    public static KenshiItemCategory of(ItemStack s) {
        // An empty stack has no category, the same as the kat items.
        if (s.m_41619_()) return null;
        Item item = s.m_41720_();
        // KatItem / KatPouchItem have no category
        if (item instanceof KatItem || item instanceof KatPouchItem) return null;
        // The first match wins. MEDKIT is checked before FOOD, and FOOD before WEAPON, so moving
        // these checks changes how items are classed. TieredItem also covers vanilla tools, so
        // pickaxes and shovels count as WEAPON.
        if (item instanceof MedicalKitItem) return MEDKIT;
        if (ORE_ITEMS.contains(item)) return ORE;
        if (STONE_ITEMS.contains(item)) return STONE;
        if (isFarmFood(s)) return FOOD;
        if (item instanceof KenshiWeaponItem || item instanceof TieredItem
                || item instanceof ShieldItem || item instanceof CrossbowItem
                || item instanceof BowItem) {
            return WEAPON;
        }
        return OTHER;
    }

    /**
     * Only {@link #ORE} / {@link #FOOD} / {@link #STONE} items may be auto-sorted; returns null
     * for every other item.
     */
    @Nullable
    public static KenshiItemCategory forSorting(ItemStack s) {
        KenshiItemCategory c = of(s);
        // This also returns null for empty stacks and kat items, because of() already gives null
        // for them.
        return c != null && SORTABLE.contains(c) ? c : null;
    }
}
