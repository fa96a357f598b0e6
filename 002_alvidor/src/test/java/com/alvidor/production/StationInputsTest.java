package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.alvidor.block.KenshiBlocks;

import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Production: a chosen recipe whose inputs are missing does not fall back to another; an
 *  out-of-range choice goes back to auto; a powered station does nothing on zero supply; a cycle uses
 *  exactly its inputs. */
class StationInputsTest {

    @Test
    void missingInputsZeroSupplyAndConsume() throws Exception {
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
        Level level = new Level();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_7731_(pos, KenshiBlocks.STATIONS.get(StationType.MECH_RECYCLER).get().m_49966_(), 3);
        StationBlockEntity be = (StationBlockEntity) level.m_7702_(pos);
        var recipes = StationType.MECH_RECYCLER.recipes();

        assertNull(be.current());                                  // empty feed
        be.m_6836_(0, new ItemStack(StationRecipe.item("alvidor:damaged_cpu"), 1));
        assertSame(recipes.get(0), be.current());                  // auto: the first it can make
        be.select(2);                                              // robot wreck: none fed
        assertNull(be.current());
        assertSame(recipes.get(2), be.shown());
        be.select(recipes.size());                                 // past the list: auto again
        assertEquals(-1, be.selected());
        assertSame(recipes.get(0), be.current());

        // Draws power: idle on no supply, works on a share of it.
        assertFalse(be.canWork());
        be.setPowerSupply(0.5f);
        assertTrue(be.canWork());

        assertTrue(be.creativeCraft(RandomSource.m_216327_()));
        assertTrue(be.m_8020_(0).m_41619_());
        int made = 0;
        for (int i = StationBlockEntity.INPUTS; i < be.m_6643_(); i++)
            if (be.m_8020_(i).m_41720_() == StationRecipe.item("electrical_components")) made += be.m_8020_(i).m_41613_();
        assertEquals(2, made);
        assertFalse(be.creativeCraft(RandomSource.m_216327_()));   // nothing left to make
    }
}
