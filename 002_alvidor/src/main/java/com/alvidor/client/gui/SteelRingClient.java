package com.alvidor.client.gui;

import com.alvidor.steelring.SteelRingData;
import com.alvidor.steelring.SteelRingLook;

import java.util.List;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side presentation of the Steel Ring (per-player {@link SteelRingData}).
 * Mirrors the state pushed from the server and layers in a purely visual name/overlay glitch.
 * Everything here degrades to plain output when inactive.
 *
 * <p>The glitch is stateless noise hashed from {@code (name, frame, position)}, so it needs no
 * animation state.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SteelRingClient {

    private SteelRingClient() {}

    /** Label colour (ARGB). */
    public static final int LABEL = 0xFFE3122B;

    /**
     * Written from the network handler and read while rendering; volatile makes each new value
     * visible across threads without locking.
     */
    private static volatile boolean active;
    private static volatile Set<String> seized = Set.of();

    /** Unbounded-supply glyph (∞). */
    public static final String INFINITY = "\u221E";

    /** Applies the state received from the server. */
    public static void receive(boolean awakened, int phase, List<String> seizedNames) {
        SteelRingLook.apply(awakened);
        // The phase arrives as an enum ordinal, so it must be sent in the same constant order as
        // SteelRingData.Phase. Every phase other than DORMANT counts as active.
        active = phase != SteelRingData.Phase.DORMANT.ordinal();
        // An immutable snapshot swapped in whole, so readers never see a half-built set. Duplicate
        // names collapse. A null list or null entry throws.
        seized = Set.copyOf(seizedNames);
    }

    /** Resets the look and the cached state on logout. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Turning the look off here keeps the glitch from carrying into the next connection.
        SteelRingLook.apply(false);
        active = false;
        seized = Set.of();
    }

    /** True once the ring is past its dormant phase for the local player. */
    public static boolean active() { return active; }

    /** The CAT_LON faction shows an unbounded troop count while active. */
    public static boolean infinite(String worldFaction) {
        return active && "CAT_LON".equals(worldFaction);
    }

    /**
     * Troop readout for a faction: {@link #INFINITY} for the unbounded faction, otherwise
     * {@code current/max}.
     */
    public static String army(String worldFaction, int guard, int guardMax) {
        return infinite(worldFaction) ? INFINITY : guard + "/" + guardMax;
    }

    /** City rendered as seized (scrambled) while active. */
    public static boolean seized(String cityName) {
        return active && seized.contains(cityName);
    }

    /** Glyphs used to scramble the name of a seized city. */
    private static final char[] NOISE = "\u2593\u2592\u2591\u2588#@%&$?!\u00A6|/\\<>".toCharArray();

    public static String glitch(String name) {
        if (!seized(name) || name.isEmpty()) {
            return name;
        }
        // The frame index changes every 140 ms, so the scramble holds still within a frame and
        // reshuffles about seven times a second.
        long frame = System.currentTimeMillis() / 140L;
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            long h = mix(frame * 31L + i * 7919L + name.hashCode());
            char c = name.charAt(i);
            // Spaces are kept so word breaks stay readable. A character is swapped only when the
            // low two hash bits are both 0, so about one in four. The unsigned shift keeps the
            // glyph index non-negative.
            b.append(c == ' ' || (h & 3L) != 0L ? c : NOISE[(int) ((h >>> 8) % NOISE.length)]);
        }
        return b.toString();
    }

    /**
     * Glitch colour for one overlay cell, hashed from frame, position and seed so every cell
     * changes independently.
     */
    public static int noiseColor(int frame, int x, int y, int seed) {
        long h = mix(frame * 1000003L + x * 73856093L + y * 19349663L + seed);
        // The low byte picks the band: 0-59 transparent (about 23%), 60-129 near-black, 130-199
        // grey, 200-255 the LABEL red at lower alpha.
        int v = (int) (h & 0xFF);
        if (v < 60) {
            return 0;                      // transparent
        }
        if (v < 130) {
            return 0xC0101012;
        }
        if (v < 200) {
            return 0xB0000000 | grey((int) (h >>> 12) & 0x7F);
        }
        return 0xD0E3122B;
    }

    private static int grey(int v) {
        // v is 0..127 here, so each channel stays in 0x30..0xAF and the grey never reaches black
        // or white.
        int c = 0x30 + v;
        return (c << 16) | (c << 8) | c;
    }

    private static long mix(long z) {
        return SteelRingLook.mix(z);
    }
}
