// Stand-in for Minecraft's ContainerHelper (host class; no registry serves Minecraft), written from the mod's callers: a slot list saved as the "Items" list of {Slot, stack} in a tag.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    public ContainerHelper() {}
    /** loadAllItems: each saved stack into its slot. */
    @SuppressWarnings("unchecked")
    public static void m_18980_(net.minecraft.nbt.CompoundTag a0, net.minecraft.core.NonNullList a1) {
        ListTag list = a0.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            if (slot < a1.size()) a1.set(slot, ItemStack.m_41712_(t));
        }
    }
    /** saveAllItems: the non-empty slots, written even when there are none. */
    public static void m_18973_(net.minecraft.nbt.CompoundTag a0, net.minecraft.core.NonNullList a1) { saveAllItems(a0, a1, true); }
    /** saveAllItems: the non-empty slots; an empty list is written only when asked. */
    public static void saveAllItems(java.lang.Object a0, net.minecraft.core.NonNullList a1, boolean a2) {
        ListTag list = new ListTag();
        for (int i = 0; i < a1.size(); i++) {
            ItemStack s = (ItemStack) a1.get(i);
            if (s.m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128344_("Slot", (byte) i);
            s.m_41739_(t);
            list.add(t);
        }
        if (!list.isEmpty() || a2) ((CompoundTag) a0).m_128365_("Items", list);
    }
}
