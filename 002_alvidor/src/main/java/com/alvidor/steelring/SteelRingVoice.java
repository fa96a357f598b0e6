/*
 * Sends Steel Ring lines, as translation keys, to three outputs: world event log entries, chat
 * whispers with a sound to the online members of one player faction, and red title screens with
 * sounds for everyone online. Each Section constant carries its line count, and callers pick a key
 * by drawing an index in [0, lines). sectionFor maps a player's race kind to SHEK, HIVE, SKELETON
 * or HUMAN, so that the rng overload of whisperOffenders gives each player lines that fit their
 * race.
 */
package com.alvidor.steelring;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.race.KenshiRace;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Голос Стального Кольца: строки в журнале мира, шёпот игрокам и титры на экране.
 */
public final class SteelRingVoice {

    private SteelRingVoice() {}

    /** Раздел строк и число строк в нём. */
    public enum Section {
        /**
         * key(i) does not check i against lines; every caller here draws i with
         * rng.nextInt(lines), so RETURNED(6) yields indices 0 to 5.
         */
        AWAKEN(16), EXPANSION(12), HUMAN(17), SHEK(14), HIVE(14), SKELETON(20),
        HOLY_NATION(10), UNITED_CITIES(12), WESTERN_HIVE(7), SOUTHERN_HIVE(8),
        CAPTURED(14), STALLED(11), MEET(14),
        ABUSER(12), KINGSLAYER(8), RETURNED(6);

        public final int lines;

        Section(int lines) {
            this.lines = lines;
        }

        /** Ключ перевода строки с номером {@code i}. */
        public String key(int i) {
            // For example, ABUSER with i = 3 gives "alvidor.steelring.line.abuser.3".
            return "alvidor.steelring.line." + name().toLowerCase(Locale.ROOT) + "." + i;
        }
    }

    /** Строка в журнал событий мира. */
    public static void say(ServerLevel level, String lineKey) {
        // When no arguments are passed, Java picks this fixed-arity overload over the varargs one
        // below.
        WorldEventLog.get(level).add(level, level.m_46467_(), WorldEventLog.Scope.WORLD, lineKey);
    }

    /** Строка с аргументами в журнал событий мира. */
    public static void say(ServerLevel level, String lineKey, Object... args) {
        WorldEventLog.get(level).add(level, level.m_46467_(), WorldEventLog.Scope.WORLD, lineKey, args);
    }

    /** Случайная строка раздела в журнал событий мира. */
    public static void say(ServerLevel level, Section s, Random rng) {
        // Draws a random index within the section's line count.
        say(level, s.key(rng.nextInt(s.lines)));
    }

    /** Раздел строк по расе игрока. */
    public static Section sectionFor(ServerPlayer sp) {
        // Any race kind not listed, human or otherwise, falls to HUMAN.
        return switch (KenshiCharacter.raceKindOf(sp)) {
            case SHEK_MALE, SHEK_FEMALE -> Section.SHEK;
            case HIVE, HIVE_WARRIOR, HIVE_PRINCE, SOUTHERN_HIVE, DEADHIVE -> Section.HIVE;
            case SKELETON, SOLDIER, SCREAMER -> Section.SKELETON;
            default -> Section.HUMAN;
        };
    }

    /** Шёпот одному игроку в чат со звуком. */
    public static void whisper(ServerPlayer sp, String lineKey, Object... args) {
        // The line becomes the argument of the "alvidor.steelring.whisper" template and goes to
        // this player alone, with a low-pitched (0.5) sound.
        sp.m_213846_(Component.m_237110_("alvidor.steelring.whisper",
                Component.m_237110_(lineKey, args)));
        sp.m_6330_(SoundEvents.f_12404_, SoundSource.HOSTILE, 1f, 0.5f);
    }

    /** Шёпот всем игрокам фракции преступившего строкой по их расе. */
    public static void whisperOffenders(ServerLevel level, UUID offender, Random rng) {
        // A null offender is a no-op.
        if (offender == null) {
            return;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Only players whose faction leader equals offender are whispered to; a null leader
            // never matches.
            if (!offender.equals(pf.leaderOf(sp.m_20148_()))) {
                continue;
            }
            Section s = sectionFor(sp);
            // Each player gets a separately drawn section and line, so members of one faction may
            // see different lines.
            whisper(sp, s.key(rng.nextInt(s.lines)));
        }
    }

    /** Шёпот всем игрокам фракции преступившего заданной строкой. */
    public static void whisperOffenders(ServerLevel level, UUID offender, String lineKey, Object... args) {
        if (offender == null) {
            return;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // All matched players get the same line and arguments.
            if (offender.equals(pf.leaderOf(sp.m_20148_()))) {
                whisper(sp, lineKey, args);
            }
        }
    }

    /**
     * Красный титр с подзаголовком и звуками для всех игроков на сервере.
     */
    public static void toll(ServerLevel level, String titleKey, String subtitleKey, Object... subArgs) {
        ClientboundSetTitleTextPacket title = new ClientboundSetTitleTextPacket(
                Component.m_237115_(titleKey).m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        ClientboundSetSubtitleTextPacket sub = new ClientboundSetSubtitleTextPacket(
                Component.m_237110_(subtitleKey, subArgs).m_130940_(ChatFormatting.RED));
        // Timings are in ticks: 20 fade in, 100 stay, 40 fade out.
        ClientboundSetTitlesAnimationPacket times = new ClientboundSetTitlesAnimationPacket(20, 100, 40);

        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Timings and subtitle are sent before the title, because the client shows the title
            // and the already-set subtitle together when the title packet arrives.
            sp.f_8906_.m_9829_(times);
            sp.f_8906_.m_9829_(sub);
            sp.f_8906_.m_9829_(title);
            sp.m_6330_(SoundEvents.f_11699_, SoundSource.MASTER, 1f, 0.5f);
            sp.m_6330_(SoundEvents.f_11668_, SoundSource.MASTER, 0.7f, 0.6f);
        }
    }

    public static final String WAR_CRY = "alvidor.steelring.line.war";
    public static final String MOTTO = "alvidor.steelring.line.motto";
}
