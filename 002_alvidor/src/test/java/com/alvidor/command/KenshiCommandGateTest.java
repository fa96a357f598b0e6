/*
 * Checks KenshiCommandGate.allows against hand-built command sources and against a live host. Stub
 * sources with no player test the permission level alone. source() pairs a real joined player with
 * a server stub whose dedicated and cheats answers are fixed per call, to walk the survival cases.
 * The console test uses the shared host that start() launches once, reading its output from OUT.
 */
package com.alvidor.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import com.alvidor.TestHost;
import host.Main;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /kenshi: from the console, an operator's /kenshi answers and a plain player's is refused; the gate needs
 *  op level 2 and then one of no player, not survival, a dedicated server, cheats on, or creative already used. */
class KenshiCommandGateTest {

    /**
     * Drops every message and answers false to all three of its flag queries, so the stub sources
     * print nothing.
     */
    private static final CommandSource QUIET = new CommandSource() {
        @Override public void m_213846_(Component message) {}
        @Override public boolean m_6999_() { return false; }
        @Override public boolean m_7028_() { return false; }
        @Override public boolean m_6102_() { return false; }
    };

    @Test
    void consoleNeedsLevelTwo() {
        // Level 1 is refused and level 2 accepted, fixing the threshold at 2 when there is no
        // player.
        assertFalse(KenshiCommandGate.allows(new CommandSourceStack(QUIET, 1)));
        assertTrue(KenshiCommandGate.allows(new CommandSourceStack(QUIET, 2)));
    }

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static Main h;

    @BeforeAll
    static void start() throws Exception {
        h = TestHost.server(1, OUT);
    }

    @Test
    void anOperatorTypesKenshiAndAPlainPlayerIsRefused() throws Exception {
        // Alice joins and is made operator; Bob joins and stays a plain player, and each then runs
        // a /kenshi subcommand.
        h.console(new BufferedReader(new StringReader("join Alice\nop Alice\njoin Bob\nas Alice kenshi skills get\nas Bob kenshi log\n")));
        String printed = OUT.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("[to Alice] \u00a76[Skills]\u00a7r current skills:"), printed);
        assertTrue(printed.contains("[to Bob] Unknown command"), printed);
        assertFalse(printed.contains("[to Bob] \u00a7"), printed); // nothing of /kenshi ran for Bob
    }

    @Test
    void survivalPlayerNeedsAReason() {
        ServerPlayer p = h.join("gate");
        // With p in survival: level 2 with neither flag is refused, and level 1 is refused even
        // with both. Level 2 with only dedicated, or only cheats, passes.
        assertFalse(KenshiCommandGate.allows(source(p, 2, false, false)));
        assertFalse(KenshiCommandGate.allows(source(p, 1, true, true)));
        assertTrue(KenshiCommandGate.allows(source(p, 2, true, false)));
        assertTrue(KenshiCommandGate.allows(source(p, 2, false, true)));
        ServerPlayer creative = h.join("creative");
        creative.m_143403_(GameType.CREATIVE);
        // A creative player passes at level 2 with both flags off.
        assertTrue(KenshiCommandGate.allows(source(creative, 2, false, false)));

        // Comes after the refused checks because the mark stays on p; the same source that failed
        // above now passes.
        KenshiCommandGate.markCreativeTouched(p);
        assertTrue(KenshiCommandGate.allows(source(p, 2, false, false)));
    }

    private static CommandSourceStack source(ServerPlayer p, int level, boolean dedicated, boolean cheats) {
        // Only the dedicated-server query and the level-data query are overridden. The level data
        // answers just the cheats query, so each call fixes both flags.
        MinecraftServer server = new MinecraftServer() {
            @Override public boolean m_6982_() { return dedicated; }
            @Override public PrimaryLevelData m_129910_() {
                return new PrimaryLevelData() {
                    @Override public boolean m_5468_() { return cheats; }
                };
            }
        };
        return new CommandSourceStack(QUIET, new Vec3(0, 0, 0), level, server, p);
    }
}
