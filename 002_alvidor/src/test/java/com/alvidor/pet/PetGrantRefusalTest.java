package com.alvidor.pet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.support.SupportInfo;
import host.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.Test;

/** Pets: a grant list that did not pass the author's signature grants no one anything, even when its lines
 *  name the player; a forged signature is refused; and a pet entering a level other than through the manager is turned away. */
class PetGrantRefusalTest {

    @Test
    void unsignedGrantsAreRefusedAndStrayPetsAreVetoed() throws Exception {
        Main h = TestHost.server(1);
        ServerPlayer sp = h.join("Bob");

        assertFalse(PetGrants.verified(), "the build carries no list signed by the author");
        PetGrants.parse("grant=bob:*\nperk=bob:*");            // lines that reached the maps without a signature
        assertTrue(PetManager.grantedKinds(sp).isEmpty());
        assertTrue(PetGrants.perksOf("Bob", sp.m_20148_()).isEmpty());
        assertNull(PetManager.spawn(sp, PetKind.AGNU, false), "no grant, no pet");
        assertFalse(SupportInfo.verifyPayload("grant=bob:*".getBytes(StandardCharsets.UTF_8), new byte[64]));

        ServerLevel level = new ServerLevel(h.server(), null);
        PetEntity stray = KenshiEntities.PET_AGNU.get().m_20615_(level);
        EntityJoinLevelEvent join = new EntityJoinLevelEvent(stray, level);
        PetManager.onJoin(join);
        assertTrue(join.isCanceled(), "a pet loaded with a chunk or summoned does not enter");
    }
}
