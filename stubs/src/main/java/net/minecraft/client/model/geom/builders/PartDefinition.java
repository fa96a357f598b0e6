// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
    public PartDefinition() {}
    public net.minecraft.client.model.geom.builders.PartDefinition m_171599_(java.lang.String a0, net.minecraft.client.model.geom.builders.CubeListBuilder a1, net.minecraft.client.model.geom.PartPose a2) { return null; }
}
