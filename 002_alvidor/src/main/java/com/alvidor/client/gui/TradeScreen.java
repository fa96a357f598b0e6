/*
 * Runs a two-column trading window, either with a trader entity or as a city house trade, picked
 * by the constructor. Every frame the left column is rebuilt from the offered slots and the right
 * column from the player's inventory, or from the city's cells. Stacks are merged by stack key
 * through TradeStock, then filtered by the search text and sorted. Clicks change per-key
 * quantities in two insertion-ordered selection maps, and TradeDeal turns the totals into cost,
 * earnings and a blocker. Confirm splits the quantities back into slots and sends them to the
 * server. layout must run before rendering or clicks, because both read the cached geometry it
 * sets.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.crime.StolenGoods;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeConfirmPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.trade.TradePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Trading UI
 */
public class TradeScreen extends ScaledScreen {

    // ---- layout --------------------------------------------------------------
    private static final int PAD = 8;
    /**
     * Header band height; gridY stacks this header, the search row, a 13-pixel section line and
     * three PAD gaps.
     */
    private static final int HDR_H = 22;
    private static final int SEARCH_H = 14;
    private static final int SORT_W = 42;
    private static final int CELL_W = 34;
    private static final int CELL_H = 32; // square-ish; item at 1.35 fills it
    private static final int CELL_GAP = 2;
    private static final int CELL_PAD = 3;
    private static final int PRICE_H = 10;
    private static final float ICON_SCALE = 1.35f;
    private static final int INFO_H = 22;
    private static final int ICON = 16;
    /**
     * Basket strip height; each basket slot is STRIP_SLOT square and slots advance by STRIP_SLOT +
     * 3 in drawing, clicking, clamping and the glide target alike.
     */
    private static final int STRIP_H = 26;
    private static final int STRIP_SLOT = 20;
    /**
     * Bottom band height; dealY is measured up from the panel's bottom edge by this amount, and
     * the info strip sits above it.
     */
    private static final int DEAL_H = 60;

    /**
     * Is -1 on the house path; otherwise the trader entity's id, sent with the confirm packet and
     * used to look up the trader's faction for fencing risk.
     */
    private final int entityId;
    private final String traderName;
    /**
     * Fixed by the constructor; it switches labels, where sellable goods come from, trend badges,
     * what Confirm sends and whether closing cancels a convoy.
     */
    private final boolean house;
    /**
     * Set only by the house constructor; the trader path reads the player's 36 inventory slots
     * instead and never touches this array.
     */
    private ItemStack[] sellStacks;

    /**
     * Right column heading on house trades; null on the trader path, where a translated label is
     * used instead.
     */
    private final String rightLabel;
    /**
     * Set once a house selection has been sent on, so closing afterwards does not also send a
     * convoy cancel.
     */
    private boolean proceeding;
    /**
     * Parallel arrays indexed by slot: a slot with no price entry, or a price of zero or less, is
     * left out of the buy grid.
     */
    private ItemStack[] tSlots;
    private int[] prices;

    /** City-fed trend %: +rising (bad to buy) / -falling (good buy), per catalogue slot (house trades). */
    private int[] trendBuy = new int[0];

    /**
     * Sell-column counterpart of trendBuy; empty arrays, the default, mean no badges are drawn.
     */
    private int[] trendSell = new int[0];

    /** Attaches per-slot price trends for both columns. */
    public TradeScreen trends(int[] buy, int[] sell) {
        // Both arrays are indexed by a cell's firstSlot and only read on house trades; returning
        // this lets the call chain onto construction.
        this.trendBuy = buy;
        this.trendSell = sell;
        return this;
    }

    /**
     * Indexed like the sell source: player inventory index 0..35, or the house cell index.
     */
    private int[] sellPrices = new int[0];
    /**
     * On house trades the treasury is stored here and the till in traderKats, so the header and
     * TradeDeal treat them like the two purses.
     */
    private long playerKats;
    private long traderKats;

    // selection: key -> quantity being traded, insertion-ordered (selection strip order)
    private final LinkedHashMap<String, Integer> selBuy = new LinkedHashMap<>();
    /**
     * Keys are stackKey strings; a present value always lies between 1 and the cell's total,
     * because changeQty removes the key at zero and clamps at the total.
     */
    private final LinkedHashMap<String, Integer> selSell = new LinkedHashMap<>();

    /** One tradeable entry: the merged stock it stands for, and its displayed stack. */
    private record Cell(TradeStock.Entry entry, ItemStack display, int total) {}

    /**
     * Toggled by each column's sort button; PRICE orders highest price first.
     */
    private enum Sort { NAME, PRICE }

    private Sort sortBuy = Sort.NAME;
    private Sort sortSell = Sort.NAME;
    /**
     * Kept outside the boxes so a new layout pass can reseed the recreated search fields with the
     * typed text.
     */
    private String searchBuy = "", searchSell = "";
    private EditBox buyBox;
    private EditBox sellBox;
    /**
     * Pixel offsets into each grid; a search change resets them to 0 so the filtered list starts
     * at the top.
     */
    private int scrollBuy = 0;
    private int scrollSell = 0;

    // ---- cached geometry (set in layout) --------------------------------------
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int colW;
    private int leftX;
    private int rightX;
    private int gridY;
    private int gridH;
    private int infoY;
    private int dealY;
    private int confirmX;
    private int confirmY;
    private int confirmW;
    /**
     * 16 pixels with INFO_H at 22; Confirm and Cancel share this height.
     */
    private int confirmH = INFO_H - 6;
    private int cancelX;
    private int cancelW = 66;

    // per-frame, for the click pass
    private final List<Cell> buyCells = new ArrayList<>();
    private final List<Cell> sellCells = new ArrayList<>();
    /**
     * Count of non-Kat stacks with no positive sell price, reset by each collectSell and shown in
     * the right section header.
     */
    private int unsellable = 0;
    private Cell hovered = null; // hovered grid cell, for the info strip
    /**
     * Fencing risk is only computed when the hovered cell is in the sell column.
     */
    private boolean hoveredIsBuy = false;

    /**
     * A copy of a newly picked stack flying from its grid cell to the basket strip; t runs from 0
     * to 1 over 240 ms, so after 120 ms it is 0.5, and the position eases between the two points.
     */
    private record Glide(ItemStack stack, float x0, float y0, float x1, float y1, long startMs) {
        float t() {
            return Math.min(1f, (System.currentTimeMillis() - startMs) / 240f);
        }

