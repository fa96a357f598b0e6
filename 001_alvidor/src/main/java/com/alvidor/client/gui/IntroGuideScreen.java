package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.item.KenshiItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The introductory guide: a single scrollable panel of chapters and sections, with a footer row of
 * Boosty, Discord and Close buttons. The text is wrapped once per layout, so the total content height
 * is known exactly and scrolling is clamped to it.
 */
public final class IntroGuideScreen extends ScaledScreen {

    // Footer link targets; a blank URL makes its button do nothing when clicked.
    private static final String BOOSTY_URL  = "https://boosty.example/creator";
    private static final String DISCORD_URL = "https://discord.example/invite";

    // Layout sizes the screen is built from.
    
    private static final int PAD = 14;          // inset from the panel edge

    
    /**
     * Viewport height is panelH - HEADER_H - FOOTER_H, i.e. panelH - 100; with a 400 px panel, 300
     * px of content shows at once.
     */
    private static final int HEADER_H = 34;     // title block; the content viewport starts right under it

    
    private static final int FOOTER_H = 66;     // teaser line + the button row

    private static final int BTN_H = 20;
    /**
     * Added to every block's height in layoutText, so it also follows chapter dividers.
     */
    private static final int SECTION_GAP = 12;  // blank space after each section's last line

    // Side of one slot in the city-beacon recipe grid, in pixels.
    private static final int RECIPE_SZ = 18;

    // Side of the screenshot a section can show, in pixels.
    private static final int IMG_SZ = 100;

    /**
     * One guide section: lang keys for its title and body, whether it shows the beacon recipe, an optional
     * screenshot, and whether it is a chapter divider.
     */

    private record Section(String titleKey, String bodyKey, boolean recipe,
            /* base name of a bundled screenshot (textures/gui/introguide/<image>.png), or null */
            String image, boolean chapter) {
        /**
         * Shorter constructors for plain sections; all of them leave the chapter flag false.
         */
        Section(String titleKey, String bodyKey) { this(titleKey, bodyKey, false, null, false); }
        Section(String titleKey, String bodyKey, boolean recipe) { this(titleKey, bodyKey, recipe, null, false); }
        Section(String titleKey, String bodyKey, String image) { this(titleKey, bodyKey, false, image, false); }
        /** A chapter divider: a heading with a rule line, no body text of its own. */
        static Section chapter(String key) { return new Section(key, "", false, null, true); }
    }

    /** A section laid out for the current viewport: its wrapped lines and the y it starts at. */
    private static final class Block {
        String title;
        boolean chapter;
        java.util.List<FormattedCharSequence> lines;
        boolean recipe;
        ResourceLocation image; // a bundled screenshot, or null
        int y;
        int height;
    }

