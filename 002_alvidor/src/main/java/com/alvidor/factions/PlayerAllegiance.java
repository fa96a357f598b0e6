package com.alvidor.factions;

import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.polity.Polity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class PlayerAllegiance {

    private PlayerAllegiance() {}

    /** Owned mobs follow their owner's leader; player-faction mobs without an owner follow their law authority's player. */
    @Nullable
    public static UUID leaderOf(ServerLevel level, KenshiMobBase mob) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        // An owner takes precedence over the mob's own faction, even for PLAYER-faction mobs.
        if (owner != null) {
            return PlayerFactionData.get(level).leaderOf(owner);
        }
        // Unowned mobs outside the PLAYER faction have no leader.
        if (mob.getFactionId() != FactionId.PLAYER) return null;
        LawAuthority law = LawAuthority.ofNpc(level, mob);
        return law.isPlayer() ? law.player() : null;
    }

    /** Whether {@code player} and the leader of {@code mob} belong to the same polity. */
    public static boolean sameFaction(ServerLevel level, Player player, KenshiMobBase mob) {
        // leaderOf may pass null here.
        return Polity.same(level, leaderOf(level, mob), player.m_20148_());
    }
}
