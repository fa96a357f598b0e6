// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Pig extends net.minecraft.world.entity.animal.Animal {
    public Pig() {}
    public Pig(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** isFood: carrots, potatoes and beetroots. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack a0) { return a0.m_150930_(net.minecraft.world.item.Items.f_42619_) || a0.m_150930_(net.minecraft.world.item.Items.f_42620_) || a0.m_150930_(net.minecraft.world.item.Items.f_42732_); }
    /** getBreedOffspring: a young pig. */
    public net.minecraft.world.entity.AgeableMob m_142606_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.AgeableMob a1) { return net.minecraft.world.entity.EntityType.f_20510_.m_20615_(a0); }
}
