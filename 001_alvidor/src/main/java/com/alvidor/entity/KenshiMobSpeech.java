/*
 * Times a mob's speech line: say shows the text through setSpeechData for a time scaled by word
 * count, then enforces a silent gap before another line; tick must run once per tick to count down
 * and clear the text.
 */
package com.alvidor.entity;

import net.minecraft.network.chat.Component;

public class KenshiMobSpeech {
    private static final int SILENCE_TICKS = 80;
    private static final int TICKS_PER_WORD = 22;
    private static final int MIN_DISPLAY = 60;

    private final KenshiMobBase mob;

    public enum Mood { NORMAL, AGGRESSIVE, RAGE }

    private int cooldown = 0;
    private int displayEnd = 0;

    public KenshiMobSpeech(KenshiMobBase mob) {
        this.mob = mob;
    }

    public void say(Component text) {
        say(text, Mood.NORMAL);
    }

    public void say(Component text, Mood mood) {
        // Lines spoken during display or the silent gap are dropped, not queued.
        if (cooldown > 0) return;

        String plain = text.getString();
        int words = plain.isBlank() ? 1 : plain.trim().split("\\s+").length;
        // Example: five words give max(60, 110) = 110 display ticks and a cooldown of 190; blank
        // text counts as one word and gets 60.
        int displayTicks = Math.max(MIN_DISPLAY, words * TICKS_PER_WORD);
        
        displayEnd = displayTicks;

        mob.setSpeechData(text, (byte) mood.ordinal());
        cooldown = displayTicks + SILENCE_TICKS;
    }

    public void tick() {
        if (cooldown <= 0) return;
        cooldown--;

        // text vanishes after display, but cooldown keeps it silent a bit longer
        if (cooldown == SILENCE_TICKS) {
            mob.setSpeechData(null, (byte) 0);
        }
    }

    public boolean isSpeaking() {
        // True during display, false during the silent gap.
        return cooldown > SILENCE_TICKS;
    }

    public void silence() {
        if (cooldown <= 0) return;
        mob.setSpeechData(null, (byte) 0);
        cooldown = 0;
    }
}
