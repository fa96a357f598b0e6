package com.alvidor.slot;

import net.minecraft.util.RandomSource;

/** Pure reel math — nothing here touches a level. */
public final class SlotMath {

    private SlotMath() {}

    /** Reel symbols, rarest first, with their roll weight and triple multiplier. */
    public enum Sym {
        AI_CORE(/*weight*/1, /*triple*/200),
        PEARL  (/*weight*/2, /*triple*/60),
        CPU    (3, 25),
        RUM    (3, 15),
        KAT    (6, 8),
        COMP   (4, 5),
        JUNK   (5, 3);

        public final int weight;
        public final int triple;

        Sym(int weight, int triple) {
            this.weight = weight;
            this.triple = triple;
        }
    }

    /** The 8 faces of a reel (KAT appears twice). */
    public static final Sym[] FACE = { Sym.AI_CORE, Sym.PEARL, Sym.CPU, Sym.RUM, Sym.KAT, Sym.COMP, Sym.JUNK, Sym.KAT };
    public static final int FACES = FACE.length;
    public static final int REELS = 3;

    /** A single KAT returns half the bet. */
    private static final int ONE_KAT_HALF = 1;
    /** Two KAT pay three times the bet. */
    private static final int TWO_KAT = 3;

    /**
     * Sum of all weights, 24 with the current table; each roll draws below it.
     */
    private static final int TOTAL;
    static {
        int t = 0;
        for (Sym s : Sym.values()) t += s.weight;
        TOTAL = t;
    }

    /** Result severity. JACKPOT is a triple AI core or triple pearl. */
    public enum Tier { LOSE, SMALL, WIN, BIG, JACKPOT }

    public record Result(int[] faces, long payout, Tier tier) {}

    /** Spin the three reels: pick a symbol by weight, then one of its faces. */
    public static int[] roll(RandomSource r) {
        int[] f = new int[REELS];
        for (int i = 0; i < REELS; i++) {
            // Walks the weights, subtracting each one. For k = 3, AI_CORE (1) and PEARL (2) are
            // skipped and CPU is picked. Every k below TOTAL lands on a symbol, so the initial
            // pick is never kept.
            int k = r.m_188503_(TOTAL);
            Sym pick = Sym.values()[0];
            for (Sym s : Sym.values()) {
                if (k < s.weight) { pick = s; break; }
                k -= s.weight;
            }
            // Which face of that symbol: a symbol may appear on more than one face.
            int n = 0;
            // KAT counts 2 and picks face 4 or 7. Every symbol must appear on FACE, or nextInt(0)
            // throws.
            for (Sym s : FACE) if (s == pick) n++;
            int which = r.m_188503_(n);
            for (int j = 0; j < FACES; j++)
                if (FACE[j] == pick && which-- == 0) { f[i] = j; break; }
        }
        return f;
    }

    /** Payout for a roll: any triple pays its multiplier, otherwise two KAT pay three times the
     *  bet and a single KAT pays half the bet. */
    public static long payout(Sym a, Sym b, Sym c, long bet) {
        // Checked first, so three KAT pay 8x and not the two-KAT 3x.
        if (a == b && b == c) return bet * a.triple;
        int kats = (a == Sym.KAT ? 1 : 0) + (b == Sym.KAT ? 1 : 0) + (c == Sym.KAT ? 1 : 0);
        if (kats == 2) return bet * TWO_KAT;
        // Integer halving rounds down: a bet of 25 returns 12.
        if (kats == 1) return (bet * ONE_KAT_HALF) / 2;
        return 0;
    }

    /** Resolve a full result: payout and tier. */
    public static Result result(int[] faces, long bet) {
        Sym a = FACE[faces[0]], b = FACE[faces[1]], c = FACE[faces[2]];
        long pay = payout(a, b, c, bet);
        Tier tier;
        // AI core and pearl triples are the jackpot; other triples of 15x or more are BIG.
        if (a == b && b == c && (a == Sym.AI_CORE || a == Sym.PEARL)) tier = Tier.JACKPOT;
        else if (a == b && b == c && a.triple >= 15)                  tier = Tier.BIG;
        else if (pay >= bet)                                          tier = Tier.WIN;
        else if (pay > 0)                                             tier = Tier.SMALL;
        else                                                          tier = Tier.LOSE;
        return new Result(faces, pay, tier);
    }
}
