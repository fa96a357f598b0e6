// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.client.model;

public class ListModel<T> extends net.minecraft.client.model.Model {
    public ListModel() {}
    public java.lang.Object m_6195_() { return null; }
}
