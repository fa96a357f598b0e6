/*
 * Draws a two-tab law screen: one tab lists prisoners from PrisonerState grouped by city and opens
 * a ransom dialog on click, the other lists the player's wanted entries, per-authority pay-fine
 * buttons and jailed faction members from the client caches. The draw pass and the click handler
 * each recompute the same geometry (tab strip, row offsets, dialog buttons), so a layout change
 * must be made in both places. State shared between them is subTab, scroll, openModal and
 * fineBtns; the violations draw pass rebuilds fineBtns and the click handler reads it, so fine
 * clicks match the last drawn frame. Clicks send PrisonerRansomPacket or PayFinePacket to the
 * server; the local lists change only when new sync data arrives.
 */
package com.alvidor.client.gui;

import com.alvidor.client.LawViolationsClientCache;
import com.alvidor.client.WantedClientCache;
import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.LawViolationsSyncPacket;
import com.alvidor.network.PayFinePacket;
import com.alvidor.network.WantedSyncPacket;
import com.alvidor.squad.network.PrisonerRansomPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** The law hub: prisoners / my violations. The prisoners tab keeps the ransom system. */
public class PrisonerScreen extends Screen {

    /**
     * The prisoner draw loop and the click hit-test both advance by GROUP_HEAD_H per city and by
     * ROW_H + 2 per row, so changing either value moves both layouts together.
     */
    private static final int ROW_H = 20, GROUP_HEAD_H = 16;
    /**
     * The dialog is centred on the whole screen, and renderModal and the click handler derive the
     * pay and close button rectangles from these same sizes.
     */
    private static final int DIAL_W = 260, DIAL_H = 110, BTN_W = 110, BTN_H = 22;
    private static final int TAB_H = 18, TAB_SIDE = 6, TAB_GAP = 3;

    private enum SubTab { PRISONERS, VIOLATIONS }

    private SubTab subTab = SubTab.PRISONERS;

    /**
     * Set in m_7856_ and read by every draw and click calculation below.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Pixel offset subtracted from the list top in both sub-tabs. It is never negative and resets
     * to 0 whenever a sub-tab is clicked.
     */
    private int scroll = 0;
    /**
     * While this is non-null, the dialog is drawn over the list and every click goes to the
     * dialog. It is cleared once the prisoner is no longer in PrisonerState.prisoners.
     */
    private UUID openModal = null;              // prisoner whose ransom dialog is open

    private record FineBtn(String authKey, int x, int y, int w, int h, int cost) {}
    /**
     * Hit rectangles from the most recent violations draw, rebuilt each frame. Rows that are
     * scrolled out of view are included, at the same y used for drawing.
     */
    private final List<FineBtn> fineBtns = new ArrayList<>();

    public PrisonerScreen() {
        super(Component.m_237113_("Law"));
    }

    @Override
    protected void m_7856_() {
        panelW = UiLayout.panelW(f_96543_, 460);
        panelH = UiLayout.panelH(f_96544_, 30, 8);
        panelX = UiLayout.panelX(f_96543_, panelW);
        // The panel top is fixed at 30, and panelH is computed with that same 30 offset.
        panelY = 30;
    }

    /**
     * The sub-tab strip sits 22 px below the panel top, under the title drawn at +6. For example,
     * panelY 30 puts the strip at 52 and the content at 52 + 18 + 6 = 76.
     */
    private int subTabY() { return panelY + 22; }
    private int contentY() { return subTabY() + TAB_H + 6; }

