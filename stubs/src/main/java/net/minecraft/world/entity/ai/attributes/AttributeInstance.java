// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    public AttributeInstance() {}
    public net.minecraft.world.entity.ai.attributes.AttributeModifier m_22111_(java.util.UUID a0) { return null; }
    public void m_22120_(java.util.UUID a0) {}
    public void m_22100_(double a0) {}
    public double m_22115_() { return 0.0; }
    public double m_22135_() { return 0.0; }
    public void m_22118_(net.minecraft.world.entity.ai.attributes.AttributeModifier a0) {}
    public void m_22125_(net.minecraft.world.entity.ai.attributes.AttributeModifier a0) {}
}
