package com.alvidor.combat.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.AttackChargePacket;
import com.alvidor.network.KenshiPackets;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

/** Job 73 (melee swings): a joined player's charge, sent by her client, holds a katana swing until she lets go; then it plays out. */
class PlayerSwingTest {

    @Test
    void aPlayersChargedSwingHoldsThenPlaysOut() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer alice = h.join("Alice");
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.KENSHI_WEAPONS.get("katana").get()));
        for (int i = 0; i < 40; i++) h.tick(); // the katana is drawn
        SwingRegistry swings = SwingRegistry.get(alice.m_9236_());

        send(alice, AttackChargePacket.START);
        for (int i = 0; i < 30; i++) h.tick();
        assertTrue(swings.isBusy(alice), "the charged swing is held");
        send(alice, AttackChargePacket.RELEASE);
        for (int i = 0; i < 40; i++) h.tick();
        assertFalse(swings.isBusy(alice), "the released swing played out");
    }

    private static void send(ServerPlayer from, byte phase) {
        Object packet = KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(new AttackChargePacket(phase, AttackDir.RIGHT)));
        KenshiPackets.CHANNEL.handle(packet, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, from));
    }
}
