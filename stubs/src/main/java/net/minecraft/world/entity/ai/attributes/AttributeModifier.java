// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public AttributeModifier() {}
    public AttributeModifier(java.util.UUID a0, java.lang.String a1, double a2, java.lang.Object a3) {}
    public double m_22218_() { return 0.0; }
    public static class Operation {
        public static java.lang.Object MULTIPLY_TOTAL = null;
        public static java.lang.Object ADDITION = null;
        public Operation() {}
    }
}
