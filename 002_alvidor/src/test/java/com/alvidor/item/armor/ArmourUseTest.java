package com.alvidor.item.armor;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 25 (armour): a joined player's armour piece, used, goes on in its slot; a second piece for that slot swaps with it. */
class ArmourUseTest {

    @Test
    void armourUsedGoesOn() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        KenshiArmorItem plate = KenshiArmors.item("holy_nation_plate");
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(plate));
        plate.m_7203_(alice.m_9236_(), alice, InteractionHand.MAIN_HAND);
        assertSame(plate, alice.m_6844_(plate.m_40402_()).m_41720_());
        assertTrue(alice.m_21205_().m_41619_(), "the hand is empty once the piece is on");
    }
}
