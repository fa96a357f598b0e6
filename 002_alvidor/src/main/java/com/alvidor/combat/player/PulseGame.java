package com.alvidor.combat.player;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PulseBeatPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The KO pulse fight: while a player is knocked out, the server schedules
 * beats and sends them to the client. Pressing on a beat within its hit
 * window shortens the KO and shakes off stun; an off-timing press on a beat
 * or a press with no live beat costs blood.
 *
 * <p>Beats follow phrases of relative gaps, picked by weight depending on
 * severity; severity, derived from the KO time left, also tightens the base
 * gap and the hit window.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class PulseGame {
    private PulseGame() {}

    public static final int    LEAD             = 30;   // beats are scheduled at most this many ticks ahead
    public static final float  HIT_BONUS_SEC    = 1.5f; // KO seconds removed by a struck beat
    public static final float  HIT_STUN_FRAC    = 0.04f; // stun fraction a hit shakes off
    public static final float  MISS_BLOOD       = 1.5f; // blood per off-timing press on a beat
    /** Blood for a press with no live beat to match. */
    public static final float  STRAY_BLOOD      = 0.5f;
    private static final int   GRACE_TICKS      = 8;    // extra ticks a beat stays live after its window

    private static final int   MIN_GAP          = 5;    // tick floor for the gap between beats
    private static final int   MIN_WINDOW       = 75;   // hit window floor (ms)

    /** One pending pulse beat. */
    private static final class Beat {
        final int id;
        final long tick;
        final int windowMs;
        /**
         * This is set by the first press matched to the beat, so a second press on it counts as
         * stray.
         */
        boolean resolved;

        Beat(int id, long tick, int windowMs) {
            this.id = id;
            this.tick = tick;
            this.windowMs = windowMs;
        }
    }

    /** Per-player schedule: live beats and queued gaps. */
    private static final class State {
        /**
         * Ids restart at 0 with each new state, and presses are matched by id within one fight.
         */
        int nextId;
        /**
         * Game tick of the most recently scheduled beat.
         */
        long lastTick;
        final List<Beat> beats = new ArrayList<>(4);           // scheduled beats not yet culled
        final ArrayDeque<Float> gaps = new ArrayDeque<>(8);    // queued gaps, as multiples of the base gap
    }

    /**
     * Phrases of gaps between beats, as multiples of the base gap, chosen by
     * {@link #weight}. The empty entry stands for five random gaps.
     */
    private static final float[][] PHRASES = {
        // steady
        { 1.0f, 1.0f, 1.0f, 1.0f },
        // one long pause
        { 1.0f, 1.0f, 2.1f, 1.0f },
        // accelerating
        { 1.35f, 1.2f, 1.05f, 0.9f, 0.8f },
        // decelerating
        { 0.8f, 0.95f, 1.1f, 1.3f },
        // short-long alternation
        { 0.5f, 1.5f, 0.5f, 1.5f },
        // random gaps
        new float[0],
    };

    /**
     * Picks the next phrase by weight, then feeds its gaps into the state's
     * queue.
     */
    static void phrase(State st, RandomSource rnd, float depth) {
        float sum = 0;
        // With d in 0..1 every weight stays positive (steady bottoms out at 0.4), so the sum is
        // above zero.
        for (int i = 0; i < PHRASES.length; i++) sum += weight(i, depth);
        float r = rnd.m_188501_() * sum;
        int pick = 0;
        // The loop stops one short, so any r still left over lands on the last phrase. For
        // example, at d=0 the weights are 2, 1.5, 1, 1, 1, 0.5 (sum 7), and r=2.5 picks phrase 1.
        for (; pick < PHRASES.length - 1; pick++) {
            r -= weight(pick, depth);
            if (r < 0) break;
        }
        var p = PHRASES[pick];
        if (p.length == 0) {
            // Five random gaps between 0.7 and 1.6 of the base gap.
            for (int k = 0; k < 5; k++) st.gaps.add(0.7f + rnd.m_188501_() * 0.9f);
            return;
        }
        for (float g : p) st.gaps.add(g);
    }

    /** Phrase weight by severity d: the steady phrase fades from 2.0 to 0.4, the others hold or grow. */
    private static float weight(int i, float d) {
        return switch (i) {
            case 0 -> 2.0f - 1.6f * d;
            case 1 -> 1.5f;
            case 2 -> 1.0f + 1.0f * d;
            case 3 -> 1.0f;
            case 4 -> 1.0f + 2.0f * d;
            default -> 0.5f + 2.0f * d; // random-gap phrase
        };
    }

    /** 0 with 4 s of KO left or less, rising linearly to 1 at 34 s. */
    private static float severity(float koLeftSec) {
        // For example, 19 s left gives a severity of 0.5.
        return Math.max(0f, Math.min(1f, (koLeftSec - 4f) / 30f));
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /**
     * @return {base gap between beats (ticks), hit window (ms)}; both
     *         tighten as severity rises.
     */
    static int[] difficulty(float koLeftSec) {
        float d = severity(koLeftSec);
        // At d=0 this gives a 24-tick gap and a 240 ms window. At d=1 it gives 12 ticks and 110
        // ms.
        int gap = Math.round(24f - 12f * d);
        int win = Math.round(240f - 130f * d);
        return new int[]{gap, win};
    }

    /**
     * Advances the player's pulse fight by one tick.
     *
     * @param active false when the player is no longer in the KO fight —
     *               the state ends and the client is told so.
     */
    public static void tick(ServerPlayer sp, LimbHealthData limbs, boolean active) {
        UUID id = sp.m_20148_();
        State st = STATES.get(id);

        // The end packet goes out only when a state existed, so repeated inactive ticks send
        // nothing.
        if (!active) {
            if (st != null) {
                STATES.remove(id);
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), PulseBeatPacket.end());
            }
            return;
        }

        long now = sp.m_9236_().m_46467_();
        if (st == null) {                                   // KO just began: fresh state
            st = new State();
            // The first beat takes the difficulty window directly, not the neighbour-gap formula
            // below.
            st.lastTick = now + 10;                         // first beat lands 10 ticks in
            STATES.put(id, st);
            st.beats.add(schedule(sp, st, st.lastTick, difficulty(limbs.koFightLeft())[1]));
        }

        int[] diff = difficulty(limbs.koFightLeft());
        float d = severity(limbs.koFightLeft());
        // Schedule beats up to LEAD ticks ahead, topping up the gap queue
        // with a new phrase whenever fewer than two gaps are queued.
        while (true) {
            // Keeping at least two gaps queued guarantees that peekFirst after pollFirst below is
            // not null.
            if (st.gaps.size() < 2) phrase(st, sp.m_217043_(), d);
            // This is the gap from the last beat to the next one. For example, base 12 × 0.5 = 6
            // ticks, and MIN_GAP floors anything lower.
            int gap = Math.max(MIN_GAP, Math.round(diff[0] * st.gaps.peekFirst()));
            // No beat is placed more than LEAD ticks past now.
            if (st.lastTick + gap - now > LEAD) {
                // Nothing more to schedule: drop beats whose window and grace have passed.
                Iterator<Beat> it = st.beats.iterator();
                while (it.hasNext()) {
                    Beat b = it.next();
                    // windowMs / 50 converts to ticks. A 240 ms window keeps the beat until 4 + 8
                    // + 4 = 16 ticks past its tick.
                    if (now > b.tick + b.windowMs / 50 + GRACE_TICKS + 4L) {
                        it.remove();
                    }
                }
                return;
            }
            st.gaps.pollFirst();
            // This is the gap after this beat. For example, gaps of 24 and 12 give 12 × 25 − 40 =
            // 260 ms, which is capped to 240 at d=0.
            int next = Math.max(MIN_GAP, Math.round(diff[0] * st.gaps.peekFirst()));
            // Hit window: half the shorter neighbouring gap in ms minus 40,
            // capped by the difficulty window and floored at MIN_WINDOW.
            int window = Math.max(MIN_WINDOW, Math.min(diff[1], Math.min(gap, next) * 50 / 2 - 40));
            // lastTick advances only when a beat is placed, so each queued gap is used by exactly
            // one beat.
            st.lastTick += gap;
            st.beats.add(schedule(sp, st, st.lastTick, window));
        }
    }

    /** Creates a beat at the given tick and sends it to the client. */
    private static Beat schedule(ServerPlayer sp, State st, long tick, int windowMs) {
        Beat b = new Beat(st.nextId++, tick, windowMs);
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
            new PulseBeatPacket(b.id, (int) Math.max(0, tick - sp.m_9236_().m_46467_()), windowMs));
        return b;
    }

    /**
     * A press from the client for the beat {@code beatId}, {@code offsetMs}
     * off its hit moment. A press within the beat's window is a hit; outside
     * it the press costs {@link #MISS_BLOOD}. A press with no matching live
     * beat costs {@link #STRAY_BLOOD}.
     */
    public static void onPress(ServerPlayer sp, int beatId, int offsetMs) {
        State st = STATES.get(sp.m_20148_());
        // With no state, a press costs no blood.
        if (st == null) return;                             // no pulse fight running
        KenshiCharacter ch = KenshiCharacter.of(sp);
        LimbHealthData limbs = ch.limbs();
        if (limbs == null) return;

        // The pressed beat, if it is still live.
        Beat hit = null;
        for (Beat b : st.beats) {
            // A culled beat is gone from the list, so a press arriving after its grace counts as
            // stray.
            if (b.id == beatId && !b.resolved) { hit = b; break; }
        }

        // Stray press: no live beat to match.
        if (hit == null) { limbs.damageBlood(STRAY_BLOOD); ch.saveLimbs(limbs); return; }
        // The beat is marked before the timing test, so an off-timing press also uses it up.
        hit.resolved = true;

        // The server never receives a timed press before the beat's window
        // opens on its own clock (one tick of slack); earlier is off-timing.
        long earlyMs = (hit.tick - sp.m_9236_().m_46467_()) * 50L;
        // earlyMs is how far ahead the beat still is on the server. For example, a beat 5 ticks
        // ahead gives 250 ms, which is off-timing with a 110 ms window (limit 160).
        if (Math.abs(offsetMs) <= hit.windowMs
                && earlyMs <= hit.windowMs + 50L) {           // HIT
            limbs.shortenKo(HIT_BONUS_SEC);
            limbs.shakeOffStun(HIT_STUN_FRAC);
        } else {                                             // off-timing
            limbs.damageBlood(MISS_BLOOD);
        }
        ch.saveLimbs(limbs);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // This lets a later KO start with a fresh state. No end packet is sent here.
        STATES.remove(event.getEntity().m_20148_());
    }
}