        float ease() {
            return UiAnim.ease(t());
        }

        float x() {
            return x0 + (x1 - x0) * ease();
        }

        float y() {
            return y0 + (y1 - y0) * ease();
        }

        boolean done() {
            return t() >= 1f;
        }
    }

    /**
     * Floating quantity number over a cell; delta and startMs are mutable so changeQty can add to
     * a running number and restart its 520 ms life.
     */
    private static final class Pop {
        int delta;
        final int x;
        final int y;
        final int color;
        long startMs;

        Pop(int delta, int x, int y, int color, long startMs) {
            this.delta = delta;
            this.x = x;
            this.y = y;
            this.color = color;
            this.startMs = startMs;
        }

        float t() {
            return Math.min(1f, (System.currentTimeMillis() - startMs) / 520f);
        }

        boolean done() {
            return t() >= 1f;
        }

        String text() {
            // Positive values get an explicit plus and negatives carry their own minus, so 3 shows
            // "+3" and -2 shows "-2".
            return (delta > 0 ? "+" : "") + delta;
        }
    }

    /**
     * Glides are drawn until done; pops are keyed by column prefix plus stack key, so each cell
     * has at most one floating number at a time.
     */
    private final List<Glide> glides = new ArrayList<>();
    private final LinkedHashMap<String, Pop> pops = new LinkedHashMap<>();

    /**
     * Horizontal pixel offsets of the two basket strips, kept in range by clampStrip.
     */
    private int stripBuyScroll = 0;
    private int stripSellScroll = 0;

    /**
     * Trader path: sellStacks stays null and trends stay empty, so no trend badges appear.
     */
    public TradeScreen(int entityId, String traderName, ItemStack[] tSlots,
            int[] prices, long playerKats, long traderKats, int[] sellPrices) {
        super(Component.m_237119_());
        this.house = false;
        this.rightLabel = null;
        this.sellPrices = sellPrices;
        this.entityId = entityId;
        this.traderName = traderName;
        this.tSlots = tSlots;
        this.prices = prices;
        this.playerKats = playerKats;
        this.traderKats = traderKats;
    }

    /**
     * City house trade: {@code catalog} is offered to the player, {@code cells} are
     * the goods the city can take — the same grid, basket and Confirm as the
     * trader path.
     */
    public TradeScreen(String city, ItemStack[] catalog, int[] prices, long treasury, long till, ItemStack[] cells,
            int[] cellPrices, String rightLabel) {
        // House path: the catalogue fills the left column and the given cells the right, with
        // entityId -1 since there is no trader entity.
        super(Component.m_237119_());
        this.house = true;
        this.entityId = -1;
        this.traderName = city;
        this.tSlots = catalog;
        this.prices = prices;
        this.playerKats = treasury;
        this.traderKats = till;
        this.sellStacks = cells;
        this.sellPrices = cellPrices;
        this.rightLabel = rightLabel;
    }

    @Override
    public void m_7861_() {
        // Closing without proceeding cancels the pending convoy on the server.
        if (house && !proceeding)
            KenshiPackets.CHANNEL.sendToServer(new TradePacket.Request(TradePacket.Action.CONVOY_CANCEL));
        super.m_7861_();
    }

    /** Repaint after a server-confirmed trade — fresh stock/wallets, selections reset. */
    public void refresh(ItemStack[] slots, int[] newPrices, long kats, long trKats, int[] newSell) {
        // New stock and prices replace the old ones, and the selection is dropped because its
        // quantities referred to the previous stock.
        this.sellPrices = newSell;
        this.tSlots = slots;
        this.prices = newPrices;
        this.playerKats = kats;
        this.traderKats = trKats;
        clearSelection();
    }

