package com.alvidor.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Quaternionf;

/**
 * The shared oriented frame of a multi-cell block: a facing is one quaternion (SOUTH = identity), and a part-local
 * offset maps to NORTH = (−x, y, −z), EAST = (z, y, −x), WEST = (−z, y, x), SOUTH = (x, y, z).
 */
public final class MountFrame {

	private MountFrame() {
	}

	/** the rotation that turns a south-facing model to {@code facing}. */
	public static Quaternionf rotation(Direction facing) {
		return switch (facing) {
			// UP gets the same identity rotation as SOUTH.
			case UP -> new Quaternionf();
			case DOWN -> new Quaternionf().rotationX((float) Math.PI);
			case SOUTH -> new Quaternionf();
			case NORTH -> new Quaternionf().rotationY((float) Math.PI);
			case EAST -> new Quaternionf().rotationY((float) Math.PI / 2);
			case WEST -> new Quaternionf().rotationY(-(float) Math.PI / 2);
		};
	}

	/** maps a part-local grid offset to a world position relative to {@code origin} for the given facing. */
	public static BlockPos cell(BlockPos origin, Direction facing, int x, int y, int z) {
		// For example, EAST with (1, 0, 2) gives origin + (2, 0, -1). y is never rotated.
		return switch (facing) {
			case NORTH -> origin.m_7918_(-x, y, -z);
			case EAST -> origin.m_7918_(z, y, -x);
			case WEST -> origin.m_7918_(-z, y, x);
			// UP and DOWN keep the offset unrotated.
			default -> origin.m_7918_(x, y, z);   // SOUTH, and UP/DOWN
		};
	}
}
