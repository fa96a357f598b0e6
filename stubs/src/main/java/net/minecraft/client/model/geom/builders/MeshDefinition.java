// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
    public MeshDefinition() {}
    public net.minecraft.client.model.geom.builders.PartDefinition m_171576_() { return null; }
}
