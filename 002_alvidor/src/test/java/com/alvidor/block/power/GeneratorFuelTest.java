/*
 * Places a generator beside a joined player and fills its tank through insertFuel. insertFuel
 * returns how many items it took and shrinks the given stack by that many. The tank stops at TANK
 * and takes nothing that is not fuel.
 */
package com.alvidor.block.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvidor.TestHost;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.production.KMaterial;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Power grid: a placed generator's tank takes fuel up to its limit, keeps it and refuses other items. */
class GeneratorFuelTest {

    @Test
    void tankTakesFuelUpToItsLimit() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        BlockPos pos = h.join("Alice").m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(pos, KenshiBlocks.POWER.get(PowerType.GENERATOR).get().m_49966_());
        PowerBlockEntity generator = (PowerBlockEntity) level.m_7702_(pos);
        ItemStack held = new ItemStack(KMaterial.FUEL.item(), 8);
        // The empty tank takes all 8.
        assertEquals(8, generator.insertFuel(held));
        ItemStack more = new ItemStack(KMaterial.FUEL.item(), 5);
        // Only the room left is taken: with 3 of 5 left in the stack, TANK - 8 is 2, so TANK is
        // 10.
        assertEquals(PowerBlockEntity.TANK - 8, generator.insertFuel(more));
        assertEquals(3, more.m_41613_());
        // fuel() is a floating value, so it is compared with a tolerance.
        assertEquals(PowerBlockEntity.TANK, generator.fuel(), 1e-6);
        // Hemp is refused, and nothing is taken.
        assertEquals(0, generator.insertFuel(new ItemStack(KMaterial.HEMP.item(), 1)));
    }
}
