// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public AbstractFurnaceBlockEntity() {}
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
    public void m_7407_(int a0, int a1) {}
    public void m_6596_() {}
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
}
