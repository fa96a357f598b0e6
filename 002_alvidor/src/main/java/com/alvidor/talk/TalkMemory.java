package com.alvidor.talk;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Per-NPC talk memory: everyone he has met and how he feels about them, the lines he
 * said recently, and the rule cooldowns. Pure data + (de)serialisation.
 *
 * <p>Relationship tags are stored as a bitmask ({@code 1 << ordinal}), so the
 * ordinals of {@link Tag2} are load-bearing: append only, never reorder.</p>
 */
public final class TalkMemory {

    /**
     * Ordinals are bit positions in an int mask, so at most 32 constants fit; a reorder changes
     * the meaning of saved masks.
     */
    public enum Tag2 {
        NONE, MY_INTRUDER, MY_LIFESAVER, FREED_ME, STOLE_FROM_ME, MY_CAPTOR,
        FRIENDLY_AQUAINTANCE, DEFEATED_MY_SQUAD_ONCE, SQUAD_LOST_TO_ME_ONCE,
        KILLED_MY_FRIEND, I_SCREWED_THIS_GUY;

        public static Tag2 of(String s) {
            // An unknown name becomes NONE instead of throwing.
            try { return valueOf(s); } catch (IllegalArgumentException e) { return NONE; }
        }
    }

    /** Ticks in one game hour for cooldown hours. */
    public static final long TICKS_PER_HOUR = 1000L;

    /**
     * Caps for the said-line ring, rule cooldown entries and remembered people.
     */
    private static final int SAID = 40, RULES = 64, PEOPLE = 24;

    /** One remembered person. */
    public static final class Acquaintance {
        public long lastSeen;
        public int tags;                    // bitmask, Tag2.ordinal()
        public String name = "";
        public boolean female;
        public String friendName = "";
        public boolean friendFemale;
        public int beatMe;                  // times he beat me
        public int lostToMe;                // times he lost to me

        /**
         * NONE is ordinal 0, so add(NONE) sets bit 0 and the person then counts as tagged when
         * trimming.
         */
        public boolean has(Tag2 t) { return (tags & (1 << t.ordinal())) != 0; }
        public void add(Tag2 t) { tags |= (1 << t.ordinal()); }
    }

    /**
     * A 0 slot counts as empty, so a key that is exactly 0 is never reported as said.
     */
    private final int[] said = new int[SAID];                 // variant-key hashes, ring
    private final long[] saidAt = new long[SAID];
    private int saidHead;
    /**
     * Access order (third argument true): every get or put moves the entry to the end, so
     * iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, Long> ruleUsed = new LinkedHashMap<>(16, .75f, true);
    private final LinkedHashMap<UUID, Acquaintance> people = new LinkedHashMap<>(16, .75f, true);
    // The friend he lost, and who killed him.
    public String lostFriend = "";
    public boolean lostFriendFemale;
    public long lostAt;
    public UUID lostKiller;               // null = killer unknown
    public String origin = "";            // where he comes from

    // Runtime bookkeeping for the talk engine.
    public long quietUntil;               // stays quiet until this tick
    public int evades;                    // evade counter
    public long lastEvadeAt;
    public long lastAmbient;              // ambient-line cadence gate

    /**
     * Overflow wraps silently, and distinct pairs can collide. Example: node "a" (hash 97) with
     * variant 2 gives 97*31+2 = 3009.
     */
    public static int key(String nodeId, int variant) { return nodeId.hashCode() * 31 + variant; }

    /** True if this node+variant key is still in the ring of recently said lines. */
    public boolean saidRecently(int key) {
        for (int k : said) if (k == key && k != 0) return true;
        return false;
    }

    /**
     * After SAID notes the ring wraps and overwrites the oldest slot.
     */
    public void noteSaid(int key, long now) {
        said[saidHead] = key;
        saidAt[saidHead] = now;
        saidHead = (saidHead + 1) % SAID;
    }

    /** Fails while now-last < hours*1000. 0 always passes; negative fails once the rule was used. */
    public boolean ruleAllowed(String id, float hours, long now) {
        if (hours == 0f) return true;
        Long at = ruleUsed.get(id);
        if (at == null) return true;
        // Example: used at tick 1000 with hours 2 means allowed again from tick 3000. A fractional
        // hour is truncated to whole ticks.
        return hours > 0 && (now - at) >= (long) (hours * TICKS_PER_HOUR);
    }

    public void noteRule(String id, long now) {
        // Re-noting a rule moves it to the end, so trim drops the rules unused for longest.
        ruleUsed.put(id, now);
        trim(ruleUsed, RULES);
    }

    /**
     * Even this lookup refreshes the person's eviction order.
     */
    public Acquaintance known(UUID id) { return people.get(id); }

