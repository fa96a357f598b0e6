/*
 * Looks up the line a unique recruit says when one of four events happens. line checks the id,
 * finds the recruit's allowed set in HAS, and only then builds the key and wraps it in a
 * Component. Every other case gives null, so callers must handle null.
 */
package com.alvidor.dialog;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Event-triggered reaction lines of unique recruits. Only the recruit/reaction pairs listed in
 *  {@code HAS} have a line; every other pair yields {@code null}. */
public final class UniqueRecruitReactions {
    private UniqueRecruitReactions() {}

    /**
     * key turns these constant names into key suffixes, so renaming a constant changes its
     * translation key.
     */
    public enum ReactionType { GET_UP, DEFEATED_SQUAD, HEALING_OTHER, HEALED_BY_OTHER }

    /**
     * For example, ("bo", HEALED_BY_OTHER) gives "alvidor.dialog.reaction.bo.healed_by_other".
     * Locale.ROOT keeps the lowercasing the same under any default locale.
     */
    private static String key(String id, ReactionType type) {
        return "alvidor.dialog.reaction." + id + "." + type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Maps each recruit id to the reactions it has lines for, and coverage varies: ray has only
     * DEFEATED_SQUAD, bo lacks DEFEATED_SQUAD, and sadneil lacks HEALED_BY_OTHER. Map.ofEntries
     * and Set.of throw during class initialization on a duplicate id or element.
     */
    private static final Map<String, Set<ReactionType>> HAS = Map.ofEntries(
            Map.entry("bo", Set.of(ReactionType.GET_UP, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("ells", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("cat", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("ray", Set.of(ReactionType.DEFEATED_SQUAD)),
            Map.entry("sadneil", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER)),
            Map.entry("kang", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("oron", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("ruka", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("headshot", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("riddly", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("silvershade", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)),
            Map.entry("sinklyde", Set.of(ReactionType.GET_UP, ReactionType.DEFEATED_SQUAD, ReactionType.HEALING_OTHER, ReactionType.HEALED_BY_OTHER)));

    public static Component line(String recruitId, ReactionType type) {
        // The map built by Map.ofEntries rejects null keys, so this check stops a null id before
        // get. An empty id would find no entry anyway.
        if (recruitId == null || recruitId.isEmpty()) return null;
        Set<ReactionType> has = HAS.get(recruitId);
        // For example, ("ray", GET_UP) finds ray's set, which lacks GET_UP, and returns null.
        // ("kang", GET_UP) returns a Component for "alvidor.dialog.reaction.kang.get_up".
        return has != null && has.contains(type)
                ? Component.m_237115_(key(recruitId, type))
                : null;
    }
}
