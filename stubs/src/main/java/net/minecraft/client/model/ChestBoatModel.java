// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class ChestBoatModel extends net.minecraft.client.model.BoatModel {
    public ChestBoatModel() {}
    public ChestBoatModel(net.minecraft.client.model.geom.ModelPart a0) {}
}
