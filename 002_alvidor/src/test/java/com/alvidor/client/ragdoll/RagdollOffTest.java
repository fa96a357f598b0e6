package com.alvidor.client.ragdoll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.UUID;

import com.alvidor.physics.JoltNative;
import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** Without the Jolt native the ragdoll entry points see physics off: a freshly dead player
 *  gets no ragdoll, the renderer keeps its stock model, and the client tick runs on without one. */
class RagdollOffTest {

    @Test
    void freshDeathGetsNoRagdollWithoutJolt() {
        Player dead = new Player(new GameProfile(UUID.randomUUID(), "fallen")) {
            @Override public boolean m_21224_() { return true; }
        };
        dead.f_20919_ = 1;
        dead.f_19797_ = 10;
        assertFalse(JoltNative.available());
        assertFalse(RagdollManager.enabled());
        assertFalse(RagdollManager.wants(dead));
        assertFalse(RagdollManager.needsVanillaPath(dead));
        assertFalse(RagdollManager.spawn(dead, null, null, null, null, null, List.of()));
        assertFalse(RagdollManager.skipsRender(dead));
        RagdollManager.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals(0, RagdollManager.count());
    }
}
