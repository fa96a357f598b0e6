package com.alvidor.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure geometry for the mod's GUI panels (tabs, stat columns, fixed-tile
 * grids). Everything takes plain screen coordinates and returns plain ints,
 * touching no Minecraft/Forge class, so the layout rules live in one place.
 *
 * <ol>
 * <li><b>Width:</b> a panel takes 70% of the screen, capped by the caller's
 * maximum and the screen margins, floored at 300 ({@link #panelW}), and is
 * horizontally centered ({@link #panelX}). Content columns split by
 * percentage ({@link #columns}).</li>
 * <li><b>Fixed grids:</b> cards are laid out left-aligned in as many columns
 * as fit the content width ({@link #gridCols}).</li>
 * <li><b>Tabs / buttons:</b> bars divide their span evenly
 * ({@link #tabWidth}); over-wide labels are ellipsized to the available room
 * ({@link #truncate}).</li>
 * <li><b>Text:</b> width limits use {@link #truncate} (single line) or
 * {@link #wrapWords} (multi line); both work on measured widths, never on
 * char counts.</li>
 * <li><b>Stat rows:</b> value pinned right, label fitted to the remaining
 * room ({@link #labelRoom}).</li>
 * </ol>
 */
public final class UiLayout {
    /** Standard horizontal padding inside a tab bar / toolbar, px. */
    public static final int TAB_PAD = 6;

    private UiLayout() {}

    // ---------- panel geometry ----------

    /**
     * Panel width: 70% of the screen width, capped at {@code maxW} and at the
     * screen width minus 12 px on each side, floored at 300.
     */
    public static int panelW(int screenW, int maxW) {
        // The 300 floor is applied last, so it beats both maxW and the margin cap. For screenW
        // 1000 and maxW 600: min(700, 976) = 700, capped to 600. For screenW 320: min(224, 296) =
        // 224, raised to 300, wider than the 12 px margins allow.
        return Math.max(300, Math.min(maxW, Math.min(screenW * 7 / 10, screenW - 24)));
    }

    /** Vertical band: screen height minus top and bottom margins, at least 80. */
    public static int panelH(int screenH, int top, int bottomPad) {
        // The 80 floor holds even when the margins add up to more than the screen height.
        return Math.max(80, screenH - top - bottomPad);
    }

    public static int panelX(int screenW, int w) {
        // This goes negative when w exceeds screenW, for example from the 300 floor in panelW.
        // Integer division puts an odd pixel on the right: screenW 1001 and w 700 give x 150,
        // leaving 151 px on the right.
        return (screenW - w) / 2;
    }

    // ---------- fixed-tile grids ----------

    /**
     * How many cards of at least {@code minCardW} fit the content width, between
     * one and {@code maxCols}.
     */
    public static int gridCols(int availW, int minCardW, int gap, int maxCols) {
        // A non-positive minimum card width would let any count fit, so it falls back to one
        // column.
        if (minCardW <= 0) return 1;
        // Adding one gap to availW counts n cards with n-1 gaps. For availW 300, minCardW 90, gap
        // 10: 310 / 100 = 3 cards (3*90 + 2*10 = 290).
        int fit = (availW + gap) / (minCardW + gap);
        // The result stays in [1, maxCols] when maxCols >= 1, so a negative fit from a tiny availW
        // still yields one column.
        return Math.max(1, Math.min(maxCols, fit));
    }

    /** Card width when {@code cols} cards share the available width. */
    public static int gridCardW(int availW, int cols, int gap) {
        if (cols <= 0) return availW;
        // For availW 300, 3 columns and gap 10: 280 / 3 = 93. The 1 px rounding remainder goes to
        // gridCardWLast.
        return (availW - gap * (cols - 1)) / cols;
    }

    /** Width of the last column, absorbing the rounding remainder. */
    public static int gridCardWLast(int availW, int cols, int gap) {
        // Continuing the example: 300 - (93 + 10) * 2 = 94, so the row ends exactly at availW.
        return availW - (gridCardW(availW, cols, gap) + gap) * (cols - 1);
    }

    /** Left-aligned x of a column cell — every child starts on the grid. */
    public static int gridX(int x0, int col, int cardW, int gap) {
        // Positions use the uniform cardW; only the last column's width differs.
        return x0 + col * (cardW + gap);
    }

    public static int gridY(int y0, int row, int cardH, int gap) {
        return y0 + row * (cardH + gap);
    }

    public static int gridRows(int count, int cols) {
        // Ceiling division: 7 cards in 3 columns gives 3 rows. A non-positive cols puts each card
        // on its own row.
        return cols <= 0 ? count : (count + cols - 1) / cols;
    }

    /** Total pixel height of the grid (0 for empty input). */
    public static int gridH(int count, int cols, int cardH, int gap) {
        int rows = gridRows(count, cols);
        // There is no trailing gap: 3 rows of 40 with gap 5 give 130.
        return rows == 0 ? 0 : rows * cardH + (rows - 1) * gap;
    }

    /**
     * Hit-test for a grid cell: index of the card under (mx,my) given the
     * FIRST card's top-left {@code (x0, y0)}, or -1.
     */
    public static int gridIndexAt(int mx, int my, int x0, int y0, int cols,
                                  int cardW, int cardH, int gap, int count,
                                  int scroll) {
        // This guard keeps i % cols and i / cols from dividing by zero.
        if (cols <= 0 || count <= 0) return -1;
        // Cells are shifted up by scroll, so mx and my stay in screen space. Every cell is tested
        // at cardW, so the last column's extra remainder pixel never hits.
        for (int i = 0; i < count; i++) {
            int cx = gridX(x0, i % cols, cardW, gap);
            int cy = gridY(y0, i / cols, cardH, gap) - scroll;
            if (in(mx, my, cx, cy, cardW, cardH)) return i;
        }
        return -1;
    }

    // ---------- evenly divided bars (tabs, toolbars, rows) ----------

    /** Even division of a bar; the last cell absorbs rounding remainder. */
    public static int tabWidth(int totalW, int count, int gap) {
        if (count <= 0) return totalW;
        // The 1 px floor keeps tabs drawable when the gaps eat the span; the cells can then run
        // past totalW.
        return Math.max(1, (totalW - gap * (count - 1)) / count);
    }

    public static int tabWidthLast(int totalW, int count, int gap) {
        // A single tab, or a non-positive count, takes the whole span.
        if (count <= 1) return totalW;
        // For totalW 100, 3 tabs and gap 4: tabWidth is 30 and the last tab is 100 - 34 * 2 = 32.
        return totalW - (tabWidth(totalW, count, gap) + gap) * (count - 1);
    }

    public static int tabX(int x0, int index, int tabW, int gap) {
        return x0 + index * (tabW + gap);
    }

    /** Max label width for a tab (side padding excluded). */
    public static int tabLabelRoom(int tabW) {
        return Math.max(0, tabW - TAB_PAD * 2);
    }

    // ---------- scrolling ----------

    public static int maxScroll(int contentH, int viewH) {
        return Math.max(0, contentH - viewH);
    }

    public static int clampScroll(int scroll, int contentH, int viewH) {
        // The outer max is applied last, so a negative scroll becomes 0. When the content fits the
        // view, the only allowed value is 0.
        return Math.max(0, Math.min(scroll, maxScroll(contentH, viewH)));
    }

    // ---------- two-column stat grids ----------

    public record Cols(int leftX, int leftW, int rightX, int rightW) {}

    /**
     * Splits a panel's inner span into two columns; {@code leftPercent} of
     * the width goes left.
     */
    public static Cols columns(int panelX, int panelW, int pad, int gap, int leftPercent) {
        // The floor of 2 leaves at least 1 px for each column.
        int inner = Math.max(2, panelW - pad * 2 - gap);
        // The left width is kept in [1, inner-1], so a leftPercent outside 0..100 is clamped. For
        // panelW 400, pad 10, gap 8: inner is 372, and 40% gives 148.
        int lw = Math.max(1, Math.min(inner - 1, inner * leftPercent / 100));
        int lx = panelX + pad;
        int rx = lx + lw + gap;
        // The right column is measured back from the right edge, so it takes the rounding loss.
        // Continuing the example: rx = panelX + 166 and rw = 224, and 148 + 224 = 372.
        int rw = Math.max(1, panelX + panelW - pad - rx);
        return new Cols(lx, lw, rx, rw);
    }

    /**
     * Room left for the label of a "value + label" stat row once padding,
     * the value and the gap are taken.
     */
    public static int labelRoom(int rowW, int valueW, int pad, int gap) {
        return Math.max(0, rowW - pad * 2 - valueW - gap);
    }

    // ---------- text fitting (measured widths, never char counts) ----------

    /** Text measurer, e.g. {@code Font::width}. */
    @FunctionalInterface
    public interface Width {
        int of(String s);
    }

    /**
     * Clips {@code text} to {@code maxPx} with a trailing ellipsis ("…").
     * Returns the input unchanged when it already fits; empty when nothing
     * (not even the ellipsis) fits.
     */
    public static String truncate(String text, int maxPx, Width w) {
        if (text == null || text.isEmpty()) return "";
        if (maxPx <= 0) return "";
        if (w.of(text) <= maxPx) return text;
        String ell = "…";
        // When even the ellipsis is wider than maxPx, an empty string is returned rather than a
        // line that overruns.
        if (w.of(ell) > maxPx) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Each candidate is measured with the ellipsis appended, so the result always fits
            // maxPx. Every step re-measures the whole prefix.
            if (w.of(b.toString() + text.charAt(i) + ell) > maxPx) break;
            b.append(text.charAt(i));
        }
        // If not even the first char fits beside the ellipsis, the result is the ellipsis alone.
        return b + ell;
    }

    /**
     * Word-wraps {@code text} to lines no wider than {@code maxPx}. A single
     * token wider than the room is hard-broken into the longest pieces that fit.
     */
    public static List<String> wrapWords(String text, int maxPx, Width w) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty() || maxPx <= 0) return out;
        StringBuilder cur = new StringBuilder();
        // split(" ") yields empty tokens for repeated spaces, so runs of spaces survive inside a
        // line but add nothing at a line start.
        for (String word : text.split(" ")) {
            String candidate = cur.length() == 0 ? word : cur + " " + word;
            if (w.of(candidate) <= maxPx) {
                cur = new StringBuilder(candidate);
                continue;
            }
            // The pending line is flushed before the overlong word so output order matches input
            // order.
            if (cur.length() > 0) {
                out.add(cur.toString());
                cur = new StringBuilder();
            }
            // The word itself is too wide: hard-break it.
            while (w.of(word) > maxPx) {
                int cut = word.length();
                while (cut > 1 && w.of(word.substring(0, cut)) > maxPx) cut--;
                out.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            // The remaining tail fits, possibly empty, and starts the next line.
            cur = new StringBuilder(word);
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    // ---------- shared helpers ----------

    public static boolean in(int mx, int my, int x, int y, int w, int h) {
        // The rect is half-open (right and bottom edges excluded), so adjacent cells never both
        // hit.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Alive/total → severity tier:
     * 0 above half · 1 above a fifth · 2 low · 3 none alive.
     */
    public static int fracTier(int alive, int total) {
        // alive is checked first, so zero alive gives 3 even when total is 0. A positive alive
        // with a non-positive total gives 0.
        if (alive <= 0) return 3;
        if (total <= 0) return 0;
        float f = alive / (float) total;
        // Both bounds are strict: 5/10 gives 1, 3/10 gives 1, 2/10 gives 2.
        return f > 0.5f ? 0 : (f > 0.2f ? 1 : 2);
    }
}
