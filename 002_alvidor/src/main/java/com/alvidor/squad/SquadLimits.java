package com.alvidor.squad;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Squad caps: per-category agent totals, {@value #SQUADS_MAX} squads per player,
 * and the repeat-hire price markup.
 */
public final class SquadLimits {
    private SquadLimits() {}

    /** Max total agents in the Sortie category. */
    public static final int SORTIE_MAX = 30;
    /** Max total agents in the City category. */
    public static final int CITY_MAX = 70;
    /** Max squads per player. */
    public static final int SQUADS_MAX = 10;
    /** Max agents per squad. */
    public static final int SQUAD_SIZE = 10;

    /** True when one more squad fits the player's SQUADS_MAX cap.
     *  System squads never count against the cap. */
    public static boolean squadRoom(java.util.List<Squad> squads) {
        int n = 0;
        // Squads where isSystem() is true are not counted. With 10 non-system squads no more fit,
        // however many system squads exist.
        for (Squad s : squads) if (!s.isSystem()) n++;
        return n < SQUADS_MAX;
    }

    public static int max(Squad.Category category) {
        // Every category other than CITY uses the Sortie cap.
        return category == Squad.Category.CITY ? CITY_MAX : SORTIE_MAX;
    }

    public static int count(java.util.List<Squad> squads, Squad.Category category) {
        int n = 0;
        for (Squad s : squads) n += s.headcountIn(category);
        return n;
    }

    /** Total owned agents across the player's squads, regardless of category. */
    public static int owned(java.util.List<Squad> squads) {
        int n = 0;
        for (Squad s : squads) n += s.headcount();
        return n;
    }

    /** True if {@code additions} more agents fit in {@code category}. */
    public static boolean room(java.util.List<Squad> squads, Squad.Category category, int additions) {
        // The cap is inclusive: 29 counted plus 1 gives 30, which is allowed, while 30 plus 1 is
        // refused.
        return count(squads, category) + additions <= max(category);
    }

    /** Localized "squad is full" message for {@code category}'s cap. */
    public static Component fullMessage(Squad.Category category) {
        String key = category == Squad.Category.CITY
                ? "alvidor.msg.squad.city_full" : "alvidor.msg.squad.sortie_full";
        // The cap value fills the translation's first argument.
        return Component.m_237110_(key, new Object[]{max(category)})
                .m_130940_(ChatFormatting.YELLOW);
    }

    /**
     * Escalating repeat-hire markup: {@code 1 + 0.08·owned + 0.0025·owned²},
     * linear in owned agents plus a gentle quadratic creep, never capped.
     * Negative counts are treated as 0, so f(0)=1.
     */
    public static float hireMult(int owned) {
        int n = Math.max(0, owned);
        // For owned 10: 1 + 0.8 + 0.25 = 2.05. For owned 40: 1 + 3.2 + 4.0 = 8.2.
        return 1.0f + 0.08f * n + 0.0025f * n * n;
    }

    /** The base price scaled by {@link #hireMult}. Never below 1. */
    public static int hirePrice(int base, int owned) {
        // For base 100 and owned 10: round(205.0) = 205. A base of 0 or less still costs 1.
        return Math.max(1, Math.round(base * hireMult(owned)));
    }
}
