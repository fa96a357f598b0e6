/*
 * Loads the mod once for the whole class, runs its server for three ticks and prints its
 * registrations into a shared buffer. The first test reads that printout; the other two reset the
 * buffer, run a console command and check its return code and printed reply.
 */
package com.alvidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's start through the host example, and a typed /kenshi command. */
class StartTest {
    /**
     * Shared by every test in the class; after a reset it holds only what was printed since.
     */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static Main host;

    @BeforeAll
    static void start() throws Exception {
        host = new Main(new PrintStream(OUT, true, StandardCharsets.UTF_8), false);
        host.load();
        host.startServer(3);
        host.printRegistrations();
    }

    static String out() { return OUT.toString(StandardCharsets.UTF_8); }

    @Test
    void registriesPacketsAndCommandRootsAreFilled() {
        String out = out();
        assertTrue(out.contains("constructed com.alvidor.AlviDor"), out);
        assertTrue(out.matches("(?s).*minecraft:block: [1-9].*"), out);
        assertTrue(out.matches("(?s).*minecraft:entity_type: [1-9].*"), out);
        // The pattern needs a message count of at least one.
        assertTrue(out.matches("(?s).*channel alvidor:main: [1-9][0-9]* messages.*"), out);
        assertTrue(out.matches("(?s).*command roots: .*\\bkenshi\\b.*"), out);
    }

    @Test
    void aKenshiCommandIsParsedAndAnswered() {
        OUT.reset();
        // An answered command returns 1; a refused one returns 0.
        assertEquals(1, host.run("kenshi log"), out());
        assertTrue(out().contains("ВЫКЛ") || out().contains("ВКЛ"), out());
    }

    @Test
    void aMalformedCommandIsRefusedReadably() {
        OUT.reset();
        assertEquals(0, host.run("kenshi nosuchchild"));
        assertTrue(out().contains("Incorrect argument"), out());
    }
}
