package com.alvidor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alvidor.cosmetic.Halo;
import com.alvidor.network.HaloOverridePacket;
import com.alvidor.network.HaloSettingsPacket;
import com.alvidor.network.KenshiPackets;
import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/**
 * World overlays: the halo HaloRenderer draws over a player, and whether it draws at all, is what the
 * server's override and settings packets left in the client's HaloState; a cleared override falls back to the name.
 */
class HaloSyncTest {

    @Test
    void serverPacketsDecideTheHaloDrawn() {
        System.setProperty("alvidor.dist", "client");
        KenshiPackets.register();
        UUID id = UUID.randomUUID();
        Player p = new Player(new GameProfile(id, "Sample_One")) { @Override public UUID m_20148_() { return id; } };
        assertEquals(Halo.GOLD, HaloState.of(p));

        deliver(new HaloOverridePacket(id, Halo.HEARTS.ordinal(), false));
        assertEquals(Halo.HEARTS, HaloState.of(p));
        assertTrue(HaloState.settings(id).enabled());
        deliver(new HaloSettingsPacket(id, false, 1.0F, false, false, -1));
        assertFalse(HaloState.settings(id).enabled());
        deliver(new HaloOverridePacket(id, 0, true));
        assertEquals(Halo.GOLD, HaloState.of(p));
    }

    private static void deliver(Object msg) {
        Object back = KenshiPackets.CHANNEL.decode(KenshiPackets.CHANNEL.encode(msg));
        assertTrue(KenshiPackets.CHANNEL.handle(back, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
    }
}
