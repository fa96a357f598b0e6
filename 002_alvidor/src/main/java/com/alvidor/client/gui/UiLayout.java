package com.alvidor.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared layout math for the overlay panels, so every screen sizes and positions its widgets
 * the same way.
 *
 * <p>Text helpers take the text-width function as a {@link Width} lambda, e.g.
 * {@code this.font::width}.
 */
public final class UiLayout {

    private UiLayout() {}

    /** Vertical tab-sizing padding. */
    public static final int TAB_PAD = 6;

    // ============ Panel rect ============

    /** Panel width: 70% of the screen, clamped to [300, maxW] and the screen (minus margin). */
    public static int panelW(int screenW, int maxW) {
        // The 300 floor is applied last, so it wins over both maxW and the screen limit. At
        // screenW 320 the panel is still 300. At screenW 1000 with maxW 600, min(600, 700, 976)
        // gives 600.
        return Math.max(300, Math.min(maxW, Math.min(screenW * 7 / 10, screenW - 24)));
    }

    /** Panel height for [top, screenH - bottomPad], never below 80px. */
    public static int panelH(int screenH, int top, int bottomPad) {
        // The 80 floor also applies when top and bottomPad leave less room, so the panel can
        // extend past screenH.
        return Math.max(80, screenH - top - bottomPad);
    }

    /** Horizontally centered panel origin. */
    public static int panelX(int screenW, int w) {
        return (screenW - w) / 2;
    }

    // ============ Card grids ============

    /**
     * Column count for a wrapping card grid: as many {@code minCardW}-wide cards (plus gaps) as
     * fit in {@code availW}, clamped to [1, maxCols].
     */
    public static int gridCols(int availW, int minCardW, int gap, int maxCols) {
        if (minCardW <= 0) {
            return 1;
        }
        // n cards need only n - 1 gaps, hence the extra gap on availW. Example: availW 310, card
        // 100, gap 5 gives 315 / 105 = 3 columns.
        int cols = (availW + gap) / (minCardW + gap);
        return Math.max(1, Math.min(maxCols, cols));
    }

    /** Card width for the columns to fill {@code availW} (any remainder goes to the last card). */
    public static int gridCardW(int availW, int cols, int gap) {
        if (cols <= 0) {
            return availW;
        }
        // Integer division floors the width. The dropped pixels go to the last card: 310 wide, 4
        // columns, gap 5 gives 73, and the last card gets 310 - 78 * 3 = 76.
        return (availW - gap * (cols - 1)) / cols;
    }

    /** Width of the last card in a row: whatever's left so the row ends flush at the edge. */
    public static int gridCardWLast(int availW, int cols, int gap) {
        return availW - (gridCardW(availW, cols, gap) + gap) * (cols - 1);
    }

    /** Card x for a column. */
    public static int gridX(int x0, int col, int cardW, int gap) {
        return x0 + col * (cardW + gap);
    }

    /** Card y (unscrolled) for a row. */
    public static int gridY(int y0, int row, int cardH, int gap) {
        return y0 + row * (cardH + gap);
    }

    /** Number of rows needed to show {@code count} cards at {@code cols} per row. */
    public static int gridRows(int count, int cols) {
        if (cols <= 0) {
            return count;
        }
        // Ceiling division: 7 cards at 3 per row need 3 rows.
        return (count + cols - 1) / cols;
    }

    /** Total pixel height of the grid's content; 0 for no cards. */
    public static int gridH(int count, int cols, int cardH, int gap) {
        int rows = gridRows(count, cols);
        return rows == 0 ? 0 : rows * cardH + (rows - 1) * gap;
    }

    /**
     * Index of the grid card under {@code (mx,my)} with the grid scrolled by {@code scroll},
     * or {@code -1} if no card is there.
     */
    public static int gridIndexAt(int mx, int my, int x0, int y0, int cols, int cardW, int cardH,
            int gap, int count, int scroll) {
        if (cols <= 0 || count <= 0) {
            return -1;
        }
        // Cards scrolled outside the viewport are still tested, so the pointer must be limited to
        // the visible area before calling.
        for (int i = 0; i < count; i++) {
            int cx = gridX(x0, i % cols, cardW, gap);
            int cy = gridY(y0, i / cols, cardH, gap) - scroll;
            if (in(mx, my, cx, cy, cardW, cardH)) {
                return i;
            }
        }
        return -1;
    }

    // ============ Tab strip ============

    /** Width of each tab in a strip of {@code count} tabs spanning {@code totalW}, at least 1. */
    public static int tabWidth(int totalW, int count, int gap) {
        if (count <= 0) {
            return totalW;
        }
        // The floor of 1 keeps tabs drawable when the gaps use up the whole strip. The strip is
        // then wider than totalW.
        return Math.max(1, (totalW - gap * (count - 1)) / count);
    }

    /** Width of the LAST tab in a strip: whatever's left so the strip ends flush at the far edge. */
    public static int tabWidthLast(int totalW, int count, int gap) {
        if (count <= 1) {
            return totalW;
        }
        // Example: totalW 100, 3 tabs, gap 2 gives 32, 32 and 100 - 34 * 2 = 32. At totalW 101 the
        // last tab is 33.
        return totalW - (tabWidth(totalW, count, gap) + gap) * (count - 1);
    }

