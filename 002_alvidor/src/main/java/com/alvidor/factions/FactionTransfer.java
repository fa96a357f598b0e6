package com.alvidor.factions;

import com.alvidor.city.WorldThreatData;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Re-keys the per-player-uuid world data from one uuid to another.
 */
public final class FactionTransfer {

    private FactionTransfer() {}

    /**
     * Re-key city ownership, faction reputation, city defence, world threat and law data on the overworld.
     *
     * @return the count returned by the city ownership re-key.
     */
    public static int rekeyWorld(ServerLevel level, UUID from, UUID to) {
        // Always resolves the overworld, whichever dimension the given level is, because all of
        // this data is read from there.
        ServerLevel overworld = level.m_7654_().m_129783_();
        // Only this count is returned; the other re-keys report nothing back.
        int cities = CityOwnership.get(overworld).rekeyPlayer(from, to);
        FactionManager.get(overworld).transferPlayerReputation(from, to);
        CityDefenseData.get(overworld).rekeySlaughterBy(from, to);
        WorldThreatData.get(overworld).rekeyPlayer(from, to);
        // Passes the overworld, while a direct call to rekeyLaw uses whatever level it is given.
        rekeyLaw(overworld, from, to);
        return cities;
    }

    /**
     * Re-key the player's law codes, judge entries and crime authority.
     */
    public static void rekeyLaw(ServerLevel level, UUID from, UUID to) {
        LawCodes.get(level).rekey(from, to);
        LawBook.get(level).rekeyJudge(from, to);
        // Crime data is keyed by LawAuthority, so both uuids are wrapped as player authorities
        // before re-keying.
        CrimeData.get(level).rekeyAuthority(LawAuthority.ofPlayer(from), LawAuthority.ofPlayer(to));
    }
}
