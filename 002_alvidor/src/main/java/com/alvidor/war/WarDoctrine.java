/*
 * Maps each faction to a war rule: how it marches, the share of losses at which it breaks, whom it
 * does not spare, whether it intercepts and whether it eats. The table is filled once, in the
 * static block, mostly through put, which always sets eats to false. of() falls back to DEFAULT
 * for null and for factions with no entry, and breakAt() reads just that one field of the rule.
 */
package com.alvidor.war;

import com.alvidor.factions.FactionId;

import java.util.EnumMap;
import java.util.Map;

/**
 * Нрав фракций на войне: как ходят, при какой доле потерь ломаются, кого не
 * щадят, перехватывают ли и едят ли.
 */
public final class WarDoctrine {

    private WarDoctrine() {}

    /** Как ходят. */
    public enum Style {
        RAID,
        SIEGE
    }

    /** Кого не щадят. */
    public enum Ruthless {
        ALL,
        HERESY,
        GRUDGE
    }

    /**
     * breakAt is the loss share from the class description, and the table uses values from 0.30 to
     * 1.00.
     */
    public record Rule(Style style, double breakAt, Ruthless ruthless, boolean intercepts, boolean eats) {}

    /** Для фракций без своей записи и для {@code null}. */
    public static final Rule DEFAULT = new Rule(Style.RAID, 0.5, Ruthless.GRUDGE, true, false);

    /**
     * Written only during class initialization, so later reads see the complete table; a second
     * put for the same faction would replace the first entry.
     */
    private static final Map<FactionId, Rule> RULES = new EnumMap<>(FactionId.class);

    static {
        // --- государства: осада ------------------------------------------------
        put(FactionId.HOLY_NATION,    Style.SIEGE, 0.60, Ruthless.HERESY, true);
        put(FactionId.UNITED_CITIES,  Style.SIEGE, 0.50, Ruthless.GRUDGE, true);
        put(FactionId.TRADERS_GUILD,  Style.SIEGE, 0.50, Ruthless.GRUDGE, true);
        put(FactionId.SECOND_EMPIRE,  Style.SIEGE, 0.70, Ruthless.GRUDGE, true);
        put(FactionId.SHEK_KINGDOM,   Style.SIEGE, 0.90, Ruthless.GRUDGE, true);
        put(FactionId.SKELETON_LEGION, Style.SIEGE, 0.80, Ruthless.GRUDGE, true);
        put(FactionId.WESTERN_HIVE,   Style.SIEGE, 0.50, Ruthless.GRUDGE, true);

        // --- бандиты: набег ----------------------------------------------------
        put(FactionId.DUST_BANDITS,    Style.RAID, 0.30, Ruthless.GRUDGE, false);
        // Every bandit and madness entry uses RAID and passes intercepts as false.
        put(FactionId.STARVING_BANDITS,Style.RAID, 0.40, Ruthless.ALL,    false);
        put(FactionId.FOGMEN,          Style.RAID, 0.80, Ruthless.ALL,    false);
        put(FactionId.FOG,             Style.RAID, 0.80, Ruthless.ALL,    false);
        put(FactionId.GRASS_PIRATES,   Style.RAID, 0.40, Ruthless.GRUDGE, false);
        put(FactionId.SKIN_BANDITS,    Style.RAID, 0.60, Ruthless.ALL,    false);

        put(FactionId.BLOODRAIDERS,    Style.RAID, 0.50, Ruthless.ALL,    false);
        put(FactionId.REAVERS,         Style.RAID, 0.50, Ruthless.GRUDGE, false);
        put(FactionId.BERSERKERS,      Style.RAID, 0.90, Ruthless.ALL,    false);
        put(FactionId.HIVE_SWARM,      Style.RAID, 0.70, Ruthless.ALL,    false);

        // --- безумие ------------------------------------------------------------
        put(FactionId.MADNESS,         Style.RAID, 1.00, Ruthless.ALL,    false);
        put(FactionId.X666666,         Style.RAID, 1.00, Ruthless.ALL,    false);
        // Единственные, кто ест: не перехватывают, но eats = true.
        RULES.put(FactionId.CANNIBALS, new Rule(Style.RAID, 0.70, Ruthless.ALL, false, true));
    }

    /**
     * Always stores eats as false, which is why CANNIBALS is put into RULES directly.
     */
    private static void put(FactionId f, Style s, double breakAt, Ruthless r, boolean intercepts) {
        RULES.put(f, new Rule(s, breakAt, r, intercepts, false));
    }

    public static Rule of(FactionId f) {
        // For example, of(null) and of() for a faction with no entry both return DEFAULT: RAID,
        // 0.5, GRUDGE, intercepting and not eating.
        return f == null ? DEFAULT : RULES.getOrDefault(f, DEFAULT);
    }

    /**
     * For example, breakAt(DUST_BANDITS) gives 0.30 and breakAt(null) gives 0.5.
     */
    public static double breakAt(FactionId f) {
        return of(f).breakAt();
    }
}
