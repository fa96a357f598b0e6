/*
 * Builds a trading screen where the player picks goods from a trader's slot stock and from their
 * own inventory, then sends one combined buy/sell request to the server. Each frame, collectBuy
 * and collectSell rebuild merged, filtered and sorted cell lists from the current slots. The
 * grids, baskets, totals panel and the click handlers all read those lists. Selections live in two
 * key-to-quantity maps that survive the rebuilds. TradeDeal turns the selected totals and both
 * purses into the figures shown and the confirm decision. confirm splits each selected quantity
 * back into per-slot amounts for the packet.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Trade screen.
 *
 * Layout:
 *
 *   * Two column grids - trader's stock (buyable) and your own
 *     inventory (sellable) - each with its own search box and
 *     name/price sort, always visible together.
 *   * Identical items are merged into one cell per distinct identity
 *     with the total available quantity. Left click adds one, any other
 *     button removes one; with shift, left click selects all of that
 *     item and any other button clears it.
 *   * Anything selected appears in a "you get / you give" basket strip
 *     under its grid; clicking a basket entry removes it.
 *   * A bottom panel shows the deal totals, the remaining kats, and
 *     what blocks the trade, with Confirm/Cancel.
 */
public class TradeScreen extends ScaledScreen {

    /**
     * One grid cell: the merged stock entry, a copied stack whose count is capped for display, and
     * the real merged quantity used for limits and select-all.
     */
    private record Cell(TradeStock.Entry entry, ItemStack display, int total) {}

    /**
     * Grid ordering per side; NAME uses UiSearch.byName, PRICE sorts highest price first.
     */
    private enum Sort { NAME, PRICE }

    // --- Data ---
    private final int entityId;
    /**
     * Shown in the title line.
     */
    private final String traderName;
    /**
     * Trader stock, read by index together with prices; both arrays are replaced wholesale by
     * refresh.
     */
    private ItemStack[] tSlots;
    /**
     * Unit price per trader slot index; a missing or non-positive price keeps that slot out of the
     * buy grid.
     */
    private int[] prices;
    /**
     * Player purse, used for the header, the affordability colouring and the deal totals.
     */
    private long playerKats;
    private long traderKats;

    // Selected quantity per stack key, each on its own side so buying and
    // selling don't clobber each other.
    private final java.util.LinkedHashMap<String, Integer> selBuy = new java.util.LinkedHashMap<>();
    /**
     * Insertion order is kept on purpose: pickedCells walks these keys, so a basket lists stacks
     * in the order they were first picked. A key is removed rather than stored with 0, so map size
     * equals the number of distinct picks.
     */
    private final java.util.LinkedHashMap<String, Integer> selSell = new java.util.LinkedHashMap<>();

    // --- Per-side view state ---
    private Sort sortBuy = Sort.NAME, sortSell = Sort.NAME;
    /**
     * Filter text per side; each search box's change callback writes here and resets that grid's
     * scroll to the top.
     */
    private String searchBuy = "", searchSell = "";
    /**
     * Recreated on every layout pass, seeded from searchBuy/searchSell so typed text survives a
     * resize.
     */
    private net.minecraft.client.gui.components.EditBox buyBox, sellBox;
    /**
     * Pixel offset into each grid, kept within range by UiLayout.clampScroll in onScroll.
     */
    private int scrollBuy = 0, scrollSell = 0;

    // --- Layout (all furniture fixed, math in UiLayout) ---
    private int panelX, panelY, panelW, panelH;
    /**
     * Column width and x of the two halves, and the vertical band the grids may draw in; all set
     * in layout.
     */
    private int colW, leftX, rightX, gridY, gridH;
    /**
     * The name/enchantment line between the grids and the deal panel.
     */
    private int infoY;                  // hovered-item info strip
    /**
     * Top of the bottom panel that holds both baskets, the totals and the buttons.
     */
    private int dealY;                  // bottom panel top
    /**
     * Confirm button box; the height is fixed here and shared by the cancel button.
     */
    private int confirmX, confirmY, confirmW, confirmH = 16;
    /**
     * Cancel sits just left of Confirm on the same row.
     */
    private int cancelX, cancelW = 66;

    // --- Frame state ---
    private final List<Cell> buyCells = new ArrayList<>();
    /**
     * Rebuilt every frame; clicks, scrolls and confirm use the lists from the last rendered frame.
     */
    private final List<Cell> sellCells = new ArrayList<>();
    /**
     * Inventory stacks with no sell price, shown as a count in the section header instead of as
     * cells.
     */
    private int unsellable;
    /**
     * Set while the grid draws under the mouse, then read by infoStrip later in the same frame.
     */
    private Cell hovered;
    /**
     * True when the hovered cell is on the trader side, which turns off the fencing-risk lookup.
     */
    private boolean hoveredIsBuy;

