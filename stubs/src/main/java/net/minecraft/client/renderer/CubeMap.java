// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer;

public class CubeMap {
    public CubeMap(net.minecraft.resources.ResourceLocation a0) {}
}