    /**
     * The guide body, grouped into chapters.
     */
    private static final Section[] SECTIONS = {
            Section.chapter("alvidor.gui.introguide.ch.start"),
            new Section("alvidor.gui.introguide.world.title", "alvidor.gui.introguide.world.body"),
            new Section("alvidor.gui.introguide.map.title", "alvidor.gui.introguide.map.body"),
            new Section("alvidor.gui.introguide.hud.title", "alvidor.gui.introguide.hud.body"),
            new Section("alvidor.gui.introguide.icons.title", "alvidor.gui.introguide.icons.body"),
            new Section("alvidor.gui.introguide.keys.title", "alvidor.gui.introguide.keys.body"),
            // Damage / Knockout / Healing / Limbs
            Section.chapter("alvidor.gui.introguide.ch.body"),
            new Section("alvidor.gui.introguide.damage.title", "alvidor.gui.introguide.damage.body"),
            new Section("alvidor.gui.introguide.ko.title", "alvidor.gui.introguide.ko.body"),
            new Section("alvidor.gui.introguide.heal.title", "alvidor.gui.introguide.heal.body"),
            new Section("alvidor.gui.introguide.limbs.title", "alvidor.gui.introguide.limbs.body"),
            // Combat / Blocking / Stamina / Weapons / Armour / Skills / Training / Stealth
            Section.chapter("alvidor.gui.introguide.ch.fight"),
            new Section("alvidor.gui.introguide.combat.title", "alvidor.gui.introguide.combat.body"),
            new Section("alvidor.gui.introguide.block.title", "alvidor.gui.introguide.block.body"),
            new Section("alvidor.gui.introguide.stamina.title", "alvidor.gui.introguide.stamina.body"),
            new Section("alvidor.gui.introguide.weapons.title", "alvidor.gui.introguide.weapons.body"),
            new Section("alvidor.gui.introguide.armor.title", "alvidor.gui.introguide.armor.body"),
            new Section("alvidor.gui.introguide.skills.title", "alvidor.gui.introguide.skills.body"),
            new Section("alvidor.gui.introguide.training.title", "alvidor.gui.introguide.training.body"),
            new Section("alvidor.gui.introguide.stealth.title", "alvidor.gui.introguide.stealth.body"),
            // Squad / Orders / Recruit / Prisoners
            Section.chapter("alvidor.gui.introguide.ch.squad"),
            new Section("alvidor.gui.introguide.squad.title", "alvidor.gui.introguide.squad.body"),
            new Section("alvidor.gui.introguide.orders.title", "alvidor.gui.introguide.orders.body"),
            new Section("alvidor.gui.introguide.recruit.title", "alvidor.gui.introguide.recruit.body"),
            new Section("alvidor.gui.introguide.prisoners.title", "alvidor.gui.introguide.prisoners.body"),
            // Beacon / Territory / Work / Machines
            Section.chapter("alvidor.gui.introguide.ch.base"),
            new Section("alvidor.gui.introguide.beacon.title", "alvidor.gui.introguide.beacon.body", true),
            new Section("alvidor.gui.introguide.territory.title", "alvidor.gui.introguide.territory.body"),
            new Section("alvidor.gui.introguide.work.title", "alvidor.gui.introguide.work.body"),
            new Section("alvidor.gui.introguide.machines.title", "alvidor.gui.introguide.machines.body"),
            // Factions / Law / Trade / Turn-in / Dangers
            Section.chapter("alvidor.gui.introguide.ch.world"),
            new Section("alvidor.gui.introguide.factions.title", "alvidor.gui.introguide.factions.body"),
            new Section("alvidor.gui.introguide.law.title", "alvidor.gui.introguide.law.body"),
            new Section("alvidor.gui.introguide.trade.title", "alvidor.gui.introguide.trade.body"),
            new Section("alvidor.gui.introguide.turnin.title", "alvidor.gui.introguide.turnin.body"),
            new Section("alvidor.gui.introguide.dangers.title", "alvidor.gui.introguide.dangers.body"),
            // Capture, standard, holdings, rule, siege, threat
            Section.chapter("alvidor.gui.introguide.ch.state"),
            new Section("alvidor.gui.introguide.capture.title", "alvidor.gui.introguide.capture.body"),
            new Section("alvidor.gui.introguide.standard.title", "alvidor.gui.introguide.standard.body"),
            new Section("alvidor.gui.introguide.holdings.title", "alvidor.gui.introguide.holdings.body"),
            new Section("alvidor.gui.introguide.rule.title", "alvidor.gui.introguide.rule.body"),
            new Section("alvidor.gui.introguide.siege.title", "alvidor.gui.introguide.siege.body"),
            new Section("alvidor.gui.introguide.threat.title", "alvidor.gui.introguide.threat.body"),
    };

    // The city-beacon recipe ingredients: stone corners, iron ingots on the edges, an iron block in the centre.
    private static final ItemStack R_STONE = new ItemStack(Items.f_41905_);
    private static final ItemStack R_IRON  = new ItemStack(Items.f_42416_);
    private static final ItemStack R_BLOCK = new ItemStack(Items.f_41913_);
    // 3x3 recipe grid, row-major, used by the beacon section's recipe image.
    private static final ItemStack[] RECIPE_GRID = {
            R_STONE, R_IRON, R_STONE,
            R_IRON,  R_BLOCK, R_IRON,
            R_STONE, R_IRON,  R_STONE
    };

    public static void open() {
        Minecraft.m_91087_().m_91152_(new IntroGuideScreen());
    }

    /**
     * One Block per SECTIONS entry, in the same order; rebuilt on every layout.
     */
    private final List<Block> blocks = new ArrayList<>();

    private int contentHeight;
    /**
     * Pixel offset from the top of the content. The wheel can push it out of range; renderContent
     * pulls it back into [0, maxScroll] before drawing.
     */
    private int scroll = 0;
    private int panelX, panelY, panelW, panelH;

