package com.alvidor.sound;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

/**
 * Picks which voice a Kenshi character speaks with, and resolves the matching voice cue.
 */
public final class KenshiVoice {

    public enum Kind {
        /**
         * The key becomes the id suffix: HURT for a female voice resolves "voice.female_hurt".
         */
        HURT("hurt"), DEATH("death"), ATTACK("attack");
        final String key;
        Kind(String k) { this.key = k; }
    }

    /** The cue for [kind], or null for a non-Kenshi mob or a cue that isn't shipped. */
    @Nullable
    public static SoundEvent of(LivingEntity e, Kind kind) {
        if (KenshiCharacter.of(e) == null) return null;
        return KenshiSounds.voice(voiceOf(e), kind.key);
    }

    /**
     * Which voice this Kenshi uses:
     *   robot    → skeleton
     *   hive     → hive
     *   female   → female
     *   other    → human
     */
    private static String voiceOf(LivingEntity e) {
        KenshiRace race = KenshiCharacter.raceKindOf(e);
        RaceProfile p = race.profile();
        // Order matters: robot wins over hive, and both over sex, so a female robot still gets
        // "skeleton".
        if (p.isRobot()) return "skeleton";
        if (p.isHive()) return "hive";
        var c = KenshiCharacter.of(e);
        return c != null && c.female() ? "female" : "human";
    }

    private KenshiVoice() {}
}
