// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal;

public class Sheep extends net.minecraft.world.entity.animal.Animal {
    public Sheep() {}
    /** isFood: wheat. */
    public boolean m_6898_(net.minecraft.world.item.ItemStack a0) { return a0.m_150930_(net.minecraft.world.item.Items.f_42405_); }
    public boolean m_6220_() { return false; }
    public void m_5851_(net.minecraft.sounds.SoundSource a0) {}
}
