/*
 * Draws small map glyphs pixel by pixel from character grids. place and track each choose one
 * fixed grid by a numeric kind, falling back to OUTPOST or SHIELD for unlisted kinds, and pass it
 * to draw with a fill colour and an outline colour. draw centres the grid on the given point and
 * maps each character to a colour, mixing the highlight and shaded fills from the fill colour on
 * each call. Place icons take an outline from the caller, while track icons always use INK.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Map icons: small pixel-art glyphs as char-grid bitmaps. Places: kind 0 town, 2 camp,
 * 3 beacon, others outpost. Tracks: kind 1 wagon, 2 cross, 3 dot, 4/5 swords, 8 squad,
 * others shield.
 */
public final class MapIcons {
	private MapIcons() {}

	private static final int INK = 0xFF140A04;
	private static final int DOOR = 0xFF1A0F06;
	private static final int SPARK = 0xFFFFF4D8;

	/** Char grids — 'f' = fill, 'o' = outline, 'd' = door, 'p' = darker fill,
	 *  'h' = highlight, 'w' = spark; anything else is transparent. */
	private static final String[] TOWN = {
		"o.o.o.o.o",
		"ooooooooo",
		"offfhfffo",
		"offfffffo",
		"offpppffo",
		"offpddpfo",
		"offpddpfo",
		"offpddpfo",
		"ooooooooo",
	};

	private static final String[] OUTPOST = {
		"...o...",
		"..ofo..",
		".offfo.",
		"offfffo",
		"offddfo",
		"offddfo",
		"ooooooo",
	};

	private static final String[] CAMP = {
		"...o...",
		"..oho..",
		".ofhpo.",
		"ofhfppo",
		"ofhddpo",
		"ooooooo",
	};

	private static final String[] BEACON = {
		"ooooo..",
		"offffo.",
		"offfffo",
		"offffo.",
		"ooooo..",
		"o......",
		"o......",
		"o......",
		"ooo....",
	};

	private static final String[] SHIELD = {
		"ooooooo",
		"offfffo",
		"offhffo",
		"offfffo",
		".offfo.",
		"..ofo..",
		"...o...",
	};

	private static final String[] SQUAD = {
		"ooooooo",
		"offfffo",
		"offwffo",
		"offfffo",
		".offfo.",
		"..ofo..",
		"...o...",
	};

	private static final String[] WAGON = {
		".ooooo.",
		"offfffo",
		"offhffo",
		"ooooooo",
		"owo.owo",
		".o...o.",
	};

	private static final String[] SWORDS = {
		"oo...oo",
		"ofo.ofo",
		".ofofo.",
		"..ofo..",
		".ofofo.",
		"ofo.ofo",
		"oo...oo",
	};

	private static final String[] CROSS = {
		"..ooo..",
		"..ofo..",
		"ooofooo",
		"offfffo",
		"ooofooo",
		"..ofo..",
		"..ooo..",
	};

	private static final String[] DOT = {
		".ooo.",
		"offfo",
		"offfo",
		"offfo",
		".ooo.",
	};

	public static void place(GuiGraphics g, byte type, int cx, int cy, int faction, int plateOutline) {
		String[] grid = switch (type) {
			case 0 -> TOWN;
			case 2 -> CAMP;
			case 3 -> BEACON;
			default -> OUTPOST;
		};
		faction = TabStyle.opaque(faction);
		// An outline of 0 falls back to ink.
		if (plateOutline == 0) plateOutline = INK;
		draw(g, grid, cx, cy, faction, plateOutline);
	}

	public static void track(GuiGraphics g, byte trackKind, int cx, int cy, int color) {
		String[] grid = switch (trackKind) {
			// Kinds 4 and 5 share the same glyph.
			case 4, 5 -> SWORDS;
			case 1 -> WAGON;
			case 2 -> CROSS;
			case 3 -> DOT;
			case 8 -> SQUAD;
			default -> SHIELD;
		};
		draw(g, grid, cx, cy, TabStyle.opaque(color), INK);
	}

	private static void draw(GuiGraphics g, String[] p, int cx, int cy, int faction, int plateOutline) {
		// Every row is read using the first row's width, so each row must be at least that long.
		int rows = p.length, cols = p[0].length();
		// Integer halving centres odd-sized grids exactly: a 9-wide TOWN at cx = 100 starts at x0
		// = 96 and spans columns 96 to 104.
		int x0 = cx - cols / 2, y0 = cy - rows / 2;
		// hi and lo are mixed once per draw from the fill colour and are used for the 'h' and 'p'
		// cells.
		int hi = TabStyle.mixColor(faction, 0xFFFFFFFF, 0.45f);
		int lo = TabStyle.mixColor(faction, 0xFF000000, 0.4f);
		for (int ry = 0; ry < rows; ry++)
			for (int cx2 = 0; cx2 < cols; cx2++) {
				int col = switch (p[ry].charAt(cx2)) {
					case 'f' -> faction;
					case 'o' -> plateOutline;
					case 'd' -> DOOR;
					case 'w' -> SPARK;
					case 'h' -> hi;
					case 'p' -> lo;
					default -> 0;
				};
				// A colour of 0 marks a transparent cell and is skipped; every other cell fills a
				// single 1×1 pixel at its offset from x0, y0.
				if (col != 0) g.m_280509_(x0 + cx2, y0 + ry, x0 + cx2 + 1, y0 + ry + 1, col);
			}
	}
}
