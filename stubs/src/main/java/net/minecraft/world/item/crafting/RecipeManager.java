// Stand-in for Minecraft's recipe manager (host class; no registry serves Minecraft): what Level.m_7465_() returns; it holds no recipes here.
package net.minecraft.world.item.crafting;

public class RecipeManager {
    public RecipeManager() {}
    public <T> java.util.List<T> m_44013_(net.minecraft.world.item.crafting.RecipeType<T> a0) { return java.util.List.of(); }
    public <T> java.util.Optional<T> m_44015_(net.minecraft.world.item.crafting.RecipeType<T> a0, net.minecraft.world.Container a1, net.minecraft.world.level.Level a2) { return java.util.Optional.empty(); }
    public <T> java.util.List<T> m_44056_(net.minecraft.world.item.crafting.RecipeType<T> a0, net.minecraft.world.Container a1, net.minecraft.world.level.Level a2) { return java.util.List.of(); }
    public java.util.Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> m_44043_(net.minecraft.resources.ResourceLocation a0) { return java.util.Optional.empty(); }
}
