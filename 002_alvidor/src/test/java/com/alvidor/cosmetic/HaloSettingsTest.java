package com.alvidor.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import com.alvidor.network.KenshiPackets;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 88 (cosmetics): halo settings are stored only for entitled players, sanitized on the way in. */
class HaloSettingsTest {

    static ServerPlayer player(String name) {
        UUID id = UUID.randomUUID();
        return new ServerPlayer(new GameProfile(id, name)) { @Override public UUID m_20148_() { return id; } };
    }

    @Test
    void setStoresSanitizedOnlyForEligible() {
        KenshiPackets.register();
        ServerPlayer nobody = player("nobody");
        HaloSettings.set(nobody, false, 2f);
        assertSame(HaloSettings.Entry.DEFAULT, HaloSettings.of(nobody));

        ServerPlayer gold = player("Sample_One");
        HaloSettings.set(gold, new HaloSettings.Entry(false, 9f, true, true, Halo.HEARTS.ordinal()));
        HaloSettings.Entry e = HaloSettings.of(gold);
        assertFalse(e.enabled());
        assertEquals(HaloSettings.MAX_SPEED, e.speed());
        assertFalse(e.crown() || e.lasers());                    // no sponsor perks
        assertEquals(HaloSettings.KIND_AUTO, e.kind());          // hearts not allowed for a gold name
    }
}
