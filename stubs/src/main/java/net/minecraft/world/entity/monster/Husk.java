// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.monster;

public class Husk extends net.minecraft.world.entity.monster.Monster {
    public Husk() {}
    public Husk(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public void m_21530_() {}
}
