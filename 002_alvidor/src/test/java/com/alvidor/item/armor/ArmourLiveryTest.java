package com.alvidor.item.armor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.skills.KenshiSkill;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** JSON armour: a faction livery tweaks the stats within caps; gear JSON reads into mods. */
class ArmourLiveryTest {

    @Test
    void liveryTweaksStatsWithinCaps() {
        float[] base = {0.88f, 0.5f, 0.3f, 0.99f};
        // Second Empire: x1.05, x1.03, +0.03 -> capped at 0.9 and 1.
        assertArrayEquals(new float[] {0.9f, 0.515f, 0.3f, 1f}, FactionArmour.adjust(base, "second_empire"), 1e-5f);
        // No livery or an unknown one leaves the caller's own array.
        assertSame(base, FactionArmour.adjust(base, ""));
        assertSame(base, FactionArmour.adjust(base, "no such faction"));
    }

    @Test
    void gearJsonFillsOnlyWhatItNames() {
        assertTrue(GearMods.of(JsonParser.parseString("{}").getAsJsonObject()).isNone());
        GearMods m = GearMods.of(JsonParser.parseString(
                "{\"stealth\":0.8,\"stigma\":2,\"skills\":{\"" + KenshiSkill.values()[0].name() + "\":5}}").getAsJsonObject());
        assertFalse(m.isNone());
        assertEquals(0.8f, m.stealth());
        assertEquals(1f, m.athletics());
        assertEquals(2, m.stigma());
        assertEquals(5, m.skill(KenshiSkill.values()[0]));
        assertEquals(0, m.skill(KenshiSkill.values()[1]));
    }
}
