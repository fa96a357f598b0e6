// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.renderer.entity;

public class BoatRenderer extends net.minecraft.client.renderer.entity.EntityRenderer<net.minecraft.world.entity.vehicle.Boat> {
    public BoatRenderer() {}
    public BoatRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context a0, boolean a1) {}
    public com.mojang.datafixers.util.Pair<net.minecraft.resources.ResourceLocation, net.minecraft.client.model.ListModel<net.minecraft.world.entity.vehicle.Boat>> getModelWithLocation(net.minecraft.world.entity.vehicle.Boat a0) { return null; }
}
