/*
 * Scripts two players through the console. Ana places a cage, and Bo is made an operator and
 * knocked out with a debug command. Ana then carries Bo by sending a CarryActionPacket and uses
 * the cage to put Bo inside. Bo logs out, Ana hits the cage, and CaptiveBook must then hold no
 * record for Bo's id.
 */
package com.alvidor.block.cage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import com.alvidor.TestHost;
import com.alvidor.captivity.CaptiveBook;
import com.alvidor.network.CarryActionPacket;
import host.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A cage broken while its caged player is away frees her: her captive record is closed. */
class CageBrokenWhileAwayTest {

    @Test
    void aCageBrokenWhileHerPrisonerIsAwayClosesHerRecord() throws Exception {
        Main h = TestHost.server(1);
        ServerLevel level = h.server().m_129783_();
        // The teleports put Ana at (1.5, -64, 0.5), one block from Bo at (0.5, -64, 0.5), with the
        // cage at (-2, -64, 0) from the use on the floor below.
        console(h, "fill -8 -65 -8 8 -65 8 minecraft:stone", "join Ana", "join Bo", "op Bo", "give Ana alvidor:kenshi_cage",
                "use Ana -2 -65 0", "tp Ana 1.5 -64 0.5", "tp Bo 0.5 -64 0.5", "as Bo kenshi debug player ko");
        ServerPlayer ana = h.server().m_6846_().m_11255_("Ana"), bo = h.server().m_6846_().m_11255_("Bo");
        TestHost.send(ana, new CarryActionPacket(1, bo.m_19879_()));   // Ana's carry key on Bo
        // Using the cage while carrying Bo is what cages Bo, as the checks on the cage's prisoner
        // and on the captive record confirm.
        console(h, "use Ana -2 -64 0");
        CageBlockEntity cage = assertInstanceOf(CageBlockEntity.class, level.m_7702_(new BlockPos(-2, -64, 0)), "the cage stands");
        assertNotNull(cage.prisonerUuid(), "Bo is caged");
        assertNotNull(CaptiveBook.get(level).of(bo.m_20148_()), "Bo's captive record");

        // Bo leaves first, so the cage breaks while its prisoner is offline, and the record must
        // still be closed.
        console(h, "leave Bo", "hit Ana -2 -64 0");
        assertNull(CaptiveBook.get(level).of(bo.m_20148_()), "the broken cage frees her record");
    }

    private static void console(Main h, String... lines) throws Exception {
        h.console(new BufferedReader(new StringReader(String.join("\n", lines) + "\n")));
    }
}
