package com.alvidor.factions;

import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Принадлежность НПС к фракции игрока: к какому лидеру ({@link PlayerFactionData#leaderOf})
 * относится моб и совпадает ли это с фракцией игрока.
 */
public final class PlayerAllegiance {

    private PlayerAllegiance() {}

    /** Лидер фракции игрока, к которой относится НПС: через владельца, иначе — для НПС
     *  фракции PLAYER — через его законную власть; null, если не относится ни к кому. */
    @Nullable
    public static UUID leaderOf(ServerLevel level, KenshiMobBase mob) {
        UUID owner = mob.getOwnerUUID().orElse(null);
        // An owner takes precedence even for PLAYER-faction NPCs; the result is the owner's
        // leader, or the owner if he leads.
        if (owner != null) return PlayerFactionData.get(level).leaderOf(owner);
        if (mob.getFactionId() != FactionId.PLAYER) return null; // не наша фракция и без хозяина
        LawAuthority law = LawAuthority.ofNpc(level, mob);
        // The law's player is returned as stored, not mapped through leaderOf.
        return law.isPlayer() ? law.player() : null;
    }

    /** Игрок и НПС в одной фракции игрока. */
    public static boolean sameFaction(ServerLevel level, Player p, KenshiMobBase mob) {
        UUID leader = leaderOf(level, mob);
        // A null leader never matches, so NPCs that belong to no player faction are never in the
        // same faction as anyone.
        return leader != null
                && leader.equals(PlayerFactionData.get(level).leaderOf(p.m_20148_()));
    }

    /** Закон принадлежит фракции самого игрока. */
    public static boolean isOwnLaw(ServerLevel level, Player p, LawAuthority authority) {
        return authority.isPlayer()
                && authority.player().equals(PlayerFactionData.get(level).leaderOf(p.m_20148_()));
    }
}
