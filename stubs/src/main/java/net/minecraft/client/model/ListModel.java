// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class ListModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<T> {
    public ListModel() {}
    public java.lang.Iterable<net.minecraft.client.model.geom.ModelPart> m_6195_() { return null; }
}
