// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class BoatModel extends net.minecraft.client.model.ListModel<net.minecraft.world.entity.vehicle.Boat> {
    public BoatModel() {}
    public BoatModel(net.minecraft.client.model.geom.ModelPart a0) {}
}
