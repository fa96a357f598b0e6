/*
 * Checks the Goro record in two ways: a round trip of its fields through a fresh tag, which needs
 * no server, and a ticking Kenshi world in which his tracked mob is unloaded. The second test
 * reads the level's record directly, so the uuid the service stores there shows when he has been
 * spawned and which mob is his.
 */
package com.alvidor.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiMobBase;
import host.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** Uniques: Goro's house, death and spawned uuid survive a save, so a dead Goro stays gone; a Goro out of the loaded chunks is not spawned twice. */
class GoroDataTest {

    @Test
    void stateSurvivesSaveAndLoad() {
        // The record is built by hand, so the round trip exercises only its write and read code.
        GoroVoblya.GoroData d = new GoroVoblya.GoroData();
        d.houseBuilt = true;
        d.mobId = UUID.randomUUID();
        // Hired is never set before this save, so the assertFalse below shows the default comes
        // back as false.
        GoroVoblya.GoroData back = GoroVoblya.GoroData.load(d.m_7176_(new CompoundTag()));
        assertTrue(back.houseBuilt);
        assertFalse(back.hired);
        assertEquals(d.mobId, back.mobId);

        // The state after Goro's death: hired stays set and the uuid is cleared, and load must
        // keep the null.
        d.hired = true;
        d.mobId = null;
        back = GoroVoblya.GoroData.load(d.m_7176_(new CompoundTag()));
        assertTrue(back.hired, "a dead Goro must not come back after a reload");
        assertNull(back.mobId);
    }

    @Test
    void aGoroOutOfLoadedChunksIsNotSpawnedAgain() throws Exception {
        Main h = TestHost.kenshi();
        ServerPlayer alice = TestHost.enterAtTheHub(h, "Alice");
        h.op("Alice");
        assertEquals(1, h.runAs("Alice", "kenshi goro"), "the world has Goro's settlement");
        ServerLevel level = h.server().m_129783_();
        GoroVoblya.GoroData data = GoroVoblya.GoroData.get(level);
        // 450 ticks cover two 200-tick service passes with slack, and the loop ends as soon as the
        // record holds a uuid.
        for (int i = 0; i < 450 && data.mobId == null; i++) h.tick(); // the service runs every 200 ticks
        UUID first = data.mobId;
        assertNotNull(first, "Goro comes out while Alice is near his home");

        // He walks off into a chunk that is then unloaded, while Alice stays near his home.
        level.m_8791_(first).m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // 450 more ticks give the service at least two further passes in which it could spawn a
        // replacement.
        for (int i = 0; i < 450; i++) h.tick();
        assertEquals(first, data.mobId, "the Goro of the save is still the one tracked");
        // A replacement would carry the same name key, so a count of 0 among the level's entities
        // means none was made.
        long goros = java.util.stream.StreamSupport.stream(level.m_8583_().spliterator(), false)
                .filter(e -> e instanceof KenshiMobBase m && m.m_7770_() != null
                        && m.m_7770_().m_214077_() instanceof TranslatableContents name && "alvidor.npc.goro".equals(name.m_237508_()))
                .count();
        assertEquals(0, goros, "no second Goro is spawned");
        // Alice is still alive, so these ticks ran with her standing near Goro's home.
        assertTrue(alice.m_6084_());
    }
}