    /** Tab x for an index. */
    public static int tabX(int x0, int index, int tabW, int gap) {
        return x0 + index * (tabW + gap);
    }

    /** Pixels available for a tab's label = tab width minus 6px side padding on each side. */
    public static int tabLabelRoom(int tabW) {
        return Math.max(0, tabW - 12);
    }

    // ============ Scrolling ============

    /** Largest scroll offset for content in a viewport ({@code contentH - viewH}, never negative). */
    public static int maxScroll(int contentH, int viewH) {
        return Math.max(0, contentH - viewH);
    }

    /** Clamp a scroll offset to [0, {@link #maxScroll}]. */
    public static int clampScroll(int scroll, int contentH, int viewH) {
        // maxScroll is never negative, so content shorter than the view always clamps to 0.
        return Math.max(0, Math.min(scroll, maxScroll(contentH, viewH)));
    }

    // ============ Text fitting ============

    /** Rendered text width of a string in pixels. */
    @FunctionalInterface
    public interface Width {
        int of(String s);
    }

    /**
     * Truncate {@code s} to at most {@code maxPx} rendered pixels, appending a single {@code …}
     * when anything is cut (empty if not even the ellipsis fits).
     */
    public static String truncate(String s, int maxPx, Width w) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        if (maxPx <= 0) {
            return "";
        }
        if (w.of(s) <= maxPx) {
            return s;
        }
        String ell = "\u2026";
        // Checking the ellipsis alone first guarantees the loop's result fits, even when no
        // character can be kept.
        if (w.of(ell) > maxPx) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Stops at the first character that would overflow, so narrower characters after it
            // are not tried.
            String cand = b.toString() + s.charAt(i) + ell;
            if (w.of(cand) > maxPx) {
                break;
            }
            b.append(s.charAt(i));
        }
        return b + ell;
    }

    /**
     * Word-wrap {@code text} to lines no wider than {@code maxPx} rendered pixels, breaking on
     * spaces. Words wider than a line are hard-wrapped. Returns no lines for empty input.
     */
    public static List<String> wrapWords(String text, int maxPx, Width w) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty() || maxPx <= 0) {
            return out;
        }
        StringBuilder cur = new StringBuilder();
        // split drops trailing empty tokens but keeps inner ones, so doubled spaces survive inside
        // a line. Leading spaces vanish while the line is still empty.
        for (String word : text.split(" ")) {
            String candidate = cur.length() == 0 ? word : cur + " " + word;
            if (w.of(candidate) <= maxPx) {
                cur = new StringBuilder(candidate);
                continue;
            }
            if (cur.length() > 0) {
                out.add(cur.toString());
                cur = new StringBuilder();
            }
            // The word alone is wider than a line: cut it at the last character that still fits,
            // always taking at least one, so a too-long token can never loop forever.
            while (w.of(word) > maxPx) {
                int cut = word.length();
                while (cut > 1 && w.of(word.substring(0, cut)) > maxPx) {
                    cut--;
                }
                out.add(word.substring(0, cut));
                word = word.substring(cut);
            }
            cur = new StringBuilder(word);
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }

    // ============ Row bands ============

    /** Pixels left for a row's label: row width minus padding on both sides, the value width and the gap. */
    public static int labelRoom(int rowW, int valueW, int pad, int gap) {
        return Math.max(0, rowW - pad * 2 - valueW - gap);
    }

    // ============ Columns ============

    /**
     * Two content columns tiling {@code [panelX+pad, panelX+panelW-pad]} with {@code gap}
     * between; {@code leftPercent} gives the left column that percentage of the inner width.
     */
    public record Cols(int leftX, int leftW, int rightX, int rightW) {}

    public static Cols columns(int panelX, int panelW, int pad, int gap, int leftPercent) {
        // The floor of 2 leaves room for a 1px column on each side even on a tiny panel.
        int inner = Math.max(2, panelW - pad * 2 - gap);
        // The left column is kept within [1, inner - 1]. Example: inner 272 at 40% gives 108.
        int lw = Math.max(1, Math.min(inner - 1, inner * leftPercent / 100));
        int lx = panelX + pad;
        int rx = lx + lw + gap;
        // The right column takes everything up to the inner right edge, so flooring lw never
        // leaves a gap. Example: panelX 0, panelW 300, pad 10, gap 8 gives rx 126 and rw 164.
        int rw = Math.max(1, (panelX + panelW - pad) - rx);
        return new Cols(lx, lw, rx, rw);
    }

    /** Hit-test: is {@code (mx,my)} inside the rect {@code (x, y, w, h)}? */
    public static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges are excluded, so adjacent rects never both claim a
        // point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Alive-fraction to a 4-tier health ramp: 0=good (>50%), 1=caution (>20%),
     * 2=bad (alive), 3=dead.
     */
    public static int fracTier(int alive, int total) {
        // Checked first, so zero alive counts as dead even when total is 0.
        if (alive <= 0) {
            return 3;
        }
        if (total <= 0) {
            return 0;
        }
        float f = (float) alive / total;
        // Exact boundaries go to the worse tier: 50% is caution and 20% is bad.
        return f > 0.5f ? 0 : f > 0.2f ? 1 : 2;
    }
}
