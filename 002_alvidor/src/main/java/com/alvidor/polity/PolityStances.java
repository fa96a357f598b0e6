package com.alvidor.polity;

import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.treaty.Treaties;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Declared stances between player factions, and the messages that announce them to the members
 * of both sides. Only ranks with the {@code DIPLOMACY} right may set a stance.
 */
public final class PolityStances {
    private PolityStances() {}

    /** Sets the actor's faction's stance towards the target's. Returns the refusal message,
     *  or {@code null} when the stance was set or already was that. */
    public static Component set(ServerPlayer actor, UUID target, PlayerStances.Stance s) {
        ServerLevel level = actor.m_284548_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        // The rank right is checked before anything else, so a refused actor learns nothing about
        // the target.
        if (!pf.may(actor.m_20148_(), PlayerFactionData.Right.DIPLOMACY)) {
            return Component.m_237115_("alvidor.stance.refuse.rank");
        }
        UUID mine = pf.leaderOf(actor.m_20148_());
        UUID theirs = pf.leaderOf(target);
        // Also covers a target who is a fellow member, since both resolve to the same root.
        if (mine.equals(theirs)) {
            return Component.m_237115_("alvidor.stance.refuse.own");
        }
        // Only towards an established faction's leader, and not towards a fallen one.
        if (!target.equals(theirs) || pf.isNew(theirs)
                || FallenCityData.get(level).isGhost(theirs)) {
            return Component.m_237115_("alvidor.stance.refuse.unknown");
        }
        // Treaties may veto the stance; a non-null result is the translation key of the refusal.
        String treaty = Treaties.stanceRefusal(level, mine, theirs, s);
        if (treaty != null) {
            return Component.m_237115_(treaty);
        }
        // The current game time is passed so that a delayed change can be settled later in tick.
        PlayerStances.Change c = FactionManager.get(level).setStance(mine, theirs, s, level.m_46467_());
        if (c.was() == c.asked()) {
            return null; // already that
        }
        Component stance = word(s);
        // Tell the members of both factions; a delayed change is announced as pending.
        if (c.delayed()) {
            members(level, mine, Component.m_237110_("alvidor.stance.ours_pending", pf.nameOf(theirs), stance));
            members(level, theirs,
                    Component.m_237110_("alvidor.stance.theirs_pending", pf.nameOf(mine), stance).m_130940_(ChatFormatting.GOLD));
        } else {
            members(level, mine, Component.m_237110_("alvidor.stance.ours", pf.nameOf(theirs), stance));
            // Only an immediate ENEMY stance is shown to the target side in red; pending and other
            // stances are gold.
            members(level, theirs,
                    Component.m_237110_("alvidor.stance.theirs", pf.nameOf(mine), stance)
                            .m_130940_(s == PlayerStances.Stance.ENEMY ? ChatFormatting.RED : ChatFormatting.GOLD));
        }
        return null;
    }

    /**
     * Periodic update: cooldown, settling of pending stances, relation drift for the factions
     * with members online, and treaties.
     */
    public static void tick(ServerLevel level) {
        FactionManager fm = FactionManager.get(level);
        fm.weeklyCooldown();
        PlayerFactionData pf = PlayerFactionData.get(level);
        // Pending stances that come into force are announced to both sides.
        if (fm.stances().settle(level.m_46467_(), (from, to) -> {
            // Read after settling, so the announced word is the stance now in force. The target
            // side always sees it in red here.
            Component w = word(fm.stances().of(from, to));
            members(level, from, Component.m_237110_("alvidor.stance.ours", pf.nameOf(to), w));
            members(level, to, Component.m_237110_("alvidor.stance.theirs", pf.nameOf(from), w)
                    .m_130940_(ChatFormatting.RED));
        })) {
            fm.m_77762_();
        }
        // Factions with at least one member online.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // Keyed by root leader, so several online members of one faction count once.
            online.add(pf.leaderOf(p.m_20148_()));
        }
        fm.dailyDrift(level.m_46467_(), online);
        Treaties.tick(level);
    }

    public static Component word(PlayerStances.Stance s) {
        // For example, ENEMY gives the key "alvidor.stance.enemy".
        return Component.m_237115_("alvidor.stance." + s.name().toLowerCase(Locale.ROOT));
    }

    private static void members(ServerLevel level, UUID root, Component msg) {
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // Compared by root leader, so every online member is told, not only the leader.
            if (pf.leaderOf(p.m_20148_()).equals(root)) {
                p.m_213846_(msg);
            }
        }
    }
}
