// Stand-in for Minecraft's DefaultAttributes (host class; no registry serves Minecraft): the attribute supplier of each entity kind, as the attribute creation event put them.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.ai.attributes.AttributeSupplier> SUPPLIERS = new java.util.concurrent.ConcurrentHashMap<>();

    public DefaultAttributes() {}
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier m_22297_(net.minecraft.world.entity.EntityType<?> a0) { return a0 == null ? null : SUPPLIERS.get(a0); }
    /** Kept by EntityAttributeCreationEvent.put. */
    public static void put(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
