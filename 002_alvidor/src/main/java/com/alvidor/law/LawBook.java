package com.alvidor.law;

import com.alvidor.crime.CrimeData;
import com.alvidor.polity.PolityRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** law cases per (offender, judge, statute), plus the custody data (flags and fines).
 *  Only DONE and REFERRED cases expire after {@link #MEMORY}; FIX and PAY cases stay until closed. */
public final class LawBook extends SavedData {

    private static final String SAVE_KEY = "kenshi_law_book";

    /** lifecycle of a case.
     *  - FIX: something must still be fixed.
     *  - PAY: a fine is owed.
     *  - DONE: closed.
     *  - REFERRED: handed on elsewhere. */
    public enum Stage { FIX, PAY, DONE, REFERRED }

    /** one offender's case under one statute of one judge */
    public static final class Case {
        /**
         * offender is required: load skips records without "o", and key(), of() and debt() all
         * read it.
         */
        public UUID offender, subject; // subject is optional and may be null
        public String judge = "", statuteId = "", title = "";
        public int step;                 // progress step within the case
        public Stage stage = Stage.DONE;
        public long lastAt;              // game tick of the last step
        public long dueAt;               // game tick the case is due
        public int debt;                 // amount owed while in PAY
        public Deed pendingDeed;         // deed tied to the open case, or null
        public long taxPresence;
        /**
         * Not saved, so after a reload this field is back at -1.
         */
        public long taxSample = -1;      // not saved
        /** key and display name of the place the case belongs to; "" = none */
        public String placeKey = "";
        public String placeName = "";
        String key() { return LawBook.key(offender, judge, statuteId); }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("o", offender);
            if (subject != null) t.m_128362_("subject", subject);
            t.m_128359_("j", judge);
            t.m_128359_("s", statuteId);
            t.m_128359_("t", title);
            t.m_128405_("st", step);
            // Stored by ordinal, so reordering or inserting Stage constants changes the stage of
            // every saved case.
            t.m_128344_("g", (byte) stage.ordinal());
            t.m_128356_("last", lastAt);
            t.m_128356_("due", dueAt);
            t.m_128405_("debt", debt);
            if (pendingDeed != null) t.m_128359_("deed", pendingDeed.name());
            t.m_128356_("taxPresence", taxPresence);
            t.m_128359_("pk", placeKey);
            t.m_128359_("pn", placeName);
            return t;
        }

        static Case load(CompoundTag t) {
            Case c = new Case();
            c.offender = t.m_128342_("o");
            if (t.m_128403_("subject")) c.subject = t.m_128342_("subject");
            c.judge = t.m_128461_("j");
            c.statuteId = t.m_128461_("s");
            c.title = t.m_128461_("t");
            c.step = t.m_128451_("st");
            c.stage = Statute.pick(Stage.values(), t.m_128445_("g"));
            c.lastAt = t.m_128454_("last");
            c.dueAt = t.m_128454_("due");
            c.debt = t.m_128451_("debt");
            if (t.m_128441_("deed")) {
                // An unknown deed name leaves pendingDeed null instead of failing the whole load.
                try { c.pendingDeed = Deed.valueOf(t.m_128461_("deed")); }
                catch (IllegalArgumentException ignored) { }
            }
            c.taxPresence = t.m_128454_("taxPresence");
            c.placeKey = t.m_128461_("pk");
            c.placeName = t.m_128461_("pn");
            return c;
        }
    }

    /** how long a DONE or REFERRED case is kept after its last step: seven in-game days, in ticks */
    public static final long MEMORY = 7 * 24_000L;

    private final Map<String, Case> cases = new HashMap<>();
    private CrimeData custody = new CrimeData();
    private boolean custodyLoaded;

    public LawBook() {
        // Any change to the custody data marks this book dirty, so both are written together.
        custody.linkToLawBook(this::m_77762_);
    }

    /** flags and fines, saved together with the cases */
    public CrimeData custody() { return custody; }

    /** adopts the given custody data if present and links it to this book's dirty flag */
    private void useCustody(CrimeData source) {
        // A null source keeps the current custody data. The link is set again because an adopted
        // instance is not yet tied to this book.
        if (source != null) custody = source;
        custody.linkToLawBook(this::m_77762_);
        // Set even when nothing was adopted, so get() looks for the separate file only once per
        // loaded book.
        custodyLoaded = true;
    }

    public static LawBook get(ServerLevel level) {
        DimensionDataStorage storage = level.m_7654_().m_129783_().m_8895_();
        LawBook book = storage.m_164861_(LawBook::load, LawBook::new, SAVE_KEY);
        // older worlds kept the custody data in a separate SavedData — pick it up once
        if (!book.custodyLoaded) {
            book.useCustody(storage.m_164858_(CrimeData::load, "kenshi_crime"));
            // Marks dirty so "Custody" is written into this file. The next load then sets
            // custodyLoaded and skips this lookup.
            book.m_77762_();
        }
        return book;
    }

    static String key(UUID offender, String judge, String statuteId) {
        // e.g. offender, judge "polity:x" and statute "s1" give "<offender>|polity:x|s1".
        return offender + "|" + judge + "|" + statuteId;
    }

    public Case find(UUID offender, String judge, String statuteId) {
        return cases.get(key(offender, judge, statuteId));
    }

    public Case open(UUID offender, String judge, String statuteId) {
        // Returns an existing case unchanged. A new case starts in stage DONE and is not marked
        // dirty, so callers must call touch() after filling it in.
        return cases.computeIfAbsent(key(offender, judge, statuteId), k -> {
            Case c = new Case();
            c.offender = offender; c.judge = judge; c.statuteId = statuteId;
            return c;
        });
    }

    public void close(Case c) {
        // Marks dirty only when the case was actually stored under its key.
        if (cases.remove(c.key()) != null) m_77762_();
    }

    /** caller changed fields on a live case (marking dirty is not automatic) */
    public void touch() { m_77762_(); }

    public List<Case> of(UUID offender) {
        List<Case> out = new ArrayList<>();
        for (Case c : cases.values()) if (c.offender.equals(offender)) out.add(c);
        return out;
    }

    /** total unpaid fines of one offender with one judge — sum over stage PAY cases */
    public int debt(UUID offender, String judge) {
        int n = 0;
        for (Case c : cases.values()) {
            if (c.offender.equals(offender) && c.judge.equals(judge) && c.stage == Stage.PAY)
                n += c.debt;
        }
        return n;
    }

    /** settles every PAY case of one offender with one judge, moving it to DONE */
    public void settle(UUID offender, String judge) {
        for (Case c : cases.values()) {
            if (c.offender.equals(offender) && c.judge.equals(judge) && c.stage == Stage.PAY) {
                c.debt = 0;
                c.stage = Stage.DONE;
            }
        }
        // Marks dirty even when no case matched.
        m_77762_();
    }

    /** total owed by one offender to one polity: case fines plus custody fines */
    public int owed(UUID offender, PolityRef judge) {
        // Custody fines are looked up by judge.law(), while case fines use judge.key().
        return debt(offender, judge.key()) + custody.fineCost(offender, judge.law());
    }

    /** settles the case fines and pays the custody fines */
    public void settleAll(UUID offender, PolityRef judge) {
        settle(offender, judge.key());
        custody.payFine(offender, judge.law());
    }

    public List<Case> all() { return new ArrayList<>(cases.values()); }

    /** drops DONE and REFERRED cases whose last step is older than {@link #MEMORY} */
    public void forget(long now) {
        // The comparison is strict, so a case exactly 168,000 ticks past its last step is kept.
        // FIX and PAY cases never expire here.
        if (cases.values().removeIf(c -> (c.stage == Stage.DONE || c.stage == Stage.REFERRED)
                && now - c.lastAt > MEMORY)) {
            m_77762_();
        }
    }

    /** moves every case judged by one player's polity key onto another player's key */
    public void rekeyJudge(java.util.UUID oldUuid, java.util.UUID newUuid) {
        String oldKey = PolityRef.player(oldUuid).key();
        String newKey = PolityRef.player(newUuid).key();
        // Loops over a copy because entries are removed and re-added during the loop. The old key
        // must be removed before judge changes, since key() is built from it. If the new key
        // already holds a case, put replaces it.
        for (Case updated : all()) {
            if (!updated.judge.equals(oldKey)) continue;
            cases.remove(updated.key());
            updated.judge = newKey;
            cases.put(updated.key(), updated);
            m_77762_();
        }
    }

    /** removes every case of an offender */
    public void clear(UUID offender) {
        if (cases.values().removeIf(c -> c.offender.equals(offender))) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag l = new ListTag();
        for (Case c : cases.values()) l.add(c.save());
        tag.m_128365_("Cases", l);
        // custody is saved in the same file
        tag.m_128365_("Custody", custody.m_7176_(new CompoundTag()));
        return tag;
    }

    public static LawBook load(CompoundTag tag) {
        LawBook b = new LawBook();
        // Custody is loaded before the cases. Without a "Custody" tag, custodyLoaded stays false
        // and get() falls back to the separate file.
        if (tag.m_128441_("Custody"))
            b.useCustody(CrimeData.load(tag.m_128469_("Custody")));
        for (Tag t : tag.m_128437_("Cases", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.m_128403_("o")) continue; // entries without an offender are skipped
            Case k = Case.load(c);
            // Records that produce the same key overwrite each other, and the last one wins.
            b.cases.put(k.key(), k);
        }
        return b;
    }
}
