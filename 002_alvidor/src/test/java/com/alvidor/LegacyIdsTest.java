/*
 * Checks that, after a server started for one tick, ids in the alvidor namespace resolve to
 * existing host registry entries instead of entries of their own.
 */
package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertSame;

import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Registries: after the start the retired ids resolve to the host's entries they name by game id. */
class LegacyIdsTest {

    @Test
    void retiredIdsResolveToTheHostsEntries() throws Exception {
        Main h = TestHost.server(1);
        assertSame(Blocks.f_50087_, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("alvidor", "loot_chest")));
        assertSame(Items.f_42401_, ForgeRegistries.ITEMS.getValue(new ResourceLocation("alvidor", "cotton")));
        assertSame(Items.f_42405_, ForgeRegistries.ITEMS.getValue(new ResourceLocation("alvidor", "wheatstraw")));
        // The block alias is matched against the item stored at minecraft:chest, so the item
        // registry is checked here too.
        assertSame(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "chest")), ForgeRegistries.ITEMS.getValue(new ResourceLocation("alvidor", "trader_chest")));
        // A minecraft id written with the game's own field name resolves to that same item.
        assertSame(Items.f_42406_, ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "f_42406_")));
    }
}
