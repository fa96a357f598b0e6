// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
    public ChestBlockEntity() {}
    public ChestBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) {}
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) {}
    public int m_6643_() { return 0; }
    public void m_6596_() {}
    public boolean m_7983_() { return false; }
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return null; }
}
