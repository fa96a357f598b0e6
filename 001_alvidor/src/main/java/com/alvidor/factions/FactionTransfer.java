package com.alvidor.factions;

import com.alvidor.city.WorldThreatData;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.siege.CityDefenseData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Перепривязка всего, что в мире завязано на UUID игрока, с {@code from} на {@code to}:
 * владение городами, репутация, память обороны городов и память угроз.
 */
public final class FactionTransfer {

    private FactionTransfer() {}

    /** Перепривязать всё с {@code from} на {@code to}; возвращает результат перепривязки городов. */
    public static int rekeyWorld(ServerLevel level, UUID from, UUID to) {
        // All four stores are resolved on the overworld, so the rekey is the same whichever
        // dimension the caller passes in.
        ServerLevel ow = level.m_7654_().m_129783_();
        int cities = CityOwnership.get(ow).rekeyPlayer(from, to);
        FactionManager.get(ow).transferPlayerReputation(from, to);
        CityDefenseData.get(ow).rekeySlaughterBy(from, to);
        WorldThreatData.get(ow).rekeyPlayer(from, to);
        // Only the city count is returned; the other three rekeys report nothing back.
        return cities;
    }
}
