// Stand-in for Minecraft's BlockEntityType (host class; no registry serves Minecraft): a block entity kind, a registry entry.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    /* members written from the mod's callers */
    public static class Builder<T> {
        public Builder() {}
        public static net.minecraft.world.level.block.entity.BlockEntityType.Builder<net.minecraft.world.level.block.entity.BlockEntity> m_155273_(net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier a0, net.minecraft.world.level.block.Block[] a1) { return null; }
        public net.minecraft.world.level.block.entity.BlockEntityType<net.minecraft.world.level.block.entity.BlockEntity> m_58966_(java.lang.Object a0) { return null; }
    }
    public static class BlockEntitySupplier<T> {
        public BlockEntitySupplier() {}
    }
    /* end of members written from callers */
}
