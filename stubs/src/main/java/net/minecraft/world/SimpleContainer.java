// Stand-in for Minecraft's SimpleContainer (host class; no registry serves Minecraft), written from the mod's callers: a fixed row of item slots.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements net.minecraft.world.Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private final java.util.List<java.util.function.Consumer> listeners = new java.util.ArrayList<>();

    public SimpleContainer() { this(0); }
    public SimpleContainer(int a0) { size = a0; items = NonNullList.m_122780_(a0, ItemStack.f_41583_); }
    /** setItem */
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) { items.set(a0, a1); m_6596_(); }
    /** clearContent */
    public void m_6211_() { items.clear(); m_6596_(); }
    /** isEmpty */
    public boolean m_7983_() { for (ItemStack s : items) if (!s.m_41619_()) return false; return true; }
    /** getItem */
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return a0 >= 0 && a0 < items.size() ? items.get(a0) : ItemStack.f_41583_; }
    /** getContainerSize */
    public int m_6643_() { return size; }
    /** setChanged: tells the listeners. */
    @SuppressWarnings("unchecked")
    public void m_6596_() { for (java.util.function.Consumer l : listeners) l.accept(this); }
    /** removeItemNoUpdate */
    public net.minecraft.world.item.ItemStack m_8016_(int a0) {
        ItemStack s = m_8020_(a0);
        if (s.m_41619_()) return ItemStack.f_41583_;
        items.set(a0, ItemStack.f_41583_);
        return s;
    }
    /** addItem: merges into like stacks, then empty slots; returns what did not fit. */
    public net.minecraft.world.item.ItemStack m_19173_(java.lang.Object a0) {
        ItemStack in = ((ItemStack) a0).m_41777_();
        for (int i = 0; i < size && !in.m_41619_(); i++) {
            ItemStack cur = items.get(i);
            if (cur.m_41619_() || !ItemStack.m_150942_(cur, in)) continue;
            int move = Math.min(in.m_41613_(), Math.min(m_6893_(), cur.m_41741_()) - cur.m_41613_());
            if (move > 0) { cur.m_41769_(move); in.m_41774_(move); }
        }
        for (int i = 0; i < size && !in.m_41619_(); i++) {
            if (!items.get(i).m_41619_()) continue;
            items.set(i, in.m_41777_());
            in.m_41764_(0);
        }
        m_6596_();
        return in.m_41619_() ? ItemStack.f_41583_ : in;
    }
    /** removeItem: takes up to n from the slot. */
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) {
        ItemStack s = m_8020_(a0);
        if (s.m_41619_() || a1 <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(a1);
        if (s.m_41619_()) items.set(a0, ItemStack.f_41583_);
        m_6596_();
        return out;
    }
    /** createTag: the non-empty stacks as a list. */
    public net.minecraft.nbt.Tag m_7927_() {
        ListTag list = new ListTag();
        for (ItemStack s : items) if (!s.m_41619_()) list.add(s.m_41739_(new CompoundTag()));
        return list;
    }
    /** fromTag: clears, then adds each saved stack. */
    public void m_7797_(net.minecraft.nbt.ListTag a0) {
        items.clear();
        for (int i = 0; i < a0.size(); i++) {
            ItemStack s = ItemStack.m_41712_(a0.m_128728_(i));
            if (!s.m_41619_()) m_19173_(s);
        }
    }
    /** canAddItem */
    public boolean m_19183_(net.minecraft.world.item.ItemStack a0) {
        for (ItemStack s : items)
            if (s.m_41619_() || (ItemStack.m_150942_(s, a0) && s.m_41613_() < s.m_41741_())) return true;
        return false;
    }
    /** addListener */
    public void m_19164_(java.util.function.Consumer a0) { listeners.add(a0); }
    /** canPlaceItem */
    public boolean m_7013_(int a0, net.minecraft.world.item.ItemStack a1) { return true; }
    /** stillValid: a plain container lets any player use it. */
    public boolean m_6542_(net.minecraft.world.entity.player.Player a0) { return true; }
    /** getMaxStackSize */
    public int m_6893_() { return 64; }
}