    // Prisoners grouped by city (LinkedHashMap keeps the order).
    private Map<String, List<PrisonerState.Entry>> grouped() {
        // Cities appear in the order of their first prisoner in PrisonerState.prisoners, which
        // receiveSync replaces wholesale. Both the draw and click paths call this, so they walk
        // groups and rows in the same order.
        Map<String, List<PrisonerState.Entry>> m = new LinkedHashMap<>();
        for (PrisonerState.Entry e : PrisonerState.prisoners)
            m.computeIfAbsent(e.cityName, k -> new ArrayList<>()).add(e);
        return m;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        this.m_280273_(g);
        TabStyle.card(g, panelX, panelY, panelW, panelH);
        g.m_280137_(f_96547_,
                I18n.m_118938_("alvidor.gui.tab.prisoners"), panelX + panelW / 2, panelY + 6, 0xFFFFE0A0);

        // Sub-tabs (Prisoners / My violations).
        int strip = panelW - TAB_SIDE * 2, tabW = UiLayout.tabWidth(strip, 2, TAB_GAP);
        int tabX0 = panelX + TAB_SIDE;
        drawSubTab(g, mx, my, tabX0, subTabY(), tabW, SubTab.PRISONERS, "alvidor.gui.law.tab_prisoners");
        drawSubTab(g, mx, my, UiLayout.tabX(tabX0, 1, tabW, TAB_GAP), subTabY(),
                UiLayout.tabWidthLast(strip, 2, TAB_GAP), SubTab.VIOLATIONS, "alvidor.gui.law.tab_violations");

        int listX = panelX + 8, listY = contentY(), listW = panelW - 16;
        // The list runs from the content top to 8 px above the panel bottom.
        int listH = (panelY + panelH - 8) - listY;

        // The clip region is set before either list is drawn, so rows that are only partly inside
        // the list area are cut at its edges.
        UiScale.scissor(g, listX, listY, listX + listW, listY + listH);
        if (subTab == SubTab.PRISONERS) renderPrisoners(g, mx, my, listX, listY, listW, listH);
        else renderViolations(g, mx, my, listX, listY, listW, listH);
        g.m_280618_();

        // Ransom dialog drawn above everything.
        if (openModal != null) renderModal(g, mx, my);
    }

    private void drawSubTab(GuiGraphics g, int mx, int my, int x, int y, int w, SubTab t, String labelKey) {
        float hov = UiFx.hover("lawtab:" + t, UiLayout.in(mx, my, x, y, w, TAB_H));
        TabStyle.tab(g, f_96547_, x, y, w, TAB_H, I18n.m_118938_(labelKey), subTab == t, hov);
    }

