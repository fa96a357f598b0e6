/*
 * Shows every skill as a card, grouped into titled sections and narrowed by the text in a search
 * box; clicking a card toggles it open across a full row. m_7856_ sizes the panel and builds the
 * search box, whose responder stores the filter text and resets the scroll. Each draw pass calls
 * layout, which rebuilds the card rectangles and section headers from the current filter, open
 * card and scroll offset, then draws only what overlaps the clipped list area and records the
 * content height. The click and wheel handlers have no layout of their own: they read the
 * rectangles and height left by the most recent draw.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;
import com.alvidor.skills.Skills;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The Skills tab: every skill as a card, grouped into sections and filtered by a search box.
 * Clicking a card opens it across the full row with its wrapped effect and source text.
 */
public final class SkillScreen extends Screen {

    /** The skill groups, each drawn as its own section. */
    private enum Group {
        /**
         * Declaration order is the order sections appear in, since layout walks Group.values();
         * the skills listed in each group are the only ones that can be shown, in the order given.
         */
        COMBAT("combat", KenshiSkill.TOUGHNESS, KenshiSkill.STRENGTH, KenshiSkill.MELEE_ATTACK,
                KenshiSkill.MELEE_DEFENCE, KenshiSkill.MARTIAL_ARTS, KenshiSkill.CROSSBOWS,
                KenshiSkill.PRECISION_SHOOTING, KenshiSkill.ASSASSINATION),
        WEAPONS("weapons", KenshiSkill.KATANAS, KenshiSkill.SABRES, KenshiSkill.HACKERS,
                KenshiSkill.POLEARMS, KenshiSkill.BLUNT_WEAPONS, KenshiSkill.HEAVY_WEAPONS),
        BODY("body", KenshiSkill.ATHLETICS, KenshiSkill.AGILITY, KenshiSkill.STEALTH, KenshiSkill.PERCEPTION),
        CRAFTS("crafts", KenshiSkill.THIEVERY, KenshiSkill.LOCKPICKING, KenshiSkill.FIELD_MEDIC,
                KenshiSkill.ROBOTICS, KenshiSkill.LABOURING);

        /**
         * Suffix of the translation key "alvidor.gui.skills.group." + key used for the section
         * title.
         */
        final String key;
        final KenshiSkill[] skills;

        Group(String key, KenshiSkill... skills) {
            this.key = key;
            this.skills = skills;
        }

        String label() {
            return I18n.m_118938_("alvidor.gui.skills.group." + key);
        }
    }

    /**
     * Minimum card width given to UiLayout.gridCols, which is also capped at 3 columns.
     */
    private static final int CARD_MIN_W = 190;
    private static final int CARD_H = 44;
    private static final int GAP = 6;
    private static final int PAD = 8;
    private static final int SEARCH_H = 16;
    private static final int BAR_H = 4;
    /**
     * A level at or above this shows the max label and a full gold bar, whatever the XP fraction.
     */
    private static final int MAX_LEVEL = 100;

    // Panel coordinates, set in m_7856_.
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Pixels the list is shifted up; reset to 0 when the filter changes and clamped in m_6050_.
     */
    private int scroll = 0;

    /** The expanded card, or null when none is open. */
    private KenshiSkill open = null;
    /**
     * Card rectangles in screen coordinates, scroll already applied, from the last layout; click
     * hit-testing reads this list.
     */
    private final List<Placed> placed = new ArrayList<>();
    private EditBox searchBox;
    private String search = "";

    /**
     * The height is CARD_H for a compact card and expandedHeight for the open one.
     */
    private record Placed(KenshiSkill skill, int x, int y, int w, int h) {
    }

