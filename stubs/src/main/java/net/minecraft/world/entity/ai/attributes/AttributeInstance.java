// Stand-in for Minecraft's AttributeInstance (host class; no registry serves Minecraft): one attribute of an entity, its base value and modifiers.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double base;
    private final java.util.Map<java.util.UUID, net.minecraft.world.entity.ai.attributes.AttributeModifier> modifiers = new java.util.LinkedHashMap<>();

    public AttributeInstance() {}
    /** An attribute with the base value. */
    public AttributeInstance(double base) { this.base = base; }
    public net.minecraft.world.entity.ai.attributes.AttributeModifier m_22111_(java.util.UUID a0) { return modifiers.get(a0); }
    public void m_22120_(java.util.UUID a0) { modifiers.remove(a0); }
    public void m_22100_(double a0) { base = a0; }
    public double m_22115_() { return base; }
    /** The value: base plus the added modifiers, times (1 + each total multiplier), kept at 0 or more as the host's ranged attributes keep it. */
    public double m_22135_() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() != AttributeModifier.Operation.MULTIPLY_TOTAL) v += m.m_22218_();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.MULTIPLY_TOTAL) v *= 1.0 + m.m_22218_();
        return Math.max(0.0, v);
    }
    /** replaceFrom: its base value and modifiers become the other's. */
    public void m_22102_(AttributeInstance a0) {
        base = a0.base;
        modifiers.clear();
        modifiers.putAll(a0.modifiers);
    }
    public void m_22118_(net.minecraft.world.entity.ai.attributes.AttributeModifier a0) { modifiers.put(a0.id(), a0); }
    public void m_22125_(net.minecraft.world.entity.ai.attributes.AttributeModifier a0) { modifiers.put(a0.id(), a0); }
}
