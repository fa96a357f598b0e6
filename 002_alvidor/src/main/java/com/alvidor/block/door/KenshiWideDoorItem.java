/*
 * Places a whole wide-door panel from one item use, facing the player. The item checks every
 * target cell for air before it sets any block, so a blocked placement leaves the world unchanged.
 * It then sets each cell with its own COL and ROW, which the block later uses to find the master.
 */
package com.alvidor.block.door;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placing a wide door places the whole rectangular panel at once, facing the player.
 */
public class KenshiWideDoorItem extends BlockItem {
    public KenshiWideDoorItem(KenshiWideDoorBlock block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        // The cast holds because the constructor only accepts a KenshiWideDoorBlock.
        KenshiWideDoorBlock block = (KenshiWideDoorBlock) this.m_40614_();
        Direction facing = ctx.m_8125_().m_122424_(); // panel faces the player
        Direction col = DoorSlide.colDir(facing);
        // The origin becomes the master cell at COL 0 and ROW 0, and the panel extends along col
        // and upward from it.
        BlockPos origin = DoorSlide.panelOrigin(ctx, col, block.doorWidth());

        // Every cell of the panel must be air — reject otherwise.
        for (int r = 0; r < block.doorHeight(); r++) {
            for (int c = 0; c < block.doorWidth(); c++) {
                // A single non-air cell fails the whole placement before any block is set.
                if (!level.m_8055_(origin.m_6630_(r).m_5484_(col, c)).m_60795_()) {
                    return InteractionResult.FAIL;
                }
            }
        }

        BlockState base = block.m_49966_().m_61124_(KenshiWideDoorBlock.FACING, facing)
                .m_61124_(KenshiWideDoorBlock.OPEN, false);
        for (int r = 0; r < block.doorHeight(); r++) {
            for (int c = 0; c < block.doorWidth(); c++) {
                // Flag 11 is 3 plus the immediate re-render flag, so the client redraws each new
                // cell at once.
                level.m_7731_(origin.m_6630_(r).m_5484_(col, c),
                        base.m_61124_(KenshiWideDoorBlock.COL, c).m_61124_(KenshiWideDoorBlock.ROW, r),
                        11);
            }
        }

        Player player = ctx.m_43723_();
        // One item is used unless the player is in creative; with no player nothing is consumed.
        if (player != null && !player.m_7500_()) {
            ctx.m_43722_().m_41774_(1);
        }
        // Success is reported on the client and consumed on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
