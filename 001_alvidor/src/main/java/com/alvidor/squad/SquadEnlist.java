package com.alvidor.squad;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.network.SquadSyncHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Enlistment of NPCs into the player's squads: sortie troopers go into an auto-created
 * "Nameless_N" SORTIE squad.
 */
public final class SquadEnlist {

    private SquadEnlist() {}

    /** Member cap of an auto-named sortie squad; a full one makes the next recruit open a new squad. */
    public static final int MAX_SQUAD_MEMBERS = 10;

    /**
     * Enlist a sortie trooper into the auto-created "Nameless_N" SORTIE squad.
     *
     * <p>Returns the squad the recruit was added to.
     */
    public static Squad enlistSortie(ServerPlayer player, KenshiMobBase recruit) {
        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        List<Squad> squads = psd.getSquads(player.m_20148_());

        // Find the player's existing auto-named "Nameless_N" SORTIE squad with room;
        // otherwise mint the next free Nameless_N name.
        Squad target = null;
        // The first matching squad in list order wins. Folded, full, CITY and renamed squads are
        // skipped.
        for (Squad s : squads) {
            if (s.getName().startsWith("Nameless_") && s.getCategory() == Squad.Category.SORTIE
                    && !s.isFolded() && s.getMembers().size() < MAX_SQUAD_MEMBERS) { target = s; break; }
        }
        if (target == null) {
            Set<String> names = new HashSet<>();
            for (Squad s : squads) names.add(s.getName());
            // This picks the smallest unused index: with Nameless_0 and Nameless_2 taken it yields
            // Nameless_1. Squad names of every category count.
            int idx = 0;
            while (names.contains("Nameless_" + idx)) idx++;
            target = new Squad(UUID.randomUUID(), "Nameless_" + idx);
            psd.addSquad(player.m_20148_(), target);
        }
        // The UUID is appended without a duplicate check.
        target.getMembers().add(recruit.m_20148_());

        recruit.setOwnerUUID(player.m_20148_());
        recruit.setSquadId(target.getId());
        recruit.setFactionId(FactionId.PLAYER);
        recruit.enterPlayerService();
        recruit.ensureSquadControlGoals();
        psd.m_77762_();
        // The sync runs last so the client receives the squad and recruit after all changes.
        SquadSyncHelper.syncToPlayer(player);
        return target;
    }
}
