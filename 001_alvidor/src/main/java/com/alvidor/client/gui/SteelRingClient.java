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
 * Client-side state of the Steel Ring, and the look that goes with it: while it
 * is active, the cities it has seized show glitching names, and CAT_LON shows an
 * infinite army.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT,
                        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SteelRingClient {

    private SteelRingClient() {}

    private static volatile boolean active = false;
    private static volatile Set<String> seized = Set.of();

    /** Shown as CAT_LON's army while the ring is active. */
    public static final String INFINITY = "\u221E";

    /** Turn the look off and drop the ring state when leaving a world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so the look and the seized cities do not carry into the next world.
        SteelRingLook.apply(false);
        active = false;
        seized = Set.of();
    }

    /** The authoritative receiver — called from the packet handler. */
    public static void receive(boolean awakened, int phase, List<String> seizedNames) {
        // The look follows awakened while active follows phase; the two can disagree.
        SteelRingLook.apply(awakened);
        // Any non-Dormant phase counts as an active ring.
        active = phase != SteelRingData.Phase.DORMANT.ordinal();
        // Set.copyOf throws on a null list or a null name; duplicate names collapse.
        seized = Set.copyOf(seizedNames);
    }

    public static boolean active() {
        return active;
    }

    // --- CAT_LON army becomes infinite --------------------------------------------------------

    /** True while the ring is active and the faction is CAT_LON. */
    public static boolean infinite(String worldFaction) {
        return active && "CAT_LON".equals(worldFaction);
    }

    /**
     * The army field for the city info panel: {@code guard/max} normally, {@code ∞}
     * for CAT_LON while the ring is active.
     */
    public static String army(String worldFaction, int guard, int guardMax) {
        return infinite(worldFaction) ? INFINITY : guard + "/" + guardMax;
    }

    // --- Cities the ring has seized glitch ----------------------------------------------------

    public static boolean seized(String cityName) {
        // Seized names are kept while inactive but only count while active.
        return active && seized.contains(cityName);
    }

    /** Glyph pool for the glitch: shade blocks and symbols. */
    private static final char[] NOISE = "\u2593\u2592\u2591\u2588#@%&$?!\u00A6|/\\<>".toCharArray();

    /**
     * A seized city's name with some characters replaced by flickering noise;
     * any other name, and an empty one, is returned unchanged.
     */
    public static String glitch(String name) {
        if (!seized(name) || name.isEmpty()) return name;
        // Quantise time so the scramble flickers instead of strobing at frame rate
        long frame = System.currentTimeMillis() / 140;
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            // Mixes in the frame, the position and the name's hash so characters and different
            // names do not flip together. h >>> 8 is never negative, so the modulo below is a
            // valid NOISE index.
            long h = mix(frame * 31L + i * 7919L + name.hashCode());
            char c = name.charAt(i);
            // Keep spaces; replace roughly one character in four
            b.append(c == ' ' || (h & 3) != 0 ? c : NOISE[(int) ((h >>> 8) % NOISE.length)]);
        }
        return b.toString();
    }

    // --- Noise: stateless + deterministic -------------------------------------------------------

    /**
     * Colour of noise at one pixel on one frame. A pure function of its inputs,
     * so the same frame always paints identically.
     *
     * @param frame  frame counter (drives temporal flicker)
     * @param x      pixel x
     * @param y      pixel y
     * @param seed   per-element seed, so different elements do not flicker in lockstep
     * @return an ARGB colour
     */
    public static int noiseColor(int frame, int x, int y, int seed) {
        // The long constants make every product long before mixing.
        long h = mix(frame * 1_000_003L + x * 73856093L + y * 19349663L + seed);
        // Of the 256 values of v: 60 are transparent, 70 dark grain, 70 grey and 56 red.
        int v = (int) (h & 0xFF);
        if (v < 60) return 0x00000000;                                    // mostly nothing
        if (v < 130) return 0xC0101012;                                   // dark grain
        // The grey level runs 0x30..0xAF.
        if (v < 200) return 0xB0000000 | grey((int) ((h >>> 12) & 0x7F)); // grey speck
        return 0xD0E3122B;                                                // the odd red pixel
    }

    private static int grey(int v) {
        int c = 0x30 + v;
        return (c << 16) | (c << 8) | c;
    }

    /**
     * Shares one hash with SteelRingLook.
     */
    private static long mix(long z) {
        return SteelRingLook.mix(z);
    }
}
