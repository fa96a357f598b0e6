// Stand-in for Minecraft's BlockEntityType (host class; no registry serves Minecraft): a block entity kind, a registry entry.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    /* members written from the mod's callers */
    public static class Builder<T extends net.minecraft.world.level.block.entity.BlockEntity> {
        public Builder() {}
        public static <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityType.Builder<T> m_155273_(net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<? extends T> a0, net.minecraft.world.level.block.Block... a1) { return null; }
        public net.minecraft.world.level.block.entity.BlockEntityType<T> m_58966_(java.lang.Object a0) { return null; }
    }
    public interface BlockEntitySupplier<T extends net.minecraft.world.level.block.entity.BlockEntity> {
        T create(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1);
    }
    /* end of members written from callers */
}
