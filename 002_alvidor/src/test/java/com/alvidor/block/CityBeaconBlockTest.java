/*
 * Puts a city beacon item in a joined player's hand and has her use the top of a stone block
 * through the console. It then checks in TerritoryData that the beacon is recorded under her id
 * and that a point at the corner of her held radius is hers. A second use on the placed beacon
 * must send her a BeaconScreenOpenPacket, and breaking the block must clear her beacon record.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.item.KenshiItems;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.KenshiPackets;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A city beacon a player places (her right-click at the console) claims the placer's base territory; the owner's right-click on it opens its screen; breaking it gives the land back. */
class CityBeaconBlockTest {

    @Test
    void placedBeaconClaimsAndBrokenBeaconFrees() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer placer = h.join("placer");
        UUID id = placer.m_20148_();
        BlockPos pos = new BlockPos(200, 64, 200);
        // The stone goes one block below pos, so the use on (200, 63, 200) places the beacon at
        // pos.
        level.m_46597_(pos.m_7495_(), Blocks.f_50069_.m_49966_());
        // The item is put straight into the main hand, and the console's use then takes it from
        // there.
        placer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(KenshiItems.CITY_BEACON.get()));
        h.console(new BufferedReader(new StringReader("use placer 200 63 200\n"))); // placed on the stone
        assertTrue(level.m_8055_(pos).m_60713_(KenshiBlocks.CITY_BEACON.get()));

        // The failure message prints what the player was told, which shows why a claim did not
        // happen.
        assertEquals(pos, TerritoryData.get(level).beaconOf(id), String.valueOf(TestHost.said(placer)));
        int r = Territories.heldRadius(TerritoryData.get(level), id);
        // The point lies r along both axes from the beacon, a corner rather than an edge; if r
        // were 8 it would be (208, 192). The lambda returns the held radius for any candidate
        // owner the lookup asks about.
        assertEquals(id, TerritoryData.get(level).ownerAt(200 + r, 200 - r, o -> Territories.heldRadius(TerritoryData.get(level), o)));

        h.console(new BufferedReader(new StringReader("use placer 200 64 200\n")));
        // The check is on what KenshiPackets.CHANNEL reports as sent to the placer.
        assertTrue(KenshiPackets.CHANNEL.sentTo(placer).stream().anyMatch(m -> m instanceof BeaconScreenOpenPacket), "the owner's use opens the beacon screen");

        // The block is removed directly, with no player involved, and the territory record must
        // still be cleared.
        level.m_46961_(pos, false);
        assertTrue(level.m_8055_(pos).m_60795_());
        assertNull(TerritoryData.get(level).beaconOf(id));
    }
}
