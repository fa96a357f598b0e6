/*
 * Draws a centred panel whose left column holds a row of follow-style buttons and a list of on/off
 * toggles split into an aggro group and a chores group, while the right column shows only text
 * notes. m_7856_ computes the column and row positions once, and both rendering and the click
 * handler rebuild the same boxes from them, so what is hit-tested matches what is drawn. The shown
 * state is read from the static AiConfigState mirror. A click updates that mirror at once and
 * sends an AiConfigSetPacket to the server. designHeight reuses the row geometry, so it reflects
 * the layout only after m_7856_ has run.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabDesign;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.network.KenshiPackets;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.AiConfigSetPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Sortie-AI settings: the follow style and the list of behaviour toggles.
 *
 * <p>This screen does no modelling of its own. The toggles and their grouping
 * live in {@link SquadAiConfig}; here is only the layout and the hit-testing.
 */
public class AiConfigScreen extends Screen implements TabDesign {

    /**
     * Pixel sizes for the layout. ROW_H plus ROW_GAP is the vertical step between toggle rows, and
     * BOX_W plus 4 is the horizontal step between follow-style buttons.
     */
    private static final int PAD = 14;
    private static final int COL_GAP = 14;
    private static final int COL_HEAD_H = 22;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 4;
    private static final int SECT_H = 13;
    private static final int BOX_W = 50;
    private static final int BOX_H = 15;

    /**
     * Set in m_7856_ and read by render, click and designHeight. colX holds the left edge of each
     * of the two columns.
     */
    private int panelX, panelY, panelW, panelH, colW;
    private final int[] colX = new int[2];
    private int rowsTop;        // top of the toggle area (after the follow row)
    private int followRowY;

    public AiConfigScreen() {
        super(Component.m_237119_());
    }

    @Override
    protected void m_7856_() {
        panelW = UiLayout.panelW(f_96543_, 640);
        panelH = UiLayout.panelH(f_96544_, 30, 8);
        panelX = (f_96543_ - panelW) / 2;
        panelY = 30;
        // Two equal columns inside the padding with a gap between them. With panelW 640, colW =
        // (640 - 28 - 14) / 2 = 299, colX[0] = panelX + 14 and colX[1] = panelX + 327.
        colW = (panelW - PAD * 2 - COL_GAP) / 2;
        colX[0] = panelX + PAD;
        colX[1] = panelX + PAD + colW + COL_GAP;
        // This 34-pixel offset matches the headY that m_88315_ uses for the column headers. So
        // followRowY = panelY + 60 sits just under the header, and rowsTop = panelY + 88.
        int top = panelY + 8 + 12 + 14;           // title + subtitle + rule
        followRowY = top + COL_HEAD_H + ROW_GAP;
        rowsTop = followRowY + ROW_H + 8;
    }