    public Acquaintance meet(UUID id) {
        Acquaintance a = people.get(id);
        if (a == null) {
            a = new Acquaintance();
            people.put(id, a);
            trimPeople();
        }
        return a;
    }

    /** Bounded by PEOPLE, least recently accessed evicted first. Prefers evicting tag-less
     * strangers; tagged people survive until the cap holds only them. */
    private void trimPeople() {
        // Scans from the least recently accessed entry. The first tag-less one goes; if all are
        // tagged, the oldest goes.
        while (people.size() > PEOPLE) {
            UUID victim = null;
            for (Map.Entry<UUID, Acquaintance> e : people.entrySet()) {
                if (e.getValue().tags == 0) { victim = e.getKey(); break; }
            }
            if (victim == null) victim = people.keySet().iterator().next();
            people.remove(victim);
        }
    }

    private static <K> void trim(LinkedHashMap<K, Long> m, int cap) {
        Iterator<K> it = m.keySet().iterator();
        // Removes from the front, meaning least recently accessed, until the size is back at the
        // cap.
        while (m.size() > cap && it.hasNext()) { it.next(); it.remove(); }
    }

    public boolean isEmpty() {
        // The ring counts as empty only while the head is at 0 and slot 0 was never written.
        return people.isEmpty() && ruleUsed.isEmpty() && lostFriend.isEmpty() && origin.isEmpty()
                && saidHead == 0 && said[0] == 0;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128385_("said", said);
        t.m_128405_("head", saidHead);
        CompoundTag rules = new CompoundTag();
        for (Map.Entry<String, Long> e : ruleUsed.entrySet()) rules.m_128356_(e.getKey(), e.getValue());
        t.m_128365_("rules", rules);
        ListTag ppl = new ListTag();
        for (Map.Entry<UUID, Acquaintance> e : people.entrySet()) {
            Acquaintance a = e.getValue();
            CompoundTag p = new CompoundTag();
            p.m_128362_("id", e.getKey());
            p.m_128356_("seen", a.lastSeen);
            p.m_128405_("tags", a.tags);
            p.m_128359_("name", a.name);
            p.m_128379_("f", a.female);
            // Optional fields are written only when set; on load, missing keys come back as "",
            // false or 0.
            if (!a.friendName.isEmpty()) { p.m_128359_("friend", a.friendName); p.m_128379_("ff", a.friendFemale); }
            if (a.beatMe != 0) p.m_128405_("beat", a.beatMe);
            if (a.lostToMe != 0) p.m_128405_("lost", a.lostToMe);
            ppl.add(p);
        }
        t.m_128365_("people", ppl);
        if (!origin.isEmpty()) t.m_128359_("origin", origin);
        if (!lostFriend.isEmpty()) {
            t.m_128359_("lost", lostFriend);
            t.m_128379_("lostF", lostFriendFemale);
            t.m_128356_("lostAt", lostAt);
            if (lostKiller != null) t.m_128362_("killer", lostKiller);
        }
        return t;
    }

    public void load(CompoundTag t) {
        int[] s = t.m_128465_("said");
        // A shorter saved array leaves the remaining slots as they were; a longer one is cut to
        // SAID.
        System.arraycopy(s, 0, said, 0, Math.min(s.length, SAID));
        // floorMod keeps the head in 0..SAID-1 even for a negative or oversized stored value.
        saidHead = Math.floorMod(t.m_128451_("head"), SAID);
        ruleUsed.clear();
        CompoundTag rules = t.m_128469_("rules");
        // Saved iteration order is access order, so reinserting in that order keeps the eviction
        // order across reload.
        for (String k : rules.m_128431_()) ruleUsed.put(k, rules.m_128454_(k));
        people.clear();
        // 10 is the NBT compound tag type; list elements of other types are not returned.
        for (Tag el : t.m_128437_("people", 10)) {
            CompoundTag p = (CompoundTag) el;
            Acquaintance a = new Acquaintance();
            a.lastSeen = p.m_128454_("seen");
            a.tags = p.m_128451_("tags");
            a.name = p.m_128461_("name");
            a.female = p.m_128471_("f");
            a.friendName = p.m_128461_("friend");
            a.friendFemale = p.m_128471_("ff");
            a.beatMe = p.m_128451_("beat");
            a.lostToMe = p.m_128451_("lost");
            people.put(p.m_128342_("id"), a);
        }
        origin = t.m_128461_("origin");
        lostFriend = t.m_128461_("lost");
        lostFriendFemale = t.m_128471_("lostF");
        lostAt = t.m_128454_("lostAt");
        // No saved key means the killer is unknown, stored as null.
        lostKiller = t.m_128403_("killer") ? t.m_128342_("killer") : null;
    }
}
