package com.alvidor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/**
 * Mobs spawned from the console carry rolled names; a mob saved and made again from its tag's id, as the
 * reserve and campaigns fold fighters, comes back as the same kind with its name and place.
 */
class RolledNameTest {

    @Test
    void spawnedMobsAreNamedAndKeepTheirNameThroughAFold() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        h.run("ks human 3");
        List<KenshiMobBase> mobs = new ArrayList<>();
        for (Entity e : level.m_8583_()) if (e instanceof KenshiMobBase m) mobs.add(m);
        assertEquals(3, mobs.size());
        for (KenshiMobBase m : mobs) assertTrue(m.m_8077_() && !m.m_7770_().getString().isBlank(), "a rolled name");

        KenshiMobBase mob = mobs.get(0);
        assertEquals("entity.alvidor.human", mob.m_6095_().m_20675_());
        CompoundTag folded = new CompoundTag();
        assertTrue(mob.m_20223_(folded));
        mob.m_146870_();
        Entity back = EntityType.m_20645_(folded, level, e -> e);
        assertTrue(back instanceof HumanEntity);
        assertEquals(mob.m_7770_().getString(), back.m_7755_().getString());
        assertEquals(mob.m_20182_(), back.m_20182_());
        assertEquals(mob.m_20148_(), back.m_20148_());
    }
}
