/*
 * Plays the playlist one track at a time from a per-call tick. While a track is active nothing
 * changes; once it is gone a countdown runs, and at zero a new random track starts and a fresh
 * countdown is drawn. All state is held in static fields shared by tick, pickNext and reset.
 * pickNext relies on tick having already checked the level for null.
 */
package com.alvidor.client;

import com.alvidor.sound.KenshiSounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

/**
 * Воспроизводит треки {@link #PLAYLIST} в случайном порядке (без повтора
 * одного трека подряд) с паузами {@link #GAP_MIN}..{@link #GAP_MAX} тиков
 * между треками.
 */
@OnlyIn(Dist.CLIENT)
public final class KenshiMusicManager {

    /** Playlist tracks. */
    private static final List<RegistryObject<SoundEvent>> PLAYLIST = List.of(
            KenshiSounds.MUSIC_KENSHI,
            KenshiSounds.MUSIC_SCORCHING_WIND,
            KenshiSounds.MUSIC_SANDS_AT_DUSK,
            KenshiSounds.MUSIC_FERTILE,
            KenshiSounds.MUSIC_THE_WILDGRASS,
            KenshiSounds.MUSIC_AS_IT_IS,
            KenshiSounds.MUSIC_YEARN_FOR_NIGHT,
            KenshiSounds.MUSIC_BREATH_OF_THE_WORLD,
            KenshiSounds.MUSIC_BOG,
            KenshiSounds.MUSIC_PIT,
            KenshiSounds.MUSIC_ASHEN_AIR,
            KenshiSounds.MUSIC_BONUS_TRACK);

    /** Gap between tracks, in ticks — random per-gap via {@code random.nextInt(... )}. */
    private static final int GAP_MIN = 6000;          // 5 min
    private static final int GAP_MAX = 12000;         // 10 min

    private static SoundInstance current = null;
    /**
     * Counted in tick calls, so the first track waits 60 calls; reset restores this same value.
     */
    private static int gap = 60;
    /**
     * -1 matches no playlist index, so the first pick is never rerolled.
     */
    private static int lastIndex = -1;

    private KenshiMusicManager() {}

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        Player pl = mc.f_91074_;
        // Leaving the world drops the track reference but keeps gap and lastIndex as they were.
        if (level == null || pl == null) {
            current = null;
            return;
        }
        // current is only non-null after tick started it; the return below keeps the countdown
        // frozen while m_120403_ reports true for it.
        boolean playing = current != null
                && mc.m_91106_().m_120403_(current);
        if (playing) return;
        current = null;

        // The countdown runs only while nothing is playing, so the gap is measured from the end of
        // a track, not its start.
        if (gap > 0) {
            gap--;
            return;
        }

        int idx = pickNext(mc);
        SoundEvent track = PLAYLIST.get(idx).get();
        current = SimpleSoundInstance.m_119745_(track);
        mc.m_91106_().m_120367_(current);
        lastIndex = idx;
        // The bound passed is GAP_MAX - GAP_MIN = 6000, and the draw is added to GAP_MIN = 6000.
        gap = GAP_MIN + level.f_46441_.m_188503_(GAP_MAX - GAP_MIN);
    }

    /** Random pick that skips the previous index. */
    private static int pickNext(Minecraft mc) {
        // With a single track the reroll loop below could never exit, because every draw equals
        // lastIndex.
        if (PLAYLIST.size() == 1) return 0;
        int idx;
        do {
            idx = mc.f_91073_.f_46441_.m_188503_(PLAYLIST.size());
        } while (idx == lastIndex);
        return idx;
    }

    /** Сбрасывает состояние: следующий трек начнётся после короткой паузы. */
    public static void reset() {
        current = null;
        gap = 60;
        lastIndex = -1;
    }
}
