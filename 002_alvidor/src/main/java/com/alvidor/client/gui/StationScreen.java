package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.client.ui.Ui;
import com.alvidor.item.ProstheticItem;
import com.alvidor.item.ProstheticQuality;
import com.alvidor.production.CraftTier;
import com.alvidor.production.MineSite;
import com.alvidor.production.RecipeCategory;
import com.alvidor.production.StationMenu;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;
import com.alvidor.skills.EntitySkills;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * One screen for every workstation; its panels are what differ. Content comes from
 * each {@link StationType} (recipe list, category chips, tier + readiness). A big
 * catalogue gets search, category chips and a scrollbar; non-mine stations get a
 * Load button that fills the machine from the bag.
 */
public final class StationScreen extends AbstractContainerScreen<StationMenu> {

    private int scroll;
    private EditBox searchBox;
    private String query = "";
    private RecipeCategory cat = RecipeCategory.ALL;
    // Filtered rows are only rebuilt when the search or category actually changes;
    // rows() is asked for on every frame and every input.
    private List<Integer> rowCache;
    private String cacheQuery;
    private RecipeCategory cacheCat;
    private List<RecipeCategory> catCache;

    public StationScreen(StationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 352;
        this.f_97727_ = 278;
        this.f_97731_ = Integer.MIN_VALUE;
        this.f_97729_ = Integer.MIN_VALUE;
    }

    private StationType type() {
        return this.f_97732_.type;
    }

    private java.util.List<StationRecipe> recipes() {
        return this.type().recipes();
    }

    // ---- layout -------------------------------------------------------------

    private static final int LIST_X = 8;
    private static final int LIST_W = 152;
    private static final int FILTER_FROM = 12;     // id count where search+chips earn their place
    private static final int CHIP = 18;             // category chip cell
    private static final int CHIPS_Y = 36;
    private static final int RIGHT_X = 168;
    private static final int RIGHT_W = 176;
    private static final int CARD_Y = 80;           // recipe card, below the work bars
    private static final int ING_Y = 98;
    private static final int ING_ROW = 17;
    private static final int STATUS_Y = 150;
    private static final int BTN_Y = 161;
    private static final int BTN_H = 16;

    private boolean hasAuto() {
        return this.recipes().size() > 1 && !this.mine(); // single-product: just show the work
    }

    private boolean mine() {
        return this.type().mine();
    }

    /** Row label: a mine's mode (ore or stone), otherwise the output's name. */
    private String rowName(int ri, ItemStack out) {
        if (this.mine()) {
            // Mine rows: index 0 is the ore mode and any other index is the stone mode.
            return I18n.m_118938_(ri == 0
                    ? "alvidor.station.mine.ore"
                    : "alvidor.station.mine.stone");
        }
        return out.m_41786_().getString();
    }

    /** Past this many ids the list gets search + category chips. */
    private boolean filters() {
        // Strictly more than FILTER_FROM, so 13 or more recipes turn on search; a mine never gets
        // it.
        return !this.mine() && this.recipes().size() > FILTER_FROM;
    }

    /** Chips only pay off when there are ≥2 categories to switch between. */
    private boolean chips() {
        // categories() always holds ALL, so more than two entries means at least two real
        // categories.
        return this.filters() && this.categories().size() > 2;
    }

    private int listY() {
        // 56 = CHIPS_Y 36 + chip 18 + a 2px gap.
        return this.chips() ? 56 : 37; // card header origin + optional chip row
    }

    private int rowH() {
        return this.filters() ? 18 : 20;
    }

    /**
     * Filtered lists use 18px rows. 7 × 18 from y 37 ends at 163 and 6 × 18 from y 56 ends at 164,
     * so both forms close at about the same bottom.
     */
    private int rowsShown() {
        // The chip row takes the space of one list row.
        return this.chips() ? 6 : 7;
    }

    /** Rows the list shows: the auto row (if any) + the filter-matching recipe ids. */
    private List<Integer> rows() {
        // The cache key is the query plus the category. The query is already trimmed, so "iron "
        // after "iron" reuses the old rows.
        if (this.rowCache != null && this.query.equals(this.cacheQuery)
                && this.cat == this.cacheCat) {
            return this.rowCache;
        }
        this.cacheQuery = this.query;
        this.cacheCat = this.cat;
        return this.rowCache = this.buildRows();
    }

