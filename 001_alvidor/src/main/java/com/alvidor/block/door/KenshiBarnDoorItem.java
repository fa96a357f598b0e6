/*
 * Places the four barn door tiles in one step. The facing comes from the player's look direction,
 * and the slide direction and the bottom-left origin are derived from it. If any of the four
 * target positions is not free, placement fails before anything is written. Otherwise each tile is
 * set with its PART, and one item is used up.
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
 * Places a 2x2 barn door once all four tiles are verified free. The bottom-left
 * anchor is computed by DoorSlide.panelOrigin.
 */
public class KenshiBarnDoorItem extends BlockItem {

    public KenshiBarnDoorItem(KenshiBarnDoorBlock block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        // The gate faces the player: opposite of the player's horizontal look direction.
        Direction facing = ctx.m_8125_().m_122424_();
        Direction slide = KenshiBarnDoorBlock.getSlideDir(facing);

        // panelOrigin picks the bottom-left position for a panel two tiles wide along the slide
        // direction; the other three tiles are offset from it in the same way forEachPart does.
        BlockPos origin = DoorSlide.panelOrigin(ctx, slide, 2);
        BlockPos bl = origin;
        BlockPos br = origin.m_121945_(slide);
        BlockPos tl = origin.m_7494_();
        BlockPos tr = origin.m_7494_().m_121945_(slide);
        // All four tiles are checked before any is written, so a failed placement leaves no
        // partial gate.
        if (!level.m_8055_(bl).m_60795_() || !level.m_8055_(br).m_60795_()
                || !level.m_8055_(tl).m_60795_() || !level.m_8055_(tr).m_60795_()) {
            return InteractionResult.FAIL;
        }

        KenshiBarnDoorBlock block = (KenshiBarnDoorBlock) m_40614_();
        // The base state keeps the block's default SLIDE, so a fresh gate always starts with
        // RIGHT.
        BlockState base = block.m_49966_()
                .m_61124_(KenshiBarnDoorBlock.FACING, facing)
                .m_61124_(KenshiBarnDoorBlock.OPEN, false);
        // The master is written first, so its block entity is created before the other three tiles
        // are set.
        level.m_7731_(bl, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.BOTTOM_LEFT),  11);
        level.m_7731_(br, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.BOTTOM_RIGHT), 11);
        level.m_7731_(tl, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.TOP_LEFT),     11);
        level.m_7731_(tr, base.m_61124_(KenshiBarnDoorBlock.PART, DoorPart.TOP_RIGHT),    11);

        Player player = ctx.m_43723_();
        // One item is removed unless there is no player or m_7500_ is true for the player.
        if (player != null && !player.m_7500_()) ctx.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
