package com.alvidor.slot;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.race.KenshiRace;
import com.alvidor.sound.KenshiSounds;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

public final class SlotLines {

    private SlotLines() {}

    /** Situations the machine can speak about. */
    public enum Sit { IDLE, PULL, LOSE, SMALL, WIN, BIG, JACKPOT, BROKE, ALERT, CLOSE }

    /** Audience groups of the lines; ALL is the general pool. */
    private enum Group { ALL, HUMAN, SHEK, HIVE, SKELETON, FISHMAN, CANNIBAL }

    /** Line count per situation and group; zero means the group has no lines of its own. */
    private static int count(Sit s, Group g) {
        // Line keys are numbered 1 to the count, so each count must match the translation entries.
        // A count higher than the entries shows raw keys.
        return switch (g) {
            case ALL -> switch (s) {
                case IDLE, LOSE -> 6;
                case SMALL, WIN, BROKE -> 4;
                case BIG, JACKPOT, CLOSE -> 3;
                case ALERT -> 5; case PULL -> 5;
            };
            // These groups only have IDLE and LOSE lines; every other situation uses the general
            // pool.
            case HUMAN, SHEK, HIVE, SKELETON -> switch (s) { case IDLE -> 3; case LOSE -> 2; default -> 0; };
            case FISHMAN, CANNIBAL -> switch (s) { case IDLE -> 2; case LOSE -> 1; default -> 0; };
        };
    }

    private static String key(Sit s, Group g, int n) {
        // SHEK, LOSE and 2 give "alvidor.slot.say.lose.shek.2".
        return "alvidor.slot.say." + s.name().toLowerCase(Locale.ROOT) + "." + g.name().toLowerCase(Locale.ROOT) + "." + n;
    }

    private static Group groupOf(@Nullable Player p) {
        // No addressee means the general pool only.
        if (p == null) return Group.ALL;
        return switch (KenshiCharacter.raceKindOf(p)) {
            case HUMAN -> Group.HUMAN;
            case SHEK_MALE, SHEK_FEMALE -> Group.SHEK;
            case HIVE, HIVE_WARRIOR, HIVE_PRINCE, SOUTHERN_HIVE, DEADHIVE -> Group.HIVE;
            case SKELETON, SKELETON_MK2, SOLDIER, SCREAMER -> Group.SKELETON;
            case FISHMAN -> Group.FISHMAN;
            case CANNIBAL, CANNIBAL_SKAV -> Group.CANNIBAL;
            default -> Group.ALL;
        };
    }

    /** One of the four machine voice sounds, picked at random. */
    public static SoundEvent voiceFor(RandomSource r) {
        return switch (r.m_188503_(4)) {
            case 0 -> KenshiSounds.SLOT_VOICE1.get();
            case 1 -> KenshiSounds.SLOT_VOICE2.get();
            case 2 -> KenshiSounds.SLOT_VOICE3.get();
            default -> KenshiSounds.SLOT_VOICE4.get();
        };
    }

    /** A line for this situation addressed to {@code to}: the group-specific line (coin-flip
     *  mix) when the player's group has lines for the situation — else the general pool. Null
     *  when the situation has no lines at all. */
    @Nullable
    public static Component pick(Sit s, @Nullable Player to, RandomSource r) {
        Group g = groupOf(to);
        // Group lines only on half the picks; the rest comes from the general pool.
        if (g != Group.ALL && count(s, g) > 0 && r.m_188499_())
            return Component.m_237115_(key(s, g, 1 + r.m_188503_(count(s, g))));
        int n = count(s, Group.ALL);
        // Every situation has general lines now, so null only follows if one of these counts
        // becomes zero.
        return n == 0 ? null : Component.m_237115_(key(s, Group.ALL, 1 + r.m_188503_(n)));
    }
}
