package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import com.alvidor.TestHost;
import com.alvidor.blood.client.particle.drip.BloodDripParticle;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.EconomyHelper;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.TradeOpenPacket;
import com.alvidor.race.KenshiRace;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Single player ({@code host.Main --client --world alvidor:kenshi}): the client plays on its own server from the start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SinglePlayerTest {
    private static final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private static ClientHost client;

    @BeforeAll
    static void start() throws Exception {
        client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8), "alvidor:kenshi");
    }

    /** Runs the console lines and returns what they printed. */
    private static String lines(String... lines) throws Exception {
        return TestHost.lines(client, buf, lines);
    }

    /** The last screen a press printed. */
    private static String screen(String out) {
        return out.substring(out.lastIndexOf("screen: ") + 8).lines().findFirst().orElse("");
    }

    /** The entity of the class nearest the player on the server, riding nothing (one a command just spawned at the player). */
    private static <T extends KenshiMobBase> T nearest(Class<T> type) {
        ServerPlayer sp = client.serverPlayer();
        return sp.m_284548_().m_45976_(type, null).stream().filter(e -> !e.m_20159_()).min(Comparator.comparingDouble(e -> e.m_20280_(sp))).orElseThrow();
    }

    /** From the start: in the race hall a look at a figure and the inventory key preview its race; the guide's "enter" takes the player to The Hub. */
    @Test @Order(1)
    void theRaceHallLeadsToTheHub() throws Exception {
        assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Player is in alvidor:race_limbo"));
        assertEquals("none", screen(lines("press key.keyboard.escape"))); // the intro guide the hall opened
        String out = lines("/tp Player -5 65 7", "look -4.5 66.9 9.5", "press key.inventory");
        assertTrue(out.contains("alvidor.msg.limbo.preview"), out);
        assertEquals(KenshiRace.HUMAN, PlayerRaceState.current(client.serverPlayer()));
        out = lines("/tp Player 0 65 52", "look 0.5 66.9 54.5", "press key.inventory");
        assertEquals("com.alvidor.client.gui.DialogScreen", screen(out));
        out = lines("press 3", "press 1"); // "warning", then "enter"
        assertTrue(out.contains("Player is in minecraft:overworld"), out);
        ServerPlayer sp = client.serverPlayer();
        assertSame(sp.m_20194_().m_129783_(), sp.m_9236_());
        assertTrue(sp.m_20183_().m_123331_(sp.m_284548_().m_220360_()) < 64 * 64, "at The Hub");
    }

    /**
     * Away from the hall the inventory key opens the mod's character screen over the player's inventory menu; a
     * click on a hotbar slot, then one on another, moves its stack on the server; the key closes the screen again.
     */
    @Test @Order(2)
    void theInventoryKeyOpensTheCharacterScreen() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        sp.m_150109_().m_6836_(4, new ItemStack(Items.f_42406_, 3));
        assertEquals("com.alvidor.client.ui.screens.CharacterScreens$Inventory", screen(lines("look 0 -64 0", "press key.inventory")));
        var screen = (net.minecraft.client.gui.screens.inventory.InventoryScreen) client.minecraft().f_91080_;
        assertEquals(46 + 5, screen.f_97732_.f_38839_.size()); // and the mod's four prosthetic slots and back slot
        for (int slot : new int[]{40, 44}) // hotbar slots 4 and 8 of the menu
            lines("click " + (screen.f_97735_ + screen.f_97732_.m_38853_(slot).f_40220_ + 8) + " " + (screen.f_97736_ + screen.f_97732_.m_38853_(slot).f_40221_ + 8));
        assertTrue(sp.m_150109_().m_8020_(4).m_41619_());
        assertEquals(3, sp.m_150109_().m_8020_(8).m_41613_());
        assertEquals(3, client.minecraft().f_91074_.m_150109_().m_8020_(8).m_41613_());
        assertEquals("none", screen(lines("press key.inventory")));
    }

    /**
     * At The Hub, once a town is founded there (its buildings and shops built), the inventory key on the weapons
     * trader at its stall opens its talk; its "trade" sends for the trade screen, which opens with the shop's stock; a
     * click on a goods cell, then on confirm, buys it: the player's kats on the server pay, the goods arrive.
     */
    @Test @Order(3)
    void talkToATownTraderAndBuyItsGoods() throws Exception {
        lines("/kenshi world city Foo united_cities 30", "/kenshi give kats 500", "/tp Player 1543 81 5680");
        String out = "";
        for (int i = 0; i < 60 && !out.contains("alvidor.shop.weapons"); i++) out = lines("look 1543.5 82.5 5677.5"); // a tick a line: its trader takes the stall
        assertTrue(out.contains("alvidor.shop.weapons"), out);
        assertEquals("com.alvidor.client.gui.DialogScreen", screen(lines("press key.inventory")));
        assertEquals("com.alvidor.client.gui.TradeScreen", screen(lines("press 1")));
        TradeOpenPacket open = (TradeOpenPacket) KenshiPackets.CHANNEL.sentTo(client.serverPlayer()).stream()
                .filter(p -> p instanceof TradeOpenPacket).reduce((a, b) -> b).orElseThrow();
        ServerPlayer sp = client.serverPlayer();
        long kats = EconomyHelper.katBalance(sp);
        List<ItemStack> had = sp.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
        lines("click 76 88", "click 240 213");
        long paid = kats - EconomyHelper.katBalance(sp);
        assertTrue(paid > 0 && IntStream.range(0, open.slots.length).anyMatch(i -> open.prices[i] == paid
                && count(sp.m_150109_().f_35974_, open.slots[i].m_41720_()) > count(had, open.slots[i].m_41720_())), "a good bought with the player's kats");
        lines("press key.keyboard.escape");
    }

    /** How many of the item the stacks hold. */
    private static int count(List<ItemStack> stacks, Item item) {
        return stacks.stream().filter(s -> s.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    /** The carry key on a knocked-out body within reach lifts it. */
    @Test @Order(4)
    void theCarryKeyLiftsAKnockedOutBody() throws Exception {
        ServerPlayer sp = client.serverPlayer();
        int x = sp.m_20183_().m_123341_() + 6, y = sp.m_20183_().m_123342_(), z = sp.m_20183_().m_123343_();
        lines("/fill " + (x - 3) + " " + (y - 1) + " " + (z - 3) + " " + (x + 3) + " " + (y - 1) + " " + (z + 3) + " minecraft:stone", "/tp Player " + x + " " + y + " " + z, "/kenshi spawn human");
        KenshiMobBase body = nearest(com.alvidor.entity.HumanEntity.class);
        body.getLimbs().damageLimb(LimbType.CHEST, 150f, false);
        assertTrue(body.isDown());
        lines("/tp Player " + (x + 2) + " " + y + " " + z, "look " + (x + 0.5) + " " + (y + 0.5) + " " + (z + 0.5), "press key.alvidor.carry");
        assertTrue(CarrySystem.isCarrying(client.serverPlayer(), body));
    }

    /** A hit by the player that bleeds: the sprays the server sends the player come out of the blood emitter's provider on its client, as the mod's drips. */
    @Test @Order(5)
    void aBleedingHitSpraysBlood() throws Exception {
        lines("/kenshi spawn human");
        KenshiMobBase mob = nearest(com.alvidor.entity.HumanEntity.class);
        for (int i = 0; i < 20 && client.minecraft().f_91061_.particles().stream().noneMatch(p -> p instanceof BloodDripParticle); i++) {
            mob.m_6469_(client.serverPlayer().m_269291_().m_269075_(client.serverPlayer()), 4f); // again until it takes the blow (a dodge roll may turn one aside)
            lines("look " + mob.m_20185_() + " " + (mob.m_20186_() + 1) + " " + mob.m_20189_());
        }
        assertTrue(client.minecraft().f_91061_.particles().stream().anyMatch(p -> p instanceof BloodDripParticle));
    }
}
