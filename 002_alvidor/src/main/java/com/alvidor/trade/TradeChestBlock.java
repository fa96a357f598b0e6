/*
 * Gives each placed block a TradeChestBlockEntity, forces the single chest type at placement, and
 * ignores neighbour shape updates, so the parent chest's pairing never takes hold.
 */
package com.alvidor.trade;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.MapColor;

/**
 * The trade chest: a vanilla chest with its own block entity that never pairs with a
 * neighbour into a double chest.
 */
public class TradeChestBlock extends ChestBlock {

    public TradeChestBlock() {
        // The block entity type is handed over as a supplier, so it is read from the registry only
        // when needed, not while this constructor runs.
        super(BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283825_)
                        .m_60978_(2.5F)
                        .m_60918_(SoundType.f_56736_),
                () -> (BlockEntityType) KenshiBlockEntities.TRADE_CHEST.get());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TradeChestBlockEntity(pos, state);
    }

    // Always single: the chest never joins the one next to it.
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockState s = super.m_5573_(ctx);
        // A null state from the parent is passed on; otherwise the type is overwritten even when
        // the parent chose a half beside another chest.
        return s == null ? null : s.m_61124_(f_51479_, ChestType.SINGLE);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Returning the state unchanged skips the parent's neighbour update, which would join this
        // block to an adjacent chest.
        return state;
    }
}
