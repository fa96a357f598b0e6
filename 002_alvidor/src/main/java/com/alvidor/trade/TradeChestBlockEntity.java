/*
 * A shop chest that behaves as a plain chest but has its own block entity type.
 */
package com.alvidor.trade;

import com.alvidor.block.KenshiBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Сундук лавки: обычный сундук со своим типом блок-сущности.
 */
public class TradeChestBlockEntity extends ChestBlockEntity {
    public TradeChestBlockEntity(BlockPos pos, BlockState state) {
        // Supplies the registered TRADE_CHEST type instead of the vanilla chest type.
        super((BlockEntityType) KenshiBlockEntities.TRADE_CHEST.get(), pos, state);
    }
}
