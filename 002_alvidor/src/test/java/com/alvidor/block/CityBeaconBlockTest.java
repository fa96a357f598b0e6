package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Job 15: placing a city beacon claims the placer's base territory; breaking it gives the land back. */
class CityBeaconBlockTest {

    @Test
    void placedBeaconClaimsAndBrokenBeaconFrees() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer placer = h.join("placer");
        UUID id = placer.m_20148_();
        BlockPos pos = new BlockPos(200, 64, 200);
        BlockState beacon = KenshiBlocks.CITY_BEACON.get().m_49966_();
        level.m_46597_(pos, beacon);
        beacon.m_60734_().m_6402_(level, pos, beacon, placer, ItemStack.f_41583_);

        assertEquals(pos, TerritoryData.get(level).beaconOf(id), String.valueOf(TestHost.said(placer)));
        int r = Territories.heldRadius(TerritoryData.get(level), id);
        assertEquals(id, TerritoryData.get(level).ownerAt(200 + r, 200 - r, o -> Territories.heldRadius(TerritoryData.get(level), o)));

        level.m_46961_(pos, false);
        assertTrue(level.m_8055_(pos).m_60795_());
        assertNull(TerritoryData.get(level).beaconOf(id));
    }
}
