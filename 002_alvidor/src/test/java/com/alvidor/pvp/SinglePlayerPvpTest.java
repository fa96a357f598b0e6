package com.alvidor.pvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.alvidor.TestHost;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import host.ClientHost;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/**
 * PvP in single player, where the mode is open: the README's guest example, typed as written. A guest joins the
 * local player's world from its console, and the player's charged swings at him (look, the attack key held) cut his
 * limbs, bleed him and down him.
 */
class SinglePlayerPvpTest {

    @Test
    void aGuestJoinsAndThePlayersSwingsCutAndDownHim() throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ClientHost client = TestHost.startClient(new PrintStream(buf, true, StandardCharsets.UTF_8));
        String look = "look 0.5 -63 1.5"; // Bo, a step ahead of the player at the spawn
        String joined = TestHost.lines(client, buf, "fill -5 -65 -5 5 -65 5 minecraft:stone", "join Bo", "give Player alvidor:katana", "tp Bo 0 -64 1", look);
        assertTrue(joined.contains("Bo joined the game") && joined.contains("looking at Bo"), joined);
        ServerPlayer bo = client.serverPlayer().f_8924_.m_6846_().m_11255_("Bo");

        LimbHealthData limbs = KenshiCharacter.of(bo).limbs();
        float cut = 0;
        String[] swing = Collections.nCopies(7, look).toArray(new String[0]);
        swing[0] = "hold key.attack 5"; // a charged swing, let go after its five ticks, then six more for it to play out
        for (int n = 0; n < 40 && !BodyRules.isDown(bo) && !limbs.isDead(); n++) {
            TestHost.lines(client, buf, swing);
            for (LimbType limb : LimbType.values()) cut = Math.max(cut, limbs.getCutDamage(limb));
        }
        assertTrue(cut > 0, "the blade cut a limb of his");
        assertTrue(limbs.getBlood() < limbs.getMaxBlood(), "he bled");
        assertTrue(BodyRules.isDown(bo) || limbs.isDead(), "the blows downed him");
    }
}
