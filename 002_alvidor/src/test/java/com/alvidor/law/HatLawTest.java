/*
 * Builds a Kenshi host with two players at the hub, a stone platform and a squad for Ana. Her
 * beacon and a HAT statute are set on that land, and Bo is given a straw hat. The host then ticks
 * until the law book holds a case against Bo under Ana's judge key.
 */
package com.alvidor.law;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.item.armor.KenshiArmors;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryData;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Law courts: the hat tax (the HAT template, worn head item {@code #alvidor:hat}) holds the mod's hats, so a
 *  player wearing a straw hat before a beacon owner's follower, on her land, has a case opened under it. */
class HatLawTest {

    @Test
    void aStrawHatSeenOnTheOwnersLandOpensAHatTaxCase() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The host output is captured so that a failed assertion prints it.
        Main h = TestHost.kenshi(out);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer ana = TestHost.enterAtTheHub(h, "Ana");
        ServerPlayer bo = TestHost.enterAtTheHub(h, "Bo");
        // The platform at y 99 carries both players, 3 blocks apart, and squad 1 gives Ana a
        // follower.
        h.console(new BufferedReader(new StringReader(String.join("\n",
                "op Ana", "fill 190 99 190 210 99 210 minecraft:stone", "tp Ana 200 100 200", "tp Bo 203 100 200",
                "as Ana kenshi spawn squad 1"))));
        // The beacon placed at Ana's spot makes the land around her hers.
        TerritoryData.get(level).activate(ana.m_20148_(), new BlockPos(200, 100, 200));
        Statute hat = LawTemplates.HAT.create(k -> k);
        // put returns null when Ana held no earlier statute there; the new one is dated 24 000
        // ticks before the current game time.
        assertNull(LawCodes.get(level).put(ana.m_20148_(), hat, level.m_46467_() - 24_000));
        bo.m_8061_(EquipmentSlot.HEAD, new ItemStack(KenshiArmors.item("straw_hat")));
        // The case is looked up by Bo's id, Ana's polity key and the statute id.
        String judge = PolityRef.player(ana.m_20148_()).key();
        // The follower gets up to 200 ticks to open the case.
        for (int i = 0; i < 200 && LawBook.get(level).find(bo.m_20148_(), judge, hat.id) == null; i++) h.tick();
        assertNotNull(LawBook.get(level).find(bo.m_20148_(), judge, hat.id), out.toString(StandardCharsets.UTF_8));
    }
}