    /**
     * Also discards running animations and resets both strip scrolls; grid scrolls and search text
     * are kept.
     */
    private void clearSelection() {
        selBuy.clear();
        selSell.clear();
        glides.clear();
        pops.clear();
        stripSellScroll = 0;
        stripBuyScroll = 0;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // No default background; renderContent draws its own dim wash.
    @Override
    public void m_280273_(GuiGraphics g) {
    }

    /**
     * Derives all cached geometry from the screen size. For a 600 by 326 panel: colW = (600 - 24)
     * / 2 = 288, rightX = panelX + 304, gridY = panelY + 73, dealY = panelY + 266, infoY = panelY
     * + 236, gridH = 155, Confirm starts at panelX + 472 and Cancel 71 pixels left of it.
     */
    @Override
    protected void layout() {
        panelW = UiLayout.panelW(f_96543_, 600);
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

        // The search box leaves room for the sort button: 288 - 42 - 8 = 238 wide, inset 3 pixels
        // per side for the field itself.
        int searchW = colW - SORT_W - PAD;
        buyBox = searchField(leftX + 3, panelY + HDR_H + PAD + 3, searchW - 6, searchBuy, s -> {
            searchBuy = s;
            scrollBuy = 0;
        });
        sellBox = searchField(rightX + 3, panelY + HDR_H + PAD + 3, searchW - 6, searchSell, s -> {
            searchSell = s;
            scrollSell = 0;
        });
    }

    /**
     * Each call creates a fresh box seeded with the stored text, and onChange writes edits back to
     * the stored search field, so re-running layout keeps what was typed.
     */
    private EditBox searchField(int x, int y, int w, String value, Consumer<String> onChange) {
        EditBox box = new EditBox(f_96547_, x, y, w, 9,
                Component.m_237115_("alvidor.gui.trade.search_hint"));
        box.m_94182_(false);
        box.m_94199_(32);
        box.m_94202_(0xFFE6DCC3);
        // Hint text shown while the field is empty.
        box.m_257771_(Component.m_237115_("alvidor.gui.trade.search_hint").m_130940_(ChatFormatting.DARK_GRAY));
        box.m_94144_(value);
        box.m_94151_(onChange);
        m_142416_(box);
        return box;
    }

    // ---- inventory model --------------------------------------------------------
    /** Stack identity excluding count: item, tag and damage. */
    private static String stackKey(ItemStack st) {
        String id = BuiltInRegistries.f_257033_.m_7981_(st.m_41720_()).toString();
        String tag = st.m_41783_() == null ? "" : String.valueOf(st.m_41783_().hashCode());
        return id + "#" + tag + "#" + st.m_41773_();
    }

    /** Fill buyCells from a slot->price merged sellable set, filtered by search, sorted. */
    private void collectBuy() {
        buyCells.clear();
        List<TradeStock.Source> src = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<Integer> pr = new ArrayList<>();
        for (int i = 0; i < tSlots.length; i++) {
            ItemStack st = tSlots[i];
            if (st.m_41619_())
                continue;
            // A slot beyond the price array counts as price 0 and is skipped like an unpriced one.
            int price = i < prices.length ? prices[i] : 0;
            if (price <= 0)
                continue; // unpriced slots aren't for sale
            // Search matches against the stack's displayed name.
            if (!UiSearch.matches(st.m_41786_().getString(), searchBuy))
                continue;
            src.add(new TradeStock.Source(i, st.m_41613_()));
            keys.add(stackKey(st));
            pr.add(price);
        }
        for (TradeStock.Entry e : TradeStock.merge(src, keys, pr))
            buyCells.add(cellOf(e, tSlots[e.firstSlot()]));
        sortCells(buyCells, sortBuy);
    }

    /** Fill sellCells from the player's inventory (or the house cells), skipping Kats, filtered, sorted. */
    private void collectSell() {
        // Leaves the column empty when there is no local player, even on house trades.
        sellCells.clear();
        unsellable = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null)
            return;
        List<TradeStock.Source> src = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<Integer> pr = new ArrayList<>();
        List<ItemStack> stacks = new ArrayList<>();
        // Indices 0..35 of the player's inventory on the trader path, matching how sellPrices is
        // indexed.
        int count = house ? sellStacks.length : 36;
        for (int inv = 0; inv < count; inv++) {
            ItemStack st = house ? sellStacks[inv] : mc.f_91074_.m_150109_().m_8020_(inv);
            if (st.m_41619_())
                continue;
            // Money never enters a trade as goods: raw Kats and Kat pouches are skipped.
            boolean isKat = st.m_41720_() == KenshiItems.KAT.get() || st.m_41720_() instanceof KatPouchItem;
            if (isKat)
                continue;
            int price = inv < sellPrices.length ? sellPrices[inv] : 0;
            // Counted before the search filter, so the unsellable total does not change with the
            // search text.
            if (price <= 0) {
                unsellable++;
                continue;
            }
            if (!UiSearch.matches(st.m_41786_().getString(), searchSell))
                continue;
            src.add(new TradeStock.Source(inv, st.m_41613_()));
            keys.add(stackKey(st));
            pr.add(price);
            stacks.add(st);
        }
        for (TradeStock.Entry e : TradeStock.merge(src, keys, pr)) {
            // The displayed stack is read back from the same source at the entry's first slot.
            ItemStack shown = house ? sellStacks[e.firstSlot()] : mc.f_91074_.m_150109_().m_8020_(e.firstSlot());
            sellCells.add(cellOf(e, shown));
        }
        sortCells(sellCells, sortSell);
    }

    /**
     * The display copy's count is clamped to 1..99 for drawing, while total keeps the real amount
     * used for selection limits; a total of 250 shows 99 but allows 250 to be picked.
     */
    private static Cell cellOf(TradeStock.Entry e, ItemStack sample) {
        ItemStack display = sample.m_41777_();
        int total = e.total();
        display.m_41764_(Math.max(1, Math.min(99, total)));
        return new Cell(e, display, total);
    }

    /**
     * Price order negates the price so the dearest cell comes first; name order is delegated to
     * UiSearch.byName.
     */
    private static void sortCells(List<Cell> cells, Sort sort) {
        if (sort == Sort.PRICE)
            cells.sort(Comparator.comparingInt(c -> -c.entry().price()));
        else
            cells.sort(UiSearch.byName(c -> c.display().m_41786_().getString()));
    }

    // ---- render ------------------------------------------------------------------
    @Override
    protected void renderContent(GuiGraphics g, int mx, int my, float delta) {
        // Order matters: cells are rebuilt every frame so they follow live inventory and search,
        // hovered is cleared before the grids set it, and the deal is computed once and shared by
        // grids and deal panel. Pops, glides and the tooltip are drawn last so they sit on top.
        UiFx.frame();
        // World game time, or 0 with no world; it drives the pulsing border of selected cells.
        long tick = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() : 0L;
        // Dim wash behind the floating panel.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        TabStyle.card(g, panelX, panelY, panelW, panelH);

        collectBuy();
        collectSell();
        hovered = null;

        header(g);
        int searchY = panelY + HDR_H + PAD;
        searchBar(g, leftX, searchY, colW, buyBox, sortBuy, mx, my, "sortBuy");
        searchBar(g, rightX, searchY, colW, sellBox, sortSell, mx, my, "sortSell");
        int sectY = searchY + SEARCH_H + PAD;
        TabStyle.section(g, f_96547_, leftX, sectY, colW,
                I18n.m_118938_(house ? "alvidor.gui.trade.city_goods" : "alvidor.gui.trade.trader_goods"),
                String.valueOf(buyCells.size()));
        TabStyle.section(g, f_96547_, rightX, sectY, colW,
                house ? rightLabel : I18n.m_118938_("alvidor.gui.trade.your_inventory"),
                unsellable > 0
                        ? sellCells.size() + " \u00b7 "
                                + I18n.m_118938_("alvidor.gui.trade.unsellable", unsellable)
                        : String.valueOf(sellCells.size()));

        TradeDeal deal = deal();
        // Each grid is clipped to its column so scrolled cells don't spill into the header or info
        // strip.
        UiScale.scissor(g, leftX, gridY, leftX + colW, gridY + gridH);
        renderGrid(g, buyCells, leftX, scrollBuy, selBuy, true, mx, my, deal, tick);
        g.m_280618_();
        UiScale.scissor(g, rightX, gridY, rightX + colW, gridY + gridH);
        renderGrid(g, sellCells, rightX, scrollSell, selSell, false, mx, my, deal, tick);
        g.m_280618_();
        g.m_280262_();
        infoStrip(g);
        dealPanel(g, deal, mx, my);

        // Finished pops are dropped first; the rest rise 10 pixels and stay opaque for the first
        // half, then fade linearly, so at t = 0.75 alpha is 255 * 0.5, about 127.
        pops.values().removeIf(Pop::done);
        for (Pop p : pops.values()) {
            float t = p.t();
            int alpha = (int) (255 * (1 - Math.max(0, (t - 0.5f) * 2))) << 24;
            TabStyle.overText(g, f_96547_, p.text(), p.x, p.y - (int) (t * 10),
                    alpha | (p.color & 0xFFFFFF), true);
        }
        glides.removeIf(Glide::done);
        for (Glide gl : glides) {
            // Flying items grow from 0.6 to 1.0 scale as they ease in, drawn at depth 260 so they
            // pass over the panels.
            float sc = 0.6f + 0.4f * gl.ease();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(gl.x() + 8, gl.y() + 8, 260f);
            g.m_280168_().m_85841_(sc, sc, 1f);
            g.m_280480_(gl.stack(), -8, -8);
            g.m_280168_().m_85849_();
        }
        // Flush the flying items so they land above the deal panel.
        if (!glides.isEmpty())
            g.m_280262_();

        // Search boxes are drawn here, after the grids, and the hovered stack's tooltip after them
        // so it is not covered.
        if (buyBox != null)
            buyBox.m_88315_(g, mx, my, delta);
        if (sellBox != null)
            sellBox.m_88315_(g, mx, my, delta);
        if (hovered != null)
            g.m_280153_(f_96547_, hovered.display(), mx, my);
    }

