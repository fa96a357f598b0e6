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
        // The host's donkey and mule: the horse's, with speed 0.175 and jump strength 0.5.
        for (net.minecraft.world.entity.EntityType<?> chested : java.util.List.of(net.minecraft.world.entity.EntityType.f_20560_, net.minecraft.world.entity.EntityType.f_20503_))
            SUPPLIERS.put(chested, net.minecraft.world.entity.Mob.m_21552_()
                    .m_22268_(Attributes.f_22276_, 53.0).m_22268_(Attributes.f_22279_, 0.175)
                    .m_22268_(Attributes.f_22288_, 0.5).m_22268_(Attributes.f_22277_, 16.0).m_22265_());
        // The host's cow (health 10, speed 0.2), pig (health 10, speed 0.25) and cat (health 10, speed 0.3, attack 3); follow range 16.
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20557_, net.minecraft.world.entity.Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.2).m_22268_(Attributes.f_22277_, 16.0).m_22265_());
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20510_, net.minecraft.world.entity.Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.25).m_22268_(Attributes.f_22277_, 16.0).m_22265_());
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20553_, net.minecraft.world.entity.Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.3).m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22277_, 16.0).m_22265_());
        // The host's husk, a zombie: health 20, follow range 35, speed 0.23, attack 3, armor 2.
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20458_, net.minecraft.world.entity.monster.Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22277_, 35.0).m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0).m_22265_());
    }
    public DefaultAttributes() {}
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier m_22297_(net.minecraft.world.entity.EntityType<?> a0) { return a0 == null ? null : SUPPLIERS.get(a0); }
    /** Kept by EntityAttributeCreationEvent.put. */
    public static void put(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.entity.ai.attributes.AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
