package com.alvidor.steelring;

import com.alvidor.entity.npc.patrol.WorldEventLog;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Everything Cat-Lon says, in one voice, written as translation keys.
 */
public final class SteelRingVoice {

    private SteelRingVoice() {}

    /** The civic motto. */
    public static final String MOTTO = "alvidor.steelring.line.motto";

    /** The war cry. */
    public static final String WAR_CRY = "alvidor.steelring.line.war";

    /**
     * The line sections, each with its number of lines.
     *
     * <p>Human is the default section for players. Race sections are spoken to players of that
     * race — see {@link #whisperOffenders}.</p>
     */
    public enum Section {
        /**
         * Each count must equal the number of translation keys in that section. AWAKEN(16) expects
         * keys awaken.0 through awaken.15.
         */
        AWAKEN(16),
        EXPANSION(12),
        /** Spoken to a human. */
        HUMAN(17),
        /** Spoken to a shek. */
        SHEK(14),
        /** Spoken to a hive member. */
        HIVE(14),
        /** Spoken to a skeleton. */
        SKELETON(20),
        HOLY_NATION(10),
        UNITED_CITIES(12),
        WESTERN_HIVE(7),
        SOUTHERN_HIVE(8),
        CAPTURED(14),
        STALLED(11),
        MEET(14),
        ABUSER(12),
        KINGSLAYER(8),
        RETURNED(6);

        public final int lines;

        Section(int lines) {
            this.lines = lines;
        }

        /** The translation key for line {@code i} of this section. */
        public String key(int i) {
            // Lower-cased with Locale.ROOT so the key doesn't vary with the system locale. For
            // example, HOLY_NATION with 3 gives alvidor.steelring.line.holy_nation.3.
            return "alvidor.steelring.line." + name().toLowerCase(Locale.ROOT) + "." + i;
        }
    }

    /** A line on the world event log. */
    public static void say(ServerLevel level, String lineKey) {
        WorldEventLog.get(level).add(level, level.m_46467_(), lineKey);
    }

    /** A line with format arguments. */
    public static void say(ServerLevel level, String lineKey, Object... args) {
        WorldEventLog.get(level).add(level, level.m_46467_(), lineKey, args);
    }

    /** A random line from a section. */
    public static void say(ServerLevel level, Section section, Random rng) {
        // The index runs from 0 to lines-1, matching the key numbering.
        say(level, section.key(rng.nextInt(section.lines)));
    }

    /** Which section Cat-Lon uses for this player, by race. */
    public static Section sectionFor(ServerPlayer sp) {
        KenshiRace race = PlayerRaceState.current(sp);
        // No race and any race not listed below both get the human section.
        if (race == null) {
            return Section.HUMAN;
        }
        switch (race) {
            case SHEK_MALE:
            case SHEK_FEMALE:
                return Section.SHEK;
            case HIVE:
            case HIVE_WARRIOR:
            case HIVE_PRINCE:
            case SOUTHERN_HIVE:
            case DEADHIVE:
                return Section.HIVE;
            case SKELETON:
            case SOLDIER:
            case SCREAMER:
                return Section.SKELETON;
            default:
                return Section.HUMAN;
        }
    }

    /** One line to one player, with a sound. */
    public static void whisper(ServerPlayer sp, String lineKey, Object... args) {
        sp.m_213846_(Component.m_237110_("alvidor.steelring.whisper",
                Component.m_237110_(lineKey, args)));
        sp.m_6330_(SoundEvents.f_12404_, SoundSource.HOSTILE, 1f, 0.5f);
    }

    /**
     * Whisper a random line, picked by each player's race, to every online player whose crew
     * leader is {@code offender}.
     */
    public static void whisperOffenders(ServerLevel level, UUID offender, Random rng) {
        if (offender == null) {
            return;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            UUID crew = pf.leaderOf(sp.m_20148_());
            // Written as offender.equals so a player with no crew leader (null) is simply skipped.
            if (!offender.equals(crew)) {
                continue;
            }
            // Section and line are drawn per player, so members of one crew can hear different
            // lines.
            Section section = sectionFor(sp);
            whisper(sp, section.key(rng.nextInt(section.lines)));
        }
    }

    /** Whisper one line to every member of the offender's crew. */
    public static void whisperOffenders(ServerLevel level, UUID offender, String lineKey, Object... args) {
        if (offender == null) {
            return;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (offender.equals(pf.leaderOf(sp.m_20148_()))) {
                whisper(sp, lineKey, args);
            }
        }
    }

    /**
     * Shows a dark red title and red subtitle to every player, with sounds.
     */
    public static void toll(ServerLevel level, String titleKey, String subtitleKey, Object... subArgs) {
        var title = new ClientboundSetTitleTextPacket(Component.m_237115_(titleKey)
                .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD));
        var sub = new ClientboundSetSubtitleTextPacket(Component.m_237110_(subtitleKey, subArgs)
                .m_130940_(net.minecraft.ChatFormatting.RED));
        // Fade in 20 ticks, stay 100, fade out 40: that is 1, 5 and 2 seconds.
        var times = new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(20, 100, 40);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Timings and subtitle go before the title, since the title packet is what puts them
            // on screen.
            sp.f_8906_.m_9829_(times);
            sp.f_8906_.m_9829_(sub);
            sp.f_8906_.m_9829_(title);
            sp.m_6330_(SoundEvents.f_11699_, SoundSource.MASTER, 1f, 0.5f);
            sp.m_6330_(SoundEvents.f_11668_, SoundSource.MASTER, 0.7f, 0.6f);
        }
    }
}
