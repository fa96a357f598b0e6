package com.alvidor.client.appearance;

import com.alvidor.client.voice.VoiceClient;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiMobSpeech;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Per-entity facial animation state: eyelids, brows, iris direction and size, mouth and grimace.
 * States are cached by entity id and dropped once an entity hasn't been drawn for a while.
 */
public final class FaceState {

    /** Eyebrow shape. */
    public enum Brow { NEUTRAL, FROWN, RAISED, SAD }

    /**
     * Horizontal iris offset, eased toward the target; targets stay within -0.6 to 0.6, so this
     * does too.
     */
    public float iris;
    /**
     * Lid closure from 0 open to 1 shut: the larger of the eased base, the blink and, for one eye
     * only, the wink.
     */
    public float lidLeft;
    public float lidRight;
    /**
     * Lower lid raise, eased toward 0, 0.15 or 0.4 with the same rate as the upper lids.
     */
    public float lower;

    /** Iris size factor; shrinks when startled. */
    public float irisSize = 1.0F;
    /** How far the mouth is open, 0 being shut; driven by voice level or speech text. */
    public float mouthOpen;
    /** Grimace amount, raised while wincing from a hit. */
    public float grimace;

    public Brow brow = Brow.NEUTRAL;

    /**
     * Keyed by entity id, so a new entity whose id is still in the map takes over that state and
     * its random sequence.
     */
    private static final Map<Integer, FaceState> STATES = new HashMap<>();
    /**
     * Starts at 0, so the first call always sweeps.
     */
    private static long lastSweep;

    /** Time of the last update in seconds; negative before the first one. */
    private float at = -1.0F;
    /**
     * Eased lid closure before blinks and winks are layered on.
     */
    private float lidBase;
    private float irisTarget, nextBlink;
    /**
     * Far enough in the past that no blink or wink shows before the first scheduled one.
     */
    private float blinkStart = -9.0F, winkStart = -9.0F;
    private float glanceEnd, nextGlance;
    private float talkFlip, talkTarget;
    /**
     * Time engagement began; -1 while not engaged.
     */
    private float engagedSince = -1.0F;
    private boolean winkLeft;
    /**
     * Glance direction: -1, 0 or 1.
     */
    private int glance;
    private final Random rng;

    private long lastSeen;

    private FaceState(int seed) {
        // Seeded from the entity id, so a given id always gets the same blink and glance pattern.
        this.rng = new Random(seed * 31L + 17L);
        // First blink comes 1 to 4 seconds in.
        this.nextBlink = 1.0F + rng.nextFloat() * 3.0F;
    }

    /** How long a state is kept after its entity was last drawn. */
    private static final long RETAIN_MS = 30_000;

    /**
     * Time is ticks over 20, in seconds: tick 100 with partial 0.5 gives 5.025. Several calls in
     * one frame share one update.
     */
    public static FaceState of(LivingEntity e, float partialTick) {
        FaceState s = STATES.computeIfAbsent(e.m_19879_(), FaceState::new);
        s.update(e, (e.f_19797_ + partialTick) / 20.0F);
        long now = System.currentTimeMillis();
        s.lastSeen = now;
        // The sweep runs at most every 10 seconds and only while some face is drawn, so a state
        // can outlive RETAIN_MS.
        if (now - lastSweep > 10_000) {
            lastSweep = now;
            STATES.values().removeIf(f -> now - f.lastSeen > RETAIN_MS);
        }
        return s;
    }

    public static void clear() { STATES.clear(); }

    /** Half-sine pulse lasting len seconds from start; 0 outside of it. */
    private static float blinkCurve(float t, float start, float len) {
        // Start 2.0, len 0.16, t 2.08 gives u 0.5 and a peak of 1.
        float u = (t - start) / len;
        if (u < 0 || u > 1) {
            return 0;
        }
        return Mth.m_14031_(u * (float) Math.PI);
    }

