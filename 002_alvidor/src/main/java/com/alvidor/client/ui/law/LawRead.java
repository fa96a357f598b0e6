/*
 * Turns a Statute into display text and draws it as a scrolling article. status and statusColor
 * sort a statute into disabled, active or pending. condition and argument turn each Cond into
 * text, and item and skill look names up in the item registry and the KenshiSkill enum. reaction
 * and headline describe Steps. draw builds a list of Line records in article order and passes it
 * to drawLines. drawLines measures the lines, offsets them by the scroll value and returns the
 * largest valid scroll, which the caller can use to clamp its scroll. No state is kept between
 * calls.
 */
package com.alvidor.client.ui.law;

import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.law.Cond;
import com.alvidor.law.Statute;
import com.alvidor.law.Step;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Renders a statute as readable text: status, conditions, reactions and the full scrollable article.
 */
public final class LawRead {
    /**
     * One paragraph of the article, where gap is the number of extra pixels left below its wrapped
     * height.
     */
    private record Line(Component text, int color, int gap) {
    }

    private LawRead() {
    }

    // State

    /**
     * Current state of a statute: disabled, active, or pending with the time left until it takes effect.
     */
    public static Component status(Statute statute, long gameTime) {
        if (!statute.enabled)
            return LawScreen.tr("disabled");
        // A pending statute shows activeFrom - gameTime as a duration, e.g. activeFrom 1200 at
        // gameTime 200 formats 1000 ticks.
        return statute.active(gameTime) ? LawScreen.tr("active")
                : LawScreen.tr("pending", Fmt.ticks(statute.activeFrom - gameTime));
    }

    /** Colour matching {@link #status}. */
    public static int statusColor(Statute statute, long gameTime) {
        // Checks in the same order as status, disabled first and then active, so the colour always
        // matches the text.
        return !statute.enabled ? Tok.TEXT_LIGHT_MUTED : statute.active(gameTime) ? Tok.GOOD : Tok.WARN;
    }

    // Condition

    /**
     * A single condition as text, wrapped in the negation phrase when it is inverted.
     */
    public static Component condition(Cond cond) {
        Cond.Kind kind = cond.kind;
        // When the value is unset this is the pick.value placeholder, and the threshold below is
        // skipped in that case so no number follows the placeholder.
        Component argument = argument(cond);

        // Skill conditions carry a threshold next to the skill name.
        if (kind.arg == Cond.Arg.SKILL && !cond.arg.isEmpty())
            argument = argument.m_6881_().m_130946_(" · " + cond.num);

        // Possession reads with a count of at least one.
        Component body = cond.kind == Cond.Kind.HAS_ITEM
                ? LawScreen.tr("read.possession", argument, Math.max(1, cond.num))
                : argument.getString().isEmpty() ? Component.m_237115_(kind.key())
                : Component.m_237115_(kind.key()).m_130946_(" · ").m_7220_(argument);

        // The negation phrase wraps the whole body, so possession and skill thresholds are negated
        // as a unit.
        return cond.not ? LawScreen.tr("read.negated", body) : body;
    }

    /** The argument of a condition in readable form. */
    static Component argument(Cond cond) {
        String arg = cond.arg;
        // Only kinds that need a chosen string show the placeholder. NONE has no argument, NUM
        // reads cond.num instead of arg, and ITEM_ANY with an empty arg reads as any item through
        // item("").
        if (arg.isEmpty() && cond.kind.arg != Cond.Arg.NONE
                && cond.kind.arg != Cond.Arg.NUM && cond.kind.arg != Cond.Arg.ITEM_ANY)
            return LawScreen.tr("pick.value");
        // The switch has no default, so every Cond.Arg constant must be handled here. For POLITY
        // the values "enemy" and "player" get fixed labels and other ids go through
        // LawOptions.polity.
        return switch (cond.kind.arg) {
            case NONE -> Component.m_237119_();
            case RACE -> LawScreen.tr("read.race." + arg);
            case ITEM, ITEM_ANY -> item(arg);
            case SKILL -> skill(arg);
            case NUM -> Fmt.kats(cond.num);
            case POLITY -> switch (arg) {
                case "enemy" -> LawScreen.tr("read.enemy");
                case "player" -> LawScreen.tr("read.player_faction");
                default -> LawOptions.polity(arg);
            };
        };
    }

    /**
     * arg is expected to be a KenshiSkill constant name. valueOf throws IllegalArgumentException
     * for any other name, and the raw string is then shown instead.
     */
    private static Component skill(String arg) {
        try {
            return Component.m_237115_(KenshiSkill.valueOf(arg).nameKey());
        } catch (IllegalArgumentException e) {
            return Component.m_237113_(arg);
        }
    }

