// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

/** A menu provider from a menu constructor and a title. */
public class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
    private net.minecraft.world.inventory.MenuConstructor menuConstructor;
    private net.minecraft.network.chat.Component title;
    public SimpleMenuProvider() {}
    public SimpleMenuProvider(net.minecraft.world.inventory.MenuConstructor a0, net.minecraft.network.chat.Component a1) { menuConstructor = a0; title = a1; }
    @Override public net.minecraft.network.chat.Component m_5446_() { return title; }
    @Override public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int a0, net.minecraft.world.entity.player.Inventory a1, net.minecraft.world.entity.player.Player a2) { return menuConstructor.m_7208_(a0, a1, a2); }
}
