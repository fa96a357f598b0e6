package com.alvidor.client.gui;

import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.gui.tabs.TabStyle;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Perf readout: a small panel in the top-left corner.
 * <ul>
 *   <li><b>Header</b> — FPS, average/worst frame ms, the render/tick/other split and our
 *       own share of the frame time.</li>
 *   <li><b>World</b> — the profiler's world summary line.</li>
 *   <li><b>Hot spots</b> — {@link FrameProfiler} entries with ms and calls per frame;
 *       inner entries are indented and dimmed.</li>
 * </ul>
 * Shown only while {@link FrameProfiler} is on.
 */
public final class PerfHud {

    // Column + box metrics.
    private static final int PAD = 4;
    private static final int ROW = 10;
    private static final int MARGIN = 4;

    // Palette.
    private static final int C_BG = 0xBE100C06, C_BORDER = 0xFF4A3820;
    private static final int C_GOOD = 0xFF6ECC6E, C_WARN = 0xFFFFD070, C_BAD = 0xFFCC5555;

    /** 60 fps frame budget, ms. */
    private static final double MS_60 = 16.7;
    /** 30 fps frame budget, ms. */
    private static final double MS_30 = 33.3;

    private PerfHud() {}

    public static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenW, int screenH) {
        if (!FrameProfiler.isOn()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Hidden HUD (F1) hides the panel too.
        if (mc.f_91066_.f_92063_) return;
        Font font = mc.f_91062_;

        // No snapshot yet: show a placeholder instead of an empty box.
        FrameProfiler.Snapshot s = FrameProfiler.snapshot();
        if (s == null) {
            // The placeholder box is sized to its one text line plus padding on both sides.
            int w = font.m_92895_("замер: собираю…") + 2 * PAD;
            TabStyle.drawBox(g, MARGIN, MARGIN, w, ROW + 8, C_BG, C_BORDER);
            g.m_280056_(font, "замер: собираю…", MARGIN + PAD, MARGIN + PAD, 0xFF8A7A58, false);
            return;
        }

        // ---- lines ------------------------------------------------------------
        String head = String.format(Locale.ROOT, "%.0f FPS  %.1f мс  худший %.1f",
                s.fps(), s.frameAvgMs(), s.frameMaxMs());
        String split = String.format(Locale.ROOT, "рендер %.1f · тик %.1f · прочее %.1f",
                s.renderMs(), s.tickMs(), s.otherMs());
        String share = String.format(Locale.ROOT, "наш вклад %.1f мс (%.0f%%)",
                s.ourMs(), 100.0 * s.ourMs() / Math.max(0.01, s.frameAvgMs()));
        String world = s.world();
        List<FrameProfiler.Entry> rows = s.entries();

        // ---- size to fit ------------------------------------------------------
        // The widest line sets the box width; a hot-spot row is its label, a gap
        // and its right-aligned numbers, measured with real text widths.
        int nameW = 0;
        nameW = Math.max(nameW, font.m_92895_(head));
        nameW = Math.max(nameW, font.m_92895_(share));
        nameW = Math.max(nameW, font.m_92895_(split));
        nameW = Math.max(nameW, font.m_92895_(world));
        for (FrameProfiler.Entry e : rows) {
            // The 4 px is the gap between a row's label and its right-aligned numbers.
            nameW = Math.max(nameW, font.m_92895_(label(e)) + 4
                    + font.m_92895_(numbers(e)));
        }
        int w = nameW + 2 * PAD;
        // 4 header lines + hot-spot rows, plus the divider gap (3) and padding.
        int lines = 4 + rows.size();
        // For example, 3 hot-spot rows give 7 lines: 70 + 3 + 8 = 81 px tall.
        int h = lines * ROW + 3 + 2 * PAD;

        TabStyle.drawBox(g, MARGIN, MARGIN, w, h, C_BG, C_BORDER);

        // ---- draw -------------------------------------------------------------
        int x = MARGIN + PAD;
        int y = MARGIN + PAD;

        g.m_280056_(font, head, x, y, frameColor(s.frameAvgMs()), false);
        y += ROW;
        g.m_280056_(font, split, x, y, 0xFF8A7A58, false);
        y += ROW;
        g.m_280056_(font, share, x, y, 0xFFE8DFC8, false);
        y += ROW;
        g.m_280056_(font, world, x, y, 0xFF8A7A58, false);
        // This 1 px, plus the 2 px after the divider, makes up the 3 px gap counted in the height.
        y += ROW + 1;

        // Divider before the hot-spot list.
        g.m_280509_(MARGIN + 1, y, MARGIN + w - 1, y + 1, C_BORDER);
        y += 2;

        // Hot-spot rows: name left; numbers right, dimmed for inner entries.
        int right = x + (w - 2 * PAD);
        for (FrameProfiler.Entry e : rows) {
            String num = numbers(e);
            int numX = right - font.m_92895_(num);
            int col = e.inner() ? 0xFF8A7A58 : 0xFFE8DFC8;
            int numCol = e.inner() ? 0xFF8A7A58 : 0xFFFFE0A0;
            g.m_280056_(font, label(e), x, y, col, false);
            g.m_280056_(font, num, numX, y, numCol, false);
            y += ROW;
        }
    }

    /** Hot-spot row name, inner entries indented. */
    private static String label(FrameProfiler.Entry e) {
        return e.inner() ? "  " + e.name() : e.name();
    }

    /** "msPerFrame  ×callsPerFrame". */
    private static String numbers(FrameProfiler.Entry e) {
        return String.format(Locale.ROOT, "%.2f  ×%.0f", e.msPerFrame(), e.callsPerFrame());
    }

    /** Green within the 60 fps budget, amber within 30 fps, red beyond. */
    private static int frameColor(double ms) {
        // Both bounds are inclusive: 16.7 ms is still green, and 33.3 ms is still amber.
        return ms <= MS_60 ? C_GOOD : (ms <= MS_30 ? C_WARN : C_BAD);
    }
}
