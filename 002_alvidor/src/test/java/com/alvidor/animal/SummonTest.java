/*
 * Runs a short console script to check two things: an operator's summon puts one cow at the given
 * spot, and an unknown entity id is only reported, with nothing spawned.
 */
package com.alvidor.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

/** The host's summon puts a cow where an operator says; an unknown id is refused. */
class SummonTest {
    @Test
    void summonPlacesACowAndRefusesAnUnknownId() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second argument captures what the console prints, so the refusal text can be
        // searched for once the script has run.
        Main h = TestHost.server(1, out);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -5 -65 -5 5 -65 5 minecraft:stone", "join Ana", "op Ana",
                "as Ana summon minecraft:cow 2 -64 2", "summon minecraft:nosuch"))));
        var cows = h.server().m_129783_().m_45976_(Cow.class, null);
        // Exactly one cow: the refused summon must add none.
        assertEquals(1, cows.size());
        // The command's whole-number 2 shows up as 2.5 here, because the cow stands at the middle
        // of that block.
        assertEquals(2.5, cows.get(0).m_20185_());
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Unknown entity minecraft:nosuch"));
    }
}
