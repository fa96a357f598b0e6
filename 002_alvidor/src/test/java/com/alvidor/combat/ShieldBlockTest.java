/*
 * Places a TNT block three blocks from Ana, lights it, then raises a shield from the selected slot
 * and runs 100 ticks. Her limb hit points are summed over every LimbType before and after; the
 * test wants the shield's damage value above zero and the sum unchanged.
 */
package com.alvidor.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Melee defence: a shield raised toward a lit TNT takes its blast: the shield is worn and its bearer's body is spared. */
class ShieldBlockTest {

    @Test
    void aRaisedShieldTakesTheBlast() throws Exception {
        Main h = TestHost.server(1);
        h.console(new BufferedReader(new StringReader(String.join("\n", "fill -8 -65 -8 8 -65 8 minecraft:stone", "join Ana", "tp Ana 0 -64 0",
                "give Ana minecraft:tnt", "use Ana 0 -65 3", "give Ana minecraft:flint_and_steel", "use Ana 0 -64 3",
                "give Ana minecraft:shield", "select Ana 2", "use Ana"))));
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana");
        // The held stack is kept before the ticks so its wear is read off this same object
        // afterwards.
        ItemStack shield = ana.m_21205_();
        float hp = 0;
        for (LimbType l : LimbType.values()) hp += PlayerLimbState.get(ana).getHp(l);
        for (int i = 0; i < 100; i++) h.tick();
        assertTrue(shield.m_41773_() > 0, "the shield is worn");
        float after = 0;
        for (LimbType l : LimbType.values()) after += PlayerLimbState.get(ana).getHp(l);
        assertEquals(hp, after);
    }
}