    public SkillScreen() {
        super(Component.m_237115_("alvidor.gui.tab.skills"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        panelW = UiLayout.panelW(this.f_96543_, 560);
        panelH = UiLayout.panelH(this.f_96544_, 30, PAD);
        panelX = UiLayout.panelX(this.f_96543_, panelW);
        // The panel top is fixed at 30, the same value passed to panelH.
        panelY = 30;

        // Placed 4 px right and 3 px down inside the 16 px frame drawn during rendering, and 8 px
        // narrower, so the 10 px box stays within it.
        this.searchBox = new EditBox(this.f_96547_, panelX + PAD + 4, panelY + PAD + 3,
                panelW - 2 * PAD - 8, 10,
                Component.m_237115_("alvidor.gui.skills.search_hint"));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94199_(32);
        this.searchBox.m_94202_(0xFFE8DFC8);
        this.searchBox.m_257771_(Component.m_237115_("alvidor.gui.skills.search_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // Each call builds a new box, so the stored filter text is copied back into it and the
        // filter survives.
        this.searchBox.m_94144_(search);
        // Scroll returns to the top on every edit, so an offset from a longer list is not kept for
        // a shorter one.
        this.searchBox.m_94151_(s -> {
            search = s;
            scroll = 0;
        });
        m_142416_(this.searchBox);
    }

    /** The searchable subset of a group, filtered by name or effect text. */
    private java.util.List<KenshiSkill> shown(final Group grp) {
        final java.util.List<KenshiSkill> out = new java.util.ArrayList<>();
        for (final KenshiSkill s : grp.skills) {
            // A skill matches on its translated name or its effect text; the effect key is
            // searched even for unimplemented skills whose card shows a placeholder instead.
            if (UiSearch.matches(I18n.m_118938_(s.nameKey()), search)
                    || UiSearch.matches(I18n.m_118938_(s.effectKey()), search)) {
                out.add(s);
            }
        }
        return out;
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        UiFx.frame();
        m_280273_(g);
        final Minecraft mc = Minecraft.m_91087_();
        // Card drawing reads levels from this player, so without one only the base screen is drawn
        // and placed keeps its previous contents.
        if (mc.f_91074_ == null) {
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        TabStyle.card(g, panelX, panelY, panelW, panelH);

        final int x = panelX + PAD;
        final int w = panelW - 2 * PAD;
        // Search box frame, highlighted while focused.
        final boolean focused = searchBox != null && searchBox.m_93696_();
        TabStyle.drawBox(g, x, panelY + PAD, w, SEARCH_H,
                0xFF0E0904, focused ? 0xFFD4A840 : 0xFF3A2A14);
        // Top of the list area, below the search frame plus a 6 px gap; with panelY 30 and PAD 8
        // that is 30 + 8 + 16 + 6 = 60. m_6375_ and m_6050_ repeat this formula and must stay
        // identical.
        final int listY = panelY + PAD + SEARCH_H + 6;
        final int listH = panelY + panelH - listY - PAD;

        final int cols = UiLayout.gridCols(w, CARD_MIN_W, GAP, 3);
        final int cardW = UiLayout.gridCardW(w, cols, GAP);
        // Passing listY - scroll places every card already scrolled; the returned height does not
        // depend on that offset.
        final int contentH = layout(x, listY - scroll, w, cols, cardW);

        UiScale.scissor(g, x, listY, x + w, listY + listH);
        // Empty when every group was filtered out.
        if (placed.isEmpty()) {
            g.m_280137_(this.f_96547_, I18n.m_118938_("alvidor.gui.skills.nothing_found"),
                    x + w / 2, listY + listH / 2, 0xFF5A5040);
        } else {
            for (final SkillScreen.Head h : heads) {
                // Headers are treated as 13 px tall; only those overlapping the list area are
                // drawn.
                if (h.y() + 13 > listY && h.y() < listY + listH) {
                    TabStyle.section(g, this.f_96547_, x, h.y(), w, h.label(), String.valueOf(h.count()));
                }
            }
            for (final Placed pl : placed) {
                // Off-screen cards are skipped when drawing but stay in placed, so m_6375_ checks
                // the list bounds separately.
                if (pl.y() + pl.h() >= listY && pl.y() <= listY + listH) {
                    final boolean hovered = UiLayout.in(mouseX, mouseY, pl.x(), pl.y(), pl.w(), pl.h());
                    if (pl.skill() == open) {
                        expandedCard(g, mc, pl, hovered);
                    } else {
                        skillCard(g, mc, pl, hovered);
                    }
                }
            }
        }
        g.m_280618_();
        if (searchBox != null) {
            searchBox.m_88315_(g, mouseX, mouseY, partialTick);
        }
        // Saved for m_6050_, which clamps scrolling against the height of the last drawn layout.
        lastContentH = contentH;
    }

    private record Head(int y, String label, int count) {
    }

    private final java.util.List<SkillScreen.Head> heads = new java.util.ArrayList<>();

    private int lastContentH = 0;

    /** Lays every card out, the open card spanning a full row. Returns the total content height. */
    private int layout(final int x, final int y0, final int w, final int cols, final int cardW) {
        placed.clear();
        heads.clear();
        // Worked example with 3 columns, 5 matching skills and the second one open: header 17,
        // first card alone in a row (50), open card h + 6, three cards filling a row (50), section
        // gap 6; the gap left beside the first card is not backfilled.
        int y = y0;
        for (final Group grp : Group.values()) {
            final java.util.List<KenshiSkill> list = shown(grp);
            if (list.isEmpty()) {
                continue; // a searched-out group keeps no gap
            }
            // The count is the number of cards shown after filtering, drawn beside the section
            // title.
            heads.add(new SkillScreen.Head(y, grp.label(), list.size()));
            y += 17;
            int col = 0;
            for (final KenshiSkill skill : list) {
                if (skill == open) {
                    // A partly filled row is closed first, so the open card always starts at
                    // column 0 and spans width w.
                    if (col > 0) {           // an open card takes the whole row
                        y += CARD_H + GAP;
                        col = 0;
                    }
                    final int h = expandedHeight(skill, w);
                    placed.add(new Placed(skill, x, y, w, h));
                    y += h + GAP;
                    continue;
                }
                placed.add(new Placed(skill, UiLayout.gridX(x, col, cardW, GAP), y, cardW, CARD_H));
                // Each full row advances by CARD_H + GAP, 50 px.
                if (++col == cols) {
                    col = 0;
                    y += CARD_H + GAP;
                }
            }
            // Closes a partly filled last row.
            if (col > 0) {
                y += CARD_H + GAP;
            }
            // Extra gap between sections.
            y += GAP;
        }
        // Total height relative to y0, so it is the same at any scroll offset.
        return y - y0;
    }

    /** A compact card: name, level, XP bar, effect and learning source. */
    private void skillCard(final GuiGraphics g, final Minecraft mc, final Placed pl, final boolean hovered) {
        final KenshiSkill skill = pl.skill();
        final int x = pl.x();
        final int y = pl.y();
        final int w = pl.w();
        final int level = Skills.get(mc.f_91074_, skill);
        final float xpFrac = Skills.getXpFraction(mc.f_91074_, skill);
        final boolean maxed = level >= MAX_LEVEL;

        final float hov = UiFx.hover("skill:" + skill, hovered);
        TabStyle.cardRow(g, x, y, w, CARD_H, hov, false);
        // The level label is measured first so the name is truncated to leave room for it on the
        // same line.
        final String lvl = maxed ? I18n.m_118938_("alvidor.gui.skills.max") : "Lv." + level;
        final int lvlW = f_96547_.m_92895_(lvl);
        final String name = UiLayout.truncate(I18n.m_118938_(skill.nameKey()), UiLayout.labelRoom(w, lvlW, 5, 6), f_96547_::m_92895_);
        g.m_280056_(f_96547_, name, x + 5, y + 4, 0xFFE8DFC8, false);
        g.m_280056_(f_96547_, lvl, x + w - 5 - lvlW, y + 4, maxed ? 0xFFFFD070 : 0xFFC8B478, false);
        TabStyle.bar(g, x + 5, y + 15, w - 10, BAR_H, maxed ? 1f : xpFrac, maxed ? 0xFFD4A840 : 0xFF3DB85A);
        // The effect text, or a placeholder when the skill has no implemented effect.
        final String effect = SkillFacts.implemented(skill)
                ? I18n.m_118938_(skill.effectKey())
                : I18n.m_118938_(skill == KenshiSkill.MARTIAL_ARTS
                ? "alvidor.gui.skills.placeholder_fist"
                : "alvidor.gui.skills.placeholder");
        // Placeholder text is drawn dimmer than a real effect.
        g.m_280056_(f_96547_, UiLayout.truncate(effect, w - 10, f_96547_::m_92895_), x + 5, y + 22,
                SkillFacts.implemented(skill) ? 0xFF8A7A58 : 0xFF5A5040, false);
        // The learning source, dimmed.
        g.m_280056_(f_96547_, UiLayout.truncate(I18n.m_118938_(skill.sourceKey()), w - 10, f_96547_::m_92895_), x + 5, y + 32,
                0xFF5A5040, false);
    }

    private static final int EXP_PAD = 6;
    /**
     * Line height used both by expandedHeight and expandedCard; the two must agree or text
     * overflows the card.
     */
    private static final int EXP_LINE = 10;

    /** An open card's wrapped height, for layout. */
    private int expandedHeight(final KenshiSkill skill, final int w) {
        // Mirrors expandedCard: 28 px for name, bar and spacing, 14 for the fact row, 10 per
        // wrapped line, 6 at the bottom. Example: with a fact row, 3 effect lines and 1 source
        // line, 28 + 14 + 40 + 6 = 88.
        final int textW = w - 2 * EXP_PAD;
        final int lines = UiLayout.wrapWords(effectText(skill), textW,
                f_96547_::m_92895_).size()
                + UiLayout.wrapWords(I18n.m_118938_("alvidor.gui.skills.source_label") + ": "
                + I18n.m_118938_(skill.sourceKey()), textW, f_96547_::m_92895_).size();
        // Same condition under which expandedCard draws a fact line, since factLine returns null
        // only for NONE.
        final int factRow = SkillFacts.implemented(skill)
                && SkillFacts.unit(skill) != SkillFacts.Unit.NONE ? EXP_LINE + 4 : 0;
        return 28 + factRow + lines * EXP_LINE + 6;
    }

    /**
     * Same text choice as skillCard; MARTIAL_ARTS has its own placeholder key.
     */
    private static String effectText(final KenshiSkill skill) {
        if (SkillFacts.implemented(skill)) {
            return I18n.m_118938_(skill.effectKey());
        }
        return I18n.m_118938_(skill == KenshiSkill.MARTIAL_ARTS
                ? "alvidor.gui.skills.placeholder_fist"
                : "alvidor.gui.skills.placeholder");
    }

    /** The current and maximum value on one line; null when the skill's unit is NONE. */
    private String factLine(final KenshiSkill skill, final int level) {
        final SkillFacts.Unit unit = SkillFacts.unit(skill);
        if (unit == SkillFacts.Unit.NONE) {
            return null;
        }
        return I18n.m_118938_("alvidor.gui.skills.now") + " "
                + fmt(unit, SkillFacts.value(skill, level))
                + "   ·   "
                + I18n.m_118938_("alvidor.gui.skills.at_max") + " "
                + fmt(unit, SkillFacts.valueAtMax(skill));
    }

    private static String fmt(final SkillFacts.Unit unit, final double v) {
        // Locale.ROOT keeps a dot as decimal separator. Examples: MULT 1.5 gives "×1.50", PERCENT
        // 12.6 gives "13 %", BLOCKS 4.0 gives "4.0", POINTS 7.5 gives "8"; NONE is never reached
        // from factLine, which returns null first.
        return switch (unit) {
            case MULT -> "×" + String.format(Locale.ROOT, "%.2f", v);
            case PERCENT -> Math.round(v) + " %";
            case BLOCKS -> String.format(Locale.ROOT, "%.1f", v);
            case POINTS -> String.valueOf(Math.round(v));
            case NONE -> "";
        };
    }

    private void expandedCard(final GuiGraphics g, final Minecraft mc, final Placed pl, final boolean hovered) {
        final KenshiSkill skill = pl.skill();
        final int x = pl.x();
        final int y = pl.y();
        final int w = pl.w();
        final int level = Skills.get(mc.f_91074_, skill);
        final boolean maxed = level >= MAX_LEVEL;

        final float hov = UiFx.hover("skill:" + skill, hovered);
        TabStyle.cardRow(g, x, y, w, pl.h(), hov, true);
        final String lvl = maxed ? I18n.m_118938_("alvidor.gui.skills.max") : "Lv." + level;
        g.m_280056_(f_96547_, I18n.m_118938_(skill.nameKey()), x + EXP_PAD, y + 5, 0xFFFFE0A0, false);
        g.m_280056_(f_96547_, lvl, x + w - EXP_PAD - f_96547_.m_92895_(lvl), y + 5,
                maxed ? 0xFFFFD070 : 0xFFC8B478, false);
        // Text begins at y + 27, inside the 28 px header budget that expandedHeight reserves.
        int ty = y + 17;
        TabStyle.bar(g, x + EXP_PAD, ty, w - 2 * EXP_PAD, BAR_H,
                maxed ? 1f : Skills.getXpFraction(mc.f_91074_, skill), maxed ? 0xFFD4A840 : 0xFF3DB85A);
        ty += EXP_LINE;
        // The current and maximum value, when the skill has one.
        final String fact = SkillFacts.implemented(skill) ? factLine(skill, level) : null;
        if (fact != null) {
            g.m_280056_(f_96547_, fact, x + EXP_PAD, ty, 0xFFFFD070, false);
            ty += EXP_LINE + 4;
        }
        final int textW = w - 2 * EXP_PAD; // the card is width-bounded — never draw past it
        for (final String line : UiLayout.wrapWords(effectText(skill), textW, f_96547_::m_92895_)) {
            // Placeholder effect text is drawn in red on an open card.
            g.m_280056_(f_96547_, line, x + EXP_PAD, ty,
                    SkillFacts.implemented(skill) ? 0xFFE8DFC8 : 0xFFCC4444, false);
            ty += EXP_LINE;
        }
        for (final String line : UiLayout.wrapWords(I18n.m_118938_("alvidor.gui.skills.source_label")
                + ": " + I18n.m_118938_(skill.sourceKey()), textW, f_96547_::m_92895_)) {
            g.m_280056_(f_96547_, line, x + EXP_PAD, ty, 0xFF8A7A58, false);
            ty += EXP_LINE;
        }
    }

    @Override
    public boolean m_6375_(final double mx, final double my, final int btn) {
        final int listY = panelY + PAD + SEARCH_H + 6;
        final int listH = panelY + panelH - listY - PAD;
        for (final Placed pl : placed) {
            if (my < listY || my >= listY + listH
                    || !UiLayout.in((int) mx, (int) my, pl.x(), pl.y(), pl.w(), pl.h())) {
                continue;
            }
            open = pl.skill() == open ? null : pl.skill(); // toggles the clicked card open or closed
            UiFx.click();
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(final double mx, final double my, final double delta) {
        final int listY = panelY + PAD + SEARCH_H + 6;
        final int listH = panelY + panelH - listY - PAD;
        // One wheel notch moves CARD_H, 44 px: from scroll 0 a delta of -1 gives 44 before
        // clamping to the stored content height and the list height.
        scroll = UiLayout.clampScroll(scroll - (int) (delta * CARD_H),
                lastContentH, listH);
        return true;
    }
}