    private List<Integer> buildRows() {
        List<Integer> out = new ArrayList<>();
        boolean filtered = this.cat != RecipeCategory.ALL || !this.query.isEmpty();
        // The auto row (-1) appears only with no search text and the ALL category; any filter
        // narrows the list to real recipes.
        if (this.hasAuto() && !filtered) {
            out.add(-1);
        }
        for (int i = 0; i < this.recipes().size(); i++) {
            StationRecipe r = this.recipes().get(i);
            if (this.cat.accepts(r.output())
                    && (this.query.isEmpty()
                    || UiSearch.matches(new ItemStack(r.output()).m_41786_().getString(), this.query))) {
                out.add(i);
            }
        }
        return out;
    }

    private int rowCount() {
        return this.rows().size();
    }

    /** The recipe id a row points at, or -1 for the auto row. */
    private int recipeOfRow(int row) {
        return this.rows().get(row);
    }

    /**
     * Category chips actually present in this station's catalogue (skip empties).
     * Cached so the recipe scan isn't repeated on every frame and click.
     */
    private List<RecipeCategory> categories() {
        // Built once per screen and never rebuilt.
        if (this.catCache != null) {
            return this.catCache;
        }
        List<RecipeCategory> out = this.catCache = new ArrayList<>();
        out.add(RecipeCategory.ALL);
        // ALL comes first. The rest keep the enum's order and appear only if at least one recipe
        // falls in them.
        for (RecipeCategory c : RecipeCategory.values()) {
            if (c == RecipeCategory.ALL) continue;
            for (StationRecipe r : this.recipes()) {
                if (RecipeCategory.of(r.output()) == c) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!this.filters()) {
            return; // a few ids: just the list, nothing to filter
        }
        // The search box sits at the right end of the recipes header strip.
        String head = I18n.m_118938_("alvidor.station.ui.recipes");
        // This x must match the search well drawn in drawList, which repeats the same sum; the box
        // sits 3px inside that well.
        int sx = this.f_97735_ + LIST_X + this.f_96547_.m_92895_(head) + 10;
        this.searchBox = new EditBox(this.f_96547_, sx + 3, this.f_97736_ + 25,
                this.f_97735_ + LIST_X + LIST_W - sx - 6, 9,
                Component.m_237115_("alvidor.station.ui.search"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94199_(24);
        this.searchBox.m_94202_(0xFFE6DCC3);
        this.searchBox.m_257771_(Component.m_237115_("alvidor.station.ui.search")
                .m_130940_(ChatFormatting.DARK_GRAY));
        this.searchBox.m_94144_(this.query);
        this.searchBox.m_94151_(t -> {
            // Trimmed so trailing spaces don't change the filter. Scroll resets so the new matches
            // start at the top.
            this.query = t.trim();
            this.scroll = 0;
        });
        this.m_142416_(this.searchBox); // focused only while clicked in
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (this.searchBox != null && this.searchBox.m_93696_()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { // Esc still goes to the screen
                return super.m_7933_(key, scan, mods);
            }
            // While the box has focus, no key except Esc reaches the screen's own key handling, so
            // typed letters never fire screen hotkeys.
            return this.searchBox.m_7933_(key, scan, mods) || this.searchBox.m_94204_();
        }
        return super.m_7933_(key, scan, mods);
    }

    // ---- the recipe the right panel shows ------------------------------------

    /** Which recipe the card shows: the pick, the running one, or the first. */
    private int shownIndex() {
        int i = this.f_97732_.selected() >= 0 ? this.f_97732_.selected() : this.f_97732_.running();
        // Falls back to recipe 0 when neither a pick nor a running recipe is set, or when the
        // index is outside the list.
        return (i >= 0 && i < this.recipes().size()) ? i : 0;
    }

    /** Items of this ingredient sitting in the player's bag right now. */
    private int inBag(StationRecipe.In in) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return 0;
        }
        int n = 0;
        Inventory inv = this.f_96541_.f_91074_.m_150109_();
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            if (in.matches(inv.f_35974_.get(i))) {
                n += inv.f_35974_.get(i).m_41613_();
            }
        }
        return n;
    }

    /**
     * 2 = runs now (machine stocked), 1 = stocked if you Load, 0 = short of a part.
     */
    private int readiness(StationRecipe r) {
        boolean inMachine = true;
        boolean withBag = true;
        for (StationRecipe.In in : r.in()) {
            int have = this.f_97732_.have(in);
            if (have < in.count()) inMachine = false;
            if (have + this.inBag(in) < in.count()) withBag = false;
        }
        // Every part is checked, and one short part lowers the level. For example, 2 of 3 in the
        // machine plus 1 in the bag gives 1.
        return inMachine ? 2 : withBag ? 1 : 0;
    }

