// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.animal.horse;

public class AbstractChestedHorse extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public AbstractChestedHorse() {}
    public boolean m_30502_() { return false; }
}
