/*
 * Sets three marker blocks in a row and checks how CityIndex.kindOf classifies each one. It then
 * round-trips a guard post's block entity through a CompoundTag to check that its marker data
 * survives. Saving uses m_183515_, and loading uses m_142466_ on a fresh entity built for the same
 * position and state.
 */
package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvidor.TestHost;
import com.alvidor.worldgen.city.CityIndex;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** City markers placed in a level carry their block entity and are read as city points by CityIndex. */
class CityMarkerBlockTest {

    @Test
    void placedMarkersAreCityPointsWithTheirData() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos guard = new BlockPos(5, 64, 5), trade = new BlockPos(6, 64, 5), spawn = new BlockPos(7, 64, 5);
        level.m_46597_(guard, KenshiBlocks.GUARD_POST.get().m_49966_());
        level.m_46597_(trade, KenshiBlocks.TRADE_POINT.get().m_49966_());
        level.m_46597_(spawn, KenshiBlocks.SPAWN_POINT.get().m_49966_());
        assertEquals(CityIndex.Kind.GUARD_POST, CityIndex.kindOf(level.m_8055_(guard)));
        assertEquals(CityIndex.Kind.TRADE_POINT, CityIndex.kindOf(level.m_8055_(trade)));
        // A spawn point is placed like the other markers, but kindOf gives null for it, so it is
        // none of the city point kinds.
        assertNull(CityIndex.kindOf(level.m_8055_(spawn)));

        CityMarkerBlockEntity be = assertInstanceOf(CityMarkerBlockEntity.class, level.m_7702_(guard));
        // The key "post" with value "gate" is written into the marker data before saving.
        be.getMarkerData().m_128359_("post", "gate");
        CompoundTag saved = new CompoundTag();
        be.m_183515_(saved);
        // A new entity reads the tag instead of the placed one, so the value can only have come
        // through the save.
        CityMarkerBlockEntity back = new CityMarkerBlockEntity(guard, level.m_8055_(guard));
        back.m_142466_(saved);
        assertEquals("gate", back.getMarkerData().m_128461_("post"));
    }
}