    // ---- render -------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        UiFx.frame();
        this.m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        this.m_280072_(g, mx, my);
        this.tooltips(g, mx, my);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        TabStyle.card(g, x, y, this.f_97726_, this.f_97727_);

        // Title strip: the station name + its skill, like a panel header.
        g.m_280056_(this.f_96547_, I18n.m_118938_("block.alvidor." + this.type().id),
                x + 8, y + 7, 0xFFF2E8CC, false);
        String skill = I18n.m_118938_("alvidor.station.ui.skill",
                I18n.m_118938_("alvidor.skill."
                        + this.type().skill.name().toLowerCase(Locale.ROOT) + ".name"));
        g.m_280056_(this.f_96547_, skill, x + this.f_97726_ - 8
                - this.f_96547_.m_92895_(skill), y + 7, 0xFFB0A088, false);

        this.drawList(g, x, y, mx, my);
        this.drawWork(g, x, y, mx, my);

        // Slot wells; the output ones among the first nine (all of them on a mine)
        // get the accent border.
        for (int i = 0; i < this.f_97732_.f_38839_.size(); i++) {
            Slot s = this.f_97732_.f_38839_.get(i);
            boolean out = i < 9 && (i >= 6 || this.mine());
            TabStyle.drawBox(g, x + s.f_40220_ - 1, y + s.f_40221_ - 1, 18, 18,
                    0xFF0E0904, out ? 0xFF7A6448 : 0xFF3A2A14);
        }

