package com.alvidor.talk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

/** Talk: what a player heard is kept in the player's persisted data and forgotten once
 *  its span has passed, so a topic is not repeated near him meanwhile. */
class TalkEarsTest {

    /** A player whose persistent data is kept, as the game keeps it. */
    private static Player player() {
        return new Player(new GameProfile(UUID.randomUUID(), "ears")) {
            private final CompoundTag data = new CompoundTag();

            @Override
            public CompoundTag getPersistentData() {
                return data;
            }
        };
    }

    @Test
    void heardThenForgotten() {
        Player p = player();
        long now = 1_000_000L;
        assertFalse(TalkEars.heardTopic(p, "k_topic", now));
        TalkEars.noteTopic(p, "k_topic", now);
        TalkEars.noteLine(p, 12345, now);
        assertTrue(TalkEars.heardTopic(p, "k_topic", now + 1000L));
        assertTrue(TalkEars.heardLine(p, 12345, now + 1000L));
        assertFalse(TalkEars.heardLine(p, 54321, now + 1000L));
        assertTrue(p.getPersistentData().m_128469_("PlayerPersisted").m_128441_("alvidor_talk_ears"));
        assertFalse(TalkEars.heardTopic(p, "k_topic", now + TalkEars.TOPIC_SPAN));
        assertFalse(TalkEars.heardLine(p, 12345, now + 72_000L));
    }
}