    // footer button geometry
    private static final int BOOSTY_BTN_W = 170;
    private static final int DISCORD_BTN_W = 110;
    private static final int CLOSE_BTN_W = 100;
    private static final int BTN_GAP = 10;

    public IntroGuideScreen() {
        // Marks the guide as seen the first time it is opened. Later openings skip the config
        // save.
        super(Component.m_237115_("alvidor.gui.introguide.title"));
        // Opening the guide marks it as seen.
        if (!KenshiClientConfig.introGuideSeen) {
            KenshiClientConfig.introGuideSeen = true;
            KenshiClientConfig.save();
        }
    }


    @Override
    protected void layout() {
        panelW = TabStyle.panelW(this.f_96543_, 620);
        panelH = TabStyle.panelH(this.f_96544_);
        panelX = TabStyle.panelX(this.f_96543_, panelW);
        // layoutText wraps at panelW, so it must run after the panel width is set.
        panelY = 30;
        layoutText();
    }

    /**
     * Wraps every section at the panel's inner width and records each block's y and height, so the
     * total content height used for scroll clamping is exact.
     */
    private void layoutText() {
        // Cleared first so a repeated layout, such as after a resize, does not duplicate blocks.
        blocks.clear();
        int innerW = panelW - PAD * 2;
        int y = 0;
        for (Section section : SECTIONS) {
            Block block = new Block();
            block.title = I18n.m_118938_(section.titleKey);
            block.chapter = section.chapter();
            // Chapters get no wrapped lines, so their empty body key is never looked up and adds
            // no line height.
            block.lines = section.chapter() ? java.util.List.of()
                    : this.f_96547_.m_92923_(Component.m_237115_(section.bodyKey), innerW);
            block.recipe = section.recipe;
            // A bundled screenshot, if the section names one. Resolved up front so geometry is final.
            block.image = (section.image != null)
                    ? new ResourceLocation("alvidor", "textures/gui/introguide/" + section.image + ".png")
                    : null;
            // The block's y is the running total before its own height is added. The first block
            // starts at 0.
            block.y = y;
            // A 9 px text line plus a gap. The 3 px gap for sections must match the by + 9 + 3
            // used when drawing. Chapters reserve 10 px below for the divider.
            int titleH = section.chapter() ? 9 + 10 : 9 + 3;
            // Example: a section with 4 body lines, no image and no recipe is 12 + 36 + 12 = 60
            // px. A chapter divider is 19 + 12 = 31 px. The recipe adds 2 * 18 + 24 = 60 px, which
            // covers the 4 px offset plus the 54 px grid.
            int h = titleH + (block.image != null ? IMG_SZ + 6 : 0)
                    + block.lines.size() * 9
                    + (section.recipe ? 2 * RECIPE_SZ + 24 : 0)
                    + SECTION_GAP;
            block.height = h;
            y += h;
            blocks.add(block);
        }
        // The sum of all block heights. It is the only input to the scroll limit.
        contentHeight = y;
    }

    // Skip the vanilla background; renderContent draws its own translucent dim instead.
    @Override
    public void m_280273_(GuiGraphics graphics) {
        // no-op
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mx, int my, float partial) {
        // The whole-screen dim replaces the skipped vanilla background.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x99000000);
        // Near-opaque dark panel so the dim above doesn't read as leaky.
        TabStyle.drawBox(graphics, panelX, panelY, panelW, panelH, 0xE0141210, 0xFFE7A83C);

        // Fixed header: title + subtitle + rule.
        graphics.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.introguide.title"),
                panelX + PAD, panelY + 8, 0xFFFFE0A0, false);
        graphics.m_280056_(this.f_96547_, I18n.m_118938_("alvidor.gui.introguide.subtitle"),
                panelX + PAD, panelY + 19, 0xFF8A7A58, false);
        graphics.m_280509_(panelX + PAD, panelY + HEADER_H - 4, panelX + panelW - PAD,
                panelY + HEADER_H - 3, 0xFF3D2A14);

