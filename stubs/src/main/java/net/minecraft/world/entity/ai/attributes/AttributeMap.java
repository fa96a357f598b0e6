// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
    public AttributeMap() {}
    public java.util.Set<net.minecraft.world.entity.ai.attributes.AttributeInstance> m_22145_() { return null; }
}
