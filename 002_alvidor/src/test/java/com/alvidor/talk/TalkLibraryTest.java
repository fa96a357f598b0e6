/*
 * Feeds TalkLibrary's reload three JSON files and inspects the published snapshot: rules and swaps
 * from the alvidor namespace are kept, the other namespace is ignored, unknown event names are
 * dropped, and a later broken file throws while the earlier snapshot stays current.
 */
package com.alvidor.talk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.factions.FactionId;
import com.alvidor.entity.KenshiMobSpeech;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Talk: a reload of the talk files drops what it cannot use (unknown events, other packs'
 *  files), keeps unknown factions from matching everyone, and a broken file leaves the last good
 *  rules in place. */
class TalkLibraryTest {

    private static JsonElement json(String s) {
        return JsonParser.parseString(s);
    }

    @Test
    void reloadSkipsUnknownsAndKeepsLastGoodRulesOnABadFile() {
        TalkLibrary lib = new TalkLibrary();
        lib.m_5787_(Map.of(
                new ResourceLocation("alvidor", "greet"), json("["
                        + "{\"id\":\"hello\",\"ev\":[\"I_SEE_RAGDOLL\",\"NO_SUCH_EVENT\"],\"mood\":\"rage\","
                        + " \"r\":{\"mf\":[\"NOT_A_FACTION\"],\"tf\":[\"HOLY_NATION\"]},"
                        + " \"n\":[{\"id\":\"l1\",\"s\":\"NOBODY\",\"x\":[{\"id\":\"l2\",\"s\":\"TARGET\"}]}]},"
                        + "{\"id\":\"dead\",\"ev\":[\"NO_SUCH_EVENT\"]}]"),
                new ResourceLocation("alvidor", "swaps"), json("{\"bro\":[{\"id\":\"w\"}]}"),
                new ResourceLocation("otherpack", "greet"), json("[{\"id\":\"foreign\",\"ev\":[\"I_SEE_RAGDOLL\"]}]")),
                null, null);
        TalkLibrary.Snapshot good = TalkLibrary.get();
        // Only hello remains: dead lists no known event, and foreign comes from another namespace.
        assertEquals(Set.of("hello"), good.byId().keySet());
        TalkLibrary.Rule hello = good.rules(TalkEvent.I_SEE_RAGDOLL).get(0);
        assertEquals(Set.of(TalkEvent.I_SEE_RAGDOLL), hello.events());
        assertEquals(KenshiMobSpeech.Mood.RAGE, hello.mood());
        // The unknown faction name reads as FactionId.X666666 instead of being dropped, so the
        // rule keeps a faction filter.
        assertEquals(Set.of(FactionId.X666666), hello.refs().myFaction());
        assertEquals(Set.of(FactionId.HOLY_NATION), hello.refs().targetFaction());
        // No chance field was given, so 100 is the default.
        assertEquals(100f, hello.chance());
        TalkLibrary.Node l1 = hello.nodes()[0];
        // The first node names speaker NOBODY yet reads back as ME; its nested node keeps TARGET.
        assertEquals(TalkLibrary.Speaker.ME, l1.speaker());
        assertEquals(TalkLibrary.Speaker.TARGET, l1.next()[0].speaker());
        assertEquals(1, good.swaps().get("bro").length);
        // A known event with no rules yields an empty list, not null.
        assertTrue(good.rules(TalkEvent.I_SEE_ENEMY_PLAYER).isEmpty());

        // A rule without its id breaks the whole load; the earlier rules stay.
        assertThrows(RuntimeException.class, () -> lib.m_5787_(Map.of(
                new ResourceLocation("alvidor", "bad"), json("[{\"ev\":[\"I_SEE_RAGDOLL\"]}]")), null, null));
        // assertSame proves the failed reload published nothing; the same snapshot object is still
        // current.
        assertSame(good, TalkLibrary.get());
    }
}
