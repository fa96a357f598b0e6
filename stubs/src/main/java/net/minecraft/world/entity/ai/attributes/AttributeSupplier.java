// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public AttributeSupplier() {}
    public double m_22253_(net.minecraft.world.entity.ai.attributes.Attribute a0) { return 0.0; }
    public static class Builder {
        public Builder() {}
        public net.minecraft.world.entity.ai.attributes.AttributeSupplier m_22265_() { return null; }
        public net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_22268_(net.minecraft.world.entity.ai.attributes.Attribute a0, double a1) { return null; }
    }
}
