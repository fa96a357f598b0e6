// Stand-in for Minecraft's DefaultAttributes (host class; no registry serves Minecraft): the attribute supplier of each entity kind, as the attribute creation event put them.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.ai.attributes.AttributeSupplier> SUPPLIERS = new java.util.concurrent.ConcurrentHashMap<>();

    static {
        // The game's own player attributes: 20 health, 0.1 speed, 1 attack damage.
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20532_, new AttributeSupplier.Builder().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22279_, 0.1).m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22284_, 0.0).m_22268_(Attributes.f_22278_, 0.0).m_22265_());
        // The host's horse: health 53, speed 0.225, jump strength 0.7, follow range 16.
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20457_, net.minecraft.world.entity.Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 53.0).m_22268_(Attributes.f_22279_, 0.225)
                .m_22268_(Attributes.f_22288_, 0.7).m_22268_(Attributes.f_22277_, 16.0).m_22265_());
    }
    public DefaultAttributes() {}
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier m_22297_(net.minecraft.world.entity.EntityType<?> a0) { return a0 == null ? null : SUPPLIERS.get(a0); }
    /** Kept by EntityAttributeCreationEvent.put. */
    public static void put(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
