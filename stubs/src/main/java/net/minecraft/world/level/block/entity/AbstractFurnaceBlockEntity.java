// Stand-in for Minecraft's AbstractFurnaceBlockEntity (host class; no registry serves Minecraft), written from the mod's callers: a furnace's three slots (what it smelts, its fuel, what it made).
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    private final net.minecraft.world.item.ItemStack[] items = {net.minecraft.world.item.ItemStack.f_41583_, net.minecraft.world.item.ItemStack.f_41583_, net.minecraft.world.item.ItemStack.f_41583_};
    public AbstractFurnaceBlockEntity() {}
    public AbstractFurnaceBlockEntity(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { super(null, a0, a1); }
    /** getItem: the slot's stack. */
    public net.minecraft.world.item.ItemStack m_8020_(int a0) { return items[a0]; }
    /** removeItem: up to that many taken off the slot's stack. */
    public net.minecraft.world.item.ItemStack m_7407_(int a0, int a1) { return items[a0].m_41620_(a1); }
    /** setItem */
    public void m_6836_(int a0, net.minecraft.world.item.ItemStack a1) { items[a0] = a1; }
}