    /** no default background; render draws its own scrim */
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    /** Height a panel hosting this content needs - derived from the same
     *  geometry that draws it, so the two cannot drift. */
    @Override
    public int designHeight() {
        // The bottom edge of the last toggle row plus an 8-pixel margin, taken from the same
        // sortieRowY that places the rows.
        return sortieRowY(SquadAiConfig.Toggle.values().length - 1) + ROW_H + 8;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        // Full-screen translucent fill; the background override above is empty, so this is the
        // only backdrop.
        g.m_280509_(0, 0, f_96543_, f_96544_, -2013265920);
        TabStyle.card(g, panelX, panelY, panelW, panelH);

        // py advances 11 pixels per text line, then a 1-pixel rule is drawn under the subtitle.
        int px = panelX + PAD, py = panelY + 8;
        g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.ai.title"),
                px, py, -8032, false);
        py += 11;
        g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.ai.subtitle"),
                px, py, -7701928, false);
        py += 11;
        g.m_280509_(px, py, panelX + panelW - PAD, py + 1, -12768748);

        // column headers: sortie behaviour on the left, city behaviour on the right
        int headY = panelY + 8 + 12 + 14;
        colHeader(g, 0, headY, I18n.m_118938_("alvidor.gui.ai.col.sortie"),
                I18n.m_118938_("alvidor.gui.ai.col.sortie.sub"));
        colHeader(g, 1, headY, I18n.m_118938_("alvidor.gui.ai.col.city"),
                I18n.m_118938_("alvidor.gui.ai.col.city.sub"));

        // ---- left: follow row + grouped toggles ----------------------------
        g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.ai.follow"),
                colX[0] + 4, followRowY + 5, -1515576, false);
        SquadOrder.FollowStyle[] styles = SquadOrder.FollowStyle.values();
        // The buttons are right-aligned in the left column. With three styles and colW 299, fx =
        // colX[0] + 299 - 3 * 54 = colX[0] + 137.
        int fx = colX[0] + colW - styles.length * (BOX_W + 4);
        for (int i = 0; i < styles.length; i++) {
            int bx = fx + i * (BOX_W + 4);
            // The selected button is the one whose ordinal equals the cached followOrd. Hover only
            // changes the border of unselected buttons.
            boolean on = AiConfigState.followOrd == i;
            boolean hov = TabStyle.in(mx, my, bx, followRowY, BOX_W, BOX_H);
            TabStyle.drawBox(g, bx, followRowY, BOX_W, BOX_H,
                    on ? -14017528 : -15857404,
                    on ? -2840512 : hov ? -7708624 : -12965356);
            g.m_280137_(this.f_96547_, I18n.m_118938_(styles[i].displayKey()),
                    bx + BOX_W / 2, followRowY + 4,
                    on ? -12176 : -1515576);
        }

        SquadAiConfig.Toggle[] toggles = SquadAiConfig.Toggle.values();
        sect(g, colX[0], rowsTop, I18n.m_118938_("alvidor.gui.ai.grp.aggro"));
        // The chores header sits SECT_H + ROW_GAP above the first non-aggro row, inside the extra
        // space sortieRowY adds for it.
        sect(g, colX[0], sortieRowY(firstNonAggro()) - SECT_H - ROW_GAP,
                I18n.m_118938_("alvidor.gui.ai.grp.chores"));
        for (int i = 0; i < toggles.length; i++) {
            // Indexes past the cached array are drawn as off rather than read.
            drawToggleRow(g, mx, my, colX[0], sortieRowY(i),
                    I18n.m_118938_(toggles[i].displayKey()),
                    i < AiConfigState.toggles.length && AiConfigState.toggles[i]);
        }

        // ---- right: notes only, the city side has no toggles ---------------
        int noteY = rowsTop;
        // Notes sit at fixed steps below rowsTop: ROW_H after the first line, 12 after the second,
        // then 10 per role line.
        g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.ai.city_moved"),
                colX[1] + 2, noteY, -10858432, false);
        noteY += ROW_H;
        g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.ai.role_note"),
                colX[1] + 2, noteY, -10858432, false);
        noteY += 12;
        // The role lines carry a § formatting code prefix and are indented 4 pixels more than the
        // notes above.
        g.m_280056_(this.f_96547_, "\u00a77" + I18n.m_118938_("alvidor.gui.ai.role_guard"),
                colX[1] + 6, noteY, -10858432, false);
        noteY += 10;
        g.m_280056_(this.f_96547_, "\u00a77" + I18n.m_118938_("alvidor.gui.ai.role_work"),
                colX[1] + 6, noteY, -10858432, false);
        noteY += 10;
        g.m_280056_(this.f_96547_, "\u00a77" + I18n.m_118938_("alvidor.gui.ai.role_daily"),
                colX[1] + 6, noteY, -10858432, false);

        super.m_88315_(g, mx, my, delta);
    }

    /**
     * A filled box with an outline, the title 3 pixels below its top and the subtitle 12 pixels
     * below.
     */
    private void colHeader(GuiGraphics g, int col, int y, String title, String sub) {
        int x = colX[col];
        g.m_280509_(x, y, x + colW, y + COL_HEAD_H, -15857404);
        g.m_280637_(x, y, colW, COL_HEAD_H, -12768748);
        g.m_280056_(this.f_96547_, title, x + 6, y + 3, -8032, false);
        g.m_280056_(this.f_96547_, sub, x + 6, y + 12, -10858432, false);
    }

    /**
     * First toggle that is *not* aggro-triggered. The aggro section and the
     * chores section split at this index.
     */
    private static int firstNonAggro() {
        SquadAiConfig.Toggle[] all = SquadAiConfig.Toggle.values();
        // Returns all.length when every toggle is aggro, so no row gets the chores offset. The
        // grouping assumes aggro toggles come first in enum order; an aggro toggle listed after a
        // chore would be drawn under the chores header.
        for (int i = 0; i < all.length; i++) if (!all[i].aggroTrigger) return i;
        return all.length;
    }

    /** y of toggle row {@code i}, inserting group headers above group starts */
    private int sortieRowY(int i) {
        // Rows start below the aggro header and step 24 pixels, so i = 2 lands at rowsTop + 65.
        // Rows from the first non-aggro one on move down a further 21 pixels to make room for the
        // chores header.
        int y = rowsTop + SECT_H + ROW_GAP + i * (ROW_H + ROW_GAP);
        if (i >= firstNonAggro()) y += SECT_H + ROW_GAP + ROW_GAP;   // chore header
        return y;
    }

    private void sect(GuiGraphics g, int x, int y, String label) {
        TabStyle.section(g, this.f_96547_, x, y, colW, label, null);
    }

    private void drawToggleRow(GuiGraphics g, int mx, int my, int x, int y,
                               String label, boolean on) {
        // Hover is passed as a 1 or 0 intensity, tested over the full column width and row height.
        TabStyle.toggleRow(g, this.f_96547_, x, y, colW, ROW_H, label, on,
                TabStyle.in(mx, my, x, y, colW, ROW_H) ? 1f : 0f, true);
    }

    @Override
    public boolean m_6375_(double mxD, double myD, int button) {
        // Only the left button is handled here; other buttons go straight to the superclass.
        if (button != 0) return super.m_6375_(mxD, myD, button);
        int mx = (int) mxD, my = (int) myD;

        // follow style
        SquadOrder.FollowStyle[] styles = SquadOrder.FollowStyle.values();
        // Must repeat the button geometry from m_88315_ exactly, or clicks and drawn buttons drift
        // apart.
        int fx = colX[0] + colW - styles.length * (BOX_W + 4);
        for (int i = 0; i < styles.length; i++) {
            int bx = fx + i * (BOX_W + 4);
            if (TabStyle.in(mx, my, bx, followRowY, BOX_W, BOX_H)) {
                // The cache is set before the packet is sent, so the next frame shows the choice
                // without waiting for the server. Returning true consumes the click.
                AiConfigState.followOrd = i;
                KenshiPackets.CHANNEL.sendToServer(AiConfigSetPacket.follow(i));
                return true;
            }
        }
        // toggles - flip the cached value and send the new one to the server
        SquadAiConfig.Toggle[] toggles = SquadAiConfig.Toggle.values();
        for (int i = 0; i < toggles.length; i++) {
            int y = sortieRowY(i);
            if (TabStyle.in(mx, my, colX[0], y, colW, ROW_H)) {
                // The new value is the inverse of what is drawn. An index outside the cache counts
                // as off, so true is sent and nothing is cached.
                boolean nv = !(i < AiConfigState.toggles.length && AiConfigState.toggles[i]);
                if (i < AiConfigState.toggles.length) AiConfigState.toggles[i] = nv;
                KenshiPackets.CHANNEL.sendToServer(AiConfigSetPacket.toggle(i, nv));
                return true;
            }
        }
        // Clicks outside every button and row fall through to the default handling.
        return super.m_6375_(mxD, myD, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
