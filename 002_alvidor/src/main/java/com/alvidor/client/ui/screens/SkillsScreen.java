package com.alvidor.client.ui.screens;

import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;
import com.alvidor.skills.Skills;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Skills window: four labelled groups of compact rows; every row carries a
 * level with an XP bar beneath, and a detail pane for the selected skill sits
 * below the columns.
 */
public class SkillsScreen extends KWindow {

    /**
     * Columns sit 139 apart, so each 136-wide column is followed by a 3-pixel gap.
     */
    private static final int W = 570, H = 197;
    /** Width of each of the four columns. */
    private static final int COL = 136;

    /** Column membership, one list per column. */
    private static final KenshiSkill[][] GROUPS = {
            {KenshiSkill.TOUGHNESS, KenshiSkill.STRENGTH, KenshiSkill.MELEE_ATTACK,
                    KenshiSkill.MELEE_DEFENCE, KenshiSkill.MARTIAL_ARTS, KenshiSkill.CROSSBOWS,
                    KenshiSkill.PRECISION_SHOOTING, KenshiSkill.TURRETS, KenshiSkill.ASSASSINATION},
            {KenshiSkill.KATANAS, KenshiSkill.SABRES, KenshiSkill.HACKERS,
                    KenshiSkill.POLEARMS, KenshiSkill.BLUNT_WEAPONS, KenshiSkill.HEAVY_WEAPONS},
            {KenshiSkill.ATHLETICS, KenshiSkill.AGILITY, KenshiSkill.STEALTH,
                    KenshiSkill.PERCEPTION, KenshiSkill.RIDING},
            {KenshiSkill.THIEVERY, KenshiSkill.LOCKPICKING, KenshiSkill.FIELD_MEDIC,
                    KenshiSkill.ROBOTICS, KenshiSkill.LABOURING, KenshiSkill.WEAPON_SMITHING,
                    KenshiSkill.ARMOUR_SMITHING, KenshiSkill.ENGINEERING, KenshiSkill.COOKING},
    };
    /** Group header keys, parallel to GROUPS. */
    private static final String[] NAMES = {"combat", "weapons", "body", "crafts"};

    /** The entity whose skills we show; null = the local player. */
    private final LivingEntity who;
    /** The skill shown in the detail pane. */
    private KenshiSkill sel = KenshiSkill.MELEE_ATTACK;

    /**
     * Shows the local player's skills inside the character tab group, with tab index 1 active.
     */
    public SkillsScreen() { this(null, Groups.character(), 1); }

    public SkillsScreen(LivingEntity who, java.util.List<Tab> group, int active) {
        // A shown mob's own name is the title; the local player's view uses the skills group
        // title.
        super(who == null ? Component.m_237115_("alvidor.group.skills") : who.m_7755_(),
                W, H, group, active);
        this.who = who;
    }

    private LivingEntity subject() {
        // Can be null when the client has no player; callers treat that as "no penalties" and no
        // XP.
        return who != null ? who : Minecraft.m_91087_().f_91074_;
    }

    /** The level to show for a skill: the mob's own, otherwise the local player's. */
    private int level(KenshiSkill s) {
        LivingEntity e = subject();
        // Only KenshiMobBase uses its own synced levels; every other subject, including null,
        // reads SkillXpHud's levels.
        if (e instanceof com.alvidor.entity.KenshiMobBase m) return m.clientSkillLevel(s);
        return SkillXpHud.getLevel(s);
    }

    /** Within-level XP fraction; 0 for anything but a player. */
    private float xp(KenshiSkill s) {
        LivingEntity e = subject();
        // A null or non-player subject fails the instanceof test, so the bar stays empty.
        return e instanceof Player p ? Skills.getXpFraction(p, s) : 0f;
    }

