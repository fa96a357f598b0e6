package com.alvidor.worldgen.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.worldgen.faction.WorldFaction;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.Test;

/** Worldgen, cities: the saved city sites of an older save (no plan revision, a faction
 *  name no longer known) load as revision 0 with a wilderness site; sites are tied to their seed,
 *  and a stored set survives a save and a fresh load. */
class CitySitesDataTest {

    /** An overworld whose saved data lives in {@code dir}, as a world folder keeps it. */
    private static ServerLevel overworld(File dir) {
        MinecraftServer server = new MinecraftServer();
        DimensionDataStorage storage = new DimensionDataStorage(dir);
        ServerLevel level = new ServerLevel(server, Level.f_46428_) {
            @Override public DimensionDataStorage m_8895_() { return storage; }
        };
        server.addLevel(level);
        return level;
    }

    @Test
    void oldSaveMigratesAndStoredSitesSurvive() throws Exception {
        File dir = Files.createTempDirectory("sites").toFile();
        CompoundTag city = new CompoundTag();
        city.m_128359_("Name", "Heng");
        city.m_128405_("X", 1200);
        city.m_128405_("Z", -800);
        city.m_128405_("Y", 71);
        city.m_128405_("R", 90);
        city.m_128405_("Rank", 2);
        city.m_128379_("Town", true);
        city.m_128359_("Fac", "LOST_EMPIRE");
        ListTag cities = new ListTag();
        cities.add(city);
        CompoundTag data = new CompoundTag();
        data.m_128356_("Seed", 42L);
        data.m_128365_("Cities", cities);
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", data);
        NbtIo.m_128944_(root, new File(dir, "alvidor_city_sites.dat"));

        CitySitesData old = CitySitesData.get(overworld(dir));
        assertEquals(0, old.planRev());
        assertTrue(old.has(42L));
        assertFalse(old.has(43L));
        assertEquals(List.of(new CitySites.City("Heng", 1200, -800, 71, 90, 2, true, WorldFaction.WILDERNESS)),
                old.cities());

        ServerLevel level = overworld(dir);
        CitySitesData d = CitySitesData.get(level);
        List<CitySites.City> sites = List.of(
                new CitySites.City("Stack", -5, 7, 64, 40, 1, false, WorldFaction.HOLY_NATION));
        d.store(7L, sites);
        d.setPlanRev(2);
        level.m_8895_().save();

        CitySitesData back = CitySitesData.get(overworld(dir));
        assertEquals(2, back.planRev());
        assertTrue(back.has(7L));
        assertFalse(back.has(42L));
        assertEquals(sites, back.cities());
        assertFalse(new CitySitesData().has(0L));
    }
}