    /**
     * Both purse labels are right-aligned: the player's at the edge, the other placed 10 pixels to
     * its left using both label widths.
     */
    private void header(GuiGraphics g) {
        int ty = panelY + (HDR_H - f_96547_.f_92713_) / 2;
        g.m_280056_(f_96547_, I18n.m_118938_(house ? "alvidor.gui.trade.deal_title" : "alvidor.gui.trade.title", traderName),
                panelX + PAD, ty, 0xFFF2E8CC, false);
        String pk = I18n.m_118938_(house ? "alvidor.gui.trade.deal_treasury" : "alvidor.gui.trade.your_purse", playerKats);
        String tk = I18n.m_118938_(house ? "alvidor.gui.trade.deal_till" : "alvidor.gui.trade.trader_purse", traderKats);
        g.m_280056_(f_96547_, pk, panelX + panelW - PAD - f_96547_.m_92895_(pk), ty, 0xFFF2E8CC, false);
        g.m_280056_(f_96547_, tk, panelX + panelW - PAD - f_96547_.m_92895_(pk) - 10 - f_96547_.m_92895_(tk), ty,
                0xFFC8B478, false);
        g.m_280509_(panelX + 1, panelY + HDR_H - 1, panelX + panelW - 1, panelY + HDR_H, 0xFF3D2A14);
    }

    /**
     * The key names this button's hover animation state in UiFx; the box outline brightens while
     * its search field is focused.
     */
    private void searchBar(GuiGraphics g, int x, int y, int w, EditBox box, Sort sort, int mx, int my, String key) {
        boolean focused = box != null && box.m_93696_();
        TabStyle.drawBox(g, x, y, w - SORT_W - PAD, SEARCH_H, 0xFF0E0904, focused ? 0xFF7A6448 : 0xFF3A2A14);
        int sx = x + w - SORT_W;
        float hov = UiFx.hover(key, UiLayout.in(mx, my, sx, y, SORT_W, SEARCH_H));
        TabStyle.button(g, f_96547_, sx, y, SORT_W, SEARCH_H,
                I18n.m_118938_(sort == Sort.NAME ? "alvidor.gui.trade.sort_name" : "alvidor.gui.trade.sort_price"), hov, true);
    }

