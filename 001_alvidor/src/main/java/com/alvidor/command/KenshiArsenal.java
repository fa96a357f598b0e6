package com.alvidor.command;

import com.alvidor.combat.swing.AttackMoves;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Живой список всех оружий ближнего боя нашего мода: в него попадает каждый
 * зарегистрированный предмет мода, который AttackMoves считает оружием,
 * отсортированный по id.
 *
 * Список собирается при первом обращении и дальше берётся из кэша.
 */
public final class KenshiArsenal {
    private static List<Item> cached;

    private KenshiArsenal() {}

    /** Все предметы нашего мода, которые AttackMoves считает оружием. */
    public static List<Item> melee() {
        if (cached != null) return cached;
        List<Item> out = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id == null || !"alvidor".equals(id.m_135827_())) continue;
            if (AttackMoves.isMeleeWeapon(new ItemStack(item))) out.add(item);
        }
        out.sort(Comparator.comparing(i -> String.valueOf(ForgeRegistries.ITEMS.getKey(i))));
        cached = out;
        return out;
    }

    public static boolean isEmpty() {
        return melee().isEmpty();
    }

    /** Fresh stack of the weapon at the given index (wraps around);
     *  an empty stack when there are no weapons. */
    public static ItemStack byIndex(int index) {
        List<Item> list = melee();
        if (list.isEmpty()) return ItemStack.f_41583_;
        return new ItemStack(list.get(Math.floorMod(index, list.size())));
    }
}
