// Stand-in for Minecraft's player Inventory (host class; no registry serves Minecraft), written from the mod's callers: 36 main slots (0-8 the hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory implements net.minecraft.world.Container {
    public net.minecraft.world.entity.player.Player f_35978_;
    public java.util.List<net.minecraft.world.item.ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public java.util.List<net.minecraft.world.item.ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public java.util.List<net.minecraft.world.item.ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    public Inventory() {}
    public Inventory(net.minecraft.world.entity.player.Player a0) { f_35978_ = a0; }

    /** The list and index a container slot falls in: main, then armour, then offhand. */
    private java.util.List<ItemStack> listOf(int slot) {
        if (slot < 36) return f_35974_;
        return slot < 40 ? f_35975_ : f_35976_;
    }
    private static int indexOf(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40; }

    /** contains: a stack of the same item and tag anywhere. */
    public boolean m_36063_(net.minecraft.world.item.ItemStack a0) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, a0)) return true;
        }
        return false;
    }
    public int m_6643_() { return 41; }
    public net.minecraft.world.item.ItemStack m_8020_(int a0) {
        if (a0 < 0 || a0 >= m_6643_()) return ItemStack.f_41583_;
        return listOf(a0).get(indexOf(a0));
    }
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {
        if (a0 >= 0 && a0 < m_6643_()) listOf(a0).set(indexOf(a0), a1);
    }
    public boolean m_7983_() {
        for (int i = 0; i < m_6643_(); i++) if (!m_8020_(i).m_41619_()) return false;
        return true;
    }
    public net.minecraft.world.item.ItemStack m_8016_(int a0) {
        ItemStack s = m_8020_(a0);
        m_6836_(a0, ItemStack.f_41583_);
        return s;
    }
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) {
        ItemStack s = m_8020_(a0);
        if (s.m_41619_() || a1 <= 0) return ItemStack.f_41583_;
        ItemStack out = s.m_41620_(a1);
        if (s.m_41619_()) m_6836_(a0, ItemStack.f_41583_);
        return out;
    }
    public void m_6211_() { f_35974_.replaceAll(s -> ItemStack.f_41583_); f_35975_.replaceAll(s -> ItemStack.f_41583_); f_35976_.replaceAll(s -> ItemStack.f_41583_); }
    /** getFreeSlot: the first empty main slot, -1 if none. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }
    /** The first main slot holding the same item and tag with room left, -1 if none. */
    public int m_36050_(net.minecraft.world.item.ItemStack a0) {
        for (int i = 0; i < f_35974_.size(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, a0) && s.m_41613_() < s.m_41741_()) return i;
        }
        return -1;
    }
    /** add: merges the stack into the main slots; true when all of it went in (the given stack is emptied by what moved). */
    public boolean m_36054_(net.minecraft.world.item.ItemStack a0) {
        if (a0.m_41619_()) return false;
        for (int i; !a0.m_41619_() && (i = m_36050_(a0)) >= 0; ) {
            ItemStack s = f_35974_.get(i);
            int move = Math.min(a0.m_41613_(), s.m_41741_() - s.m_41613_());
            s.m_41769_(move);
            a0.m_41774_(move);
        }
        for (int i; !a0.m_41619_() && (i = m_36062_()) >= 0; ) {
            int move = Math.min(a0.m_41613_(), a0.m_41741_());
            f_35974_.set(i, a0.m_255036_(move));
            a0.m_41774_(move);
        }
        return a0.m_41619_();
    }
    /** placeItemBackInInventory: adds it; what does not fit is dropped by the player. */
    public boolean m_150079_(net.minecraft.world.item.ItemStack a0) {
        boolean all = m_36054_(a0);
        if (!all && f_35978_ != null) f_35978_.m_36176_(a0, false);
        return all;
    }
    public int m_6893_() { return 64; }
    public boolean m_7013_(int a0, net.minecraft.world.item.ItemStack a1) { return true; }
    public boolean m_6542_(net.minecraft.world.entity.player.Player a0) { return true; }
}
