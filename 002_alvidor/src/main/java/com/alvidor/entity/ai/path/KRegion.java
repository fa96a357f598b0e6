/*
 * Acts as a navigation region whose block, fluid and block-entity lookups reach the world only
 * inside the chunk columns spanned by the two corner positions. Outside those columns it reports
 * air, an empty fluid and no block entity. The constructor fixes the chunk bounds once, and each
 * lookup checks them through inside before delegating to the parent.
 */
package com.alvidor.entity.ai.path;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Вырезанный из мира PathNavigationRegion: всё вне чанков между
 * {@code start} и {@code end} отдаётся как воздух / пустая жидкость
 * без блок-сущностей.
 */
public final class KRegion extends PathNavigationRegion
{
	/**
	 * Inclusive chunk-coordinate bounds, taken with min/max so start and end may come in either
	 * order.
	 */
	private final int minCx, maxCx, minCz, maxCz;

	public KRegion(final Level level, final BlockPos start, final BlockPos end)
	{
		super(level, start, end);
		this.minCx = SectionPos.m_123171_(Math.min(start.m_123341_(), end.m_123341_()));
		this.maxCx = SectionPos.m_123171_(Math.max(start.m_123341_(), end.m_123341_()));
		this.minCz = SectionPos.m_123171_(Math.min(start.m_123343_(), end.m_123343_()));
		this.maxCz = SectionPos.m_123171_(Math.max(start.m_123343_(), end.m_123343_()));
	}

	private boolean inside(final BlockPos pos)
	{
		// Shifting right by 4 rounds toward negative infinity, so block x = -1 falls in chunk -1,
		// not 0.
		final int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
		return cx >= this.minCx && cx <= this.maxCx && cz >= this.minCz && cz <= this.maxCz;
	}

	@Override
	public BlockState m_8055_(final BlockPos pos)
	{
		return this.inside(pos) ? super.m_8055_(pos) : Blocks.f_50016_.m_49966_();
	}

	@Override
	public FluidState m_6425_(final BlockPos pos)
	{
		return this.inside(pos) ? super.m_6425_(pos) : Fluids.f_76191_.m_76145_();
	}

	@Nullable
	@Override
	public BlockEntity m_7702_(final BlockPos pos)
	{
		return this.inside(pos) ? super.m_7702_(pos) : null;
	}
}
