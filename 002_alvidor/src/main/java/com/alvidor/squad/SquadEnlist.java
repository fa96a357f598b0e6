package com.alvidor.squad;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.entity.siege.SiegeRole;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.network.SquadSyncHelper;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side enlistment: binds a recruit's body to one of the player's
 * {@code Nameless_N} sortie squads, creating a new one when none has a free seat.
 */
public final class SquadEnlist {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SquadEnlist() {}

    /** Seats in an auto-filled {@code Nameless_N} sortie squad. */
    public static final int MAX_SQUAD_MEMBERS = 10;

    /**
     * True when the player can take ONE more sortie enlist: the Sortie category
     * has room, and there is either a {@code Nameless_N} squad with a free seat or
     * one more squad slot. Same math as {@link #enlistSortie}.
     */
    public static boolean hasRoom(ServerPlayer player) {
        java.util.List<Squad> squads = PlayerSquadData.get(player.f_8924_).getSquads(player.m_20148_());
        if (!SquadLimits.room(squads, Squad.Category.SORTIE, 1)) return false;
        // A free seat in an existing Nameless_N squad needs no new squad, so the squad-count cap
        // matters only when none is open. Keep this in step with enlistSortie, or the UI and the
        // enlist will disagree.
        return freeSortie(squads) != null || SquadLimits.squadRoom(squads);
    }

    /** Total owned agents across the player's squads. */
    public static int owned(ServerPlayer player) {
        return SquadLimits.owned(PlayerSquadData.get(player.f_8924_).getSquads(player.m_20148_()));
    }

    /** The first unfolded {@code Nameless_N} squad in the Sortie category with a free seat,
     *  or null. */
    @Nullable
    private static Squad freeSortie(java.util.List<Squad> squads) {
        for (Squad s : squads) {
            // Only squads whose names keep the Nameless_ prefix are auto-filled, so a renamed
            // squad is never filled. Folded squads are skipped even when they have seats. The seat
            // cap is MAX_SQUAD_MEMBERS, not SquadLimits.SQUAD_SIZE.
            if (s.getName().startsWith("Nameless_") && s.getCategory() == Squad.Category.SORTIE
                    && !s.isFolded() && s.getMembers().size() < MAX_SQUAD_MEMBERS) return s;
        }
        return null;
    }

    /**
     * Enlist {@code recruit} into the first {@code Nameless_N} squad with a
     * free seat, or a new {@code Nameless_N} if none is open. Returns the
     * squad the recruit joined, or null if the {@link SquadLimits} caps block it
     * (Sortie category size or the squad-count ceiling).
     */
    @Nullable
    public static Squad enlistSortie(ServerPlayer player, KenshiMobBase recruit) {
        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        java.util.List<Squad> squads = psd.getSquads(player.m_20148_());
        // Each enlist adds one agent to the Sortie category.
        if (!SquadLimits.room(squads, Squad.Category.SORTIE, 1)) return null;

        // The Sortie category check runs first, so a full category rejects the enlist even when a
        // seat is open.
        Squad target = freeSortie(squads);
        if (target == null) {
            if (!SquadLimits.squadRoom(squads)) return null;
            // Next free Nameless_N index.
            java.util.Set<String> names = new java.util.HashSet<>();
            for (Squad s : squads) names.add(s.getName());
            // Lowest unused index across every squad name, whatever its category. For example,
            // with Nameless_0 and Nameless_2 taken, the new squad is Nameless_1.
            int idx = 0;
            while (names.contains("Nameless_" + idx)) idx++;
            target = new Squad(java.util.UUID.randomUUID(), "Nameless_" + idx);
            // If addSquad refuses, nothing has been written to the recruit yet, so the body stays
            // as it was.
            if (!psd.addSquad(player.m_20148_(), target)) return null;
        }

        // Membership and the body's owner and squad marks are written together so reconcileOnLoad
        // finds them in agreement.
        target.getMembers().add(recruit.m_20148_());
        bind(recruit, player.m_20148_(), target.getId());
        psd.m_77762_();
        // Sent only after both the squad list and the body are updated.
        SquadSyncHelper.syncToPlayer(player);
        return target;
    }

    /** Write the owner/squad identity onto a recruit's body and move it into
     *  player service. */
    public static void bind(KenshiMobBase recruit, java.util.UUID owner, java.util.UUID squad) {
        recruit.setOwnerUUID(owner);
        recruit.setSquadId(squad);
        recruit.m_6710_(null);                // drop the current target
        // Remember the original faction before switching to the player's.
        if (recruit.getFactionId() != FactionId.PLAYER) {
            // The origin is recorded only while the faction is not yet PLAYER. Binding an
            // already-enlisted recruit again keeps its first origin instead of overwriting it with
            // PLAYER.
            recruit.talk().origin = recruit.getFactionId().name();
        }
        recruit.setFactionId(FactionId.PLAYER);
        Recruits.unmarkRecruitVisually(recruit);
        recruit.enterPlayerService();
        // Release any siege role so it cannot override squad orders.
        recruit.siege().role(SiegeRole.NONE);
        recruit.siege().holdPos(null);
        recruit.siege().moveToId(-1);
        // Make sure the squad-control goals are registered.
        recruit.ensureSquadControlGoals();
    }

    /** Reconcile a loaded body's player-service membership with PlayerSquadData:
     *  - purged → discarded.
     *  - unowned → left alone.
     *  - dismissed while unloaded → leaves player service.
     *  - held by one of the owner's squads → its squad id is corrected to that squad.
     *  - marked with a squad the owner no longer has → leaves player service. */
    public static void reconcileOnLoad(KenshiMobBase mob) {
        // Runs only on a server level; elsewhere nothing is changed.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        PlayerSquadData psd = PlayerSquadData.get(sl.m_7654_());
        // The purge check comes before the owner check, so purged bodies are discarded even when
        // unowned.
        if (psd.takePurged(mob.m_20148_())) { mob.m_146870_(); return; }
        java.util.UUID owner = mob.getOwnerUUID().orElse(null);
        if (owner == null) return;
        // The dismissal check applies only to owned bodies; an unowned body returns before
        // reaching it.
        if (psd.takeDismissed(mob.m_20148_())) { mob.leavePlayerService(); return; }
        java.util.UUID mark = mob.getSquadId().orElse(null);
        Squad holder = psd.squadHolding(owner, mob.m_20148_());
        if (holder != null) {
            // The squad list wins over the body's own mark, so a stale mark is rewritten rather
            // than trusted.
            if (!holder.getId().equals(mark)) mob.setSquadId(holder.getId());
            return;
        }
        // A body with no squad mark and no holding squad stays in player service unchanged.
        if (mark != null && psd.findSquad(owner, mark) == null) {
            mob.leavePlayerService(); // the marked squad no longer exists
        }
    }

    @Nullable
    public static KenshiMobBase loadedBody(MinecraftServer server, java.util.UUID member) {
        for (ServerLevel lvl : server.m_129785_()) {
            // Returns the first match across all levels, or null when the body is not loaded
            // anywhere.
            if (lvl.m_8791_(member) instanceof KenshiMobBase mob) return mob;
        }
        return null;
    }
}
