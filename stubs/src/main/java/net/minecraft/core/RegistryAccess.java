// Stand-in for Minecraft's RegistryAccess (host class; no registry serves Minecraft): the registries a level holds.
package net.minecraft.core;

public interface RegistryAccess {
    default <E> net.minecraft.core.Registry<E> m_175515_(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends E>> a0) { return null; }
}
