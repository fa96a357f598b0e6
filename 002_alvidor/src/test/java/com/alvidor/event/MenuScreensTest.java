package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;
import java.util.TreeSet;

import com.alvidor.TestHost;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Client setup binds a screen to every menu type the mod registers (a menu the server opens always has a screen). */
class MenuScreensTest {
    @Test
    void everyModMenuHasAScreen() throws Exception {
        TestHost.client();
        Set<String> menus = new TreeSet<>();
        for (ResourceLocation id : ForgeRegistries.MENU_TYPES.getKeys())
            if (id.m_135827_().equals("alvidor")) menus.add(id.toString());
        Set<String> bound = new TreeSet<>();
        MenuScreens.bindings().keySet().stream().map(t -> String.valueOf(ForgeRegistries.MENU_TYPES.getKey(t)))
                .filter(id -> !id.startsWith("minecraft:")).forEach(bound::add); // the host binds its own generic menus
        assertFalse(menus.isEmpty(), "no menu types registered");
        assertEquals(menus, bound);
    }
}
