// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity;

public class SlotAccess {
    public SlotAccess() {}
    public void m_142104_(net.minecraft.world.item.ItemStack a0) {}
}
