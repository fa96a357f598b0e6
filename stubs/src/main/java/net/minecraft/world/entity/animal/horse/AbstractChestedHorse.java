// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class AbstractChestedHorse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public AbstractChestedHorse() {}
    /** The host's donkey and mule. */
    public AbstractChestedHorse(net.minecraft.world.entity.EntityType a0, net.minecraft.world.level.Level a1) { super(a0, a1); }
    public boolean m_30502_() { return false; }
}
