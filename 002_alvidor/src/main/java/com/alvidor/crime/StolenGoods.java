package com.alvidor.crime;

import com.alvidor.factions.FactionId;
import com.alvidor.util.WorldNames;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Marks item stacks as stolen from a faction, recording the faction in the stack's tag and adding a lore line. */
public final class StolenGoods {
    private StolenGoods() {}

    private static final String TAG_FACTION = "KenshiStolenFrom"; // the faction the goods were taken from

    public static void mark(ItemStack stack, FactionId faction) {
        // NONE or an empty stack is left untouched, so stolenFrom still returns null for it.
        if (faction == FactionId.NONE || stack.m_41619_()) return;
        // Stored by enum constant name; a name that no longer parses reads back as null.
        stack.m_41784_().m_128359_(TAG_FACTION, faction.name());
        // Each call appends another lore line, so callers must avoid marking a stack twice.
        addLore(stack, faction);
    }

    /** The faction the stack was stolen from, or null if the stack is clean. */
    @Nullable public static FactionId stolenFrom(ItemStack stack) {
        if (!stack.m_41782_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_FACTION)) return null;
        try { return FactionId.valueOf(tag.m_128461_(TAG_FACTION)); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Chance that stolen goods sell without trouble: the thievery level as a fraction, clamped to 0..1. */
    public static float safeSellChance(int thieveryLevel) {
        // Example: level 45 gives 0.45, 150 gives 1.0 and a negative level gives 0.
        return Mth.m_14036_(thieveryLevel / 100f, 0f, 1f);
    }

    /** A lore line keeps the mark visible in the inventory. */
    private static void addLore(ItemStack stack, FactionId faction) {
        CompoundTag display = stack.m_41698_("display");
        // Type 8 selects string entries; existing lore lines are kept and the new one appended.
        ListTag lore = display.m_128437_("Lore", 8);
        Component line = Component.m_237110_("alvidor.item.stolen_from", new Object[]{WorldNames.of(faction.displayName())})
                .m_130938_(s -> s.m_131155_(true).m_131140_(ChatFormatting.GRAY));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        display.m_128365_("Lore", lore);
        stack.m_41700_("display", display);
    }
}
