package com.alvidor.law;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

/**
 * Stock law articles, each building a fresh {@link Statute} with its conditions
 * and sanction steps, plus presets grouping them.
 */
public enum LawTemplates {
    /**
     * Constant names form translation keys (THEFT gives "lawtemplates.theft"), so renaming one
     * orphans its texts.
     */
    THEFT,
    VANDALISM,
    LOCKPICK,
    ASSAULT,
    MURDER,
    KIDNAP,
    LOOTING,
    TRESPASS,
    WEAPON,
    HERESY,
    HAT,
    SLAVER;

    /** A preset set of articles. */
    public enum Preset {
        FREE(LawTemplates.ASSAULT, LawTemplates.MURDER, LawTemplates.KIDNAP),
        ORDER(LawTemplates.THEFT, LawTemplates.LOCKPICK, LawTemplates.VANDALISM, LawTemplates.LOOTING,
                LawTemplates.WEAPON, LawTemplates.ASSAULT, LawTemplates.KIDNAP, LawTemplates.MURDER),
        CLOSED(LawTemplates.TRESPASS, LawTemplates.THEFT, LawTemplates.ASSAULT, LawTemplates.MURDER),
        SLAVERS(LawTemplates.SLAVER, LawTemplates.THEFT, LawTemplates.ASSAULT, LawTemplates.MURDER);
        public final List<LawTemplates> articles;
        /**
         * List.of makes the article list unmodifiable.
         */
        Preset(LawTemplates... t) { articles = List.of(t); }
        /** translation key for the preset's name */
        public String key() {
            // For example, ORDER gives "alvidor.law.preset.order".
            return "alvidor.law.preset." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** One template as a fresh {@link Statute}; {@code text} resolves the name and reason keys. */
    public Statute create(UnaryOperator<String> text) {
        Statute s = new Statute();
        String base = "lawtemplates." + name().toLowerCase(Locale.ROOT);
        s.name = text.apply(base);
        s.reason = text.apply(base + ".reason");
        // Every template starts as applying to outsiders on the polity's land.
        s.whom = Statute.Whom.OUTSIDERS;
        s.where = Statute.Where.LAND;
        switch (this) {
            case THEFT -> {
                when(s, Cond.Kind.DID_STEAL);
                // Fine 150 with dueD 6, then a cage step of 24 hours carrying 300.
                fineThenCage(s, 150, 6, 24, 300);
            }
            case VANDALISM -> {
                when(s, Cond.Kind.DID_VANDALISM);
                fineThenCage(s, 100, 6, 24, 250);
            }
            case LOCKPICK -> {
                when(s, Cond.Kind.DID_LOCKPICK);
                fineThenCage(s, 150, 6, 24, 300);
            }
            case LOOTING -> {
                when(s, Cond.Kind.DID_LOOT_BODY);
                fineThenCage(s, 80, 6, 12, 150);
            }
            case ASSAULT -> {
                when(s, Cond.Kind.DID_ASSAULT);
                // Two separate groups, so either deed triggers it. One group with both could never
                // match, since a single deed equals only one of them.
                when(s, Cond.Kind.DID_ASSAULT_GUARD);
                s.steps.add(new Step(Step.Kind.CAGE, 500, 48, Step.Next.NONE, 0));
            }
            case KIDNAP -> {
                when(s, Cond.Kind.DID_KIDNAP);
                s.steps.add(new Step(Step.Kind.CAGE, 500, 48, Step.Next.NONE, 0));
            }
            case MURDER -> {
                when(s, Cond.Kind.DID_MURDER);
                s.steps.add(new Step(Step.Kind.KILL, 0, 0, Step.Next.NONE, 0));
            }
            case TRESPASS -> {
                when(s, Cond.Kind.DID_ENTER);
                s.steps.add(new Step(Step.Kind.EXPEL, 0, 0,
                        Step.Next.NOT_FIXED, 1));
                s.steps.add(new Step(Step.Kind.CAGE, 200, 12, Step.Next.NONE, 0));
            }
            case WEAPON -> {
                when(s, Cond.Kind.HOLD_WEAPON);
                // Only the templates built on standing conditions set warnSeconds.
                s.warnSeconds = 20;
                fineThenCage(s, 50, 2, 6, 100);
            }
            case HERESY -> {
                // applies to anyone not of the human race family
                s.groups.add(new ArrayList<>(List.of(new Cond(Cond.Kind.RACE, true, "human", 0))));
                s.warnSeconds = 30;
                s.steps.add(new Step(Step.Kind.CAGE, 150, 72, Step.Next.NONE, 0));
            }
            case SLAVER -> {
                // LOOKS_SLAVE already excludes the judge's own captives.
                s.groups.add(new ArrayList<>(List.of(Cond.of(Cond.Kind.LOOKS_SLAVE))));
                s.warnSeconds = 30;
                s.steps.add(new Step(Step.Kind.ENSLAVE, 0, 0, Step.Next.NONE, 0));
            }
            case HAT -> {
                // a tax on wearing a hat, then a cage if unpaid
                s.groups.add(new ArrayList<>(List.of(
                        new Cond(Cond.Kind.WORN_HEAD, false, "#alvidor:hat", 0))));
                s.warnSeconds = 20;
                s.steps.add(new Step(Step.Kind.TAX, 10, 0, Step.Next.UNPAID, 24));
                // This cage step has 0 hours, unlike the other templates.
                s.steps.add(new Step(Step.Kind.CAGE, 100, 0, Step.Next.NONE, 0));
            }
            // Every constant is handled above. A new one without a case yields a statute with no
            // groups and no steps, which never matches.
            default -> {
            }
        }
        return s;
    }

    /** One OR-group holding a single condition. */
    private static void when(Statute s, Cond.Kind kind) {
        // Wrapped in an ArrayList so the group stays editable. List.of alone would be
        // unmodifiable.
        s.groups.add(new ArrayList<>(List.of(Cond.of(kind))));
    }

    /** A fine due within {@code dueD}, followed by a cage step if it stays unpaid. */
    private static void fineThenCage(Statute s, int fine, int dueD, int cageHours, int stranded) {
        // The cage step always directly follows its fine.
        s.steps.add(new Step(Step.Kind.FINE, fine, 0, Step.Next.UNPAID, dueD));
        s.steps.add(new Step(Step.Kind.CAGE, stranded, cageHours, Step.Next.NONE, 0));
    }
}
