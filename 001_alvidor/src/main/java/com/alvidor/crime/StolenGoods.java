package com.alvidor.crime;

import com.alvidor.factions.FactionId;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Stolen items carry a lore line naming whose they are.
 *
 * <p>Detection is a flag, not a heuristic: anything stolen is stamped with
 * {@link #TAG_FACTION}, so judging an item is deterministic.
 */
public final class StolenGoods {

    private static final String TAG_FACTION = "KenshiStolenFrom";

    private StolenGoods() {}

    /** Stamps an item stolen from {@code faction}, with the Kenshi-style lore line. */
    public static void mark(ItemStack stack, FactionId faction) {
        // Empty stacks and FactionId.NONE are left untouched. Marking twice appends a second lore
        // line.
        if (faction == FactionId.NONE || stack.m_41619_()) return;
        stack.m_41784_().m_128359_(TAG_FACTION, faction.name());
        addLore(stack, faction);
    }

    /** The faction the goods were stolen from, or {@code null} for clean items. */
    @Nullable
    public static FactionId stolenFrom(ItemStack stack) {
        // An unknown faction name reads as not stolen.
        if (!stack.m_41782_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_FACTION)) return null;
        try { return FactionId.valueOf(tag.m_128461_(TAG_FACTION)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Chance to sell stolen goods unnoticed: grows linearly with
     * {@code thievery}, certain at 100.
     */
    public static float safeSellChance(int thieveryLevel) {
        // For example, 50 gives 0.5. Negative levels clamp to 0 and levels above 100 clamp to 1.
        return Mth.m_14036_(thieveryLevel / 100f, 0f, 1f);
    }

    private static void addLore(ItemStack stack, FactionId faction) {
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = display.m_128437_("Lore", 8);
        Component line = Component.m_237110_("alvidor.item.stolen_from", faction.displayName())
                .m_130938_(s -> s.m_131155_(true).m_131140_(ChatFormatting.GRAY));
        // The lore line is stored as serialized JSON text and appended after any existing lore.
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        display.m_128365_("Lore", lore);
        stack.m_41700_("display", display);
    }
}
