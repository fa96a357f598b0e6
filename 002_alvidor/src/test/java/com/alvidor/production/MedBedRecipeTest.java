/*
 * Loads the host, places an assembly bench in a bare Level, and puts 4 fabric, 2 iron plates and
 * one red bed into its first three slots. It then selects the med_bed recipe, runs a creative
 * craft, and reads the result from the INPUTS slot.
 */
package com.alvidor.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The assembly bench makes a med bed from fabric, iron plates and one of the host's beds. */
class MedBedRecipeTest {

    @Test
    void theAssemblyBenchMakesAMedBedFromABed() throws Exception {
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
        Level level = new Level();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_7731_(pos, KenshiBlocks.STATIONS.get(StationType.ASSEMBLY_BENCH).get().m_49966_(), 3);
        StationBlockEntity be = (StationBlockEntity) level.m_7702_(pos);
        be.m_6836_(0, new ItemStack(StationRecipe.item("fabric"), 4));
        be.m_6836_(1, new ItemStack(StationRecipe.item("iron_plates"), 2));
        be.m_6836_(2, new ItemStack(StationRecipe.item("minecraft:red_bed"), 1));
        // The recipe is chosen by the position of "med_bed" in the bench's recipe list.
        be.select(StationType.ASSEMBLY_BENCH.recipes().stream().map(StationRecipe::out).toList().indexOf("med_bed"));
        assertTrue(be.creativeCraft(RandomSource.m_216327_()));
        assertEquals(StationRecipe.item("med_bed"), be.m_8020_(StationBlockEntity.INPUTS).m_41720_());
    }
}
