package com.alvidor.combat.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.AttackChargePacket;
import com.alvidor.network.AttackPhasePacket;
import com.alvidor.network.KenshiPackets;
import host.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** Melee swings: a joined player's charge, sent by her client, holds a katana swing until she lets go; then it
 *  plays out and cuts the one she looks at. */
class PlayerSwingTest {

    /** One host a JVM (the host keeps global state): the cases share it, each far from the others. */
    private static Main host;

    private static Main host() throws Exception {
        return host != null ? host : (host = TestHost.server(1));
    }

    @Test
    void aPlayersChargedSwingHoldsThenPlaysOut() throws Exception {
        Main h = host();
        ServerPlayer alice = h.join("Alice");
        TestHost.floor(alice.m_284548_(), alice.m_20183_(), 4); // ground for the foe to stand on
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.KENSHI_WEAPONS.get("katana").get()));
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(alice.m_9236_());
        foe.m_6034_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_() + 1.5); // where she looks
        alice.m_9236_().m_7967_(foe);
        List<Entity> hurt = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((LivingHurtEvent e) -> { if (e.getEntity() != alice) hurt.add(e.getEntity()); }); // the foe may strike back
        for (int i = 0; i < 40; i++) h.tick(); // the katana is drawn
        foe.f_21345_.m_262460_(g -> true); // the foe stands still for the blow: no goals of its own
        foe.f_21346_.m_262460_(g -> true);
        foe.m_6034_(alice.m_20185_(), alice.m_20186_(), alice.m_20189_() + 1.5); // back where she looks (mobs walk now)
        SwingRegistry swings = SwingRegistry.get(alice.m_9236_());

        send(alice, AttackChargePacket.START);
        for (int i = 0; i < 10; i++) h.tick();
        assertTrue(swings.isBusy(alice), "the charged swing is held");
        assertTrue(hurt.isEmpty(), "a held swing strikes nothing");
        send(alice, AttackChargePacket.RELEASE);
        for (int i = 0; i < 40; i++) h.tick();
        assertFalse(swings.isBusy(alice), "the released swing played out");
        for (int i = 0; i < 8 && hurt.isEmpty(); i++) { // the foe's skill may dodge a blow: she swings again
            send(alice, AttackChargePacket.START);
            for (int t = 0; t < 10; t++) h.tick();
            send(alice, AttackChargePacket.RELEASE);
            for (int t = 0; t < 40; t++) h.tick();
        }
        assertEquals(List.of(foe), hurt, "the blade met the one she looked at");
    }

    /** A player watching a mob sees its swing begin: the start goes out to those who track the mob. */
    @Test
    void aMobsSwingStartGoesToThoseWatchingIt() throws Exception {
        Main h = host();
        ServerPlayer bea = h.join("Bea");
        bea.m_6034_(bea.m_20185_() + 40, bea.m_20186_(), bea.m_20189_()); // away from the other cases
        TestHost.floor(bea.m_284548_(), bea.m_20183_(), 4);
        HumanEntity foe = KenshiEntities.HUMAN.get().m_20615_(bea.m_9236_());
        foe.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.KENSHI_WEAPONS.get("katana").get()));
        foe.m_6034_(bea.m_20185_(), bea.m_20186_(), bea.m_20189_() + 1.5);
        bea.m_9236_().m_7967_(foe);
        foe.f_21345_.m_262460_(g -> true); // the swing below is the foe's only one
        foe.f_21346_.m_262460_(g -> true);
        SwingRegistry swings = SwingRegistry.get(bea.m_9236_());
        long deadline = System.currentTimeMillis() + 60_000;
        while (swings.start(foe, bea, AttackDir.RIGHT) == null && System.currentTimeMillis() < deadline) h.tick();
        assertTrue(swings.isBusy(foe), "the foe swings");
        assertTrue(KenshiPackets.CHANNEL.recent().stream().anyMatch(s -> s.message() instanceof AttackPhasePacket
                && s.target().distributor() == PacketDistributor.TRACKING_ENTITY && s.target().value() == foe),
                "those who watch the foe are told its swing began");
    }

    private static void send(ServerPlayer from, byte phase) {
        Object packet = KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(new AttackChargePacket(phase, AttackDir.RIGHT)));
        KenshiPackets.CHANNEL.handle(packet, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, from));
    }
}
