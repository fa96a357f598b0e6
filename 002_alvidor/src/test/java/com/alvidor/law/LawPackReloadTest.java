/*
 * Checks that the law reload listener turns a map of parsed law files into per-faction NPC law
 * codes. Loading the host and posting an AddReloadListenerEvent yields the listener, which is then
 * fed four files directly: a faction file with one valid and four invalid statutes, the shared
 * organized code, a file whose statutes field is not an array, and a file in a foreign namespace.
 * LawCodes.npc is then read per faction. The class-wide teardown clears the NPC code cache so
 * later test classes do not see these codes.
 */
package com.alvidor.law;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alvidor.factions.FactionId;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import host.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Law courts: a data pack's law files with bad statutes — the bad ones are skipped, a broken file falls back to the shared code, other namespaces are ignored. */
class LawPackReloadTest {

    /**
     * Its fine of 5000 is expected to load as Step.FINE_MAX, so the amount is capped on load.
     */
    static final String GOOD = "{'id':'h1','name':'Heresy','groups':[[{'kind':'DID_STEAL'}]],'steps':[{'kind':'FINE','amount':5000}]}";

    @AfterAll
    static void jarAgain() { LawCodes.clearNpcCache(); }

    @Test
    void badStatutesAreSkippedAndABrokenFileFallsBack() throws Exception {
        // The host's output goes to a discarded buffer; loading it lets the posted event collect
        // the law listener.
        new Main(new PrintStream(new ByteArrayOutputStream()), false).load();
        AddReloadListenerEvent e = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(e);
        // orElseThrow fails the test outright if no LawReloadListener was registered.
        LawReloadListener l = (LawReloadListener) e.getListeners().stream()
                .filter(x -> x instanceof LawReloadListener).findFirst().orElseThrow();

        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        // Each rejected statute has one fault: h2 an unknown where value, the next a blank id, h3
        // no steps, and h4 an unknown deed kind; only h1 is expected to survive.
        files.put(new ResourceLocation("alvidor", "holy_nation"), json("{'include':'holy_nation','statutes':[" + GOOD
                + ",{'id':'h2','name':'x','where':'NOWHERE','groups':[[{'kind':'DID_STEAL'}]],'steps':[{'kind':'FINE'}]}"
                + ",{'id':' ','name':'x','groups':[[{'kind':'DID_STEAL'}]],'steps':[{'kind':'FINE'}]}"
                + ",{'id':'h3','name':'x','groups':[[{'kind':'DID_STEAL'}]],'steps':[]}"
                + ",{'id':'h4','name':'x','groups':[[{'kind':'NO_SUCH'}]],'steps':[{'kind':'FINE'}]}]}"));
        // This file supplies o1, the code expected for factions whose own file is broken or
        // absent.
        files.put(new ResourceLocation("alvidor", "_organized"), json("{'statutes':[{'id':'o1','name':'Order','groups':[[{'kind':'DID_MURDER'}]],'steps':[{'kind':'CAGE','hours':2}]}]}"));
        // A number instead of an array is unreadable, so United Cities falls back to o1.
        files.put(new ResourceLocation("alvidor", "united_cities"), json("{'statutes':5}"));
        // Outside the alvidor namespace, so it is ignored and the Shek Kingdom also gets o1 rather
        // than h1.
        files.put(new ResourceLocation("other", "shek_kingdom"), json("{'statutes':[" + GOOD + "]}"));
        // The listener is called directly with the file map; its other two arguments are null.
        l.m_5787_(files, null, null);

        List<Statute> hn = LawCodes.npc(FactionId.HOLY_NATION);
        assertEquals(List.of("h1"), hn.stream().map(s -> s.id).toList());
        assertEquals(Step.FINE_MAX, hn.get(0).steps.get(0).amount);
        assertEquals(List.of("o1"), LawCodes.npc(FactionId.UNITED_CITIES).stream().map(s -> s.id).toList());
        assertEquals(List.of("o1"), LawCodes.npc(FactionId.SHEK_KINGDOM).stream().map(s -> s.id).toList());
        assertEquals(List.of(), LawCodes.npc(FactionId.DUST_BANDITS));   // raiders keep no law
    }

    /**
     * Turns every single quote into a double quote so the JSON literals need no escaping; an
     * apostrophe inside a value would be turned too.
     */
    static JsonElement json(String s) { return JsonParser.parseString(s.replace('\'', '"')); }
}
