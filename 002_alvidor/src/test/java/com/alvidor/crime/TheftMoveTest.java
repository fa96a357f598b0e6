package com.alvidor.crime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Crime: a stranger in The Hub who moves bread to another slot of a city chest and takes the iron
 *  beside it gets only the iron marked stolen, not the bread of her own (its own class, as the host loads once a JVM). */
class TheftMoveTest {

    @Test
    void movingAStackInsideACityChestMarksOnlyWhatWasTaken() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        ServerLevel level = alice.m_284548_();
        BlockPos chest = alice.m_20183_().m_122029_();
        // a city chest whose position leaves it unlocked (LockpickHandler locks two in five)
        while (Mth.m_14130_(chest.m_123341_(), chest.m_123342_(), chest.m_123343_()) % 5 < 2) chest = chest.m_122029_();
        level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        Container box = (Container) level.m_7702_(chest);
        box.m_6836_(0, new ItemStack(Items.f_42406_, 5));
        box.m_6836_(1, new ItemStack(Items.f_42416_, 3));
        alice.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 5));    // her own bread

        String open = "use Alice " + chest.m_123341_() + " " + chest.m_123342_() + " " + chest.m_123343_();
        h.console(new BufferedReader(new StringReader(open + "\n")));
        // the chest's bread is picked up and put down in another slot of the chest, the iron is taken
        alice.f_36096_.m_150399_(0, 0, ClickType.PICKUP, alice);
        alice.f_36096_.m_150399_(2, 0, ClickType.PICKUP, alice);
        h.console(new BufferedReader(new StringReader("take Alice 1\nclose Alice\n")));

        assertEquals(3, stolen(alice, Items.f_42416_));
        assertEquals(0, stolen(alice, Items.f_42406_));
    }

    private static int stolen(ServerPlayer p, Item item) {
        Inventory inv = p.m_150109_();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() == item && StolenGoods.stolenFrom(s) != null) n += s.m_41613_();
        }
        return n;
    }
}
