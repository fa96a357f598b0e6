package com.alvidor.hell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import com.alvidor.TestHost;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The Madness: every line of the default madness_loot of alvidor-hell.toml names an item the host knows, so
 *  the Nether loot the start reads from the config keeps all eleven, minecraft:quartz among them. */
class MadnessLootTest {

    @Test
    void defaultNetherLootKeepsEveryLine() throws Exception {
        TestHost.server(1);
        RandomSource rnd = RandomSource.m_216335_(44);
        Set<String> rolled = new TreeSet<>();
        for (int i = 0; i < 20000; i++)
            for (ItemStack st : HellConfig.roll(rnd)) rolled.add(String.valueOf(ForgeRegistries.ITEMS.getKey(st.m_41720_())));
        assertTrue(rolled.contains("minecraft:quartz"), rolled.toString());
        assertEquals(11, rolled.size(), rolled.toString());
    }
}