    /**
     * Lays cells on a grid, offsets rows by scroll and skips rows wholly outside the view. Each
     * cell shows its stack, price bar, selected-quantity chip and, on house trades, a trend badge.
     */
    private void renderGrid(GuiGraphics g, List<Cell> cells, int x, int scroll,
            LinkedHashMap<String, Integer> sel, boolean buying, int mx, int my, TradeDeal deal, long tick) {
        if (cells.isEmpty()) {
            g.m_280137_(f_96547_, I18n.m_118938_(buying
                    ? "alvidor.gui.trade.nothing_for_sale" : "alvidor.gui.trade.nothing_to_sell"),
                    x + colW / 2, gridY + 14, 0xFF8A7A62);
            return;
        }
        int cols = UiLayout.gridCols(colW, CELL_W, CELL_GAP, 12);
        int cw = UiLayout.gridCardW(colW, cols, CELL_GAP);
        for (int i = 0; i < cells.size(); i++) {
            int cx = UiLayout.gridX(x, i % cols, cw, CELL_GAP);
            int cy = UiLayout.gridY(gridY, i / cols, CELL_H, CELL_GAP) - scroll;
            // Culls cells that lie entirely above or below the visible grid area.
            if (cy + CELL_H < gridY || cy > gridY + gridH)
                continue;
            Cell c = cells.get(i);
            int qty = sel.getOrDefault(c.entry().key(), 0);
            boolean hov = UiLayout.in(mx, my, cx, cy, cw, CELL_H);
            if (hov) {
                hovered = c;
                hoveredIsBuy = buying;
            }

            // Graying here only for what the marginal card can't pay; deal-level
            // shortfalls surface in the readout beside Confirm.
            boolean affordable = !buying || playerKats + deal.sellVal() >= deal.cost() + c.entry().price();
            float hv = UiFx.hover((buying ? "b:" : "s:") + c.entry().key(), hov);
            // Selected cells get a pulsing border in the column colour; others blend toward a
            // highlight by hover amount.
            int border = qty > 0 ? TabStyle.pulse(tick, buying ? 0xFF4A90C8 : 0xFFA8B774)
                    : TabStyle.mixColor(0xFF3A2A14, 0xFF8A6030, hv);
            TabStyle.drawBox(g, cx, cy, cw, CELL_H,
                    TabStyle.mixColor(qty > 0 ? 0xFF2A1C08 : 0xFF140E06, 0xFF2A1C08, hv), border);

            // Item scaled to 1.35 and centred in the area above the price bar.
            int slotH = CELL_H - PRICE_H;
            // 16 * 1.35 = 21.6 pixels, centred in the 22-pixel area above the price bar, so iy
            // rounds to cy.
            float scaled = ICON * ICON_SCALE;
            int ix = Math.round(cx + (cw - scaled) / 2f);
            int iy = Math.round(cy + (slotH - scaled) / 2f);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(ix, iy, 0f);
            g.m_280168_().m_85841_(ICON_SCALE, ICON_SCALE, 1f);
            g.m_280480_(c.display(), 0, 0);
            g.m_280370_(f_96547_, c.display(), 0, 0);
            g.m_280168_().m_85849_();

            String price = String.valueOf(c.entry().price());
            int priceCol = affordable ? 0xFFF2E8CC : 0xFFE06A52;
            int py = cy + CELL_H - PRICE_H;
            g.m_280509_(cx + 1, py, cx + cw - 1, cy + CELL_H - 1, 0xFF0E0904);
            // Coin icon plus text width, centred in the cell; the text starts 9 pixels after the
            // icon's x.
            int pw = 9 + f_96547_.m_92895_(price);
            int px = cx + (cw - pw) / 2;
            TabStyle.coinIcon(g, px, py + 2, priceCol);
            g.m_280056_(f_96547_, price, px + 9, py + 1, priceCol, false);

            // Selected-quantity chip in the top-left corner, drawn on the overlay layer.
            if (qty > 0) {
                String q = "\u00D7" + qty;
                int bw = f_96547_.m_92895_(q) + 4;
                int bx = cx + 1, by = cy + 1;
                TabStyle.overFill(g, bx, by, bx + bw, by + 9, buying ? 0x66204060 : 0x66204020);
                TabStyle.overText(g, f_96547_, q, bx + 2, by + 1,
                        buying ? 0xFF4A90C8 : 0xFFA8B774, false);
            }
            // Trend badge for moves of 5% or more: favourable to the player in the
            // column's accent, unfavourable in red.
            int[] tr = buying ? trendBuy : trendSell;
            int slot = c.entry().firstSlot();
            // Trends only apply to house trades, and a firstSlot outside the trend array reads as
            // no change.
            int pct = house && slot >= 0 && slot < tr.length ? tr[slot] : 0;
            if (Math.abs(pct) >= 5) {
                String s = (pct > 0 ? "\u25B2" : "\u25BC") + Math.abs(pct) + "%";
                // A falling price is good when buying and a rising one is good when selling.
                boolean good = buying ? pct < 0 : pct > 0;
                int tw = f_96547_.m_92895_(s) + 4;
                int bx = cx + cw - tw - 1, by = cy + 1;
                TabStyle.overFill(g, bx, by, bx + tw, by + 9, 0xFF0E0904);
                TabStyle.overText(g, f_96547_, s, bx + 2, by + 1, good ? 0xFFA8B774 : 0xFFE06A52, false);
            }
        }
        // Drawn at the right edge of the column, inside the clip region.
        scrollbar(g, x + colW - 2, scroll, cells.size(), cols);
    }

    /**
     * Shows a hint when nothing is hovered; otherwise the item label on the left and either the
     * fencing risk or a click hint on the right.
     */
    private void infoStrip(GuiGraphics g) {
        TabStyle.drawBox(g, panelX + PAD, infoY, panelW - 2 * PAD, INFO_H, 0xFF0E0904, 0xFF3A2A14);
        int ty = infoY + (INFO_H - f_96547_.f_92713_) / 2;
        if (hovered == null) {
            g.m_280056_(f_96547_, I18n.m_118938_("alvidor.gui.trade.hover_hint"),
                    panelX + PAD + 3, ty, 0xFF8A7A62, false);
            return;
        }
        ItemStack st = hovered.display();
        int risk = hoveredIsBuy ? 0 : fenceRisk(st);
        String right = risk > 0
                ? I18n.m_118938_("alvidor.gui.trade.fencing_risk", risk)
                : I18n.m_118938_("alvidor.gui.trade.click_hint");
        g.m_280056_(f_96547_, right, panelX + panelW - PAD - 3 - f_96547_.m_92895_(right), ty,
                risk > 0 ? 0xFFE06A52 : 0xFFB0A088, false);
        // Name room is the strip width minus padding, the right text and an 8-pixel gap, and the
        // name is truncated to fit.
        int nameRoom = panelW - 2 * PAD - 6 - f_96547_.m_92895_(right) - 8;
        g.m_280056_(f_96547_, UiLayout.truncate(label(st), nameRoom, f_96547_::m_92895_),
                panelX + PAD + 3, ty, 0xFFE6DCC3, false);
    }

    /**
     * Hidden when the content fits. The thumb is proportional with a 10-pixel minimum: gridH 155
     * and content 340 give 155 * 155 / 340 = 70, and its top moves in proportion to scroll over
     * the maximum scroll.
     */
    private void scrollbar(GuiGraphics g, int x, int scroll, int count, int cols) {
        int contentH = UiLayout.gridH(count, cols, CELL_H, CELL_GAP);
        if (contentH <= gridH)
            return;
        TabStyle.overFill(g, x, gridY, x + 2, gridY + gridH, 0xFF0E0904);
        int thumb = Math.max(10, gridH * gridH / contentH);
        int maxScroll = UiLayout.maxScroll(contentH, gridH);
        int ty = gridY + (maxScroll == 0 ? 0 : (gridH - thumb) * scroll / maxScroll);
        TabStyle.overFill(g, x, ty, x + 2, ty + thumb, 0xFF8A6030);
    }