        // Scrolled content, clipped so text can never spill over the header or the footer.
        int contentTop = panelY + HEADER_H;
        int contentBottom = panelY + panelH - FOOTER_H;
        // Example: 900 px of content in a 300 px viewport gives maxScroll 600. Content shorter
        // than the viewport gives 0, so it cannot scroll.
        int maxScroll = Math.max(0, contentHeight - (contentBottom - contentTop));
        // Clamped here rather than in onScroll, so a re-layout that shortens the content also
        // pulls scroll back.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        com.alvidor.client.gui.UiScale.scissor(graphics, panelX, contentTop, panelX + panelW, contentBottom);
        for (Block block : blocks) {
            int by = contentTop + block.y - scroll;
            // Blocks entirely above or below the viewport are skipped. Partly visible ones are
            // drawn and trimmed by the scissor.
            if (by + block.height < contentTop || by > contentBottom) continue; // skip off-screen blocks
            if (block.chapter) {
                // A chapter divider: the heading flanked by rule lines, accent-coloured.
                int lx = panelX + PAD, rx = panelX + panelW - PAD;
                int tw = this.f_96547_.m_92895_(block.title);
                // A 10 px rule, a 2 px gap, the title at lx + 12, then another 2 px gap before the
                // right rule runs to the inner edge.
                graphics.m_280509_(lx, by + 4, lx + 10, by + 5, 0xFFE7A83C);
                graphics.m_280509_(lx + 14 + tw, by + 4, rx, by + 5, 0xFFE7A83C);
                graphics.m_280056_(this.f_96547_, block.title, lx + 12, by, 0xFFFFD070, false);
                continue;
            }
            graphics.m_280056_(this.f_96547_, block.title, panelX + PAD, by, 0xFFFFE0A0, false);
            // These offsets mirror the height formula in layoutText. Changing one without the
            // other breaks block spacing and the scroll limit.
            int ly = by + 9 + 3;
            if (block.image != null) {
                graphics.m_280411_(block.image, panelX + PAD, ly, IMG_SZ, IMG_SZ, 0.0F, 0.0F, 256, 256, 256, 256);
                // Same IMG_SZ + 6 as reserved in layoutText.
                ly += IMG_SZ + 6;
            }
            for (FormattedCharSequence line : block.lines) {
                graphics.m_280649_(this.f_96547_, line, panelX + PAD, ly, 0xFFE8DFC8, false);
                ly += 9;
            }
            if (block.recipe) {
                // 4 px gap under the text, inside the 24 px extra reserved for the recipe.
                drawRecipeGrid(graphics, panelX + PAD, ly + 4);
            }
        }
        graphics.m_280618_();

        // A small marker when the content continues below the fold, so it's obvious there's more.
        if (maxScroll > 0 && scroll < maxScroll) {
            // Drawn just below the viewport, in the footer area. It hides once the view is
            // scrolled to the end.
            graphics.m_280137_(this.f_96547_, "\u25BC", panelX + panelW / 2, contentBottom + 2, 0xFF8A7A58);
        }

