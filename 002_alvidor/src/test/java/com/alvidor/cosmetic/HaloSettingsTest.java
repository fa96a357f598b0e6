package com.alvidor.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;


import com.alvidor.TestHost;
import host.Main;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Cosmetics: halo settings are stored only for entitled players, sanitized on the way in. */
class HaloSettingsTest {

    @Test
    void setStoresSanitizedOnlyForEligible() throws Exception {
        Main host = TestHost.server(1);
        ServerPlayer nobody = host.join("nobody");
        HaloSettings.set(nobody, false, 2f);
        assertSame(HaloSettings.Entry.DEFAULT, HaloSettings.of(nobody));

        ServerPlayer gold = host.join("Sample_One");
        HaloSettings.set(gold, new HaloSettings.Entry(false, 9f, true, true, Halo.HEARTS.ordinal()));
        HaloSettings.Entry e = HaloSettings.of(gold);
        assertFalse(e.enabled());
        assertEquals(HaloSettings.MAX_SPEED, e.speed());
        assertFalse(e.crown() || e.lasers());                    // no sponsor perks
        assertEquals(HaloSettings.KIND_AUTO, e.kind());          // hearts not allowed for a gold name
    }
}