    /**
     * No widgets: skill rows are drawn in content() and hit-tested by hand in m_6375_.
     */
    @Override protected void build() {
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my, float pt) {
        int y0 = top + 17;                   // column top
        for (int c = 0; c < 4; c++) {
            // Row geometry here (x + 2, y - 1, width COL - 4, 11 tall, 11-pixel step) must match
            // m_6375_, or clicks select the wrong skill.
            int x = left + 7 + c * 139;
            Ui.dark(g, x, y0, COL, 120);
            Ui.textLit(g, Component.m_237115_("alvidor.gui.skills.group." + NAMES[c]),
                    x + 4, y0 + 3, 0xFFF2E8CC);
            int y = y0 + 15;
            for (KenshiSkill s : GROUPS[c]) {
                boolean hov = Ui.in(mx, my, x + 2, y - 1, COL - 4, 11);
                Ui.row(g, x + 2, y - 1, COL - 4, 11, hov, s == sel);
                int lvl = level(s);
                // Effective level after BodyRules penalties; shown as
                // "base → effective" when it is lower than the base.
                int eff = subject() == null ? lvl
                        : com.alvidor.combat.BodyRules.skill(subject(), s);
                Ui.textLit(g, Ui.fit(listName(s, 90), 90),
                        x + 5, y, SkillFacts.implemented(s) ? 0xFFE6DCC3 : 0xFFB0A088);
                // A penalised skill shows "base → effective" in red, for example "40 → 28".
                // Otherwise the level is shown, capped at "100".
                Component v = eff < lvl
                        ? Component.m_237113_(lvl + " \u2192 " + eff)
                        : Component.m_237113_(lvl >= 100 ? "100" : String.valueOf(lvl));
                Ui.textRight(g, v, x + COL - 5, y, eff < lvl ? 0xFFE06A52 : 0xFFE6DCC3, true);
                float f = lvl >= 100 ? 1f : xp(s);       // full bar at the cap
                g.m_280509_(x + 5, y + 9, x + COL - 5, y + 10, 0xFF0C0704);
                // The bar spans COL - 10 = 126 pixels, so an XP fraction of 0.5 fills 63 of them.
                g.m_280509_(x + 5, y + 9, x + 5 + Math.round(126f * f), y + 10, 0xFFA8B774);
                y += 11;
            }
        }
        // The detail pane starts 4 pixels below the 120-tall columns. Nine rows end at y0 + 15 + 9
        // * 11 = y0 + 114, which stays inside a column.
        int dy = y0 + 120 + 4;               // detail pane below the columns
        int dw = w - 14;
        // The pane fills the window down to a 7-pixel bottom margin. In a window 197 high that is
        // 197 - 141 - 7 = 49 pixels.
        Ui.well(g, left + 7, dy, dw, h - (dy - top) - 7);
        int lvl = level(sel);
        int eff = subject() == null ? lvl : com.alvidor.combat.BodyRules.skill(subject(), sel);
        Ui.text(g, Component.m_237115_(sel.nameKey()), left + 12, dy + 3, 0xFFF2E8CC);
        // Value at the effective level, and what it becomes at the cap.
        String fact = SkillFacts.implemented(sel) ? factLine(sel, eff) : null;
        // Skills without implemented facts get a placeholder text in red; martial arts has its own
        // placeholder.
        Component gives = SkillFacts.implemented(sel)
                ? Component.m_237115_(sel.effectKey())
                : Component.m_237115_(sel == KenshiSkill.MARTIAL_ARTS
                        ? "alvidor.gui.skills.placeholder_fist"
                        : "alvidor.gui.skills.placeholder");
        if (fact != null)
            Ui.textRight(g, Component.m_237113_(fact), left + 7 + dw - 5, dy + 3, 0xFFB4C880, false);
        var lines = f_96547_.m_92923_(Component.m_237115_("alvidor.skills.gives")
                .m_130946_(" ").m_7220_(gives), dw - 10);
        // At most two wrapped lines fit above the source line at dy + 36; any further lines are
        // dropped.
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            g.m_280649_(f_96547_, lines.get(i), left + 12, dy + 14 + i * 10,
                    SkillFacts.implemented(sel) ? 0xFFF2E8CC : 0xFFE8745C, false);
        Ui.text(g, Ui.fit(Component.m_237115_("alvidor.gui.skills.source_label").m_130946_(": ")
                .m_7220_(Component.m_237115_(sel.sourceKey())), dw - 10), left + 12, dy + 36, 0xFFC4B698);
    }

    /**
     * Effective value at the current level plus what it becomes at the cap.
     * Null when the skill has no unit to show.
     */
    private static String factLine(KenshiSkill s, int level) {
        SkillFacts.Unit unit = SkillFacts.unit(s);
        // Skills whose unit is NONE show no fact line at all.
        if (unit == SkillFacts.Unit.NONE) return null;
        return I18n.m_118938_("alvidor.gui.skills.now") + " "
                + fmt(unit, SkillFacts.value(s, level)) + " \u00b7 "
                + I18n.m_118938_("alvidor.gui.skills.at_max") + " "
                + fmt(unit, SkillFacts.valueAtMax(s));
    }

    private static String fmt(SkillFacts.Unit u, double v) {
        return switch (u) {
            // Locale.ROOT keeps '.' as the decimal separator. For example MULT 1.5 gives "×1.50"
            // and PERCENT 12.4 gives "12 %".
            case MULT -> "\u00d7" + String.format(java.util.Locale.ROOT, "%.2f", v);
            case PERCENT -> Math.round(v) + " %";
            case BLOCKS -> String.format(java.util.Locale.ROOT, "%.1f", v);
            case POINTS -> String.valueOf(Math.round(v));
            case NONE -> "";
        };
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Window-level controls such as tabs get the click first.
        if (super.m_6375_(mx, my, button)) return true;
        int y0 = top + 17;
        // Same layout walk as content(); only a click on a row changes the selection.
        for (int c = 0; c < 4; c++) {
            int x = left + 7 + c * 139;
            int y = y0 + 15;
            for (KenshiSkill s : GROUPS[c]) {
                if (Ui.in(mx, my, x + 2, y - 1, COL - 4, 11)) {
                    sel = s;
                    Sounds.click();
                    return true;
                }
                y += 11;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int mods) {
        // The key that opens this window also closes it.
        if (com.alvidor.client.input.KenshiKeyBindings.OPEN_SKILLS.m_90832_(key, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scanCode, mods);
    }

    /** The full name if it fits, otherwise the short name when one is translated. */
    private Component listName(KenshiSkill s, int w) {
        Component full = Component.m_237115_(s.nameKey());
        // Falls back to the full name, even if it overflows, when no short name is translated.
        if (f_96547_.m_92852_(full) <= w) return full;
        return I18n.m_118936_(s.shortKey())
                ? Component.m_237115_(s.shortKey()) : full;
    }
}