        drawFooter(graphics, mx, my);
        renderVanilla(graphics, mx, my, partial);
    }

    /**
     * Draws the city-beacon crafting recipe: the 3x3 ingredient grid ({@link #RECIPE_GRID}), an arrow,
     * and the resulting beacon slot.
     */
    private void drawRecipeGrid(GuiGraphics graphics, int x, int y) {
        // The 3x3 input grid, 18px slots, no gaps.
        for (int i = 0; i < 9; i++) {
            // Row-major: i = 5 is column 2, row 1, at (x + 36, y + 18).
            int cx = x + (i % 3) * RECIPE_SZ;
            int cy = y + (i / 3) * RECIPE_SZ;
            TabStyle.drawBox(graphics, cx, cy, RECIPE_SZ, RECIPE_SZ, 0xFF140E06, 0xFF3A2A14);
            graphics.m_280480_(RECIPE_GRID[i], cx + 1, cy + 1);
        }
        // An arrow, then the resulting beacon slot, level with the grid's middle row.
        String arrow = "\u2192";
        // The grid is 3 * 18 = 54 px wide, so the arrow sits 8 px past it at x + 62. arrowY puts
        // it 1 px into the middle row.
        int arrowX = x + 3 * RECIPE_SZ + 8;
        int arrowY = y + RECIPE_SZ + 1;
        graphics.m_280056_(this.f_96547_, arrow, arrowX, arrowY, 0xFF8A7A58, false);
        int resX = arrowX + this.f_96547_.m_92895_(arrow) + 10;
        // The result slot lines up with the grid's middle row.
        int resY = y + RECIPE_SZ;
        TabStyle.drawBox(graphics, resX, resY, RECIPE_SZ, RECIPE_SZ, 0xFF140E06, 0xFFE7A83C);
        ItemStack beacon = new ItemStack(KenshiItems.CITY_BEACON.get());
        graphics.m_280480_(beacon, resX + 1, resY + 1);
        graphics.m_280262_();
    }

    // The footer button row.
    private int rowY() {
        // The button row is inset PAD from the panel bottom, so it sits at panelY + panelH - 34.
        return panelY + panelH - PAD - BTN_H;
    }

    private int boostyX() {
        // 170 + 10 + 110 + 10 + 100 = 400 px. In a 620 px panel the row starts 110 px in.
        int all = BOOSTY_BTN_W + BTN_GAP + DISCORD_BTN_W + BTN_GAP + CLOSE_BTN_W;
        return panelX + (panelW - all) / 2;
    }

    private int discordX() {
        return boostyX() + BOOSTY_BTN_W + BTN_GAP;
    }

    private int closeX() {
        return discordX() + DISCORD_BTN_W + BTN_GAP;
    }

    private void drawFooter(GuiGraphics graphics, int mx, int my) {
        // The teaser line sits above the button row.
        String teaser = I18n.m_118938_("alvidor.gui.introguide.boosty_teaser");
        graphics.m_280137_(this.f_96547_, teaser, panelX + panelW / 2,
                rowY() - this.f_96547_.f_92714_ - 4, 0xFF8A7A58);

        int by = rowY();
        int bxB = boostyX();
        boolean hovB = TabStyle.in(mx, my, bxB, by, BOOSTY_BTN_W, BTN_H);
        TabStyle.drawBox(graphics, bxB, by, BOOSTY_BTN_W, BTN_H,
                hovB ? 0xFF2A1C08 : 0xFF13202E, hovB ? 0xFFD4A840 : 0xFF5588CC);
        graphics.m_280137_(this.f_96547_, I18n.m_118938_("alvidor.gui.introguide.boosty_button"),
                bxB + BOOSTY_BTN_W / 2, by + 6, 0xFF88CCFF);

        int bxD = discordX();
        boolean hovD = TabStyle.in(mx, my, bxD, by, DISCORD_BTN_W, BTN_H);
        TabStyle.drawBox(graphics, bxD, by, DISCORD_BTN_W, BTN_H,
                hovD ? 0xFF2A1C08 : 0xFF1A1C33, hovD ? 0xFFD4A840 : 0xFF7289DA);
        graphics.m_280137_(this.f_96547_, I18n.m_118938_("alvidor.gui.introguide.discord_button"),
                bxD + DISCORD_BTN_W / 2, by + 6, 0xFF99AAEE);

        int bxC = closeX();
        boolean hovC = TabStyle.in(mx, my, bxC, by, CLOSE_BTN_W, BTN_H);
        TabStyle.drawBox(graphics, bxC, by, CLOSE_BTN_W, BTN_H,
                hovC ? 0xFF2A1C08 : 0xFF1A3A16, hovC ? 0xFFD4A840 : 0xFF55AA55);
        graphics.m_280137_(this.f_96547_, I18n.m_118938_("alvidor.gui.introguide.close"),
                bxC + CLOSE_BTN_W / 2, by + 6, 0xFF88EE88);
    }

    @Override
    protected boolean onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int mx = (int) mouseX, my = (int) mouseY;
            int by = rowY();
            // Hit tests reuse the same geometry helpers as drawFooter, so the clickable areas
            // always match the drawn buttons. A button click is consumed even when its URL is
            // blank.
            if (TabStyle.in(mx, my, boostyX(), by, BOOSTY_BTN_W, BTN_H)) {
                if (!BOOSTY_URL.isEmpty()) Util.m_137581_().m_137646_(BOOSTY_URL);
                return true;
            }
            if (TabStyle.in(mx, my, discordX(), by, DISCORD_BTN_W, BTN_H)) {
                if (!DISCORD_URL.isEmpty()) Util.m_137581_().m_137646_(DISCORD_URL);
                return true;
            }
            if (TabStyle.in(mx, my, closeX(), by, CLOSE_BTN_W, BTN_H)) {
                this.m_7379_();
                return true;
            }
        }
        // Clicks with other mouse buttons, or outside the footer buttons, go to the default
        // handling.
        return clickVanilla(mouseX, mouseY, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Positive delta lowers scroll, moving back toward the top. The cast truncates, so a very
        // small delta may not move the view.
        scroll -= (int) (delta * this.f_96547_.f_92714_ * 3);   // one notch = three text lines
        return true;
    }
}
