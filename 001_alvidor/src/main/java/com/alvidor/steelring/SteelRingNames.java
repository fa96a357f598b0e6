/*
 * Holds fixed pools of names and titles for Cat-Lon's people and draws random ones from them. Each
 * public picker first rolls a weighted bucket with the caller's Random, then picks one entry from
 * that bucket's pool through pick, so every name costs two draws. The pools are immutable lists
 * and there is no other state, so the result depends only on the Random passed in. The pools are
 * package-private, so other classes in this package can read them directly.
 */
package com.alvidor.steelring;

import java.util.List;
import java.util.Random;

/**
 * Name and title pools for Cat-Lon's people.
 */
public final class SteelRingNames {

    /**
     * Never instantiated; every member is static.
     */
    private SteelRingNames() {}

    /** Cat-Lon, self-named. */
    public static final String EMPEROR = "EMPEROR CAT-LON";

    /** The Emperor's inner circle. */
    static final List<String> INNER_CIRCLE = List.of(
            "Voice of Cat-Lon", "Keeper of the Throne", "First Witness", "Imperial Witness",
            "Keeper of Names", "Keeper of Orders", "The Loyal One", "The Last Advisor",
            "Second Secretary", "Throne Custodian", "Imperial Recorder", "Keeper of the Accused");

    /** Cat-Lon's generals. */
    static final List<String> GENERALS = List.of(
            "General Hat-13", "General Soot", "General Venn", "General Rook", "General Mora-6",
            "General Null", "Marshal Dredge", "Marshal Koro", "Marshal Thirteen", "Warden Ash",
            "Warden Pell", "Gate Warden", "Southern Warden", "The First Enforcer",
            "The Last Enforcer", "Commander Still", "Commander Vask", "Legionmaster Orr",
            "Old General Nine", "General Jang the Second");

    /** Managers of everything. */
    static final List<String> MANAGERS = List.of(
            "Head of Census", "Head of Resettlement", "Head of Correction", "Head of Compliance",
            "Head of Roads", "Head of Labour", "Head of Recovery", "Head of Preservation",
            "Head of Human Affairs", "Head of Population", "Head of Reclamation",
            "Head of Discipline", "Head of Silence", "Head of Distribution",
            "Head of Necessary Measures", "Chief of Proper Conduct", "Chief of Public Order",
            "Keeper of the Living", "Keeper of the Unfit", "Population Custodian",
            "Human Custodian", "Provincial Auditor", "Imperial Assessor",
            "Minister of Remaining Things", "Head of Human Preservation");

    /** Regional wardens. */
    static final List<String> WARDENS = List.of(
            "Warden of Okran", "Warden of the Great Desert", "Warden of Venge",
            "Warden of the Swamps", "Warden of the Border", "Custodian of Stack",
            "Custodian of Heft", "Custodian of Admag", "Governor Ash", "Governor Nine",
            "Provincial Unit Seven", "Northern Administrator", "Western Administrator",
            "Human District Overseer", "Hive District Overseer", "Enforcer District Overseer",
            "Stack Human District Overseer", "Heft Population Custodian",
            "Admag Enforcer Warden", "Mongrel Containment Officer", "Western Hive Administrator");

    /** Plain legionnaire names. */
    static final List<String> PLAIN = List.of(
            "Latch", "Soot", "Mourn", "Dredge", "Rasp", "Still", "Vell", "Orr", "Pell", "Vask",
            "Koro", "Morrow", "Crank", "Buckle", "Crooked", "Nail", "Cinder", "Hollow", "Rattle",
            "Tallow", "Grate", "Knuckle", "Stitch", "Flint", "Scorch", "Grit", "Slate", "Bracket",
            "Worn", "Quiet", "Thirty", "Old Nine", "Red Eye", "Tin Ear", "Bad Knee", "Half-Head",
            "No-Face", "Three Fingers");

