// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Cow extends net.minecraft.world.entity.animal.Animal {
    public Cow() {}
    public Cow(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    /** isFood: wheat. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack a0) { return a0.m_150930_(net.minecraft.world.item.Items.f_42405_); }
    /** getBreedOffspring: a young cow. */
    public net.minecraft.world.entity.AgeableMob m_142606_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.entity.AgeableMob a1) { return net.minecraft.world.entity.EntityType.f_20557_.m_20615_(a0); }
}
