// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class CompoundContainer implements net.minecraft.world.Container {
    public CompoundContainer() {}
}