    /**
     * Draws both basket strips and three readouts across the bottom, then a blocker message and
     * the Confirm and Cancel buttons. Each readout takes a third of one column's width.
     */
    private void dealPanel(GuiGraphics g, TradeDeal deal, int mx, int my) {
        g.m_280509_(panelX + 1, dealY, panelX + panelW - 1, dealY + 1, 0xFF3D2A14);

        int stripY = dealY + 2;
        basketStrip(g, leftX, stripY, colW, buyCells, selBuy, true, mx, my);
        basketStrip(g, rightX, stripY, colW, sellCells, selSell, false, mx, my);

        int y = stripY + STRIP_H + 4;
        int w = colW;
        String kat = I18n.m_118938_("alvidor.gui.trade.kat_short");
        int third = w / 3;
        TabStyle.row(g, f_96547_, panelX + PAD, y, third - PAD,
                I18n.m_118938_("alvidor.gui.trade.you_pay"),
                deal.cost() + " " + kat, deal.cost() > 0 ? 0xFF4A90C8 : 0xFF8A7A62);
        TabStyle.row(g, f_96547_, panelX + PAD + third, y, third - PAD,
                I18n.m_118938_("alvidor.gui.trade.you_earn"),
                deal.sellVal() + " " + kat, deal.sellVal() > 0 ? 0xFFA8B774 : 0xFF8A7A62);
        TabStyle.row(g, f_96547_, panelX + PAD + third * 2, y, third - PAD,
                I18n.m_118938_("alvidor.gui.trade.left_after"),
                deal.remaining() + " " + kat, deal.net() >= 0 ? 0xFFF2E8CC : 0xFFE06A52);

        // Blocker selects the message; NONE means nothing is shown, and the switch covers every
        // value so a new blocker must be added here.
        String why = switch (deal.blocker()) {
            case PLAYER_SHORT -> I18n.m_118938_("alvidor.gui.trade.short_kats", deal.playerShortfall());
            case TRADER_SHORT -> I18n.m_118938_("alvidor.gui.trade.trader_cant_pay", deal.traderPurse());
            case NONE_SELECTED -> I18n.m_118938_("alvidor.gui.trade.pick_goods");
            case NONE -> null;
        };
        if (why != null) {
            // The message is truncated to end one PAD before the Cancel button.
            int room = cancelX - (panelX + PAD) - PAD;
            g.m_280056_(f_96547_, UiLayout.truncate(why, room, f_96547_::m_92895_),
                    panelX + PAD, y + 12,
                    deal.blocker() == TradeDeal.Blocker.NONE_SELECTED ? 0xFFB0A088 : 0xFFE06A52, false);
        }
        float cHov = UiFx.hover("confirm", UiLayout.in(mx, my, confirmX, confirmY, confirmW, confirmH));
        // Confirm is drawn enabled only when the deal is confirmable; on house trades it reads as
        // a next step.
        TabStyle.button(g, f_96547_, confirmX, confirmY, confirmW, confirmH,
                I18n.m_118938_(house ? "alvidor.gui.trade.next" : "alvidor.gui.confirm"), cHov,
                deal.confirmable());
        float xHov = UiFx.hover("cancel", UiLayout.in(mx, my, cancelX, confirmY, cancelW, confirmH));
        TabStyle.button(g, f_96547_, cancelX, confirmY, cancelW, confirmH,
                I18n.m_118938_("alvidor.gui.cancel"), xHov, true);
    }

