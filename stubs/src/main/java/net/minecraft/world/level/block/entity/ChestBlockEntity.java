// Stand-in for Minecraft's ChestBlockEntity (host class; no registry serves Minecraft), written from the mod's callers: a chest's 27 item slots.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
    // The vanilla chest's kind.
    private static final net.minecraft.world.level.block.entity.BlockEntityType<ChestBlockEntity> CHEST = new net.minecraft.world.level.block.entity.BlockEntityType<>(ChestBlockEntity::new, java.util.List.of());
    private net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items = net.minecraft.core.NonNullList.m_122780_(27, net.minecraft.world.item.ItemStack.f_41583_);

    public ChestBlockEntity() {}
    /** A vanilla chest's block entity at the position. */
    public ChestBlockEntity(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1) { this(CHEST, a0, a1); }
    public ChestBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType a0, net.minecraft.core.BlockPos a1, net.minecraft.world.level.block.state.BlockState a2) { super(a0, a1, a2); }
    /** getContainerSize: 27. */
    public int m_6643_() { return 27; }
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> m_7086_() { return items; }
    protected void m_6520_(net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> a0) { items = a0; }
    /** getDefaultName: "container.chest". */
    protected net.minecraft.network.chat.Component m_6820_() { return net.minecraft.network.chat.Component.m_237115_("container.chest"); }
    /** createMenu: a chest menu of three rows over this chest. */
    protected net.minecraft.world.inventory.AbstractContainerMenu m_6555_(int a0, net.minecraft.world.entity.player.Inventory a1) { return net.minecraft.world.inventory.ChestMenu.m_39237_(a0, a1, this); }
}
