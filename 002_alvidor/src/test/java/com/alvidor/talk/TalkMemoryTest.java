package com.alvidor.talk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import org.junit.jupiter.api.Test;

/** Talk: an NPC's talk memory keeps rule cooldowns, said lines and the people he met,
 *  and all of it survives a save and load; a level that unloads lets go of its talk director. */
class TalkMemoryTest {

    @Test
    void cooldownsAndAcquaintancesSurviveSave() {
        TalkMemory m = new TalkMemory();
        assertTrue(m.isEmpty());

        // A rule used at tick 1000 with a two-hour repeat is closed until tick 3000.
        m.noteRule("greet", 1000L);
        assertFalse(m.ruleAllowed("greet", 2f, 2999L));
        assertTrue(m.ruleAllowed("greet", 2f, 3000L));
        // 0 hours always passes; negative hours fail once the rule was used.
        assertTrue(m.ruleAllowed("greet", 0f, 1000L));
        assertFalse(m.ruleAllowed("greet", -1f, 99_999L));
        assertTrue(m.ruleAllowed("never-used", -1f, 0L));

        int key = TalkMemory.key("line", 2);
        m.noteSaid(key, 1000L);
        assertTrue(m.saidRecently(key));

        UUID killer = UUID.randomUUID();
        TalkMemory.Acquaintance a = m.meet(killer);
        a.add(TalkMemory.Tag2.KILLED_MY_FRIEND);
        a.name = "Beep";
        a.friendName = "Ruka";
        a.beatMe = 2;
        m.lostFriend = "Ruka";
        m.lostKiller = killer;
        assertFalse(m.isEmpty());

        TalkMemory back = new TalkMemory();
        back.load(m.save());
        assertFalse(back.ruleAllowed("greet", 2f, 2999L));
        assertTrue(back.saidRecently(key));
        TalkMemory.Acquaintance b = back.known(killer);
        assertNotNull(b);
        assertTrue(b.has(TalkMemory.Tag2.KILLED_MY_FRIEND));
        assertFalse(b.has(TalkMemory.Tag2.FREED_ME));
        assertEquals("Beep", b.name);
        assertEquals("Ruka", b.friendName);
        assertEquals(2, b.beatMe);
        assertEquals("Ruka", back.lostFriend);
        assertEquals(killer, back.lostKiller);
        assertNull(back.known(UUID.randomUUID()));
    }

    @Test
    void aLevelThatUnloadsDropsItsDirector() throws Exception {
        ServerLevel level = com.alvidor.TestHost.server(1).server().m_129783_();
        TalkDirector d = TalkDirector.of(level);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        assertNotSame(d, TalkDirector.of(level));
    }
}
