// Stand-in for Minecraft's BlockEntityType (host class; no registry serves Minecraft): a block entity kind, a registry entry.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T> {
    /* members written from the mod's callers */
    public interface BlockEntitySupplier<T extends net.minecraft.world.level.block.entity.BlockEntity> {
        T create(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.state.BlockState a1);
    }
    /* end of members written from callers */
    // A kind made by its builder: what makes its block entities, and the blocks that carry them.
    private final net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<?> factory;
    private final java.util.List<net.minecraft.world.level.block.Block> blocks;

    public BlockEntityType() { this(null, java.util.List.of()); }

    public BlockEntityType(net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<?> factory, java.util.List<net.minecraft.world.level.block.Block> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    /** The blocks that carry block entities of this kind. */
    public java.util.List<net.minecraft.world.level.block.Block> blocks() { return blocks; }

    /** A kind's settings: made with its factory and blocks, then built. */
    public static class Builder<T extends net.minecraft.world.level.block.entity.BlockEntity> {
        private final net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<? extends T> factory;
        private final java.util.List<net.minecraft.world.level.block.Block> blocks;

        public Builder() { this(null, java.util.List.of()); }

        private Builder(net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<? extends T> factory, java.util.List<net.minecraft.world.level.block.Block> blocks) {
            this.factory = factory;
            this.blocks = blocks;
        }

        /** A builder for block entities made by the factory, carried by the blocks. */
        public static <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityType.Builder<T> m_155273_(net.minecraft.world.level.block.entity.BlockEntityType.BlockEntitySupplier<? extends T> a0, net.minecraft.world.level.block.Block... a1) {
            return new Builder<>(a0, java.util.List.of(a1));
        }
        /** The kind (the argument, a data fixer type, is not used here). */
        public net.minecraft.world.level.block.entity.BlockEntityType<T> m_58966_(java.lang.Object a0) { return new BlockEntityType<>(factory, blocks); }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
}
