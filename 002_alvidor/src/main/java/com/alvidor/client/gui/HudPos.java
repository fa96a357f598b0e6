package com.alvidor.client.gui;

import com.alvidor.client.ui.hud.HudScale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** Wraps a HUD overlay so its draw translates by the user's saved offset, and records the
 *  block's drawn bounds. */
public final class HudPos {
	private HudPos() {}

	/** Decorate {@code inner} under {@code id}. Unmoved blocks draw untransformed; moved blocks
	 *  draw under a pose translate by their offset. The active offset is available from
	 *  {@link #currentOffset} while the block draws and is restored afterwards. */
	public static IGuiOverlay wrap(String id, IGuiOverlay inner) {
		// The offset is read on every frame, so a moved block takes effect without rewrapping the
		// overlay.
		return (gui, g, partialTick, w, h) -> {
			double[] off = HudLayoutConfig.offset(id);
			// The previous offset is restored in finally, so an exception in inner or a nested
			// wrapped overlay cannot leave the wrong offset behind.
			double prevX = curOffX, prevY = curOffY;
			curOffX = off[0]; curOffY = off[1];
			try {
				// A zero offset skips the pose push and pop entirely.
				if (off[0] == 0 && off[1] == 0) {
					inner.render(gui, g, partialTick, w, h);
				} else {
					// The offset is in HUD-scaled pixels; divide by the scale for GUI coordinates.
					g.m_280168_().m_85836_();
					float f = HudScale.f();
					// Example: an offset of 30 at scale 1.5 translates by 20 GUI px.
					g.m_280168_().m_85837_(off[0] / f, off[1] / f, 0);
					inner.render(gui, g, partialTick, w, h);
					g.m_280168_().m_85849_();
				}
			} finally {
				curOffX = prevX; curOffY = prevY;
			}
		};
	}

	/**
	 * Meaningful only while a wrapped overlay is rendering; otherwise 0, 0.
	 */
	private static double curOffX = 0, curOffY = 0;

	/** {offX, offY} of the block currently drawing, or {0, 0}. */
	public static double[] currentOffset() { return new double[] { curOffX, curOffY }; }

	/** blockId → {x, y, w, h} the block drew last, scaled by {@link HudScale#f()}. */
	private static final Map<String, int[]> RECTS = new ConcurrentHashMap<>();

	/** Report a block's last drawn rect in GUI px; stored scaled by {@link HudScale#f()}. */
	public static void reportRect(String id, int x, int y, int w, int h) {
		float f = HudScale.f();
		// Stored in the same HUD-scaled units as the offsets. Example: x = 100 at scale 1.5 is
		// stored as 150.
		RECTS.put(id, new int[] { Math.round(x * f), Math.round(y * f), Math.round(w * f), Math.round(h * f) });
	}

	/**
	 * Returns null for a block that has never reported a rect.
	 */
	public static int[] lastRect(String id) { return RECTS.get(id); }
}
