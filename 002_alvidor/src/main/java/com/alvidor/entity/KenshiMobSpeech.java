package com.alvidor.entity;

import net.minecraft.network.chat.Component;

/**
 * Rate-limited mob speech. Asking for speech is a request, honoured only
 * when this mob has not spoken within the forced quiet; a line is shown for
 * {@code TICKS_PER_WORD} per word (at least {@code MIN_DISPLAY}), followed
 * by {@code SILENCE_TICKS} of quiet. Display is delivered via the mob's
 * speech data.
 */
public class KenshiMobSpeech {

    /** Bubble style sent with a line. */
    public enum Mood { NORMAL, AGGRESSIVE, RAGE }

    /** Forced quiet after a line finishes. */
    private static final int SILENCE_TICKS = 80; // 4s
    /** Display ticks budgeted per word. */
    private static final int TICKS_PER_WORD = 22;
    /** Floor so even a one-word line lingers at least this long. */
    private static final int MIN_DISPLAY = 60; // 3s

    private final KenshiMobBase mob;

    /** Earliest tick a new line is allowed. */
    private long quietUntil = 0;
    /** Tick at which the currently-shown line is cleared. {@code 0} = nothing
     *  showing. */
    private long showUntil = 0;

    public KenshiMobSpeech(KenshiMobBase mob) { this.mob = mob; }

    private long now() { return mob.m_9236_().m_46467_(); }

    /** Ask to speak. Honoured only if the mob hasn't spoken recently; the
     *  line's length drives how long it shows. */
    public void say(Component text) { say(text, Mood.NORMAL); }

    /** As {@link #say(Component)} with the given mood. */
    public void say(Component text, Mood mood) {
        if (now() < this.quietUntil) return;
        String plain = text.getString();
        // A blank line counts as one word. For example, 2 words give 44 ticks, which is raised to
        // the 60 floor, and 5 words give 110.
        int words = plain.isBlank() ? 1 : plain.trim().split("\\s+").length;
        int displayTicks = Math.max(MIN_DISPLAY, words * TICKS_PER_WORD);
        show(text, mood, displayTicks);
    }

    /** Bypass the quiet check and show for an explicit duration. */
    public void sayFor(Component text, Mood mood, int displayTicks) {
        // This still resets both windows, so the next say() waits for this line plus the quiet.
        show(text, mood, displayTicks);
    }

    private void show(Component text, Mood mood, int displayTicks) {
        long t = now();
        // The duration is at least one tick, so showUntil is never 0 after a show and 0 keeps
        // meaning nothing is showing. A 110-tick line shown at time t blocks say() until t + 190.
        this.showUntil = t + Math.max(1, displayTicks);
        this.quietUntil = this.showUntil + SILENCE_TICKS;
        // The mood is sent as its ordinal, so reordering Mood changes what is sent. Clearing sends
        // 0, which is NORMAL's ordinal.
        mob.setSpeechData(text, (byte) mood.ordinal());
    }

    /** Per-tick upkeep: clear the line once its display window passes. */
    public void tick() {
        if (this.showUntil != 0 && now() >= this.showUntil) {
            this.showUntil = 0;
            // quietUntil is left as is, so the quiet window still runs after the line clears.
            mob.setSpeechData(null, (byte) 0);
        }
    }

    /** Cut the current line short and lift the quiet gate so a new line can
     *  show immediately. */
    public void silence() {
        // When nothing is shown and no quiet is pending, the redundant clear is skipped.
        if (this.showUntil == 0 && now() >= this.quietUntil) return;
        this.showUntil = 0;
        this.quietUntil = 0;
        mob.setSpeechData(null, (byte) 0);
    }
}
