/*
 * Walks one player through LawPacket.pay and then PayFinePacket.handle, changing only one thing
 * between calls: first no case exists, then a PAY-stage case owes 50 while the player stands too
 * far off, then is close enough but one kat short, and finally has all 50. The LawBook, the
 * player's inventory and position, and the lord's treasury are the shared state read back after
 * each step.
 */
package com.alvidor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;
import com.alvidor.law.LawBook;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryData;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

/** Law courts and fines: paying a fine is refused with no debt, away from the judge's beacon, and without the kats; only then does the treasury get it and the case close. */
class PayFineTest {

    @Test
    void finesArePaidOnlyOwedAtTheBeaconAndInFull() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        UUID lord = UUID.randomUUID();
        PolityRef judge = PolityRef.player(lord);
        // Activating the lord's territory at (100, 64, 100) gives the reach checks below their
        // centre.
        TerritoryData.get(level).activate(lord, new BlockPos(100, 64, 100));
        ServerPlayer thief = h.join("thief");
        assertEquals("alvidor.law.err.no_debt", LawPacket.pay(thief, judge));

        LawBook book = LawBook.get(level);
        // The case is forced straight into PAY with a debt of 50; its tag "s1" is how it is found
        // again at the end.
        LawBook.Case c = book.open(thief.m_20148_(), judge.key(), "s1");
        c.stage = LawBook.Stage.PAY;
        c.debt = 50;
        thief.m_150109_().m_6836_(0, new ItemStack(KenshiItems.KAT.get(), 49));
        thief.m_6034_(107, 64, 100);                                   // 7 blocks off the beacon
        assertEquals("alvidor.law.err.pay_here", LawPacket.pay(thief, judge));
        // One block closer turns the place error into the kats error, so the reach limit lies
        // between 6 and 7 blocks.
        thief.m_6034_(106, 64, 100);                                   // 6 blocks: in reach
        assertEquals("alvidor.law.err.kats", LawPacket.pay(thief, judge));
        // The refusal takes nothing from a short purse.
        assertEquals(49, EconomyHelper.katBalance(thief));
        assertEquals(50, book.owed(thief.m_20148_(), judge));

        // This 1 kat sits in a second slot, so the 50 must be counted across the whole inventory.
        thief.m_150109_().m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 1));
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, thief);
        // The handler gets a hand-built play-to-server context, so payment is also checked through
        // the network entry.
        PayFinePacket.handle(new PayFinePacket(judge.law().key()), () -> ctx);
        assertEquals(0, EconomyHelper.katBalance(thief));
        assertEquals(0, book.owed(thief.m_20148_(), judge));
        assertEquals(LawBook.Stage.DONE, book.find(thief.m_20148_(), judge.key(), "s1").stage);
        assertEquals(50, PlayerFactionData.get(level).treasuryBalance(lord));
    }
}
