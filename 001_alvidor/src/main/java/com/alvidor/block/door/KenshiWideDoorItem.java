/*
 * Places a whole wide door from one item use. It works out facing and origin, checks the full
 * width × height grid, then writes every part as closed with the shared facing and its own COL and
 * ROW.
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
 * Places every part of a wide kenshi door in one click; placement fails if any target block is not air.
 */
public class KenshiWideDoorItem extends BlockItem {
	public KenshiWideDoorItem(KenshiWideDoorBlock block, Item.Properties props) {
		super(block, props);
	}

	@Override
	public InteractionResult m_40576_(BlockPlaceContext ctx) {
		Level level = ctx.m_43725_();
		KenshiWideDoorBlock block = (KenshiWideDoorBlock) m_40614_();
		int w = block.doorWidth();
		int h = block.doorHeight();

		// Facing is the reverse of the context's direction, and the column direction comes from it
		// just as in masterFromState.
		Direction facing = ctx.m_8125_().m_122424_();
		Direction col = DoorSlide.colDir(facing);
		// Position of the part at col 0, row 0.
		BlockPos origin = DoorSlide.panelOrigin(ctx, col, w);

		// Every position is checked before any is written, so nothing is placed when one spot is
		// blocked.
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				if (!level.m_8055_(origin.m_6630_(r).m_5484_(col, c)).m_60795_()) {
					return InteractionResult.FAIL;
				}
			}
		}

		BlockState base = block.m_49966_()
			.m_61124_(KenshiWideDoorBlock.FACING, facing)
			.m_61124_(KenshiWideDoorBlock.OPEN, false);
		for (int r = 0; r < h; r++) {
			for (int c = 0; c < w; c++) {
				// Each part records its own COL and ROW, for example c 1 and r 2, which
				// masterFromState later reverses to find the origin.
				level.m_7731_(origin.m_6630_(r).m_5484_(col, c),
					base.m_61124_(KenshiWideDoorBlock.COL, c).m_61124_(KenshiWideDoorBlock.ROW, r),
					11);
			}
		}

		Player player = ctx.m_43723_();
		// One item is used up unless there is no player or player.m_7500_() holds.
		if (player != null && !player.m_7500_()) {
			ctx.m_43722_().m_41774_(1);
		}
		return InteractionResult.m_19078_(level.f_46443_);
	}
}
