// Stand-in for Minecraft's CompoundContainer (host class; no registry serves Minecraft): two containers as one (a double chest), the first one's slots, then the second's.
package net.minecraft.world;

public class CompoundContainer implements net.minecraft.world.Container {
    private final Container first, second;
    public CompoundContainer(Container a0, Container a1) { first = a0; second = a1; }
    public int m_6643_() { return first.m_6643_() + second.m_6643_(); }
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return a0 < first.m_6643_() ? first.m_8020_(a0) : second.m_8020_(a0 - first.m_6643_()); }
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) { if (a0 < first.m_6643_()) first.m_6836_(a0, a1); else second.m_6836_(a0 - first.m_6643_(), a1); }
    public net.minecraft.world.item.ItemStack m_8016_(int a0) { return a0 < first.m_6643_() ? first.m_8016_(a0) : second.m_8016_(a0 - first.m_6643_()); }
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return a0 < first.m_6643_() ? first.m_7407_(a0, a1) : second.m_7407_(a0 - first.m_6643_(), a1); }
    public void m_6596_() { first.m_6596_(); second.m_6596_(); }
}
