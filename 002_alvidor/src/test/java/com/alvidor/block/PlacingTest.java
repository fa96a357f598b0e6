package com.alvidor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.item.KenshiItems;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationType;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

/** A cage rig, a med bed and a station go where a player uses them from the hand; a taken cell refuses them. */
class PlacingTest {

    @Test
    void aCageRigAMedBedAndAStationPlaceWhereThePlayerUsesThem() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        ServerPlayer ana = h.join("Ana");
        ana.m_6034_(30.5, 64, 10.5); // facing south

        use(h, ana, KenshiItems.CAGE.get(), 20);
        assertEquals(DoubleBlockHalf.UPPER, level.m_8055_(new BlockPos(20, 65, 20)).m_61143_(CageBlock.HALF));
        use(h, ana, KenshiItems.MED_BED.get(), 24);
        assertEquals(BedPart.HEAD, level.m_8055_(new BlockPos(24, 64, 21)).m_61143_(MedBedBlock.PART));
        use(h, ana, KenshiItems.STATIONS.get(StationType.IRON_REFINERY).get(), 30);
        assertInstanceOf(StationBlockEntity.class, level.m_7702_(new BlockPos(30, 64, 20)));
        assertTrue(level.m_8055_(new BlockPos(31, 65, 20)).m_60713_(KenshiBlocks.MULTIBLOCK_FRAME.get()));

        level.m_46597_(new BlockPos(40, 65, 20), Blocks.f_50069_.m_49966_()); // no room for the cage's upper half
        assertEquals(1, use(h, ana, KenshiItems.CAGE.get(), 40).m_41613_());
        assertTrue(level.m_8055_(new BlockPos(40, 64, 20)).m_60795_());
    }

    /** Ana, holding one of the item, uses the top of a stone block at (x, 63, 20); what is left in her hand. */
    private static ItemStack use(Main h, ServerPlayer ana, Item item, int x) throws Exception {
        h.server().m_129783_().m_46597_(new BlockPos(x, 63, 20), Blocks.f_50069_.m_49966_());
        ana.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, 1));
        h.console(new BufferedReader(new StringReader("use Ana " + x + " 63 20\n")));
        return ana.m_21120_(InteractionHand.MAIN_HAND);
    }
}
