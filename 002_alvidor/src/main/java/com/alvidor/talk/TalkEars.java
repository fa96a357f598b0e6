package com.alvidor.talk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * What a player has already heard: conversation topics (rule ids) and exact lines (variant
 * keys), each with the game time it was heard. Kept on the player, under Forge's
 * {@code PlayerPersisted} compound, so it survives death and relog; entries are forgotten once
 * their span has passed.
 */
public final class TalkEars {

    private TalkEars() {}

    /** Tag name in the persisted player data. Renaming it forgets everything heard. */
    private static final String TAG = "alvidor_talk_ears";
    private static final String TOPICS = "topics", LINES = "lines";

    /** Topics and lines count as heard for twelve game hours, the window in which an ambient
     *  rule does not repeat either. */
    static final long TOPIC_SPAN = 12 * TalkMemory.TICKS_PER_HOUR;
    static final long LINE_SPAN = 12 * TalkMemory.TICKS_PER_HOUR;

    /** Caps per list; the oldest entries go first once a list is full. */
    private static final int MAX_TOPICS = 64, MAX_LINES = 128;

    public static boolean heardTopic(Player p, String ruleId, long now) {
        return heard(ears(p).m_128469_(TOPICS), ruleId, now, TOPIC_SPAN);
    }

    public static boolean heardLine(Player p, int key, long now) {
        return heard(ears(p).m_128469_(LINES), Integer.toString(key), now, LINE_SPAN);
    }

    public static void noteTopic(Player p, String ruleId, long now) {
        note(ears(p), TOPICS, ruleId, now, TOPIC_SPAN, MAX_TOPICS);
    }

    public static void noteLine(Player p, int key, long now) {
        note(ears(p), LINES, Integer.toString(key), now, LINE_SPAN, MAX_LINES);
    }

    private static boolean heard(CompoundTag list, String id, long now, long span) {
        if (!list.m_128441_(id)) return false;
        long at = list.m_128454_(id);
        // A time in the future (a clock set back) still counts as heard.
        return now - at < span;
    }

    private static void note(CompoundTag ears, String name, String id, long now, long span, int cap) {
        CompoundTag list = ears.m_128469_(name);
        // Forget what has lapsed before adding, so the list stays small.
        for (String k : list.m_128431_().toArray(new String[0])) {
            if (now - list.m_128454_(k) >= span) list.m_128473_(k);
        }
        list.m_128356_(id, now);
        // Still full: drop the oldest.
        while (list.m_128431_().size() > cap) {
            String oldest = null;
            long at = Long.MAX_VALUE;
            for (String k : list.m_128431_()) {
                long t = list.m_128454_(k);
                if (t < at) { at = t; oldest = k; }
            }
            list.m_128473_(oldest);
        }
        ears.m_128365_(name, list);
    }

    /** The ears compound, attached to the player's persisted data (created on first use). */
    private static CompoundTag ears(Player p) {
        CompoundTag data = p.getPersistentData();
        CompoundTag root = data.m_128469_("PlayerPersisted");
        CompoundTag ears = root.m_128469_(TAG);
        // m_128469_ hands back a detached empty compound when the key is absent, so both levels
        // are put back to make later writes persist.
        root.m_128365_(TAG, ears);
        data.m_128365_("PlayerPersisted", root);
        return ears;
    }
}
