package com.alvidor.crime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Crime: a stranger in The Hub who takes bread from an unlocked city chest before townsfolk is charged with theft. */
class TheftTest {

    @Test
    void aStrangerTakingBreadFromACityChestIsCharged() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        ServerLevel level = alice.m_284548_();
        BlockPos chest = alice.m_20183_().m_122029_();
        // a city chest whose position leaves it unlocked (LockpickHandler locks two in five)
        while (Mth.m_14130_(chest.m_123341_(), chest.m_123342_(), chest.m_123343_()) % 5 < 2) chest = chest.m_122029_();
        level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        h.run("ks human 3");
        for (KenshiMobBase m : level.m_45976_(KenshiMobBase.class, null)) m.m_6034_(alice.m_20185_() - 3, alice.m_20186_(), alice.m_20189_());

        String open = "use Alice " + chest.m_123341_() + " " + chest.m_123342_() + " " + chest.m_123343_();
        // a witness notices 98 times in 100 at no thievery skill: a few takings are enough
        for (int i = 0; i < 3 && !charged(alice); i++) {
            ((Container) level.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42406_, 5));
            h.console(new BufferedReader(new StringReader(open + "\ntake Alice 0\nclose Alice\n")));
        }
        assertTrue(charged(alice), TestHost.said(alice).toString());
    }

    private static boolean charged(ServerPlayer p) {
        return p.getPersistentData().m_128437_("KenshiViolations", 10).toString().contains("STEAL");
    }
}
