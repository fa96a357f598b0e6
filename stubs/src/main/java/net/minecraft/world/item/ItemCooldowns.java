// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item;

public class ItemCooldowns {
    public ItemCooldowns() {}
    public boolean m_41519_(net.minecraft.world.item.Item a0) { return false; }
    public void m_41524_(net.minecraft.world.item.Item a0, int a1) {}
}