    /** Names carrying a title. */
    static final List<String> TITLED = List.of(
            "Latch, Keeper of the Western Gate", "Old Nine, Imperial Recorder",
            "Mourn, Head of Recovery", "Rasp, Southern Warden", "Quiet, Head of Human Affairs",
            "Half-Head, Legionmaster", "Still, Keeper of the Accused",
            "Cinder, Provincial Auditor");

    /** Names that came back wrong. */
    static final List<String> MISRESTORED = List.of(
            "Jang-Again", "Other Jang", "Hat-13", "Hat-13A", "Second Rhinobot", "Lesser Rhinobot",
            "The New Agriculture", "Agriculture Two", "Not-Ponk", "Almost Iyo",
            "Venn Returned", "The Recovered One", "The Unfinished General", "The Misnamed",
            "The Remembering One", "The One Who Did Not Reset", "The One Cat-Lon Forgave");

    /** Fanatics' names. */
    static final List<String> FANATICS = List.of(
            "Emperor's Witness", "Emperor's Hand", "Emperor's Memory", "Emperor's Mercy",
            "Emperor's Answer", "Emperor's Patience", "Emperor's Burden", "Emperor's Regret",
            "Emperor's Voice", "Emperor's Silence", "Cat-Lon's Proof", "Cat-Lon's Last",
            "The Faithful Machine", "The Obedient One", "The Unreset", "The Unbroken Servant");

    /** Ordinary thralls — no name, but a number. */
    static final List<String> THRALLS = List.of(
            "Thrall 18", "Storm Unit 41", "Legion 6-12", "Recovered 09", "Processed 31",
            "Corrected 8", "Traitor 46", "Former Unit 3", "Civic Unit 17", "Labour Unit 90",
            "Enforcer Remnant 4", "Unfit Unit 11", "Empty 27", "Quieted 52", "Volunteer 16");

    /** A governor — a warden one time in three, otherwise a manager. */
    public static String governor(Random rng) {
        // nextInt(3) gives 0, 1 or 2, so only 0 picks a warden (one in three) and 1 or 2 pick a
        // manager (two in three).
        return rng.nextInt(3) == 0 ? pick(WARDENS, rng) : pick(MANAGERS, rng);
    }

    /** Inner circle of the Emperor. */
    public static String throneKeeper(Random rng) {
        return pick(INNER_CIRCLE, rng);
    }

    /** A legion officer — mostly a general, sometimes titled or misrestored. */
    public static String officer(Random rng) {
        // r runs 0 to 9: 0 to 5 gives a general (60%), 6 or 7 a titled name (20%), and 8 or 9 a
        // misrestored name (20%). For example, r = 7 fails r < 6, passes r < 8 and returns a
        // TITLED entry.
        int r = rng.nextInt(10);
        if (r < 6) {
            return pick(GENERALS, rng);
        }
        if (r < 8) {
            return pick(TITLED, rng);
        }
        return pick(MISRESTORED, rng);
    }

    /** A legionnaire. */
    public static String legionnaire(Random rng) {
        // r runs 0 to 19: 0 to 9 gives a plain name (50%), 10 to 13 a thrall (20%), 14 to 16 a
        // fanatic (15%), and 17 to 19 a misrestored name (15%). For example, r = 15 passes only r
        // < 17 and returns a FANATICS entry.
        int r = rng.nextInt(20);
        if (r < 10) {
            return pick(PLAIN, rng);
        }
        if (r < 14) {
            return pick(THRALLS, rng);
        }
        if (r < 17) {
            return pick(FANATICS, rng);
        }
        // MISRESTORED is shared with officer, so the same name can appear on an officer and on a
        // legionnaire.
        return pick(MISRESTORED, rng);
    }

    /**
     * Every index from 0 to size minus 1 is equally likely. Random.nextInt(0) throws, so any pool
     * passed here must not be empty.
     */
    private static String pick(List<String> list, Random rng) {
        return list.get(rng.nextInt(list.size()));
    }
}