    // Stack flying from grid cell to basket on first selection.
    private record Glide(ItemStack stack, float x0, float y0, float x1, float y1, long startMs) {
        /**
         * Progress from 0 to 1 over 240 ms from startMs, then held at 1 so the position stops at
         * the basket.
         */
        float t() { return Math.min(1f, (System.currentTimeMillis() - startMs) / 240f); }
        /**
         * Eased progress from UiAnim, used both for the position and for the growing scale while
         * drawn.
         */
        float ease() { return UiAnim.ease(t()); }
        float x() { return x0 + (x1 - x0) * ease(); }
        float y() { return y0 + (y1 - y0) * ease(); }
        /**
         * Lets renderContent drop finished glides before drawing.
         */
        boolean done() { return t() >= 1f; }
    }
    // Floating +/- quantity change at the cell, rising while it fades.
    private static final class Pop {
        /**
         * delta and startMs are mutable so repeated clicks on one cell grow a single counter and
         * restart its fade instead of stacking new ones.
         */
        int delta; final int x, y, color; long startMs;
        Pop(int delta, int x, int y, int color, long startMs) {
            this.delta = delta; this.x = x; this.y = y; this.color = color; this.startMs = startMs;
        }
        /**
         * Lifetime is 520 ms; renderContent holds full opacity for the first half and fades over
         * the second.
         */
        float t() { return Math.min(1f, (System.currentTimeMillis() - startMs) / 520f); }
        boolean done() { return t() >= 1f; }
        /**
         * Positive values get an explicit plus, e.g. 3 gives "+3"; negatives already carry their
         * minus.
         */
        String text() { return (delta > 0 ? "+" : "") + delta; }
    }
    /**
     * Active flying stacks, appended by changeQty and pruned each frame once done.
     */
    private final List<Glide> glides = new ArrayList<>();
    /**
     * Keyed by side prefix plus stack key, so one item has at most one counter per side.
     */
    private final java.util.LinkedHashMap<String, Pop> pops = new java.util.LinkedHashMap<>();
    /**
     * Horizontal pixel offsets into the two basket strips, stepped one slot (23 px) per wheel
     * notch.
     */
    private int stripBuyScroll = 0, stripSellScroll = 0;  // you get / you give baskets
    /**
     * Fixed furniture sizes in pixels; layout, the click tests and the strip math all share them,
     * so changing one moves every dependent box together.
     */
    private static final int PAD = 8, HDR_H = 22, SEARCH_H = 14, SORT_W = 42;
    /**
     * A cell is CELL_W wide at minimum (the real width comes from UiLayout.gridCardW), CELL_H
     * tall, with a PRICE_H bar at the bottom.
     */
    private static final int CELL_W = 34, CELL_H = 32, CELL_GAP = 2, CELL_PAD = 3, PRICE_H = 10;
    /**
     * 16 × 1.35 gives a 21.6 px icon, centred inside the 22 px area above the price bar.
     */
    private static final float ICON_SCALE = 1.35f; // bigger display, 22 px cell area
    private static final int INFO_H = 22;
    /**
     * STRIP_SLOT plus a 3 px gap, so 23 px, is the basket pitch used when drawing, hit-testing,
     * clamping and aiming glides.
     */
    private static final int ICON = 16, STRIP_H = 26, STRIP_SLOT = 20;
    private static final int DEAL_H = 60;

    /**
     * Keeps the arrays as given; tSlots and prices are expected to line up by index.
     */
    public TradeScreen(int entityId, String traderName, ItemStack[] tSlots,
                       int[] prices, long playerKats, long traderKats) {
        super(Component.m_237119_());
        this.entityId = entityId;
        this.traderName = traderName;
        this.tSlots = tSlots;
        this.prices = prices;
        this.playerKats = playerKats;
        this.traderKats = traderKats;
    }

    /**
     * Replaces stock, prices and both purses, then drops every selection, counter and glide, so no
     * quantity picked against the old stock carries over.
     */
    public void refresh(ItemStack[] slots, int[] newPrices, long kats, long trKats) {
        this.tSlots = slots; this.prices = newPrices;
        this.playerKats = kats; this.traderKats = trKats;
        clearSelection();
    }