    private void update(LivingEntity e, float t) {
        // A repeat call at the same time must not advance blinks or easing again.
        if (t == at) {
            return;
        }
        // Seconds since the last update, capped so a stall doesn't make the easing jump.
        // Easing uses exponential decay, so it behaves the same at any framerate.
        float dt = at < 0 ? 0 : Mth.m_14036_(t - at, 0, 0.1F);
        // The clamp also gives dt 0 when t is below the previous time.
        float lidAim, lowerAim = 0, sizeAim = 1, grimAim = 0;
        at = t;
        KenshiMobBase mob = e instanceof KenshiMobBase m ? m : null;
        boolean asleep = e.m_5803_() || mob != null && (mob.isAsleep() || mob.isKnockedOut()) || e.f_20919_ > 0;
        // wince is a subset of hurt: any value above 4 is both.
        boolean hurt = e.f_20916_ > 0, wince = e.f_20916_ > 4;
        boolean engaged = mob != null && (mob.isEngaged() || mob.isCombatMode());
        if (engaged) {
            if (engagedSince < 0) {
                engagedSince = t;
            }
        } else {
            // Reset so the startle plays again on the next engagement.
            engagedSince = -1.0F;
        }
        boolean startled = engaged && t - engagedSince < 1.2F;
        // -1 means no speech. Moods are compared by ordinal, so reordering Mood changes which
        // faces show.
        byte mood = mob != null && mob.getSpeechText() != null ? mob.getSpeechMood() : -1;
        boolean talking = mood >= 0;
        boolean shouting = mood == KenshiMobSpeech.Mood.RAGE.ordinal();
        boolean angry = engaged || mood == KenshiMobSpeech.Mood.AGGRESSIVE.ordinal() || shouting;
        boolean weak = mob != null && mob.isLimping();

        // Branch order is priority; only the first match sets the aims.
        if (asleep) {
            lidAim = 1;
            brow = Brow.NEUTRAL;
        } else if (wince) { // Eyes squeezed shut right after a hit
            lidAim = 1;
            lowerAim = 0.4F;
            grimAim = 1;
            brow = Brow.SAD;
        } else if (startled) { // Shortly after becoming engaged
            lidAim = 0;
            sizeAim = 0.6F;
            brow = Brow.RAISED;
        } else if (shouting) {
            lidAim = 0.15F;
            brow = Brow.FROWN;
        } else if (angry) {
            lidAim = 0.4F;
            lowerAim = 0.15F;
            brow = Brow.FROWN;
        } else if (hurt || weak) {
            lidAim = 0.45F;
            brow = Brow.SAD;
        } else {
            lidAim = 0;
            brow = Brow.NEUTRAL;
        }

        // Blinks every 2 to 6 seconds; about 1 in 30 also schedules a wink 0.3 seconds later,
        // never while angry or asleep.
        if (t >= nextBlink) {
            blinkStart = t;
            nextBlink = t + 2 + rng.nextFloat() * 4;
            if (!angry && !asleep && rng.nextInt(30) == 0) {
                winkStart = t + 0.3F;
                winkLeft = rng.nextBoolean();
            }
        }
        float blink = blinkCurve(t, blinkStart, 0.16F);
        float wink = blinkCurve(t, winkStart, 0.5F);

        // With dt 0.05 and rate 14, k is 1 - e^-0.7, about 0.50, so half the gap closes per frame.
        float kLid = 1 - (float) Math.exp(-dt * (wince ? 40 : 14));
        lidBase += (lidAim - lidBase) * kLid;
        lidLeft = Math.max(lidBase, Math.max(blink, winkLeft ? wink : 0));
        lidRight = Math.max(lidBase, Math.max(blink, winkLeft ? 0 : wink));
        lower += (lowerAim - lower) * kLid;
        irisSize += (sizeAim - irisSize) * (1 - (float) Math.exp(-dt * 10));
        grimace += (grimAim - grimace) * (1 - (float) Math.exp(-dt * 18));

        // Looking: at the local player when they are close and in front of the head; random glances otherwise.
        Player look = Minecraft.m_91087_().f_91074_;
        // Branches that set nothing leave the eyes centered.
        irisTarget = 0;
        if (asleep) {
            irisTarget = 0;
        } else if (look != null && look != e && look.m_20280_(e) < 64.0) {
            double dx = look.m_20185_() - e.m_20185_(), dz = look.m_20189_() - e.m_20189_();
            // Converted to degrees and shifted by 90 to compare with head yaw.
            float toward = (float) (Mth.m_14136_(dz, dx) * 57.295776F) - 90;
            float off = Mth.m_14177_(toward - e.m_6080_());
            // Hold eye contact only part of each 7 second cycle.
            if (Math.abs(off) < 75 && t % 7 < 4.5F) {
                // An off of 14 degrees gives -0.4; anything past 21 degrees saturates at 0.6.
                irisTarget = Mth.m_14036_(-off / 35, -0.6F, 0.6F);
            } else {
                lookAround(t);
            }
        } else {
            lookAround(t);
        }
        iris += (irisTarget - iris) * (1 - (float) Math.exp(-dt * 12));

        // The mouth flaps to the voice level if there is one, otherwise while speech text is shown.
        float voice = VoiceClient.levelOf(e);
        if (voice > 0) {
            if (t >= talkFlip) {
                // Above 0.2 counts as open, so each flip toggles between shut and a new open
                // amount. Voice 0.5 opens to 0.9; voice is capped at 1, giving 1.45.
                talkTarget = talkTarget > 0.2F ? 0 : 0.35F + Math.min(1, voice) * 1.1F;
                talkFlip = t + 0.07F + rng.nextFloat() * 0.09F;
            }
        } else if (talking) {
            if (t >= talkFlip) {
                talkTarget = talkTarget > 0.2F ? 0 : shouting ? 1.3F + rng.nextFloat() * 0.3F : 0.5F + rng.nextFloat() * 0.5F;
                // Flips come every 0.07 to 0.16 seconds.
                talkFlip = t + 0.07F + rng.nextFloat() * 0.09F;
            }
        } else {
            // A startled face hangs its jaw open.
            talkTarget = startled ? 0.4F : 0.0F;
        }
        mouthOpen += (talkTarget - mouthOpen) * (1 - (float) Math.exp(-dt * 26));
    }

    /**
     * Glances last 0.6 to 1.6 seconds, then pause 2 to 6 seconds; a glance of 0 looks straight
     * ahead.
     */
    private void lookAround(float t) {
        if (t >= nextGlance) {
            glance = rng.nextInt(3) - 1;
            glanceEnd = t + 0.6F + rng.nextFloat();
            nextGlance = glanceEnd + 2 + rng.nextFloat() * 4;
        }
        irisTarget = t < glanceEnd ? glance * 0.6F : 0;
    }
}
