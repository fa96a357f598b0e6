// Stand-in for Minecraft's AttributeSupplier (host class; no registry serves Minecraft): the base values of an entity kind's attributes; built by its builder.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, Double> values;

    public AttributeSupplier() { this(java.util.Map.of()); }

    private AttributeSupplier(java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, Double> values) { this.values = values; }

    /** The base value of the attribute (0 when it was not given). */
    public double m_22253_(net.minecraft.world.entity.ai.attributes.Attribute a0) { return values.getOrDefault(a0, 0.0); }

    /** The attributes given. */
    public java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, Double> values() { return values; }
    /* members written from the mod's callers */
    /* end of members written from callers */

    public static class Builder {
        private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, Double> values = new java.util.LinkedHashMap<>();

        public Builder() {}
        /** The supplier of the attributes given so far. */
        public net.minecraft.world.entity.ai.attributes.AttributeSupplier m_22265_() { return new AttributeSupplier(new java.util.LinkedHashMap<>(values)); }
        /** Gives the attribute a base value. */
        public net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_22268_(net.minecraft.world.entity.ai.attributes.Attribute a0, double a1) { values.put(a0, a1); return this; }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
}
