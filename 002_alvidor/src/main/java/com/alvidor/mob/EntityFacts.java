package com.alvidor.mob;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

import java.util.Optional;
import java.util.UUID;

/** Факты о сущности в числовом виде для снимка. */
public final class EntityFacts {
    private EntityFacts() {}

    /** Номер фракции, {@code 0} — без фракции. */
    public static int faction(CombatMobEntity m) {
        FactionId fid = m.getFactionId();
        // Shifted by one so that 0 stays free for FactionId.NONE.
        return fid != FactionId.NONE ? fid.ordinal() + 1 : 0;
    }

    /** Свёртка id отряда в ненулевой {@code long}; {@code 0} — без отряда. */
    public static long squad(KenshiMobBase m) {
        Optional<UUID> sid = m.getSquadId();
        // Setting the low bit keeps a present squad non-zero even when the XOR is 0. Different
        // squads can still fold to the same value.
        return sid.isPresent()
                ? (sid.get().getMostSignificantBits() ^ sid.get().getLeastSignificantBits()) | 1L
                : 0L;
    }
}
