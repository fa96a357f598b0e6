// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
    public LayerDefinition() {}
    public static net.minecraft.client.model.geom.builders.LayerDefinition m_171565_(net.minecraft.client.model.geom.builders.MeshDefinition a0, int a1, int a2) { return null; }
    public net.minecraft.client.model.geom.ModelPart m_171564_() { return null; }
}