    /** Name of an item id or of one of the known item tags. */
    static Component item(String id) {
        // An empty id means no specific item, which is how ITEM_ANY conditions without a value are
        // read.
        if (id.isEmpty())
            return LawScreen.tr("read.any_item");
        if ("#alvidor:hat".equals(id))
            return LawScreen.tr("read.hats");
        if ("#alvidor:holy_nation_contraband".equals(id))
            return LawScreen.tr("read.contraband");
        // Ids starting with '#' are tags, and only the two checked above have a translated name.
        // Plain ids are looked up in the item registry. An unparsable id (null location) or a
        // lookup that yields Items.f_41852_ falls through to the raw id.
        if (!id.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl != null) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
                if (item != Items.f_41852_)
                    return item.m_41466_();
            }
        }
        return Component.m_237113_(id); // unknown tag or unregistered item
    }

    // Reaction

    public static Component reaction(Step step, Statute statute) {
        // The switch has no default, so adding a Step.Kind requires a case here. WARN shows the
        // grace time with a 30-second floor, e.g. warnSeconds 10 reads as 30 s.
        return switch (step.kind) {
            case WARN -> LawScreen.tr("read.warn", Fmt.secs(Math.max(30, statute.warnSeconds)));
            case FINE -> LawScreen.tr("read.fine", Fmt.kats(step.amount), hours(step.dueHours));
            case TAX -> LawScreen.tr("read.tax", Fmt.kats(step.amount), hours(step.dueHours));
            case CONFISCATE -> LawScreen.tr("read.confiscate");
            case EXPEL -> LawScreen.tr("read.expel", hours(step.dueHours));
            // Cage hours of 0 select the indefinite wording. The ransom part shows an amount only
            // when it is above zero.
            case CAGE -> LawScreen.tr(
                            step.hours == 0 ? "read.cage_indefinite" : "read.cage", hours(step.hours))
                    .m_6881_().m_130946_(" · ")
                    .m_7220_(step.amount > 0 ? LawScreen.tr("read.ransom", Fmt.kats(step.amount))
                            : LawScreen.tr("read.no_ransom"));
            case KILL -> LawScreen.tr("read.kill");
            case RELATION -> LawScreen.tr("read.relation", Fmt.num(step.amount));
            case REMEMBER -> LawScreen.tr("read.remember");
            case ENSLAVE -> Component.m_237115_(step.kind.key());
        };
    }

    /**
     * A one-line summary of the statute: the first reaction, followed by "→" and the second one
     * when the chain continues.
     */
    public static Component headline(Statute statute) {
        // Only the first step and, when the chain continues, the kind of the second are shown.
        // Later steps never appear in the headline.
        if (statute.steps.isEmpty())
            return LawScreen.tr("err.no_step");
        Step first = statute.steps.get(0);
        Component head = switch (first.kind) {
            case FINE -> LawScreen.tr("read.short_fine", Fmt.kats(first.amount));
            case TAX -> LawScreen.tr("read.short_tax", Fmt.kats(first.amount));
            default -> Component.m_237115_(first.kind.key());
        };
        // Example: FINE 50 followed by CAGE with next UNPAID gives the short fine text, " → ",
        // then the cage kind name. If next is NONE the second step is omitted even though it
        // exists.
        if (statute.steps.size() >= 2 && first.next != Step.Next.NONE)
            return head.m_6881_().m_130946_(" → ")
                    .m_7220_(Component.m_237115_(statute.steps.get(1).kind.key()));
        return head;
    }

    /** In-game hours (1000 ticks each), at least one. */
    private static Component hours(int hours) {
        // Example: 0 or a negative value becomes 1000 ticks, and 3 becomes 3000 ticks.
        return Fmt.ticks(1000L * Math.max(1, hours));
    }

    // Drawing

    /**
     * Draws the full article into the given rectangle with scrolling. Returns the maximum scroll offset.
     */
    public static int draw(GuiGraphics g, Statute statute, int x, int y, int w, int h, int scroll,
                           Component status, int statusColor, boolean hits, boolean pvpIsolated) {
        // Order of sections: name, status, headline, optional description, scope/whom/punish,
        // optional match notice, trigger groups, outcome chain, then the PvP note and the reason.
        List<Line> body = new ArrayList<>();
        body.add(new Line(Component.m_237115_(statute.name), Tok.TEXT, 2));
        body.add(new Line(status, statusColor, 4));
        body.add(new Line(headline(statute), Tok.WARN, 6));
        if (!statute.desc.isBlank())
            body.add(new Line(Component.m_237115_(statute.desc), Tok.TEXT_LIGHT, 4));

        body.add(new Line(statute.where == Statute.Where.LAND
                ? LawScreen.tr("read.scope_land") : LawScreen.tr("read.scope_seen"),
                Tok.TEXT_LIGHT, 2));
        body.add(new Line(LawScreen.enumLabel(statute.whom), Tok.TEXT_LIGHT, 2));
        body.add(new Line(LawScreen.enumLabel(statute.punish), Tok.TEXT_LIGHT, 6));

        if (hits)
            body.add(new Line(LawScreen.tr("read.matches"), Tok.WARN, 4));

        body.add(new Line(LawScreen.tr("read.trigger"), Tok.TEXT, 3));
        // Groups are alternatives joined by an "or" line. Within a group, conditions are joined by
        // "and" on one line.
        for (int i = 0; i < statute.groups.size(); i++) {
            if (i > 0)
                body.add(new Line(LawScreen.tr("read.or"), Tok.TEXT_LIGHT_MUTED, 2));
            List<Cond> group = statute.groups.get(i);
            MutableComponent line = Component.m_237119_();
            for (int j = 0; j < group.size(); j++) {
                if (j > 0)
                    line.m_7220_(LawScreen.tr("read.and"));
                line.m_7220_(condition(group.get(j)));
            }
            body.add(new Line(line, Tok.TEXT_LIGHT, 3));
        }
        if (statute.groups.isEmpty())
            body.add(new Line(LawScreen.tr("err.no_cond"), Tok.WARN, 3));

        body.add(new Line(LawScreen.tr("read.outcome"), Tok.TEXT, 3));
        // The grace line needs both a positive warnSeconds and statute.hasState().
        if (statute.warnSeconds > 0 && statute.hasState())
            body.add(new Line(LawScreen.tr("read.grace", Fmt.secs(statute.warnSeconds)), Tok.WARN, 4));
        for (int i = 0; i < statute.steps.size(); i++) {
            Step step = statute.steps.get(i);
            // Steps are numbered from 1, and violent kinds are drawn in the BAD colour.
            body.add(new Line(Component.m_237113_(i + 1 + ". ").m_7220_(reaction(step, statute)),
                    step.kind.violent ? Tok.BAD : Tok.TEXT_LIGHT, 2));
            // The last step gets no chain line after it.
            if (i + 1 == statute.steps.size())
                continue;
            String chain = switch (step.next) {
                case UNPAID -> "read.after_unpaid";
                case REPEAT -> "read.after_repeat";
                case NOT_FIXED -> "read.after_not_fixed";
                case NONE -> "read.chain_stops";
            };
            body.add(new Line(LawScreen.tr(chain), step.next == Step.Next.NONE ? Tok.WARN : Tok.TEXT_LIGHT_MUTED, 4));
            if (step.next == Step.Next.NONE)
                break; // later steps are unreachable
        }
        if (statute.steps.isEmpty())
            body.add(new Line(LawScreen.tr("err.no_step"), Tok.WARN, 3));

        if (pvpIsolated && statute.violent())
            body.add(new Line(LawScreen.tr("read.pvp_blocked"), Tok.WARN, 3));

        if (!statute.reason.isBlank())
            body.add(new Line(LawScreen.tr("read.reason", Component.m_237115_(statute.reason)), Tok.TEXT_LIGHT_MUTED, 3));

        return drawLines(g, body, x, y, w, h, scroll);
    }

    private static int drawLines(GuiGraphics g, List<Line> lines, int x, int y, int w, int h, int scroll) {
        // Reserves 6 px for the scrollbar drawn at x + w - 6 plus a 4 px gap before it.
        int textWidth = w - 6 - 4;
        int height = 0;
        for (Line line : lines)
            height += Ui.paraHeight(line.text, textWidth) + line.gap;
        // Example: 300 px of content in a 200 px box gives max 100, and a scroll of 150 is clamped
        // to 100.
        int max = Math.max(0, height - h);
        int offset = Math.min(scroll, max);

        g.m_280588_(x, y, x + textWidth, y + h);
        // Starting above y by the offset pushes scrolled-off lines out of the top of the box, and
        // each para call advances the cursor by the height it drew.
        int cursor = y - offset;
        for (Line line : lines)
            cursor += Ui.para(g, line.text, x, cursor, textWidth, line.color, false) + line.gap;
        g.m_280618_();

        // The thumb position is offset/max and its size is h/height. For example, h 200 and height
        // 300 give a thumb two thirds tall. The max > 0 test also avoids dividing by zero.
        if (max > 0)
            Ui.scrollbar(g, x + w - 6, y, h, (float) offset / max, (float) h / height);
        return max;
    }
}
