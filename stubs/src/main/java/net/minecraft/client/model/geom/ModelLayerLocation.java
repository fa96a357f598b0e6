// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
    public ModelLayerLocation() {}
    public ModelLayerLocation(net.minecraft.resources.ResourceLocation a0, java.lang.String a1) {}
}