        // Player inventory: a section header, and a rule above the hotbar.
        TabStyle.section(g, this.f_96547_, x + 8, y + this.f_97727_ - 82 - 13 - 3,
                this.f_97726_ - 16, I18n.m_118938_("alvidor.gui.equip.my_inventory"), "");
        g.m_280509_(x + 96 - 1, y + this.f_97727_ - 24 - 3,
                x + 96 + 161, y + this.f_97727_ - 24 - 2, 0xFF3D2A14);
    }

    private void drawList(GuiGraphics g, int x, int y, int mx, int my) {
        List<Integer> rows = this.rows();
        int ROW = this.rowH();
        int ROWS = this.rowsShown();
        int LIST_Y = this.listY();
        // Section header: "Recipes" with the recipe count when unfiltered.
        TabStyle.section(g, this.f_96547_, x + LIST_X, y + 22, LIST_W,
                I18n.m_118938_(this.mine()
                        ? "alvidor.station.mine.modes" : "alvidor.station.ui.recipes"),
                !this.mine() && !this.filters() ? String.valueOf(this.recipes().size()) : "");
        if (this.filters()) {
            // Search box: a sunken well in the strip; focus warms its border.
            int sx = x + LIST_X + this.f_96547_.m_92895_(I18n.m_118938_("alvidor.station.ui.recipes")) + 10;
            TabStyle.drawBox(g, sx, y + 23, x + LIST_X + LIST_W - sx - 1, 11,
                    0xFF0E0904, this.searchBox != null && this.searchBox.m_93696_()
                            ? 0xFF7A6448 : 0xFF3A2A14);
            // Category chips: the active one wears the accent.
            List<RecipeCategory> cats = this.chips() ? this.categories() : List.of();
            for (int i = 0; i < cats.size(); i++) {
                int cx = x + LIST_X + i * 20, cy = y + CHIPS_Y;
                boolean on = cats.get(i) == this.cat;
                boolean hv = TabStyle.in(mx, my, cx, cy, CHIP, CHIP);
                TabStyle.drawBox(g, cx, cy, CHIP, CHIP, on ? 0xFF2A1C08 : 0xFF0E0904,
                        on ? 0xFF7A6448 : hv ? 0xFF8A6030 : 0xFF3A2A14);
                g.m_280480_(new ItemStack(cats.get(i).icon()), cx + 1, cy + 1);
            }
            g.m_280262_(); // flush the chip icons
        }
        // Clamped on every frame because a filter can shrink the list under the current scroll.
        // With fewer rows than fit, rows.size() - ROWS is negative and max pulls scroll back to 0.
        this.scroll = Math.max(0, Math.min(this.scroll, rows.size() - ROWS));
        if (rows.isEmpty()) {
            g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.station.ui.nothing_found"),
                    x + LIST_X + 4, y + LIST_Y + 5, 0xFF8A7A62, false);
        }
        for (int v = 0; v < ROWS && v + this.scroll < rows.size(); v++) {
            int row = v + this.scroll;
            int ri = rows.get(row);
            int rx = x + LIST_X, ry = y + LIST_Y + v * ROW;
            int rw = LIST_W - (rows.size() > ROWS ? 5 : 0); // leave room for the rail
            boolean sel = this.f_97732_.selected() == ri;
            // Key by the recipe id — rows repack under filters and scrolling, so a list
            // index would hand one row's hover animation to whatever slides into it.
            float hov = UiFx.hover("st.row." + ri,
                    TabStyle.in(mx, my, rx, ry, rw, ROW - 2));
            TabStyle.cardRow(g, rx, ry, rw, ROW - 2, hov, sel);
            if (ri < 0) {
                g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.station.ui.auto"),
                        rx + 6, ry + (ROW - 2 - 8) / 2, sel ? 0xFFF2E8CC : 0xFFE6DCC3, false);
            } else {
                StationRecipe r = this.recipes().get(ri);
                ItemStack out = new ItemStack(r.output(), r.count());
                int iy = ry + (ROW - 2 - 16) / 2;
                int ty = ry + (ROW - 2 - 8) / 2;
                g.m_280480_(out, rx + 2, iy);
                if (r.count() > 1) {
                    g.m_280370_(this.f_96547_, out, rx + 2, iy);
                }
                // Right edge reads inward: the tier, the status dot, then the running mark.
                int ready = this.mine() ? 2 : this.readiness(r);
                int right = rx + rw - 4;
                if (!this.mine()) {
                    int tier = CraftTier.of(r);
                    String tt = "T" + tier;
                    int tw = this.f_96547_.m_92895_(tt);
                    right -= tw;
                    g.m_280056_(this.f_96547_, tt, right, ty, TabStyle.TIER[tier], false);
                    right -= 7;
                    g.m_280509_(right, ty + 2, right + 3, ty + 5,
                            ready == 2 ? 0xFFA8B774 : ready == 1 ? 0xFFBEB840 : 0xFF8A7A62);
                    right -= 4;
                }
                // The run mark shows only while that recipe is running and fully stocked.
                if (this.f_97732_.running() == ri && ready == 2) {
                    right -= 8;
                    g.m_280056_(this.f_96547_, "\u25B6", right, ty, 0xFFA8B774, false);
                }
                // The name is truncated to end before the status cluster.
                String name = UiLayout.truncate(this.rowName(ri, out),
                        right - (rx + 21) - 2, this.f_96547_::m_92895_);
                g.m_280056_(this.f_96547_, name, rx + 21, ty,
                        sel ? 0xFFF2E8CC : ready > 0 ? 0xFFE6DCC3 : 0xFF8A7A62, false);
                g.m_280262_(); // flush the row's icon + overlays
            }
        }
        if (rows.size() > ROWS) {
            int tx = x + 8 + LIST_W - 3, ty = y + LIST_Y, th = ROWS * ROW - 2;
            g.m_280509_(tx, ty, tx + 2, ty + th, 0xFF0E0904);
            // Thumb height scales with the visible share but never drops below 8px. For example, 7
            // rows of 20 give a 138px track, and 14 rows give a 69px thumb.
            int kh = Math.max(8, th * ROWS / rows.size());
            // The thumb moves linearly from the track top at scroll 0 to the track bottom at the
            // last scroll; max(1, …) keeps the divisor positive.
            int ky = ty + (th - kh) * this.scroll / Math.max(1, rows.size() - ROWS);
            g.m_280509_(tx, ky, tx + 2, ky + kh, 0xFF8A6030);
        }
    }

    private void drawWork(GuiGraphics g, int x, int y, int mx, int my) {
        int rx = x + RIGHT_X;
        if (this.mine()) {
            // Mine: site readout in the header, then the ore composition.
            String rich = String.format(Locale.ROOT, "%.1f", this.f_97732_.richness());
            TabStyle.section(g, this.f_96547_, rx, y + 22, RIGHT_W,
                    I18n.m_118938_("alvidor.station.mine.site_head"),
                    I18n.m_118938_("alvidor.station.mine.site", rich, this.f_97732_.share()));
            this.drawSite(g, x, y);
            this.drawStatus(g, x, y, mx, my);
            return;
        }
        TabStyle.section(g, this.f_96547_, rx, y + 22, RIGHT_W,
                I18n.m_118938_("alvidor.station.ui.work"), "");
        int ax = x + 171 + 58, ay = y + 46 + 5, aw = 31; // progress arrow
        boolean working = this.f_97732_.operator() != 0
                || this.f_97732_.power() > 0 && this.f_97732_.running() >= 0;
        // The 24px arrow is centred in a 35px span: (31 + 4 - 24) / 2 = 5 with integer division.
        Ui.arrow(g, ax + (aw + 4 - 24) / 2, ay - 4,
                this.f_97732_.progress(), working ? 0xFFA8B774 : 0xFFB0A088);
        // Recipe card: chip + name + time, then a column of needs. A short line says
        // where that part is made, so the list doubles as the intermediates plan.
        this.drawRecipeCard(g, x, y);
        this.drawStatus(g, x, y, mx, my);
    }

    private void drawRecipeCard(GuiGraphics g, int x, int y) {
        int rx = x + RIGHT_X, cy = y + CARD_Y;
        StationRecipe r = this.recipes().get(this.shownIndex());
        ItemStack out = new ItemStack(r.output(), r.count());
        TabStyle.drawBox(g, rx, cy, RIGHT_W, 66, 0xFF140E06, 0xFF3A2A14);
        g.m_280480_(out, rx + 3, cy + 1);
        g.m_280370_(this.f_96547_, out, rx + 3, cy + 1);
        int tier = CraftTier.of(r);
        String meta = "T" + tier + " \u00B7 "
                + I18n.m_118938_("alvidor.station.ui.time_short", Math.round(r.ticks() / 20f));
        g.m_280056_(this.f_96547_, meta,
                rx + RIGHT_W - 4 - this.f_96547_.m_92895_(meta), cy + 5, TabStyle.TIER[tier], false);
        g.m_280056_(this.f_96547_, UiLayout.truncate(out.m_41786_().getString(),
                        RIGHT_W - 22 - this.f_96547_.m_92895_(meta) - 8, this.f_96547_::m_92895_),
                rx + 22, cy + 5, 0xFFF2E8CC, false);

        int iy = y + ING_Y;
        for (StationRecipe.In in : r.in()) {
            ItemStack icon = new ItemStack(in.first());
            g.m_280480_(icon, rx + 3, iy);
            int have = this.f_97732_.have(in);
            int bag = this.inBag(in);
            boolean ok = have >= in.count();
            boolean withBag = have + bag >= in.count();
            // Bag stock shows only when the machine alone is short. Have 1, bag 3, need 2 reads
            // "1+3/2" in yellow.
            String cnt = (bag > 0 && !ok ? have + "+" + bag : have) + "/" + in.count();
            int col = ok ? 0xFFA8B774 : withBag ? 0xFFBEB840 : 0xFFE06A52;
            g.m_280056_(this.f_96547_, cnt, rx + 22, iy + 4, col, false);
            // Name is truncated to the row's right edge.
            int nx = rx + 22 + this.f_96547_.m_92895_(cnt) + 6;
            int room = rx + RIGHT_W - 4 - nx;
            List<StationType> src = CraftTier.producers(in.first());
            String label;
            int lcol;
            // A producing station is named only when even the bag can't cover the part; otherwise
            // the part's own name shows.
            if (!withBag && !src.isEmpty()) {
                label = "\u2190 " + I18n.m_118938_("block.alvidor." + src.get(0).id);
                lcol = 0xFFB0A088;
            } else {
                label = icon.m_41786_().getString();
                lcol = 0xFFC8B478;
            }
            g.m_280056_(this.f_96547_, UiLayout.truncate(label, room, this.f_96547_::m_92895_),
                    nx, iy + 4, lcol, false);
            iy += ING_ROW;
        }
        g.m_280262_(); // flush the ingredient icons
    }

    private void drawSite(GuiGraphics g, int x, int y) {
        int gx = x + 171 - 1, gy = y + 37 + 54 + 1; // mirror the progress bar's pos
        boolean working = this.f_97732_.operator() != 0;
        TabStyle.bar(g, gx, gy, 54, 5, this.f_97732_.progress(),
                working ? 0xFFA8B774 : 0xFF8A6030);
        // Composition: ores sorted by share, richest first.
        MineSite.Ore[] ores = MineSite.ORES;
        Integer[] order = new Integer[ores.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorts indices rather than the ores, so each index still points at its entry in
        // MineSite.ORES. Comparing b before a puts the largest share first.
        Arrays.sort(order,
                (a, b) -> Float.compare(this.f_97732_.oreShare(b), this.f_97732_.oreShare(a)));
        int cx0 = x + 171 + 64, cy0 = y + 37;
        int shown = 0;
        g.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.station.mine.composition"),
                cx0, cy0 - 1, 0xFFB0A088, false);
        for (int k : order) {
            float sh = this.f_97732_.oreShare(k);
            if (sh <= 0) {
                continue;
            }
            // Ores fill top to bottom; the sixth one starts a second column 52px to the right.
            int col = shown / 5, row = shown % 5; // second column past five rows
            int ix = cx0 + col * 52, iy = cy0 + 10 + row * 16;
            g.m_280480_(new ItemStack(ores[k].item()), ix, iy - 2);
            // Nonzero shares under 1% read "<1%" instead of rounding to 0%; 0.126 reads 13%.
            String t = sh < 0.01f ? "<1%" : Math.round(sh * 100) + "%";
            g.m_280056_(this.f_96547_, t, ix + 17, iy + 2, 0xFFE6DCC3, false);
            shown++;
        }
        g.m_280262_(); // flush the ore icons
        if (shown == 0) {
            g.m_280056_(this.f_96547_, UiLayout.truncate(
                            I18n.m_118938_("alvidor.station.mine.no_ore"), 100, this.f_96547_::m_92895_),
                    cx0, cy0 + 12, 0xFFE06A52, false);
        }
    }

    /** Whether the Start/Stop button is live right now. */
    private boolean canWork() {
        boolean you = this.f_97732_.operator() == 1;
        // Live for operator 1 (the case the status line calls you_work), so that player can stop.
        // With operator 0 it also needs a running recipe and nonzero power. Operator 2 (busy) is
        // never live.
        return you || this.f_97732_.operator() == 0 && this.f_97732_.running() >= 0 && this.f_97732_.power() != 0;
    }

    /** Can Load pull anything that isn't loaded yet? (not mine, not full) */
    private boolean canLoad() {
        if (this.mine() || this.recipes().isEmpty()) {
            return false;
        }
        // Live only if the shown recipe isn't fully stocked and at least one short part has some
        // items in the bag.
        return this.readiness(this.recipes().get(this.shownIndex())) < 2
                && this.hasAnyInBag(this.recipes().get(this.shownIndex()));
    }

    private boolean hasAnyInBag(StationRecipe r) {
        for (StationRecipe.In in : r.in()) {
            // Parts already covered in the machine don't count, even if the bag holds more of
            // them.
            if (this.f_97732_.have(in) < in.count() && this.inBag(in) > 0) {
                return true;
            }
        }
        return false;
    }

    /** The machine's state line + the Load / Start / Stop buttons. */
    private void drawStatus(GuiGraphics g, int x, int y, int mx, int my) {
        int rx = x + RIGHT_X;
        int power = this.f_97732_.power();
        String status;
        int col;
        if (this.type().mode == StationType.Mode.AUTO) {
            // Auto stations check in this order: no power, nothing to run, power below 100, then
            // running.
            if (power <= 0) { status = I18n.m_118938_("alvidor.station.ui.no_power"); col = 0xFFE06A52; }
            else if (this.f_97732_.running() < 0) { status = I18n.m_118938_("alvidor.station.ui.no_input"); col = 0xFFE06A52; }
            else if (power < 100) { status = I18n.m_118938_("alvidor.station.ui.low_power", power); col = 0xFFBEB840; }
            else { status = I18n.m_118938_("alvidor.station.ui.auto_running"); col = 0xFFA8B774; }
        } else if (power == 0) {
            status = I18n.m_118938_("alvidor.station.ui.no_power"); col = 0xFFE06A52;
        } else {
            switch (this.f_97732_.operator()) {
                case 1 -> { status = I18n.m_118938_("alvidor.station.ui.you_work"); col = 0xFFA8B774; }
                case 2 -> { status = I18n.m_118938_("alvidor.station.ui.busy"); col = 0xFFBEB840; }
                default -> {
                    if (this.f_97732_.running() < 0) {
                        status = I18n.m_118938_(this.mine() ? "alvidor.station.mine.no_ore"
                                : "alvidor.station.ui.no_input"); col = 0xFFE06A52;
                    } else {
                        status = I18n.m_118938_("alvidor.station.ui.ready"); col = 0xFFE6DCC3;
                    }
                }
            }
        }
        // Clamp a long state line to the panel width.
        g.m_280056_(this.f_96547_, UiLayout.truncate(status, RIGHT_W, this.f_96547_::m_92895_),
                rx, y + STATUS_Y, col, false);

        // Buttons. Manual: Load | Start/Stop (a mine shows only Start/Stop).
        // Auto: one full-width Load.
        boolean manual = this.type().mode == StationType.Mode.MANUAL;
        // Two halves of 86 with a 4px gap fill RIGHT_W: 86 + 4 + 86 = 176. m_6375_ repeats the 86
        // for hit tests, so keep them equal.
        int half = 86;
        int loadW = this.mine() ? 0 : (manual ? half : RIGHT_W);
        if (!this.mine()) {
            boolean en = this.canLoad();
            float hov = UiFx.hover("st.load",
                    en && TabStyle.in(mx, my, rx, y + BTN_Y, loadW, BTN_H));
            TabStyle.button(g, this.f_96547_, rx, y + BTN_Y, loadW, BTN_H,
                    I18n.m_118938_("alvidor.station.ui.load"), hov, en);
        }
        if (manual) {
            int wx = this.mine() ? rx : rx + half + 4;
            int ww = this.mine() ? RIGHT_W : RIGHT_W - half - 4;
            boolean you = this.f_97732_.operator() == 1;
            float hov = UiFx.hover("st.work",
                    this.canWork() && TabStyle.in(mx, my, wx, y + BTN_Y, ww, BTN_H));
            TabStyle.button(g, this.f_96547_, wx, y + BTN_Y, ww, BTN_H,
                    I18n.m_118938_(you ? "alvidor.station.ui.stop"
                            : "alvidor.station.ui.start"), hov, this.canWork());
        }
    }

    // ---- tooltips + interaction --------------------------------------------

    private void tooltips(GuiGraphics g, int mx, int my) {
        // Only the first nine slots get this hint. Below 6 means input and 6 to 8 mean output
        // (all nine on a mine), matching the accent borders drawn in m_7286_.
        if (this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null
                && !this.f_97734_.m_6657_() && this.f_97734_.f_40219_ < 9) {
            // An empty machine slot says what belongs in it.
            g.m_280557_(this.f_96547_, Component.m_237115_(
                    this.f_97734_.f_40219_ < 6 && !this.mine()
                            ? "alvidor.station.ui.slot_in" : "alvidor.station.ui.slot_out"), mx, my);
            return;
        }
        if (this.chips()) {
            List<RecipeCategory> cats = this.categories();
            for (int i = 0; i < cats.size(); i++) {
                if (TabStyle.in(mx, my, this.f_97735_ + LIST_X + i * 20, this.f_97736_ + CHIPS_Y, CHIP, CHIP)) {
                    g.m_280557_(this.f_96547_, Component.m_237115_(cats.get(i).langKey()), mx, my);
                    return;
                }
            }
        }
        int row = this.rowAt(mx, my);
        if (row < 0) {
            return;
        }
        int ri = this.recipeOfRow(row);
        List<Component> lines = new ArrayList<>();
        if (ri < 0) {
            lines.add(Component.m_237115_("alvidor.station.ui.auto"));
            lines.add(Component.m_237115_("alvidor.station.ui.auto_tip"));
        } else if (this.mine()) {
            // A mine row's label never reads the stack, so an empty one is passed.
            lines.add(Component.m_237113_(this.rowName(ri, ItemStack.f_41583_)));
            lines.add(Component.m_237115_(ri == 0
                    ? "alvidor.station.mine.ore_tip" : "alvidor.station.mine.stone_tip"));
        } else {
            StationRecipe r = this.recipes().get(ri);
            lines.add(new ItemStack(r.output(), r.count()).m_41786_());
            for (StationRecipe.In in : r.in()) {
                int have = this.f_97732_.have(in);
                int bag = this.inBag(in);
                // Uses the same green/yellow/red rule as the counts on the recipe card.
                String c = have >= in.count() ? "§a" : have + bag >= in.count() ? "§e" : "§c";
                MutableComponent line =
                        Component.m_237113_(c + in.count() + "× ")
                                .m_7220_(new ItemStack(in.first()).m_41786_())
                                .m_7220_(Component.m_237113_(" §7(" + have + (bag > 0 ? " + " + bag : "") + ")"));
                // Uncovered → where that part is made (the intermediates plan).
                List<StationType> src = CraftTier.producers(in.first());
                if (have + bag < in.count() && !src.isEmpty()) {
                    line.m_7220_(Component.m_237113_(" §8\u2190 "))
                            .m_7220_(Component.m_237115_("block.alvidor." + src.get(0).id));
                }
                lines.add(line);
            }
            lines.add(Component.m_237110_("alvidor.station.ui.time",
                    Math.round(r.ticks() / 20f)));
            if (r.quality() && new ItemStack(r.output()).m_41720_() instanceof ProstheticItem) {
                int sk = EntitySkills.get(Minecraft.m_91087_().f_91074_, this.type().skill);
                int[] range = ProstheticQuality.craftRange(sk);
                lines.add(Component.m_237110_("alvidor.station.ui.quality", sk,
                        Component.m_237115_(ProstheticQuality.grade(range[0]).key()),
                        Component.m_237115_(ProstheticQuality.grade(range[1]).key()),
                        Math.round(ProstheticQuality.chanceAtLeast(sk, 61) * 100))
                        .m_130940_(ChatFormatting.AQUA));
            }
        }
        g.m_280666_(this.f_96547_, lines, mx, my);
    }

    /** Row under the mouse, or -1. Click and hover resolve rows by this one rule. */
    private int rowAt(double mx, double my) {
        int ROW = this.rowH();
        int ROWS = this.rowsShown();
        int rx = this.f_97735_ + LIST_X, ry = this.f_97736_ + this.listY();
        if (mx < rx || mx >= rx + LIST_W || my < ry) {
            return -1;
        }
        int v = (int) ((my - ry) / ROW);
        // The 2px strip under a row is a gap, not part of the row.
        if (v >= ROWS || (my - ry) % ROW >= ROW - 2) {
            return -1;
        }
        int row = v + this.scroll;
        return row < this.rowCount() ? row : -1;
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Chips are tested first. They end at y 54 and the list starts at 56, so a click can't hit
        // both.
        if (this.chips() && btn == 0) {
            List<RecipeCategory> cats = this.categories();
            for (int i = 0; i < cats.size(); i++) {
                if (TabStyle.in((int) mx, (int) my, this.f_97735_ + LIST_X + i * 20, this.f_97736_ + CHIPS_Y, CHIP, CHIP)) {
                    this.cat = cats.get(i);
                    // The row cache rebuilds on the next rows() call because the category changed.
                    this.scroll = 0;
                    UiFx.click();
                    return true;
                }
            }
        }
        int row = this.rowAt(mx, my);
        if (btn == 0 && row >= 0) {
            int ri = this.recipeOfRow(row);
            // Row clicks send the recipe id itself as the button id, while 100, 101 and 102 stand
            // for auto, start/stop and load. Recipe ids must stay below 100 to be told apart from
            // them.
            this.press(ri < 0 ? 100 : ri); // 100 = auto
            return true;
        }
        int bx = this.f_97735_ + RIGHT_X, by = this.f_97736_ + BTN_Y;
        // Must match drawStatus's button layout, or clicks miss the drawn buttons.
        int half = 86;
        boolean manual = this.type().mode == StationType.Mode.MANUAL;
        if (btn == 0 && !this.mine() && TabStyle.in((int) mx, (int) my, bx, by, manual ? half : RIGHT_W, BTN_H)) {
            if (this.canLoad()) {
                this.press(102); // load
            } else {
                UiFx.deny(); // a dead Load must still answer the click
            }
            return true;
        }
        // On a mine, Start/Stop takes the full width because there is no Load.
        int wx = this.mine() ? bx : bx + half + 4;
        int ww = this.mine() ? RIGHT_W : RIGHT_W - half - 4;
        if (btn == 0 && manual && TabStyle.in((int) mx, (int) my, wx, by, ww, BTN_H)) {
            if (this.canWork()) {
                this.press(101); // start/stop
            } else {
                UiFx.deny(); // a dead Start/Stop must still answer the click
            }
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Scrolls over a row or anywhere in the list area, including row gaps and the empty space
        // below the last row.
        if (this.rowAt(mx, my) < 0 && !TabStyle.in((int) mx, (int) my,
                this.f_97735_ + LIST_X, this.f_97736_ + this.listY(), LIST_W, this.rowsShown() * this.rowH())) {
            return super.m_6050_(mx, my, delta);
        }
        // Moves one row per wheel notch whatever the delta's size, and positive delta moves toward
        // the top. min runs before max, so a list shorter than the window keeps scroll at 0.
        this.scroll = Math.max(0, Math.min(this.scroll - (int) Math.signum(delta),
                this.rowCount() - this.rowsShown()));
        return true;
    }

    private void press(int id) {
        UiFx.click();
        // Skipped when the client or its handler is missing, so the click gives only its sound.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }
}