    /**
     * Used by cancel, refresh and after sending a confirm; the baskets scroll back to the start
     * because they are now empty.
     */
    private void clearSelection() {
        selBuy.clear();
        selSell.clear();
        glides.clear();
        pops.clear();
        stripSellScroll = 0;
        stripBuyScroll = 0;
    }

    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics g) { } // background drawn in renderContent

    /**
     * Worked example with panelW 600 and panelH 326: colW is (600 - 24) / 2 = 288 and rightX is
     * panelX + 304. gridY sits 73 px below the panel top. dealY is panelY + 266, infoY is panelY +
     * 236 and gridH is 236 - 73 - 8 = 155. Confirm ends 6 px above the panel bottom, and Cancel
     * starts 71 px left of it.
     */
    @Override
    protected void layout() {
        panelW = UiLayout.panelW(f_96543_, 600);
        // Leaves at least 10 px above and below on short windows.
        panelH = Math.min(f_96544_ - 20, 326);
        panelX = UiLayout.panelX(f_96543_, panelW);
        panelY = (f_96544_ - panelH) / 2;
        colW = (panelW - PAD * 3) / 2;
        leftX = panelX + PAD;
        rightX = panelX + PAD + colW + PAD;
        gridY = panelY + HDR_H + PAD + SEARCH_H + PAD + 13 + PAD;
        dealY = panelY + panelH - DEAL_H;
        infoY = dealY - INFO_H - PAD;
        gridH = infoY - gridY - PAD;
        confirmW = 120;
        confirmX = panelX + panelW - PAD - confirmW;
        confirmY = dealY + DEAL_H - confirmH - 6;
        cancelX = confirmX - cancelW - 5;

        // Each search box gets what remains of the column after the sort button and a gap; 288 -
        // 42 - 8 = 238, minus 6 for the inset.
        int searchW = colW - SORT_W - PAD;
        // The callbacks write back into the view state, so typing refilters the next frame without
        // any other hook.
        buyBox = searchField(leftX + 3, panelY + HDR_H + PAD + 3, searchW - 6, searchBuy,
                s -> { searchBuy = s; scrollBuy = 0; });
        sellBox = searchField(rightX + 3, panelY + HDR_H + PAD + 3, searchW - 6, searchSell,
                s -> { searchSell = s; scrollSell = 0; });
    }

    /**
     * Creates a search box with the given starting text and change callback and registers it as a
     * child widget; layout calls it once per side on every pass.
     */
    private net.minecraft.client.gui.components.EditBox searchField(
            int x, int y, int w, String value, java.util.function.Consumer<String> onChange) {
        var box = new net.minecraft.client.gui.components.EditBox(
                f_96547_, x, y, w, 9, Component.m_237115_("alvidor.gui.trade.search_hint"));
        box.m_94182_(false);
        // Limits the filter text to 32 characters.
        box.m_94199_(32);
        box.m_94202_(0xFFE8DFC8);
        box.m_257771_(Component.m_237115_("alvidor.gui.trade.search_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        box.m_94144_(value);
        box.m_94151_(onChange);
        m_142416_(box);
        return box;
    }

    /**
     * Two stacks that differ only in count give the same key, which is what lets TradeStock.merge
     * fold them into one cell. A stack without a tag leaves the middle part empty.
     */
    private static String stackKey(ItemStack st) {
        String id = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString();
        String tag = st.m_41783_() == null ? "" : String.valueOf(st.m_41783_().hashCode());
        return id + "#" + tag + "#" + st.m_41773_(); // identity: item, tag, damage
    }

    /**
     * Gathers three parallel lists (slot and count, key, price) for every priced slot matching the
     * filter, and lets TradeStock.merge combine equal keys. Each cell's display stack comes from
     * the entry's first slot.
     */
    private void collectBuy() {
        buyCells.clear();
        List<TradeStock.Source> src = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<Integer> pr = new ArrayList<>();
        for (int i = 0; i < tSlots.length; i++) {
            ItemStack st = tSlots[i];
            if (st.m_41619_()) continue;
            // If prices is shorter than tSlots, the extra slots get 0 and are skipped like
            // unpriced ones.
            int price = i < prices.length ? prices[i] : 0;
            if (price <= 0) continue;
            if (!UiSearch.matches(st.m_41786_().getString(), searchBuy)) continue;
            src.add(new TradeStock.Source(i, st.m_41613_()));
            keys.add(stackKey(st));
            pr.add(price);
        }
        for (var e : TradeStock.merge(src, keys, pr))
            buyCells.add(cellOf(e, tSlots[e.firstSlot()]));
        sortCells(buyCells, sortBuy);
    }

    /**
     * Scans slots 0 to 35 of the player inventory the same way collectBuy scans the trader. It
     * skips the currency item and pouches. Stacks without a price are counted in unsellable before
     * the search filter is applied, so that count does not change with the filter.
     */
    private void collectSell() {
        sellCells.clear();
        unsellable = 0;
        var mc = net.minecraft.client.Minecraft.m_91087_();
        // With no value in this field, the sell grid stays empty and unsellable stays 0.
        if (mc.f_91074_ == null) return;
        List<TradeStock.Source> src = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<Integer> pr = new ArrayList<>();
        List<ItemStack> stacks = new ArrayList<>();
        for (int inv = 0; inv < 36; inv++) { // hotbar + main, not armor
            ItemStack st = mc.f_91074_.m_150109_().m_8020_(inv);
            if (st.m_41619_()) continue;
            if (st.m_41720_() == com.alvidor.item.KenshiItems.KAT.get()
                    || st.m_41720_() instanceof com.alvidor.item.KatPouchItem) continue;
            int price = com.alvidor.city.TradePricing.sellPriceOf(st);
            if (price <= 0) { unsellable++; continue; }   // counted, not listed
            if (!UiSearch.matches(st.m_41786_().getString(), searchSell)) continue;
            src.add(new TradeStock.Source(inv, st.m_41613_()));
            keys.add(stackKey(st));
            pr.add(price);
            stacks.add(st);
        }
        for (var e : TradeStock.merge(src, keys, pr)) {
            // Merged entries keep the inventory slot index, so the display stack is read back from
            // the inventory at the first source slot.
            ItemStack shown = mc.f_91074_.m_150109_().m_8020_(e.firstSlot());
            sellCells.add(cellOf(e, shown));
        }
        sortCells(sellCells, sortSell);
    }

    /**
     * The display copy's count is clamped to 1–99 while the true total stays in the record; e.g.
     * 250 merged units shows 99 but still allows selecting 250.
     */
    private static Cell cellOf(TradeStock.Entry e, ItemStack sample) {
        ItemStack display = sample.m_41777_();
        int total = e.total();
        display.m_41764_(Math.max(1, Math.min(99, total)));
        return new Cell(e, display, total);
    }

    private static void sortCells(List<Cell> cells, Sort sort) {
        // Negating the price sorts descending: prices 5, 40, 12 come out as 40, 12, 5.
        if (sort == Sort.PRICE) cells.sort(Comparator.<Cell>comparingInt(c -> -c.entry().price()));
        else cells.sort(UiSearch.byName(c -> c.display().m_41786_().getString()));
    }

    // --- Rendering ---

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float delta) {
        // The order below matters. The cells are rebuilt before the deal so the totals match what
        // is drawn. hovered is cleared before the grids set it, the info strip runs after the
        // grids, and the pops, glides and search boxes are drawn last so they sit on top.
        com.alvidor.client.gui.UiFx.frame();
        // World time drives the pulsing border of selected cells; it stays 0 when that field is
        // null.
        long tick = net.minecraft.client.Minecraft.m_91087_().f_91073_ != null
                ? net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46467_() : 0L;
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        TabStyle.card(g, panelX, panelY, panelW, panelH);

        collectBuy();   // rebuilt each frame from the current slots and filters
        collectSell();
        hovered = null;

        header(g);
        int searchY = panelY + HDR_H + PAD;
        searchBar(g, leftX, searchY, colW, buyBox, sortBuy, mx, my, "sortBuy");
        searchBar(g, rightX, searchY, colW, sellBox, sortSell, mx, my, "sortSell");
        int sectY = searchY + SEARCH_H + PAD;
        TabStyle.section(g, f_96547_, leftX, sectY, colW,
                I18n.m_118938_("alvidor.gui.trade.trader_goods"), String.valueOf(buyCells.size()));
        TabStyle.section(g, f_96547_, rightX, sectY, colW,
                I18n.m_118938_("alvidor.gui.trade.your_inventory"),
                unsellable > 0
                    ? sellCells.size() + " · " + I18n.m_118938_("alvidor.gui.trade.unsellable", unsellable)
                    : String.valueOf(sellCells.size()));

        // Computed after both collect calls so cost and sell value reflect this frame's cells.
        TradeDeal deal = deal();
        // Each grid is clipped to its own column so its items never paint
        // over the other panel.
        com.alvidor.client.gui.UiScale.scissor(g, leftX, gridY, leftX + colW, gridY + gridH);
        renderGrid(g, buyCells, leftX, scrollBuy, selBuy, true, mx, my, deal, tick);
        g.m_280618_();
        com.alvidor.client.gui.UiScale.scissor(g, rightX, gridY, rightX + colW, gridY + gridH);
        renderGrid(g, sellCells, rightX, scrollSell, selSell, false, mx, my, deal, tick);
        g.m_280618_();

        g.m_280262_();                // flush the grids before the flat panels
        // basket shows quantities only, the name + enchantments live in
        // this info strip on hover
        infoStrip(g);
        dealPanel(g, deal, mx, my);

        // Floaters over everything, then the flying stacks on top of those.
        pops.values().removeIf(Pop::done);
        for (Pop p : pops.values()) {
            float t = p.t();
            int alpha = (int) (255 * (1f - Math.max(0f, (t - 0.5f) * 2f))) << 24;
            TabStyle.overText(g, f_96547_, p.text(), p.x, p.y - (int) (t * 10f),
                    alpha | (p.color & 0xFFFFFF), true);
        }
        glides.removeIf(Glide::done);
        for (Glide gl : glides) {
            float sc = 0.6f + 0.4f * gl.ease();   // grows while it flies
            g.m_280168_().m_85836_();
            // Translating to the icon centre lets the scale grow the stack around its middle; the
            // z of 260 keeps it over the panels drawn earlier.
            g.m_280168_().m_252880_(gl.x() + ICON / 2f, gl.y() + ICON / 2f, 260f); // above panels
            g.m_280168_().m_85841_(sc, sc, 1f);
            g.m_280480_(gl.stack(), -ICON / 2, -ICON / 2);
            g.m_280168_().m_85849_();
        }
        if (!glides.isEmpty()) g.m_280262_();  // flush the flying stacks

        // Drawn last so their text sits above the grid backgrounds and panels.
        if (buyBox != null) buyBox.m_88315_(g, mx, my, delta);
        if (sellBox != null) sellBox.m_88315_(g, mx, my, delta);
    }

    private void header(GuiGraphics g) {
        // Vertically centres one text line in the header band.
        int ty = panelY + (HDR_H - f_96547_.f_92710_) / 2;
        g.m_280056_(f_96547_, I18n.m_118938_("alvidor.gui.trade.title", traderName),
                panelX + PAD, ty, 0xFFFFE0A0, false);
        String pk = I18n.m_118938_("alvidor.gui.trade.your_purse", playerKats);
        String tk = I18n.m_118938_("alvidor.gui.trade.trader_purse", traderKats);
        g.m_280056_(f_96547_, pk,
                panelX + panelW - PAD - f_96547_.m_92895_(pk), ty, 0xFFFFD070, false);
        g.m_280056_(f_96547_, tk,
                panelX + panelW - PAD - f_96547_.m_92895_(pk) - 10 - f_96547_.m_92895_(tk), ty,
                0xFFC8B478, false);
        g.m_280509_(panelX + 1, panelY + HDR_H - 1, panelX + panelW - 1, panelY + HDR_H, 0xFF3D2A14);
    }

    /**
     * Draws the search frame and the sort toggle for one column; the text box itself is drawn in
     * renderContent. key names the hover animation state for the sort button.
     */
    private void searchBar(GuiGraphics g, int x, int y, int w,
                           net.minecraft.client.gui.components.EditBox box, Sort sort,
                           int mx, int my, String key) {
        boolean focused = box != null && box.m_93696_();
        // The frame turns gold while the box has focus.
        TabStyle.drawBox(g, x, y, w - SORT_W - PAD, SEARCH_H, 0xFF0E0904, focused ? 0xFFD4A840 : 0xFF3A2A14);
        int sx = x + w - SORT_W;
        float hov = com.alvidor.client.gui.UiFx.hover(key, UiLayout.in(mx, my, sx, y, SORT_W, SEARCH_H));
        TabStyle.button(g, f_96547_, sx, y, SORT_W, SEARCH_H,
                I18n.m_118938_(sort == Sort.NAME ? "alvidor.gui.trade.sort_name" : "alvidor.gui.trade.sort_price"),
                hov, true);
    }

    /**
     * Lays the cells out with the shared UiLayout grid math, which clickGrid repeats so
     * hit-testing matches what is drawn. Cells fully outside the visible band are skipped. The
     * scissor set by the caller trims those that are only partly visible.
     */
    private void renderGrid(GuiGraphics g, List<Cell> cells, int x, int scroll,
                            java.util.LinkedHashMap<String, Integer> sel, boolean buying,
                            int mx, int my, TradeDeal deal, long tick) {
        // An empty list only shows a centred notice, with no scrollbar.
        if (cells.isEmpty()) {
            g.m_280137_(f_96547_,
                    I18n.m_118938_(buying ? "alvidor.gui.trade.nothing_for_sale"
                                          : "alvidor.gui.trade.nothing_to_sell"),
                    x + colW / 2, gridY + 14, 0xFF5A5040);
            return;
        }
        // The column count comes from UiLayout.gridCols, and the card width stretches to fill the
        // column; onScroll uses the same arguments.
        int cols = UiLayout.gridCols(colW, CELL_W, CELL_GAP, 12);
        int cw = UiLayout.gridCardW(colW, cols, CELL_GAP);
        for (int i = 0; i < cells.size(); i++) {
            int cx = UiLayout.gridX(x, i % cols, cw, CELL_GAP);
            int cy = UiLayout.gridY(gridY, i / cols, CELL_H, CELL_GAP) - scroll;
            // Skips rows entirely above or below the grid band, e.g. with a 34 px pitch and scroll
            // 68 the first two rows are off the top.
            if (cy + CELL_H < gridY || cy > gridY + gridH) continue;
            Cell c = cells.get(i);
            int qty = sel.getOrDefault(c.entry().key(), 0);
            boolean hov = UiLayout.in(mx, my, cx, cy, cw, CELL_H);
            if (hov) { hovered = c; hoveredIsBuy = buying; }

            // Buying: the price turns red when the player can't cover one
            // more unit on top of what's already selected.
            boolean affordable = !buying
                    || playerKats + deal.sellVal() >= deal.cost() + c.entry().price();
            float hv = com.alvidor.client.gui.UiFx.hover((buying ? "b:" : "s:") + c.entry().key(), hov);
            // Selected cells pulse in their side's colour; others blend from a dark to a warm edge
            // as the hover value rises.
            int border = qty > 0 ? TabStyle.pulse(tick, buying ? 0xFF4A90C8 : 0xFF3DB85A)
                    : TabStyle.mixColor(0xFF3A2A14, 0xFF8A6030, hv);   // warm edge on hover
            TabStyle.drawBox(g, cx, cy, cw, CELL_H,
                    TabStyle.mixColor(qty > 0 ? 0xFF2A1C08 : 0xFF140E06, 0xFF2A1C08, hv), border);
            // Item scaled up and centred above the price bar.
            int slotH = CELL_H - PRICE_H;
            float scaled = 16 * ICON_SCALE;
            int ix = Math.round(cx + (cw - scaled) / 2f);
            int iy = Math.round(cy + (slotH - scaled) / 2f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(ix, iy, 0f);
            g.m_280168_().m_85841_(ICON_SCALE, ICON_SCALE, 1f);
            g.m_280480_(c.display(), 0, 0);
            g.m_280370_(f_96547_, c.display(), 0, 0);
            g.m_280168_().m_85849_();
            String price = String.valueOf(c.entry().price());
            int priceCol = affordable ? 0xFFFFD070 : 0xFFCC4444;
            int py = cy + CELL_H - PRICE_H;
            g.m_280509_(cx + 1, py, cx + cw - 1, cy + CELL_H - 1, 0xFF0E0904);
            // The coin icon takes 9 px before the number, and the pair is centred in the cell
            // together.
            int pw = 9 + f_96547_.m_92895_(price), px = cx + (cw - pw) / 2;
            TabStyle.coinIcon(g, px, py + 2, priceCol);
            g.m_280056_(f_96547_, price, px + 9, py + 1, priceCol, false);

            // Selected quantity badge.
            if (qty > 0) {
                String q = "×" + qty;
                int bw = f_96547_.m_92895_(q) + 4, bx = cx + 1, by = cy + 1;
                TabStyle.overFill(g, bx, by, bx + bw, by + 9, buying ? 0x66204060 : 0x66204020);
                TabStyle.overText(g, f_96547_, q, bx + 2, by + 1,
                        buying ? 0xFF4A90C8 : 0xFF3DB85A, false);
            }
        }
        // Placed in the last 2 px of the column.
        scrollbar(g, x + colW - 2, scroll, cells.size(), cols);
    }

    // Info strip: hovered stack name + enchantments, with the fencing risk
    // or the click hint on the right, so each icon can stay a bare quantity box.
    private void infoStrip(GuiGraphics g) {
        TabStyle.drawBox(g, panelX + PAD, infoY, panelW - PAD * 2, INFO_H, 0xFF0E0904, 0xFF3A2A14);
        int ty = infoY + (INFO_H - f_96547_.f_92710_) / 2;
        if (hovered == null) {
            g.m_280056_(f_96547_, I18n.m_118938_("alvidor.gui.trade.hover_hint"),
                    panelX + PAD + 3, ty, 0xFF5A5040, false);
            return;
        }
        ItemStack st = hovered.display();
        int risk = hoveredIsBuy ? 0 : fenceRisk(st);
        String right = risk > 0
                ? I18n.m_118938_("alvidor.gui.trade.fencing_risk", risk)
                : I18n.m_118938_("alvidor.gui.trade.click_hint");
        g.m_280056_(f_96547_, right, panelX + panelW - PAD - 3 - f_96547_.m_92895_(right), ty,
                risk > 0 ? 0xFFCC4444 : 0xFF8A7A58, false);
        // The name is truncated to whatever width the right-hand text leaves.
        int nameRoom = panelW - PAD * 2 - 6 - f_96547_.m_92895_(right) - 8;
        g.m_280056_(f_96547_, UiLayout.truncate(label(st), nameRoom, f_96547_::m_92895_),
                panelX + PAD + 3, ty, 0xFFE8DFC8, false);
    }

    /**
     * Nothing is drawn when all rows fit. The thumb is proportional with a 10 px minimum: gridH
     * 200 over contentH 400 gives 100 px. With maxScroll 200 and scroll 100, the thumb top is
     * gridY + 100 × 100 / 200 = gridY + 50.
     */
    private void scrollbar(GuiGraphics g, int x, int scroll, int count, int cols) {
        int contentH = UiLayout.gridH(count, cols, CELL_H, CELL_GAP);
        if (contentH <= gridH) return;
        TabStyle.overFill(g, x, gridY, x + 2, gridY + gridH, 0xFF0E0904);
        int thumb = Math.max(10, gridH * gridH / contentH);
        int maxScroll = UiLayout.maxScroll(contentH, gridH);
        int ty = gridY + (maxScroll == 0 ? 0 : (gridH - thumb) * scroll / maxScroll);
        TabStyle.overFill(g, x, ty, x + 2, ty + thumb, 0xFF8A6030);
    }

    /**
     * Shows both baskets, then one row of totals, the reason confirm is blocked, and the two
     * buttons. The Confirm button is drawn active only when the deal says it can be confirmed.
     */
    private void dealPanel(GuiGraphics g, TradeDeal deal, int mx, int my) {
        g.m_280509_(panelX + 1, dealY, panelX + panelW - 1, dealY + 1, 0xFF3D2A14);
        int stripY = dealY + 2;
        basketStrip(g, leftX, stripY, colW, buyCells, selBuy, true, mx, my);
        basketStrip(g, rightX, stripY, colW, sellCells, selSell, false, mx, my);

        int y = stripY + STRIP_H + 4;
        int w = colW; // three rows side by side: you pay | you earn | left after
        String kat = I18n.m_118938_("alvidor.gui.trade.kat_short");
        // The three figures share the left column's width, one third each.
        int third = w / 3;
        TabStyle.row(g, f_96547_, panelX + PAD, y, third - PAD,
                I18n.m_118938_("alvidor.gui.trade.you_pay"), deal.cost() + " " + kat,
                deal.cost() > 0 ? 0xFF4A90C8 : 0xFF5A5040);
        TabStyle.row(g, f_96547_, panelX + PAD + third, y, third - PAD,
                I18n.m_118938_("alvidor.gui.trade.you_earn"), deal.sellVal() + " " + kat,
                deal.sellVal() > 0 ? 0xFF3DB85A : 0xFF5A5040);
        TabStyle.row(g, f_96547_, panelX + PAD + third * 2, y, third - PAD,
                I18n.m_118938_("alvidor.gui.trade.left_after"), deal.remaining() + " " + kat,
                deal.net() >= 0 ? 0xFFFFD070 : 0xFFE8DFC8);

        // What blocks confirm.
        String why = switch (deal.blocker()) {
            case NONE_SELECTED -> I18n.m_118938_("alvidor.gui.trade.pick_goods");
            case PLAYER_SHORT -> I18n.m_118938_("alvidor.gui.trade.short_kats", deal.playerShortfall());
            case TRADER_SHORT -> I18n.m_118938_("alvidor.gui.trade.trader_cant_pay", deal.traderPurse());
            case NONE -> null;
        };
        if (why != null) {
            // The blocker text may run only up to the Cancel button, minus a gap.
            int room = cancelX - (panelX + PAD) - PAD;
            g.m_280056_(f_96547_, UiLayout.truncate(why, room, f_96547_::m_92895_),
                    panelX + PAD, y + 12, deal.blocker() == TradeDeal.Blocker.NONE_SELECTED
                            ? 0xFF8A7A58 : 0xFFCC4444, false);
        }

        float cHov = com.alvidor.client.gui.UiFx.hover("confirm", UiLayout.in(mx, my, confirmX, confirmY, confirmW, confirmH));
        TabStyle.button(g, f_96547_, confirmX, confirmY, confirmW, confirmH,
                I18n.m_118938_("alvidor.gui.confirm"), cHov, deal.confirmable());
        float xHov = com.alvidor.client.gui.UiFx.hover("cancel", UiLayout.in(mx, my, cancelX, confirmY, cancelW, confirmH));
        TabStyle.button(g, f_96547_, cancelX, confirmY, cancelW, confirmH,
                I18n.m_118938_("alvidor.gui.cancel"), xHov, true);
    }

    /**
     * Lists picked cells in pick order, as icon slots with quantities, clipped to the area right
     * of the title and shifted by the strip's scroll. The title width sets inX, and clampStrip,
     * clickStrip and changeQty recompute it the same way, so the four must stay in step.
     */
    private void basketStrip(GuiGraphics g, int x, int y, int w, List<Cell> cells,
                             java.util.LinkedHashMap<String, Integer> sel, boolean buying,
                             int mx, int my) {
        TabStyle.drawBox(g, x, y, w, STRIP_H, 0xFF0E0904, 0xFF3A2A14);
        String title = I18n.m_118938_(buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
        int titleW = f_96547_.m_92895_(title) + PAD - 2;
        g.m_280056_(f_96547_, title, x + 3, y + (STRIP_H - f_96547_.f_92710_) / 2,
                buying ? 0xFF4A90C8 : 0xFF3DB85A, false);
        int inX = x + titleW + 3, inW = w - (inX - x) - 3;
        int scroll = buying ? stripBuyScroll : stripSellScroll;

        // Picks whose cell is not in the current list (filtered out by search) have no slot here.
        List<Cell> picked = pickedCells(cells, sel);
        if (picked.isEmpty()) {   // nothing picked yet
            g.m_280056_(f_96547_, I18n.m_118938_("alvidor.gui.trade.basket_empty"),
                    inX, y + (STRIP_H - f_96547_.f_92710_) / 2, 0xFF5A5040, false);
            return;
        }
        com.alvidor.client.gui.UiScale.scissor(g, inX, y + 1, inX + inW, y + STRIP_H - 1);
        int sx = inX - scroll;
        for (Cell c : picked) {
            int qty = sel.getOrDefault(c.entry().key(), 0);
            // Both tests are needed: a slot scrolled under the title or past the right edge is
            // hidden by the scissor and must not highlight.
            boolean hov = UiLayout.in(mx, my, sx, y + 3, STRIP_SLOT, STRIP_SLOT)
                    && UiLayout.in(mx, my, inX, y, inW, STRIP_H);
            float hv = com.alvidor.client.gui.UiFx.hover("basket:" + c.entry().key(), hov);
            TabStyle.drawBox(g, sx, y + 3, STRIP_SLOT, STRIP_SLOT, 0xFF140E06,
                    TabStyle.mixColor(buying ? 0xFF4A90C8 : 0xFF3DB85A, 0xFFCC4444, hv));
            g.m_280480_(c.display(), sx + 2, y + 5);
            String q = "×" + qty;
            TabStyle.overText(g, f_96547_, q, sx + STRIP_SLOT - f_96547_.m_92895_(q),
                    y + STRIP_SLOT - 4, 0xFFFFD070, true);
            sx += STRIP_SLOT + 3;
        }
        g.m_280618_();
        // Flushes after the clip is removed so the basket icons are drawn before the arrows.
        g.m_280262_();

        // arrows only when the picks overflow the strip
        int contentW = picked.size() * (STRIP_SLOT + 3);
        // Each arrow appears only when there is more in that direction. With 10 picks (230 px) in
        // a 150 px strip, the right arrow shows until scroll reaches 80.
        if (contentW > inW) {
            int ay = y + (STRIP_H - f_96547_.f_92710_) / 2;
            if (scroll > 0) TabStyle.overText(g, f_96547_, "‹", inX - 4, ay, 0xFFFFD070, true);
            if (scroll < contentW - inW)
                TabStyle.overText(g, f_96547_, "›", x + w - 3 - 3, ay, 0xFFFFD070, true);
        }
    }

    // Clamps a basket's scroll to the width of its picked stacks.
    private int clampStrip(int scroll, int x, List<Cell> cells,
                           java.util.LinkedHashMap<String, Integer> sel, boolean buying) {
        String title = I18n.m_118938_(buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
        // Same inner width as basketStrip computes, so scrolling stops exactly when the last slot
        // is fully visible.
        int inW = colW - (f_96547_.m_92895_(title) + PAD - 2 + 3) - 3;
        int contentW = pickedCells(cells, sel).size() * (STRIP_SLOT + 3);
        return UiLayout.clampScroll(scroll, contentW, inW);
    }

    /**
     * Each key is matched to its cell by a linear search, and keys with no listed cell are
     * dropped. The result follows the map's insertion order, which is the pick order.
     */
    private static List<Cell> pickedCells(List<Cell> cells, java.util.LinkedHashMap<String, Integer> sel) {
        List<Cell> out = new ArrayList<>();
        for (String key : sel.keySet())
            for (Cell c : cells)
                if (c.entry().key().equals(key)) { out.add(c); break; }
        return out;
    }

    /**
     * Removes the whole pick whose basket slot is under the mouse. It returns true for any click
     * inside the strip, even on empty space, so the grids and vanilla widgets never see those
     * clicks.
     */
    private boolean clickStrip(int mx, int my, int x, List<Cell> cells,
                               java.util.LinkedHashMap<String, Integer> sel, boolean buying) {
        int y = dealY + 2;
        if (!UiLayout.in(mx, my, x, y, colW, STRIP_H)) return false;
        String title = I18n.m_118938_(buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
        // Recomputes basketStrip's inner x so hits line up with the drawn slots.
        int inX = x + f_96547_.m_92895_(title) + PAD - 2 + 3, scroll = buying ? stripBuyScroll : stripSellScroll;
        int sx = inX - scroll;
        for (Cell c : pickedCells(cells, sel)) {
            if (UiLayout.in(mx, my, sx, y + 3, STRIP_SLOT, STRIP_SLOT)
                    && UiLayout.in(mx, my, inX, y, colW - (inX - x) - 3, STRIP_H)) {
                sel.remove(c.entry().key());
                com.alvidor.client.gui.UiFx.click();
                return true;
            }
            sx += STRIP_SLOT + 3;
        }
        return true; // in the strip, swallow
    }

    // --- Input ---

    @Override
    protected boolean onClick(double mxd, double myd, int btn) {
        // Tested in order: the sort toggles, Confirm, Cancel, both baskets, both grids, and then
        // everything else. The first handler that claims the click ends the chain.
        int mx = (int) mxd, my = (int) myd;
        int sy = panelY + HDR_H + PAD;
        if (UiLayout.in(mx, my, leftX + colW - SORT_W, sy, SORT_W, SEARCH_H)) {
            sortBuy = sortBuy == Sort.NAME ? Sort.PRICE : Sort.NAME;
            com.alvidor.client.gui.UiFx.tab();
            return true;
        }
        if (UiLayout.in(mx, my, rightX + colW - SORT_W, sy, SORT_W, SEARCH_H)) {
            sortSell = sortSell == Sort.NAME ? Sort.PRICE : Sort.NAME;
            com.alvidor.client.gui.UiFx.tab();
            return true;
        }
        // Confirm is hit-tested even when the deal is blocked; confirm() itself refuses and plays
        // the deny sound.
        if (UiLayout.in(mx, my, confirmX, confirmY, confirmW, confirmH)) { confirm(); return true; }
        if (UiLayout.in(mx, my, cancelX, confirmY, cancelW, confirmH)) {
            clearSelection(); com.alvidor.client.gui.UiFx.click(); return true;
        }
        if (clickStrip(mx, my, leftX, buyCells, selBuy, true)) return true;
        if (clickStrip(mx, my, rightX, sellCells, selSell, false)) return true;
        if (clickGrid(mx, my, buyCells, leftX, scrollBuy, selBuy, true, btn)) return true;
        if (clickGrid(mx, my, sellCells, rightX, scrollSell, selSell, false, btn)) return true;
        // Anything outside the custom panels goes to the vanilla widgets.
        return clickVanilla(mxd, myd, btn);
    }

    /**
     * Returns false only outside the grid band. A click on a gap or below the last cell is still
     * claimed, without a change.
     */
    private boolean clickGrid(int mx, int my, List<Cell> cells, int x, int scroll,
                              java.util.LinkedHashMap<String, Integer> sel, boolean buying, int btn) {
        if (!UiLayout.in(mx, my, x, gridY, colW, gridH)) return false;
        int cols = UiLayout.gridCols(colW, CELL_W, CELL_GAP, 12);
        int cw = UiLayout.gridCardW(colW, cols, CELL_GAP);
        int idx = UiLayout.gridIndexAt(mx, my, x, gridY, cols, cw, CELL_H, CELL_GAP, cells.size(), scroll);
        if (idx < 0) return true;
        Cell c = cells.get(idx);
        int cur = sel.getOrDefault(c.entry().key(), 0);
        // With shift, left click jumps straight to the full total and any other button clears it:
        // total 12, current 5 gives +7 or -5. Without shift, the step is +1 or -1.
        int delta = Screen.m_96638_() ? (btn == 0 ? c.total() - cur : -cur) : (btn == 0 ? 1 : -1);
        // The cell's screen position is recomputed so the counter and glide start from where it is
        // drawn.
        int cx = UiLayout.gridX(x, idx % cols, cw, CELL_GAP);
        int cy = UiLayout.gridY(gridY, idx / cols, CELL_H, CELL_GAP) - scroll;
        changeQty(sel, c, delta, buying, cx, cy, cw);
        return true;
    }

    /**
     * Applies a clamped change to one pick and starts its feedback: a merged floating counter, and
     * on the first pick a glide into the basket.
     */
    private void changeQty(java.util.LinkedHashMap<String, Integer> sel, Cell c, int delta,
                           boolean buying, int cx, int cy, int cw) {
        int cur = sel.getOrDefault(c.entry().key(), 0);
        // The result is kept within 0 and the merged total; at 12 of 12, another +1 gives 12
        // again.
        int next = Math.max(0, Math.min(c.total(), cur + delta));
        if (next == cur) {                       // at a limit: answer the click, don't eat it silently
            com.alvidor.client.gui.UiFx.deny();
            return;
        }
        // Dropping the key at zero keeps map size equal to the number of basket slots, which the
        // glide target below relies on.
        if (next == 0) sel.remove(c.entry().key());
        else sel.put(c.entry().key(), next);

        // Floating counter at the cell, merged while the clicks keep coming.
        int diff = next - cur;
        String key = (buying ? "b:" : "s:") + c.entry().key();
        Pop pop = pops.get(key);
        long now = System.currentTimeMillis();
        // Same-direction clicks add to the live counter and restart its timer, so three quick +1s
        // read "+3". A reversal replaces it with a fresh red or coloured one.
        if (pop != null && Integer.signum(pop.delta) == Integer.signum(diff)) {
            pop.delta += diff;
            pop.startMs = now;
        } else {
            pops.put(key, new Pop(diff, cx + cw / 2 - 4, cy - 2,
                    diff > 0 ? (buying ? 0xFF4A90C8 : 0xFF3DB85A) : 0xFFCC4444, now));
        }

        // First pick of this item slides from the cell into its basket.
        if (cur == 0 && next > 0) {
            int lane = buying ? leftX : rightX;
            String title = I18n.m_118938_(buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
            // The key was just added, so size minus one is its basket index. With three earlier
            // picks this is 3, which puts the target 69 px past the first slot.
            int slots = (buying ? selBuy : selSell).size() - 1; // this one, now in the sel map
            float dstX = lane + f_96547_.m_92895_(title) + PAD - 2 + 3 + slots * (STRIP_SLOT + 3.0f);
            glides.add(new Glide(c.display().m_41777_(),
                    cx + (cw - ICON) / 2f, cy + 2f,
                    Math.min(dstX, lane + colW - STRIP_SLOT), dealY + 5f,
                    System.currentTimeMillis()));
        }
        com.alvidor.client.gui.UiFx.click();
    }

    @Override
    protected boolean onScroll(double mxd, double myd, double delta) {
        // Only the sign of the wheel delta is used, so any notch moves one step. A positive delta
        // lowers the offset, which scrolls back toward the start.
        int mx = (int) mxd, my = (int) myd, step = (int) Math.signum(delta);
        int stripY = dealY + 2;
        if (UiLayout.in(mx, my, leftX, stripY, colW, STRIP_H)) {
            // Basket strips move one slot (23 px) per notch, clamped to their picked width.
            stripBuyScroll = clampStrip(stripBuyScroll - step * (STRIP_SLOT + 3), leftX, buyCells, selBuy, true);
            return true;
        }
        if (UiLayout.in(mx, my, rightX, stripY, colW, STRIP_H)) {
            stripSellScroll = clampStrip(stripSellScroll - step * (STRIP_SLOT + 3), rightX, sellCells, selSell, false);
            return true;
        }
        int cols = UiLayout.gridCols(colW, CELL_W, CELL_GAP, 12);
        if (UiLayout.in(mx, my, leftX, gridY, colW, gridH)) {
            // Grids move one row pitch (34 px) per notch, clamped against the content height for
            // the current cell count.
            scrollBuy = UiLayout.clampScroll(scrollBuy - step * (CELL_H + CELL_GAP),
                    UiLayout.gridH(buyCells.size(), cols, CELL_H, CELL_GAP), gridH);
            return true;
        }
        if (UiLayout.in(mx, my, rightX, gridY, colW, gridH)) {
            scrollSell = UiLayout.clampScroll(scrollSell - step * (CELL_H + CELL_GAP),
                    UiLayout.gridH(sellCells.size(), cols, CELL_H, CELL_GAP), gridH);
            return true;
        }
        return scrollVanilla(mxd, myd, delta);
    }

    /**
     * Sends the whole basket as one packet of parallel slot and quantity lists for each side, then
     * clears the local selection. Nothing is sent when the deal is blocked.
     */
    private void confirm() {
        TradeDeal deal = deal();
        if (!deal.confirmable()) {
            com.alvidor.client.gui.UiFx.deny();
            return;
        }
        List<Integer> bSlots = new ArrayList<>(), bQtys = new ArrayList<>();
        List<Integer> sSlots = new ArrayList<>(), sQtys = new ArrayList<>();
        fill(buyCells, selBuy, bSlots, bQtys);
        fill(sellCells, selSell, sSlots, sQtys);
        com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
                new com.alvidor.network.TradeConfirmPacket(entityId, bSlots, bQtys, sSlots, sQtys));
        clearSelection();
        com.alvidor.client.gui.UiFx.click();
    }

    /**
     * Each selected merged quantity is split back across its source slots by
     * TradeStock.distribute, appended as slot and amount pairs. Only cells in the current list
     * contribute.
     */
    private static void fill(List<Cell> cells, java.util.LinkedHashMap<String, Integer> sel,
                             List<Integer> slots, List<Integer> qtys) {
        for (Cell c : cells) {
            int qty = sel.getOrDefault(c.entry().key(), 0);
            if (qty <= 0) continue;
            for (int[] part : TradeStock.distribute(c.entry(), qty)) {
                slots.add(part[0]);
                qtys.add(part[1]);
            }
        }
    }

    /**
     * Built fresh on each call from the current baskets and both purses.
     */
    private TradeDeal deal() { return new TradeDeal(cost(), sellValue(), playerKats, traderKats); }

    private long cost() {
        long total = 0;
        // Widened to long before multiplying, so a price of 2,000,000 times 2,000 units (4 × 10⁹)
        // does not wrap around as an int would.
        for (Cell c : buyCells) total += (long) c.entry().price() * selBuy.getOrDefault(c.entry().key(), 0);
        return total;
    }

    private long sellValue() {
        long total = 0;
        for (Cell c : sellCells) total += (long) c.entry().price() * selSell.getOrDefault(c.entry().key(), 0);
        return total;
    }

    // Chance, in percent, of trouble when selling goods back to the faction
    // they were stolen from; a higher thievery skill lowers it.
    private int fenceRisk(ItemStack st) {
        com.alvidor.factions.FactionId stolenFrom = com.alvidor.crime.StolenGoods.stolenFrom(st);
        if (stolenFrom == null || stolenFrom != traderFaction()) return 0;
        var mc = net.minecraft.client.Minecraft.m_91087_();
        // When that field is null, the skill level is taken as 0.
        int lvl = mc.f_91074_ != null ? com.alvidor.skills.Skills.get(mc.f_91074_, com.alvidor.skills.KenshiSkill.THIEVERY) : 0;
        return Math.round((1f - com.alvidor.crime.StolenGoods.safeSellChance(lvl)) * 100f);
    }

    /**
     * Looks the trader up by entity id in the client level. NONE is returned when the level is
     * missing or the entity is not a KenshiMobBase.
     */
    private com.alvidor.factions.FactionId traderFaction() {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(entityId) instanceof com.alvidor.entity.KenshiMobBase kmb)
            return kmb.getFactionId();
        return com.alvidor.factions.FactionId.NONE;
    }

    // Display name followed by its enchantments, levels above I in roman numerals.
    private static String label(ItemStack st) {
        // Example result: "Sword (Sharpness III, Unbreaking)". Names come through I18n, and level
        // 1 adds no numeral.
        String name = st.m_41786_().getString();
        java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> ench =
                net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(st);
        if (ench.isEmpty()) return name;
        StringBuilder sb = new StringBuilder(name).append(" (");
        boolean first = true;
        for (var e : ench.entrySet()) {
            if (!first) sb.append(", ");
            first = false;
            sb.append(I18n.m_118938_(e.getKey().m_44704_()));
            if (e.getValue() > 1) sb.append(' ').append(roman(e.getValue()));
        }
        return sb.append(')').toString();
    }

    /**
     * Numerals only cover 1 to 5; any other level prints as digits, e.g. 7 stays "7".
     */
    private static String roman(int lvl) {
        return switch (lvl) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
            default -> String.valueOf(lvl);
        };
    }

}