    /**
     * Basket items appear in selection order, shifted left by this strip's scroll and clipped to
     * the inner area. Hover needs both the slot and the visible inner area, so half-scrolled slots
     * past the edge don't react.
     */
    private void basketStrip(GuiGraphics g, int x, int y, int w, List<Cell> cells,
            LinkedHashMap<String, Integer> sel, boolean buying, int mx, int my) {
        TabStyle.drawBox(g, x, y, w, STRIP_H, 0xFF0E0904, 0xFF3A2A14);
        String title = I18n.m_118938_(
                buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
        // Inner start is x + title width + 9; clampStrip, clickStrip and changeQty repeat this
        // formula and must stay in step with it.
        int titleW = f_96547_.m_92895_(title) + 6;
        g.m_280056_(f_96547_, title, x + 3, y + (STRIP_H - f_96547_.f_92713_) / 2,
                buying ? 0xFF4A90C8 : 0xFFA8B774, false);

        int inX = x + titleW + 3;
        int inW = w - (inX - x) - 3;
        int scroll = buying ? stripBuyScroll : stripSellScroll;
        List<Cell> picked = pickedCells(cells, sel);
        if (picked.isEmpty()) {
            g.m_280056_(f_96547_, I18n.m_118938_("alvidor.gui.trade.basket_empty"),
                    inX, y + (STRIP_H - f_96547_.f_92713_) / 2, 0xFF8A7A62, false);
            return;
        }
        UiScale.scissor(g, inX, y + 1, inX + inW, y + STRIP_H - 1);
        int sx = inX - scroll;
        for (Cell c : picked) {
            int qty = sel.getOrDefault(c.entry().key(), 0);
            boolean hov = UiLayout.in(mx, my, sx, y + 3, STRIP_SLOT, STRIP_SLOT)
                    && UiLayout.in(mx, my, inX, y, inW, STRIP_H);
            float hv = UiFx.hover("basket:" + c.entry().key(), hov);
            TabStyle.drawBox(g, sx, y + 3, STRIP_SLOT, STRIP_SLOT, 0xFF140E06,
                    TabStyle.mixColor(buying ? 0xFF4A90C8 : 0xFFA8B774, 0xFFE06A52, hv));
            g.m_280480_(c.display(), sx + 2, y + 5);
            String q = "\u00D7" + qty;
            TabStyle.overText(g, f_96547_, q, sx + STRIP_SLOT - f_96547_.m_92895_(q),
                    y + STRIP_SLOT - 4, 0xFFF2E8CC, true);
            sx += STRIP_SLOT + 3;
        }
        g.m_280618_();
        // Flush the batched items before drawing the scroll arrows.
        g.m_280262_();
        // Scroll arrows appear only when the slots overflow: the left one once scrolled, the right
        // one until the end is reached.
        int contentW = picked.size() * (STRIP_SLOT + 3);
        if (contentW > inW) {
            int ay = y + (STRIP_H - f_96547_.f_92713_) / 2;
            if (scroll > 0)
                TabStyle.overText(g, f_96547_, "\u2039", inX - 4, ay, 0xFFF2E8CC, true);
            if (scroll < contentW - inW)
                TabStyle.overText(g, f_96547_, "\u203A", x + w - 3 - 3, ay, 0xFFF2E8CC, true);
        }
    }

    /**
     * Recomputes the strip's inner width the same way basketStrip does, without drawing, to bound
     * a new scroll value.
     */
    private int clampStrip(int scroll, int x, List<Cell> cells, LinkedHashMap<String, Integer> sel, boolean buying) {
        String title = I18n.m_118938_(
                buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
        int inW = colW - (f_96547_.m_92895_(title) + 6 + 3) - 3;
        int contentW = pickedCells(cells, sel).size() * (STRIP_SLOT + 3);
        return UiLayout.clampScroll(scroll, contentW, inW);
    }

    /**
     * Keeps selection order; a selected key with no cell in the current filtered list is left out,
     * so a stack hidden by the search also disappears from the strip.
     */
    private static List<Cell> pickedCells(List<Cell> cells, LinkedHashMap<String, Integer> sel) {
        List<Cell> out = new ArrayList<>();
        for (String key : sel.keySet())
            for (Cell c : cells)
                if (c.entry().key().equals(key)) {
                    out.add(c);
                    break;
                }
        return out;
    }

    // ---- input -------------------------------------------------------------------
    @Override
    protected boolean onClick(double mxd, double myd, int btn) {
        // Hit tests run in a fixed order: sort buttons, Confirm, Cancel, strips, grids, then
        // default handling. A strip click consumes anything inside the strip area.
        int mx = (int) mxd, my = (int) myd;

        int sy = panelY + HDR_H + PAD;
        if (UiLayout.in(mx, my, leftX + colW - SORT_W, sy, SORT_W, SEARCH_H)) {
            sortBuy = sortBuy == Sort.NAME ? Sort.PRICE : Sort.NAME;
            UiFx.tab();
            return true;
        }
        if (UiLayout.in(mx, my, rightX + colW - SORT_W, sy, SORT_W, SEARCH_H)) {
            sortSell = sortSell == Sort.NAME ? Sort.PRICE : Sort.NAME;
            UiFx.tab();
            return true;
        }
        if (UiLayout.in(mx, my, confirmX, confirmY, confirmW, confirmH)) {
            confirm();
            return true;
        }
        if (UiLayout.in(mx, my, cancelX, confirmY, cancelW, confirmH)) {
            clearSelection();
            UiFx.click();
            return true;
        }
        if (clickStrip(mx, my, leftX, buyCells, selBuy, true))
            return true;
        if (clickStrip(mx, my, rightX, sellCells, selSell, false))
            return true;

        if (clickGrid(mx, my, buyCells, leftX, scrollBuy, selBuy, true, btn))
            return true;
        if (clickGrid(mx, my, sellCells, rightX, scrollSell, selSell, false, btn))
            return true;
        return clickVanilla(mxd, myd, btn);
    }

    private boolean clickGrid(int mx, int my, List<Cell> cells, int x, int scroll,
            LinkedHashMap<String, Integer> sel, boolean buying, int btn) {
        if (!UiLayout.in(mx, my, x, gridY, colW, gridH))
            return false;
        int cols = UiLayout.gridCols(colW, CELL_W, CELL_GAP, 12);
        int cw = UiLayout.gridCardW(colW, cols, CELL_GAP);
        int idx = UiLayout.gridIndexAt(mx, my, x, gridY, cols, cw, CELL_H, CELL_GAP,
                cells.size(), scroll);
        if (idx < 0)
            return true; // inside the column, dead space
        Cell c = cells.get(idx);
        int cur = sel.getOrDefault(c.entry().key(), 0);
        // Shift with left button selects the rest and with right button clears; otherwise left
        // adds one and right removes one. With total 10 and 3 picked, shift-left gives delta 7.
        int delta = Screen.m_96638_()
                ? (btn == 0 ? c.total() - cur : -cur) // shift: all / clear
                : (btn == 0 ? 1 : -1);
        // The cell's on-screen position is rebuilt so the pop and glide start over the clicked
        // cell.
        int cx = UiLayout.gridX(x, idx % cols, cw, CELL_GAP);
        int cy = UiLayout.gridY(gridY, idx / cols, CELL_H, CELL_GAP) - scroll;
        changeQty(sel, c, delta, buying, cx, cy, cw);
        return true;
    }

    /** Change selection by {@code delta}; a newly picked stack flies to the selection strip. */
    private void changeQty(LinkedHashMap<String, Integer> sel, Cell c, int delta, boolean buying,
            int cx, int cy, int cw) {
        // The new quantity is clamped to 0..total; a click that changes nothing, such as adding at
        // the total, only plays the deny sound.
        int cur = sel.getOrDefault(c.entry().key(), 0);
        int next = Math.max(0, Math.min(c.total(), cur + delta));
        if (next == cur) {
            UiFx.deny();
            return;
        }
        if (next == 0)
            sel.remove(c.entry().key());
        else
            sel.put(c.entry().key(), next);
        // Consecutive changes coalesce into one floating number.
        int diff = next - cur;
        String key = (buying ? "b:" : "s:") + c.entry().key();
        Pop pop = pops.get(key);
        long now = System.currentTimeMillis();
        // A change in the same direction adds to the existing number and restarts its timer; a
        // change of direction replaces it with a new pop.
        if (pop != null && Integer.signum(pop.delta) == Integer.signum(diff)) {
            pop.delta += diff;
            pop.startMs = now;
        } else
            pops.put(key, new Pop(diff, cx + cw / 2 - 4, cy - 2,
                    diff > 0 ? (buying ? 0xFF4A90C8 : 0xFFA8B774) : 0xFFE06A52, now));
        // New stack joins the strip — send a copy of it flying there.
        if (cur == 0 && next > 0) {
            int lane = buying ? leftX : rightX;
            String title = I18n.m_118938_(
                    buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
            // The new key is already in the map, so size - 1 is its strip index; the target x is
            // clamped to stay inside the column and ignores the strip's scroll.
            int slots = (buying ? selBuy : selSell).size() - 1; // this one, already counted
            float dstX = lane + f_96547_.m_92895_(title) + 6 + 3 + slots * (STRIP_SLOT + 3f);
            glides.add(new Glide(c.display().m_41777_(), cx + (cw - ICON) / 2f, cy + 2f,
                    Math.min(dstX, lane + colW - STRIP_SLOT), dealY + 5f, System.currentTimeMillis()));
        }
        UiFx.click();
    }

    /**
     * Removes a whole stack when its basket slot is clicked. It returns true for any click in the
     * strip area, so the grids and default handling never see it.
     */
    private boolean clickStrip(int mx, int my, int x, List<Cell> cells,
            LinkedHashMap<String, Integer> sel, boolean buying) {
        int y = dealY + 2;
        if (!UiLayout.in(mx, my, x, y, colW, STRIP_H))
            return false;
        String title = I18n.m_118938_(
                buying ? "alvidor.gui.trade.you_get" : "alvidor.gui.trade.you_give");
        int inX = x + f_96547_.m_92895_(title) + 6 + 3;
        int scroll = buying ? stripBuyScroll : stripSellScroll;
        int sx = inX - scroll;
        for (Cell c : pickedCells(cells, sel)) {
            if (UiLayout.in(mx, my, sx, y + 3, STRIP_SLOT, STRIP_SLOT)
                    && UiLayout.in(mx, my, inX, y, colW - (inX - x) - 3, STRIP_H)) {
                // Click a basket item: drop the stack from the selection.
                sel.remove(c.entry().key());
                UiFx.click();
                return true;
            }
            sx += STRIP_SLOT + 3;
        }
        return true;
    }

    @Override
    protected boolean onScroll(double mxd, double myd, double delta) {
        // Only the sign of the wheel is used: strips move one slot (23 pixels) and grids one row
        // (34 pixels) per notch, a positive delta scrolling back toward the start.
        int mx = (int) mxd, my = (int) myd;
        int step = (int) Math.signum(delta);
        int stripY = dealY + 2;
        if (UiLayout.in(mx, my, leftX, stripY, colW, STRIP_H)) {
            stripBuyScroll = clampStrip(stripBuyScroll - step * (STRIP_SLOT + 3), leftX, buyCells, selBuy, true);
            return true;
        }
        if (UiLayout.in(mx, my, rightX, stripY, colW, STRIP_H)) {
            stripSellScroll = clampStrip(stripSellScroll - step * (STRIP_SLOT + 3), rightX, sellCells, selSell, false);
            return true;
        }
        int cols = UiLayout.gridCols(colW, CELL_W, CELL_GAP, 12);
        if (UiLayout.in(mx, my, leftX, gridY, colW, gridH)) {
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

    // ---- confirm / send ------------------------------------------------------------
    private void confirm() {
        // Re-checks the deal so a disabled Confirm click only denies.
        TradeDeal deal = deal();
        if (!deal.confirmable()) {
            UiFx.deny();
            return;
        }
        List<Integer> bSlots = new ArrayList<>(), bQtys = new ArrayList<>();
        List<Integer> sSlots = new ArrayList<>(), sQtys = new ArrayList<>();
        fill(buyCells, selBuy, bSlots, bQtys);
        fill(sellCells, selSell, sSlots, sQtys);
        // Both paths send slot and quantity lists built by fill; only the destination differs.
        if (house) {
            // House trades hand the selection to the server as the next step
            // instead of settling it here.
            proceeding = true;
            // proceeding is set before sending so closing the screen afterwards doesn't also
            // cancel the convoy.
            KenshiPackets.CHANNEL.sendToServer(TradePacket.Request.next(bSlots, bQtys, sSlots, sQtys));
            UiFx.click();
            return;
        }
        KenshiPackets.CHANNEL.sendToServer(new TradeConfirmPacket(entityId, bSlots, bQtys, sSlots, sQtys));
        // The trader path clears the selection at once; fresh stock arrives later through refresh.
        clearSelection();
        UiFx.click();
    }

    /**
     * TradeStock.distribute splits a merged quantity into [slot, qty] pairs across the entry's
     * source slots; only cells in the current filtered list contribute.
     */
    private static void fill(List<Cell> cells, LinkedHashMap<String, Integer> sel, List<Integer> slots,
            List<Integer> qtys) {
        for (Cell c : cells) {
            int qty = sel.getOrDefault(c.entry().key(), 0);
            if (qty <= 0)
                continue;
            for (int[] part : TradeStock.distribute(c.entry(), qty)) {
                slots.add(part[0]);
                qtys.add(part[1]);
            }
        }
    }

    /**
     * Built fresh from the current selection and both purses each time it is asked for.
     */
    private TradeDeal deal() {
        return new TradeDeal(cost(), sellValue(), playerKats, traderKats);
    }

    /**
     * Uses long arithmetic so price times quantity summed over many cells does not overflow int.
     */
    private long cost() {
        long total = 0;
        for (Cell c : buyCells)
            total += (long) c.entry().price() * selBuy.getOrDefault(c.entry().key(), 0);
        return total;
    }

    private long sellValue() {
        long total = 0;
        for (Cell c : sellCells)
            total += (long) c.entry().price() * selSell.getOrDefault(c.entry().key(), 0);
        return total;
    }

    /** 0 unless the goods were stolen from the trader's own faction. */
    private int fenceRisk(ItemStack st) {
        FactionId stolenFrom = StolenGoods.stolenFrom(st);
        if (stolenFrom == null || stolenFrom != traderFaction())
            return 0;
        int lvl = 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null)
            lvl = Skills.get(mc.f_91074_, KenshiSkill.THIEVERY);
        return Math.round((1f - StolenGoods.safeSellChance(lvl)) * 100);
    }

    /**
     * Looks up the entity by entityId and falls back to FactionId.NONE if it is missing or not a
     * KenshiMobBase.
     */
    private FactionId traderFaction() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null && mc.f_91073_.m_6815_(entityId) instanceof KenshiMobBase kmb)
            return kmb.getFactionId();
        return FactionId.NONE;
    }

    /**
     * Appends enchantments in brackets after the name, with a level numeral only above level 1,
     * such as a level-3 enchantment shown with "III".
     */
    private static String label(ItemStack st) {
        String name = st.m_41786_().getString();
        Map<Enchantment, Integer> ench = EnchantmentHelper.m_44831_(st);
        if (ench.isEmpty())
            return name;
        StringBuilder sb = new StringBuilder(name).append(" (");
        boolean first = true;
        for (var e : ench.entrySet()) {
            if (!first)
                sb.append(", ");
            first = false;
            sb.append(I18n.m_118938_(e.getKey().m_44704_()));
            if (e.getValue() > 1)
                sb.append(' ').append(roman(e.getValue()));
        }
        return sb.append(')').toString();
    }

    /**
     * Levels 1 to 5 become numerals; anything else is printed as digits, so 7 gives "7".
     */
    private static String roman(int lvl) {
        return switch (lvl) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(lvl);
        };
    }
}
