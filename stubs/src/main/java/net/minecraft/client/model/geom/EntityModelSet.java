// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public EntityModelSet() {}
    public net.minecraft.client.model.geom.ModelPart m_171103_(java.lang.Object a0) { return null; }
}