    // Prisoners
    private void renderPrisoners(GuiGraphics g, int mx, int my, int listX, int listY, int listW, int listH) {
        Map<String, List<PrisonerState.Entry>> groups = grouped();
        if (groups.isEmpty()) {
            g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.law.nobody_caught"),
                    listX + listW / 2, listY + listH / 2, 0xFF5A5040);
            return;
        }
        // y advances for every header and row even when nothing is drawn, which keeps positions
        // consistent with the click walk. For example, with scroll 30 the first header spans
        // listY-30 to listY-14 and is skipped, while the first row spans listY-14 to listY+6 and
        // is drawn clipped.
        int y = listY - scroll;
        for (var e : groups.entrySet()) {
            if (y + GROUP_HEAD_H > listY && y < listY + listH) TabStyle.section(g, f_96547_, listX, y, listW, e.getKey(), String.valueOf(e.getValue().size()));
            y += GROUP_HEAD_H;
            for (PrisonerState.Entry p : e.getValue()) {
                if (y + ROW_H > listY && y < listY + listH) renderRow(g, p, listX, y, listW, mx, my);
                // Each row takes ROW_H plus a 2 px gap, 22 px in total.
                y += ROW_H + 2;
            }
        }
    }

    // My violations
    private record Key(String authKey, String authName, String crime) {}

    private void renderViolations(GuiGraphics g, int mx, int my, int listX, int listY, int listW, int listH) {
        List<WantedSyncPacket.Line> lines = WantedClientCache.lines();
        List<LawViolationsSyncPacket.JailedMember> jailedMembers = LawViolationsClientCache.jailed();
        int jailSec = WantedClientCache.jailRemainSec();

        if (lines.isEmpty() && jailedMembers.isEmpty() && jailSec <= 0) {
            // Clearing the list here means fine buttons from an earlier frame cannot be clicked
            // while the empty message is shown.
            fineBtns.clear();
            g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.law.clean"),
                    listX + listW / 2, listY + listH / 2, 0xFF5A5040);
            return;
        }

        int y = listY - scroll;

        if (jailSec > 0) {
            if (y + 20 > listY && y < listY + listH)
                g.m_280056_(f_96547_, "§c" + I18n.m_118938_("alvidor.hud.jail", mmss(jailSec)),
                        listX + 2, y + 6, 0xFFCC4444, false);
            // The jail timer line takes 24 px, whether or not it is visible.
            y += 24;
        }

        if (!lines.isEmpty()) {
            if (y + GROUP_HEAD_H > listY && y < listY + listH)
                TabStyle.section(g, f_96547_, listX, y, listW,
                        I18n.m_118938_("alvidor.gui.law.my_wanted"), String.valueOf(lines.size()));
            y += GROUP_HEAD_H;

            // Group by (authority + crime type): count crimes, show the latest expiry.
            LinkedHashMap<Key, int[]> counts = new LinkedHashMap<>();
            LinkedHashMap<Key, Long> latest = new LinkedHashMap<>();
            for (WantedSyncPacket.Line l : lines) {
                Key k = new Key(l.authKey(), l.authName(), l.crimeTitle());
                int[] c = counts.computeIfAbsent(k, kk -> new int[2]);
                c[0]++;
                c[1] += l.jailTicks();
                // Keeps the largest remaining expiry per key; a never-expiring (negative) entry wins.
                latest.merge(k, l.expireRemainTicks(), (a, b) -> a < 0 ? a : b < 0 ? b : Math.max(a, b));
            }
            for (Map.Entry<Key, int[]> e : counts.entrySet()) {
                if (y + 20 > listY && y < listY + listH) {
                    float hov = UiFx.hover("wanted:" + e.getKey(), UiLayout.in(mx, my, listX, y, listW, 20));
                    TabStyle.cardRow(g, listX, y, listW, 20, hov, false);
                    int n = e.getValue()[0];
                    String label = e.getKey().authName() + " — "
                            + I18n.m_118938_(e.getKey().crime()) + (n > 1 ? " §7×" + n + "§r" : "");
                    g.m_280056_(f_96547_, label, listX + 6, y + 6, 0xFFE8DFC8, false);
                    String tail = formatExpiry(latest.get(e.getKey()));
                    int tw = f_96547_.m_92895_(tail);
                    // The tail is right-aligned 10 px from the list edge, using the width of the
                    // text without its colour prefix.
                    g.m_280056_(f_96547_, "§7" + tail, listX + listW - tw - 10, y + 6, 0xFF8A7A58, false);
                }
                y += 22;
            }
        }

        // Pay-fine buttons: one per authority with the summed fine.
        fineBtns.clear();
        Map<String, Integer> fineByAuth = new LinkedHashMap<>();
        Map<String, String> authNames = new LinkedHashMap<>();
        // Only payable lines count toward a fine. Fines are summed per authority key, and the
        // first authority name seen is the one kept. For example, payable lines of 50 and 30 for
        // one authority produce a single button for 80.
        for (var l : lines) if (l.payable()) {
            fineByAuth.merge(l.authKey(), l.fineKats(), Integer::sum);
            authNames.putIfAbsent(l.authKey(), l.authName());
        }
        if (!fineByAuth.isEmpty()) {
            y += 4;
            for (var e : fineByAuth.entrySet()) {
                if (y + 20 > listY && y < listY + listH) {
                    float hov = UiFx.hover("fine:" + e.getKey(), UiLayout.in(mx, my, listX, y, listW, 20));
                    TabStyle.drawBox(g, listX, y, listW, 20, TabStyle.mixColor(0xFF140E06, 0xFF2A1C08, hov), TabStyle.mixColor(0xFF3A2A14, 0xFF3DB85A, .35f + .65f * hov));
                    String label = I18n.m_118938_("alvidor.gui.law.pay_fine", authNames.get(e.getKey()), e.getValue());
                    g.m_280137_(f_96547_, label, listX + listW / 2, y + 6, 0xFF3DB85A);
                }
                // The button is recorded even when it is not drawn, using the same y as its
                // drawing, so the click rectangles stay aligned with the scrolled layout.
                fineBtns.add(new FineBtn(e.getKey(), listX, y, listW, 20, e.getValue()));
                y += 22;
            }
        }

        if (!jailedMembers.isEmpty()) {
            y += 4;
            if (y + GROUP_HEAD_H > listY && y < listY + listH)
                TabStyle.section(g, f_96547_, listX, y, listW,
                        I18n.m_118938_("alvidor.gui.law.faction_jailed"), String.valueOf(jailedMembers.size()));
            y += GROUP_HEAD_H;

            for (LawViolationsSyncPacket.JailedMember m : jailedMembers) {
                if (y + 20 > listY && y < listY + listH) {
                    TabStyle.drawBox(g, listX, y, listW, 20, 0xFF140E06, 0xFF3A2A14);
                    g.m_280056_(f_96547_, m.playerName(), listX + 6, y + 6, 0xFFE8DFC8, false);
                    // Remaining ticks are divided by 20 to get seconds before being formatted as
                    // minutes and seconds.
                    String tail = I18n.m_118938_(m.cityName()) + "  " + mmss(m.jailRemainTicks() / 20L);
                    int tw = f_96547_.m_92895_(tail);
                    g.m_280056_(f_96547_, "§7" + tail, listX + listW - tw - 10, y + 6, 0xFF8A7A58, false);
                }
                y += 22;
            }
        }
    }

    private static String mmss(long sec) {
        // For example, 125 seconds gives "2:05". Seconds are zero-padded, minutes are not.
        return (sec / 60) + ":" + String.format("%02d", sec % 60);
    }

    private static String formatExpiry(long ticks) {
        if (ticks < 0) return I18n.m_118938_("alvidor.gui.law.never_expires");
        // A day is taken as 24000 ticks and an hour as 1000. For example, 50000 ticks gives 2 days
        // and 2 hours, and 500 ticks gives 0 hours, which is shown as 1.
        long days = ticks / 24000, hours = (ticks % 24000) / 1000;
        return days > 0 ? I18n.m_118938_("alvidor.gui.law.expires_days", days, hours)
                        : I18n.m_118938_("alvidor.gui.law.expires_hours", Math.max(1L, hours));
    }

    private void renderRow(GuiGraphics g, PrisonerState.Entry p, int x, int y, int w, int mx, int my) {
        float hov = UiFx.hover("prisoner:" + p.mobId, UiLayout.in(mx, my, x, y, w, ROW_H));
        TabStyle.cardRow(g, x, y, w, ROW_H, hov, false);
        g.m_280056_(f_96547_, p.mobName, x + 6, y + 6, 0xFFE8DFC8, false);
        String tail = formatRemaining(p.releaseAt) + "  " + I18n.m_118938_("alvidor.gui.law.kats_short", p.ransomKats);
        g.m_280056_(f_96547_, tail, x + w - 6 - f_96547_.m_92895_(tail), y + 6, 0xFFFFD070, false);
    }

    /** Remaining sentence from the absolute server tick; elapsed = "release soon". */
    private String formatRemaining(long releaseAt) {
        // serverGameTime changes only when a sync packet arrives, so this value stays the same
        // between syncs. For example, 90000 ticks left is 4500 seconds, which shows as 1 h 15 m.
        long left = releaseAt - PrisonerState.serverGameTime;
        if (left <= 0) return I18n.m_118938_("alvidor.gui.law.release_soon");
        long sec = left / 20, h = sec / 3600, m = (sec % 3600) / 60;
        return h > 0 ? I18n.m_118938_("alvidor.gui.law.term_hm", h, m) : I18n.m_118938_("alvidor.gui.law.term_m", m);
    }

    // Ransom dialog
    private void renderModal(GuiGraphics g, int mx, int my) {
        PrisonerState.Entry p = find(openModal);
        // Closes the dialog if the prisoner vanished in a later sync.
        if (p == null) { openModal = null; return; }
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);                       // dim
        // Centres the dialog on the full screen, not on the panel.
        int dx = (f_96543_ - DIAL_W) / 2, dy = (f_96544_ - DIAL_H) / 2;
        TabStyle.card(g, dx, dy, DIAL_W, DIAL_H);
        g.m_280137_(f_96547_, p.mobName, dx + DIAL_W / 2, dy + 8, 0xFFFFE0A0);
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.law.charge", p.cityName), dx + DIAL_W / 2, dy + 22, 0xFF8A7A58);
        g.m_280137_(f_96547_, formatRemaining(p.releaseAt), dx + DIAL_W / 2, dy + 36, 0xFF8A7A58);
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.law.ransom", p.ransomKats), dx + DIAL_W / 2, dy + 50, 0xFFFFD070);

        int btnY = dy + DIAL_H - BTN_H - 10;
        // The pay button sits left of centre and the close button right of it, with a 12 px gap
        // between them.
        int payX = dx + DIAL_W / 2 - BTN_W - 6, closeX = dx + DIAL_W / 2 + 6;
        float payHov = UiFx.hover("ransom:pay", UiLayout.in(mx, my, payX, btnY, BTN_W, BTN_H));
        float closeHov = UiFx.hover("ransom:close", UiLayout.in(mx, my, closeX, btnY, BTN_W, BTN_H));
        TabStyle.drawBox(g, payX, btnY, BTN_W, BTN_H, TabStyle.mixColor(0xFF140E06, 0xFF2A1C08, payHov), TabStyle.mixColor(0xFF3A2A14, 0xFF3DB85A, .35f + .65f * payHov));
        TabStyle.drawBox(g, closeX, btnY, BTN_W, BTN_H, TabStyle.mixColor(0xFF140E06, 0xFF2A1C08, closeHov), TabStyle.mixColor(0xFF3A2A14, 0xFFCC4444, .35f + .65f * closeHov));
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.law.pay"), payX + BTN_W / 2, btnY + 6, 0xFF3DB85A);
        g.m_280137_(f_96547_, I18n.m_118938_("alvidor.gui.law.close"), closeX + BTN_W / 2, btnY + 6, 0xFFCC4444);
    }

    private PrisonerState.Entry find(UUID id) {
        for (PrisonerState.Entry e : PrisonerState.prisoners) if (e.mobId.equals(id)) return e;
        return null;
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        if (openModal != null) {
            PrisonerState.Entry p = find(openModal);
            if (p != null) {
                // Repeats the geometry from renderModal; both must stay identical or clicks will
                // miss the drawn buttons.
                int dx = (f_96543_ - DIAL_W) / 2, dy = (f_96544_ - DIAL_H) / 2;
                int btnY = dy + DIAL_H - BTN_H - 10;
                int payX = dx + DIAL_W / 2 - BTN_W - 6, closeX = dx + DIAL_W / 2 + 6;
                if (UiLayout.in((int) mx, (int) my, payX, btnY, BTN_W, BTN_H)) {
                    // The dialog closes as soon as the packet is sent, without waiting for a
                    // reply. The prisoner list changes only through a later sync.
                    KenshiPackets.CHANNEL.sendToServer(new PrisonerRansomPacket(openModal));
                    openModal = null;
                    UiFx.click();
                    return true;
                }
                if (UiLayout.in((int) mx, (int) my, closeX, btnY, BTN_W, BTN_H)) {
                    openModal = null;
                    UiFx.click();
                    return true;
                }
            } else openModal = null;
            // Clicks outside the two buttons, or with a stale prisoner id, are still consumed so
            // they never reach the list or the tabs underneath.
            return true;                                       // modal swallows clicks
        }
        // Sub-tab switching (before list clicks).
        int strip = panelW - TAB_SIDE * 2, tabW = UiLayout.tabWidth(strip, 2, TAB_GAP);
        int tabX0 = panelX + TAB_SIDE;
        if (UiLayout.in((int) mx, (int) my, tabX0, subTabY(), tabW, TAB_H)) {
            if (subTab != SubTab.PRISONERS) UiFx.tab();
            // The tab sound plays only on an actual change, but scroll resets on any click of a
            // tab.
            subTab = SubTab.PRISONERS; scroll = 0; return true;
        }
        if (UiLayout.in((int) mx, (int) my, UiLayout.tabX(tabX0, 1, tabW, TAB_GAP), subTabY(),
                UiLayout.tabWidthLast(strip, 2, TAB_GAP), TAB_H)) {
            if (subTab != SubTab.VIOLATIONS) UiFx.tab();
            subTab = SubTab.VIOLATIONS; scroll = 0; return true;
        }
        if (subTab == SubTab.PRISONERS) {
            // Open the ransom dialog for the clicked prisoner.
            int listX = panelX + 8, listY = contentY(), listW = panelW - 16;
            // This walks the same layout as renderPrisoners but tests every row without a
            // visibility check. Clicks on city headers match no row and fall through.
            int y = listY - scroll;
            for (var e : grouped().entrySet()) {
                y += GROUP_HEAD_H;
                for (PrisonerState.Entry p : e.getValue()) {
                    if (UiLayout.in((int) mx, (int) my, listX, y, listW, ROW_H)) {
                        openModal = p.mobId;
                        UiFx.click();
                        return true;
                    }
                    y += ROW_H + 2;
                }
            }
        } else {
            // Pay fine per authority.
            for (FineBtn b : fineBtns) {
                if (UiLayout.in((int) mx, (int) my, b.x(), b.y(), b.w(), b.h())) {
                    KenshiPackets.CHANNEL.sendToServer(new PayFinePacket(b.authKey()));
                    UiFx.click();
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each unit of wheel delta moves the list by 20 px. A positive delta reduces scroll, and
        // scroll is clamped so it never goes below zero.
        scroll = Math.max(0, scroll - (int) (delta * 20));
        return true;
    }

    @Override public boolean m_7043_() { return false; }
}
