// Stand-in for Minecraft's AttributeMap (host class; no registry serves Minecraft): an entity's attributes, built from its kind's supplier.
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> instances = new java.util.LinkedHashMap<>();

    public AttributeMap() {}
    /** The attributes the supplier gives, each at its base value. */
    public AttributeMap(net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier) {
        if (supplier != null) supplier.values().forEach((a, v) -> instances.put(a, new AttributeInstance(v)));
    }
    public java.util.Set<net.minecraft.world.entity.ai.attributes.AttributeInstance> m_22145_() { return new java.util.LinkedHashSet<>(instances.values()); }
    /** The instance of the attribute, or null when the entity has not got it. */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance get(net.minecraft.world.entity.ai.attributes.Attribute a0) { return instances.get(a0); }
}
