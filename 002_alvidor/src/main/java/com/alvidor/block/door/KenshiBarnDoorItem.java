/*
 * Places all four barn door tiles in one use. FACING is opposite the player's horizontal
 * direction, so the door faces the player, and DoorSlide.panelOrigin decides from the hit point
 * whether the clicked cell is the left or the right column. The item fails without placing
 * anything unless all four cells are air.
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
 * Places all four tiles of a barn door at once; every one of the four cells must be air.
 */
public class KenshiBarnDoorItem extends BlockItem {

    public KenshiBarnDoorItem(KenshiBarnDoorBlock block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        // For a player looking north, FACING becomes SOUTH and the column direction becomes WEST.
        Direction facing = ctx.m_8125_().m_122424_();
        // Which way along the wall the two columns sit side by side.
        Direction slide = KenshiBarnDoorBlock.getSlideDir(facing);

        // With width 2 and column direction EAST, a hit at x-fraction 0.7 keeps the clicked cell
        // as the origin, while 0.3 moves the origin one block west.
        BlockPos origin = DoorSlide.panelOrigin(ctx, slide, 2);
        BlockPos bl = origin;
        BlockPos br = origin.m_121945_(slide);
        BlockPos tl = origin.m_7494_();
        BlockPos tr = origin.m_7494_().m_121945_(slide);
        if (!(level.m_8055_(bl).m_60795_() && level.m_8055_(br).m_60795_() && level.m_8055_(tl).m_60795_()
                && level.m_8055_(tr).m_60795_())) return InteractionResult.FAIL;

        KenshiBarnDoorBlock block = (KenshiBarnDoorBlock) m_40614_();
        BlockState base = block.m_49966_()
                .m_61124_(KenshiBarnDoorBlock.FACING, facing)
                .m_61124_(KenshiBarnDoorBlock.OPEN, false);
        // Flag 11 updates neighbours, sends the change to clients and redraws immediately; placing
        // the master creates the block entity that the other three tiles depend on.
        level.m_7731_(bl, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.BOTTOM_LEFT), 11);
        level.m_7731_(br, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.BOTTOM_RIGHT), 11);
        level.m_7731_(tl, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.TOP_LEFT), 11);
        level.m_7731_(tr, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.TOP_RIGHT), 11);
        Player player = ctx.m_43723_();
        // Without a player, or for a creative player, the stack is not reduced.
        if (player != null && !player.m_7500_()) ctx.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

}
