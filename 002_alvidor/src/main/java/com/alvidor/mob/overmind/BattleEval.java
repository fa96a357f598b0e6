/*
 * Assigns each squad fighter one action against a set of foes by scoring candidate moves and
 * keeping each fighter's best and runner-up. The caller fills the preallocated fighters, foes and
 * downs, sets the counts nf, nt and nd, and then calls decide(). decide() resets the per-foe and
 * per-down tallies, computes the squad's advantage and centre, and walks the fighters in id order
 * twice. For each fighter, choose() runs the eval methods, which all propose candidates through
 * offer(). claim and unclaim keep the sector, striker and down counts matched to the current
 * choices, so later fighters react to earlier ones.
 */
package com.alvidor.mob.overmind;

import java.util.Arrays;

/**
 * Поле боя: распределяет действия бойцов отряда между целями — удар,
 * окружение, обход со спины, ожидание, отход на лечение, помощь упавшим,
 * отступление и заманивание.
 */
public final class BattleEval {

    /**
     * Eight sectors of 45 degrees each around a foe.
     */
    private static final int   SECTORS  = 8;     // кольцо вокруг цели
    /**
     * Extra distance beyond a fighter's reach that still counts as striking range.
     */
    private static final double STRIKE_SLACK = 1.0;
    private static final double RING = 2.6;      // куда стоят, когда кольцо
    /**
     * Distance from the foe at which a HOLD candidate places the fighter.
     */
    private static final double STANDOFF = 4.5;
    /**
     * Retreat distance for HEAL_BACK; WITHDRAW uses 1.5 times this, which is 24.
     */
    private static final double RETREAT_DIST = 16;
    /**
     * Subtracted in offer when an engaging or HOLD candidate targets a foe other than curFoe.
     */
    private static final double SWITCH_COST = 0.30;
    /**
     * Added in offer when the candidate repeats the fighter's sameAction.
     */
    private static final double ACTION_STICK = 0.15;


    public enum Action {
        STRIKE,
        SECTOR,
        FLANK,
        HOLD,
        HEAL_BACK,
        HELP,
        WITHDRAW,
        LURE,

    }

    public enum Reason {
        NONE("-"),
        OPEN("цель свободна"),
        BACK("цель спиной"),
        FINISH("цель слаба"),
        SURROUND("свободный сектор"), 
        CHASE("цель уходит"),
        BEHIND("зайти за спину"), 
        BREATHER("передышка после натиска"),
        WINDED("выдохся"), QUEUE("у цели достаточно своих"),
        STALL("нечего делать лучше"), 
        WOUNDED("ранен, людей хватает"),
        FALLEN("упал свой"), 
        BROKEN("перевес потерян"),
        COST("цена слишком высока"), 
        ABUSE("абуз: не тратить людей"),
        BAIT("заманить к своим");


        public final String text;
        Reason(String t) {
            text = t;
        }

    }



    /**
     * Unit direction for each sector, where sector i lies at i*45 degrees. Sector 0 points along
     * +x and sector 2 along +z.
     */
    private static final double[] SECTOR_DX = new double[SECTORS];
    private static final double[] SECTOR_DZ = new double[SECTORS];

    static {
        for (int i = 0; i < SECTORS; i++) {
            double a = i * Math.PI * 2 / SECTORS;
            SECTOR_DX[i] = Math.cos(a);
            SECTOR_DZ[i] = Math.sin(a);
        }
    }


    public final Fighter[] fighters;
    public final Foe[] foes;
    public final Down[] downs;

    /**
     * Number of live entries in fighters, foes and downs; the caller sets them, and each must not
     * exceed the array's capacity.
     */
    public int nf, nt, nd;



    /**
     * Creates every entry up front so that decide() allocates nothing; order is sized to match
     * fighters.
     */
    public BattleEval(int maxFighters, int maxFoes, int maxDowns) {
        fighters = new Fighter[maxFighters];
        foes = new Foe[maxFoes];
        downs = new Down[maxDowns];
        order = new int[maxFighters];

        for (int i = 0; i < maxFighters; i++) {
            fighters[i] = new Fighter();
        }

        for (int i = 0; i < maxFoes; i++) {
            foes[i] = new Foe();
        }

        for (int i = 0; i < maxDowns; i++) {
            downs[i] = new Down();
        }
    }

    public static final class Fighter {
        public int id;
        public double x, z, reach = 2.0;
        public double condition = 1.0;
        public double stamina = 1.0;
        public boolean hasKit;
        public Doctrine doctrine = Doctrine.DEFAULT;
        /**
         * Time spent in sameAction; fade and evalHeal use it to decay a repeated action.
         */
        public double sameActionSec;
        public int lures;
        public Action sameAction;

        /**
         * Index into foes; choose treats a value outside 0..nt-1 as having no target.
         */
        public int curFoe = -1;
        public int curSector = -1;
        /**
         * With a valid curFoe, STRIKE is evaluated against that foe alone.
         */
        public boolean foeLocked;

        public Action action = Action.STRIKE;
        public Action secondAction = Action.STRIKE;
        public Reason reason = Reason.NONE;
        public int foe = -1;
        public int downIdx = -1;
        /**
         * Destination point of the chosen action; it stays at the fighter's own position when
         * nothing is offered.
         */
        public double px, pz;
        public double score;
        public double secondScore;

        /**
         * Сектор вокруг цели, занятый бойцом.
         */
        int sector = -1;
    }

    /**
     * Цель.
     */
    public static final class Foe {

        /**
         * Facing direction, which defaults to +z; behindness stays within 0..1 only when this is
         * unit length.
         */
        public double x, z, lookX, lookZ = 1;
        /**
         * Sets the striker cap in capOf and the side strength in sideStrength.
         */
        public double threat = 0.5;
        public double condition = 1.0;
        public boolean reachable = true;
        /**
         * Foes sharing a side value are summed into one strength.
         */
        public int side;

        public double aggression;
        public double flee;
        public double burst;
        public double abuse;
        public double cost;
        /**
         * Damps every fade-scaled score and ramps up the abuse cost in evalWithdraw.
         */
        public double stalemateSec;

        // разбор

        final int[] sectors = new int[SECTORS];
        /**
         * Counts rebuilt on every decide() call through claim and unclaim.
         */
        int strikers, engaged;
    }

    /**
     * Тот, кто лежит.
     */
    public static final class Down {
        public double x, z;
        /**
         * Number of fighters currently assigned to help this down.
         */
        int claimed;
    }

    /**
     * Squad strength divided by the strongest foe side; evalWithdraw compares it with breakAt.
     */
    private double advantage;
    private double centerX, centerZ;
    private int standing;

    /**
     * Scratch state of the choose call in progress, shared with offer; choose must reset it before
     * any eval runs.
     */
    private double bestScore, secondScore;
    private Action best, second;
    private Fighter chooser;
    private Reason bestReason;
    private int bestFoe;
    private int bestSector;
    private int bestDown;
    private double bestPx, bestPz;

    // рабочие списки 
    private final int[] order;

    /**
     * Returns the sum of the fighters' scores from the second pass.
     */
    public double decide() {
        for (int i = 0; i < nt; i++) {
            Foe t = foes[i];
            Arrays.fill(t.sectors, 0);
            t.engaged = 0;
            t.strikers = 0;
        }
        for (int i = 0; i < nd; i++) {
            downs[i].claimed = 0;
        }

        
        double mine = 0;
        double theirs = 0;
        double cx = 0, cz = 0;
        standing = 0;

        for (int i = 0; i < nf; i++) {
            Fighter f = fighters[i];
            f.sector = -1;
            f.downIdx = -1;
            f.foe = -1;
            // Clearing action makes the first-pass unclaim a no-op, because adjust returns on a
            // null action.
            f.action = null;

            // Condition weighted by stamina. For example, condition 0.8 with stamina 0.5 gives
            // 0.8*0.75 = 0.6.
            mine += f.condition * (0.5 + 0.5 * f.stamina);
            if (f.condition >= 0.5) standing++;
            cx += f.x;
            cz += f.z;
            order[i] = i;
        }

        // theirs is the strongest single side, not the total over all foes.
        for (int i = 0; i < nt; i++) {
            theirs = Math.max(theirs, sideStrength(foes[i].side));
        }

        // The 0.05 floor keeps the division finite with no foes, so mine 1.2 yields an advantage
        // of 24.
        advantage = mine / Math.max(0.05, theirs);
        centerX = nf == 0 ? 0 : cx / nf;
        centerZ = nf == 0 ? 0 : cz / nf;

       

        // Ordering by id makes results independent of each fighter's slot in the array.
        sortOrder();

        double sum = 0;
        // In pass one, early fighters cannot see later fighters' claims. In pass two, each fighter
        // first drops its own pass-one claim and then chooses against everyone else's.
        for (int pass = 0; pass < 2; pass++) {
            sum = 0;
            for (int k = 0; k < nf; k++) {
                Fighter f = fighters[order[k]];
                unclaim(f);
                choose(f);
                claim(f);
                sum += f.score;
            }
        }
        return sum;
    }

    /**
     * Example: threat 0.5 at condition 0.5 adds 0.5*0.7 = 0.35.
     */
    private double sideStrength(int side) {
        double sum = 0;
        for (int i = 0; i < nt; i++) {
            if (foes[i].side == side) {
                sum += foes[i].threat * (0.4 + 0.6 * foes[i].condition);
            }
        }

        return sum;
    }

    /**
     * Insertion sort of order by fighter id; it is stable for equal ids.
     */
    private void sortOrder() {
        for (int i = 1; i < nf; i++) {
            int v = order[i], j = i - 1;
            while (j >= 0 && fighters[order[j]].id > fighters[v].id) {
                order[j + 1] = order[j--];
            }
            order[j + 1] = v;
        }
    }

    private void claim(Fighter f) {
        adjust(f, +1);
    }

    private void unclaim(Fighter f) {
        adjust(f, -1);
    }

    /**
     * Only STRIKE, SECTOR and FLANK count toward engaged and sectors, so HOLD or LURE with a foe
     * index leaves the tallies alone.
     */
    private void adjust(Fighter f, int by) {
        if (f.action == null) return;
        if (f.foe >= 0 && (f.action == Action.STRIKE || f.action == Action.SECTOR || f.action == Action.FLANK)) {
            foes[f.foe].engaged += by;
            if (f.action == Action.STRIKE) {
                foes[f.foe].strikers += by;
            }
            if (f.sector >= 0) {
                foes[f.foe].sectors[f.sector] += by;
            }
        }
        if (f.downIdx >= 0) downs[f.downIdx].claimed += by;
    }

    //кандидат
    private void offer(Action a, double raw,  Reason r, int foe, int sector, int down, double px, double pz) {
        double u = raw;
        // HELP, HEAL_BACK, WITHDRAW and LURE never pay the switch cost, even when a foe index is
        // passed.
        if (foe >= 0 && chooser.curFoe >= 0 && foe != chooser.curFoe && (a == Action.STRIKE || a == Action.SECTOR || a == Action.FLANK || a == Action.HOLD)) u -= SWITCH_COST;
        if (a == chooser.sameAction) u += ACTION_STICK;

        if (best == null || u > bestScore) {
            // A displaced best drops to runner-up.
            if (best != null) {
                second = best;
                secondScore = bestScore;
            }
            best = a;
            bestScore = u;
            bestReason = r;
            bestFoe = foe;
            bestSector = sector;
            bestDown = down;
            bestPx = px;
            bestPz = pz;
            return;
        }
        if (second == null || u > secondScore) {
            second = a;
            secondScore = u;
        }
    }


    /**
     * When no candidate is offered, the result is HOLD with score 0, no foe, and the fighter's own
     * position.
     */
    private void choose(Fighter f) {
        chooser = f;
        best = null;
        second = null;
        bestScore = 0;
        secondScore = 0;
        bestFoe = -1;
        bestSector = -1;
        bestDown = -1;
        bestReason = null;
        bestPx = f.x;
        bestPz = f.z;

        Doctrine d = f.doctrine;
        boolean hasTarget = f.curFoe >= 0 && f.curFoe < nt;

        for (int i = 0; i < nt; i++) {
            // A locked fighter skips every other foe entirely.
            if (hasTarget && f.foeLocked && i != f.curFoe) continue;
            evalStrike(f, d, i);
            // With any valid target, SECTOR, FLANK and HOLD are considered only for that target.
            // STRIKE on other foes stays open unless the fighter is locked.
            if (hasTarget && i != f.curFoe) continue;
            evalMove(f, d, i);
            evalHold(f, d, i);

        }
        evalHeal(f, d);
        evalHelp(f, d);
        evalWithdraw(f, d);
        evalLure(f, d);


        f.action = best != null ? best : Action.HOLD;
        f.secondAction = second != null ? second : f.action;
        f.score = bestScore;
        f.secondScore = secondScore;
        f.reason = bestReason != null ? bestReason : Reason.NONE;
        f.foe = bestFoe;
        f.sector = bestSector;
        f.downIdx = bestDown;
        f.px = bestPx;
        f.pz = bestPz;
    }

    private static double dist(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Gives 0 when the fighter stands directly in front of the foe, 0.5 at its side and 1 directly
     * behind. Example: a foe looking along +z with the fighter at (0,-3) gives dot -1, which
     * yields 1.
     */
    private static double behindness(Fighter f, Foe t) {
        double dx = f.x - t.x;
        double dz = f.z - t.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d < 1e-3) return 0;
        double dot = (dx * t.lookX + dz * t.lookZ) / d;
        return (1 - dot) / 2;
    }

    /**
     * Затухание хода: от повтора того же действия и от затянувшегося пата у цели.
     */
    private static double fade(Fighter f, Foe t, Action a) {
        // A repeat at 12 seconds, or a stalemate at 10 seconds, each scales the score by e^-1,
        // about 0.37.
        double own = f.sameAction == a ? Math.exp(-f.sameActionSec / 12.0) : 1;
        return own * Math.exp(-t.stalemateSec / 10.0);
    }

    /**
     * threat 0 gives round(1.4) = 1, which is clamped to 2; threat 0.5 gives 3; threat 1 gives
     * 4.6, which rounds to 5.
     */
    private static int capOf(Foe t) {
        return (int) Math.max(2, Math.min(5, Math.round(1.4 + t.threat * 3.2)));
    }


    private void evalStrike(Fighter f, Doctrine d, int ti) {
        Foe t = foes[ti];
        if (!t.reachable) return;
        double dist = dist(f.x, f.z, t.x, t.z);
        if (dist > f.reach + STRIKE_SLACK) return;

        // Once the striker cap is full, extra strikers add only 15 percent.
        double marginal = t.strikers < capOf(t) ? 1.0 : 0.15;
        double tempo = Math.max(0.15, 1.0 - t.burst * d.mercy());
        double back = behindness(f, t);

        double finish = 1.0 - t.condition;

        // Example: stamina 1, condition 1, press 1 and burst 0 give a base of 0.92, before the
        // flank and finish terms.
        double u = (0.62 + 0.30 * f.stamina) * d.press() * tempo * marginal * (0.6 + 0.4 * f.condition) + d.flank() * 0.25 * back * marginal + d.ruthless() * 0.20 * finish * marginal;


        Reason r = back > 0.7 ? Reason.BACK : finish > 0.55 ? Reason.FINISH : Reason.OPEN;
        // The strike occupies the fighter's current sector, so SECTOR candidates from other
        // fighters avoid it.
        offer(Action.STRIKE, u, r, ti, sectorAt(f, t), -1, f.x, f.z);
    }


    /**
     * Rounds the foe-to-fighter angle to the nearest 45 degrees. A fighter on +x gets 0, and one
     * on -z gets round(-2), which wraps to 6.
     */
    private static int sectorAt(Fighter f, Foe t) {
        double a = Math.atan2(f.z - t.z, f.x - t.x);
        return Math.floorMod((int) Math.round(a / (Math.PI * 2 / SECTORS)), SECTORS);
    }


    private void evalMove(Fighter f, Doctrine d, int ti) {
        Foe t = foes[ti];
        double dist = dist(f.x, f.z, t.x, t.z);
        double chase = t.flee * d.ruthless();
        double letGo = t.flee * d.mercy() * 0.8;

        double abuse = t.reachable ? 1.0 - 0.7 * t.abuse : 0.2;

        boolean inReach = dist <= f.reach + STRIKE_SLACK;

        int own = sectorAt(f, t);

        // The fighter keeps its previous sector while that sector is empty. Its own claim was
        // already removed by unclaim, so that claim does not block it.
        int s = f.curFoe == ti && f.curSector >= 0 && t.sectors[f.curSector] == 0 ? f.curSector : freeSector(t, own);


        // Offered only when the fighter is out of reach or someone else already occupies its own
        // sector.
        if (s >= 0 && (!inReach || t.sectors[own] > 0)) {
            // Falls linearly to 0 at a distance of 32.
            double near = Math.max(0, 1.0 - dist / 32.0);
            double u = (0.48 + 0.25 * d.press() + 0.20 * near + 0.30 * chase) * (1.0 - letGo) * abuse * fade(f, t, Action.SECTOR);
            offer(Action.SECTOR, u, chase > 0.5 ? Reason.CHASE : Reason.SURROUND, ti, s, -1, t.x + SECTOR_DX[s] * RING, t.z + SECTOR_DZ[s] * RING);
        }


        int rear = rearSector(t);
        // Flanking requires at least one fighter already engaged and an unoccupied rear sector.
        if (t.engaged >= 1 && t.sectors[rear] == 0 && t.reachable) {
            double u = (0.35 + 0.70 * d.flank() * (1.0 - behindness(f, t))) * (1.0 - letGo) * abuse * fade(f, t, Action.FLANK);
            offer(Action.FLANK, u, Reason.BEHIND, ti, rear, -1, t.x + SECTOR_DX[rear] * RING, t.z + SECTOR_DZ[rear] * RING);
        }
    }

    private static int rearSector(Foe t) {
        // Example: a look of (0,1) gives atan2(-1,0) = -90 degrees, which is sector 6.
        double a = Math.atan2(-t.lookZ, -t.lookX);
        return Math.floorMod((int) Math.round(a / (Math.PI * 2 / SECTORS)), SECTORS);
    }

    /**
     * Searches outward in both directions from the given sector, starting with that sector itself.
     * Returns -1 only when all eight sectors are occupied.
     */
    private static int freeSector(Foe t, int from) {
        for (int step = 0; step <= SECTORS / 2; step++) {
            int a = Math.floorMod(from + step, SECTORS);
            int b = Math.floorMod(from - step, SECTORS);
            if (t.sectors[a] == 0) return a;
            if (t.sectors[b] == 0) return b;
        }
        return -1;
    }



    private void evalHold(Fighter f, Doctrine d, int ti) {
        Foe t = foes[ti];
        double dist = dist(f.x, f.z, t.x, t.z);

        // Holding gains 0.20 when the foe's striker cap is full.
        boolean queue = t.strikers >= capOf(t);

        double breather = d.mercy() * 0.5 * t.burst;

        double winded = (1.0 - f.stamina) * 0.6 * d.care();
        double u = (0.18 + (queue ? 0.20 : 0) + breather + winded) * fade(f, t, Action.HOLD);
        Reason r = breather > winded && breather > 0.08 ? Reason.BREATHER : winded > 0.08 ? Reason.WINDED : queue ? Reason.QUEUE : Reason.STALL;
        // The floor of 1 keeps the point from overshooting near the foe. At a distance of 0.5 the
        // point is 2.25 away, and at a distance of 0 it is the foe's own position.
        double k = Math.max(1, dist);
        offer(Action.HOLD, u, r, ti, -1, -1, t.x + (f.x - t.x) / k * STANDOFF, t.z + (f.z - t.z) / k * STANDOFF);
    }

    private void evalHeal(Fighter f, Doctrine d) {
        // standing includes this fighter when its condition is at least 0.5, so healing back needs
        // two other standing fighters.
        if (f.condition >= 0.55 || standing < 2 + (f.condition >= 0.5 ? 1 : 0)) return;
        // Example: condition 0.3 with a kit and care 1 gives 0.25*2.2 = 0.55.
        double u = d.care() * (0.55 - f.condition) * 2.2 * (f.hasKit ? 1.0 : 0.5) * (f.sameAction == Action.HEAL_BACK ? Math.exp(-f.sameActionSec / 40.0) : 1);
        offerAway(f, Action.HEAL_BACK, u, Reason.WOUNDED, RETREAT_DIST);
    }

    private void evalHelp(Fighter f, Doctrine d) {
        // The helper must itself be standing, carry a kit, and leave at least two fighters
        // standing.
        if (f.condition < 0.5 || !f.hasKit || standing < 2) return;

        double bestD = Double.MAX_VALUE;
        int pick = -1;

        for (int i = 0; i < nd; i++) {
            if (downs[i].claimed > 0) continue;
            double c = dist(f.x, f.z, downs[i].x, downs[i].z);
            if (c < bestD) {
                bestD = c;
                pick = i;
            }
        }
        if (pick < 0) return;
        // The distance penalty grows up to 24 and then stays flat. At distance 0 the score is
        // 0.75*aid; at 24 or more it is 0.25*aid.
        double u = d.aid() * (0.75 - Math.min(0.5, bestD / 48.0));
        offer(Action.HELP, u, Reason.FALLEN, -1, -1, pick, downs[pick].x, downs[pick].z);
    }


    private void evalWithdraw(Fighter f, Doctrine d) {
        double abuseCost = 0, costTerm = 0;
        for (int i = 0; i < nt; i++) {
            Foe t = foes[i];
            // For each foe, the abuse cost ramps up over the first 10 seconds of stalemate; the
            // maximum over all foes is kept.
            abuseCost = Math.max(abuseCost, t.abuse * Math.min(1.0, t.stalemateSec / 10.0));
            costTerm = Math.max(costTerm, t.cost);
        }
        // Nonzero only when advantage falls below breakAt.
        double broken = Math.max(0, d.breakAt() - advantage) * 1.3;

        double u = broken * (0.4 + 0.6 * d.care()) + costTerm * 0.4 * d.care() + 0.5 * abuseCost;
        // Scores of 0.02 or less are not offered.
        if (u <= 0.02) return;
        Reason r = abuseCost >= broken && abuseCost >= costTerm ? Reason.ABUSE : broken >= costTerm ? Reason.BROKEN : Reason.COST;
        offerAway(f, Action.WITHDRAW, u, r, RETREAT_DIST * 1.5);
    }



    private void evalLure(Fighter f, Doctrine d) {
        // Needs at least three fighters.
        if (nf < 3) return;
        for (int i = 0; i < nt; i++) {
            Foe t = foes[i];
            if (t.aggression < 0.5 || t.flee > 0.3) continue;
            double pocket = dist(centerX, centerZ, t.x, t.z);
            double mine = dist(f.x, f.z, t.x, t.z);
            // Skips unless the fighter is at least 5 units closer to the foe than the squad centre
            // is.
            if (pocket < mine + 5) continue;
            // The gap term saturates at 12; two earlier lures scale the score by e^-1.
            double u = d.ruse() * t.aggression * 0.55 * Math.min(1.0, (pocket - mine) / 12.0) * Math.exp(-f.lures / 2.0) * fade(f, t, Action.LURE);
            offer(Action.LURE, u, Reason.BAIT, i, -1, -1, centerX, centerZ);
        }
    }

    /**
     * Moves away from the nearest foe, or from the squad centre when there are no foes. The
     * nearest foe's index becomes f.foe, but adjust ignores it for these actions.
     */
    private void offerAway(Fighter f, Action a, double u, Reason r, double away) {
        Foe near = null;
        double bestD = Double.MAX_VALUE;
        int pick = -1;
        for (int i = 0; i < nt; i++) {
            double c = dist(f.x, f.z, foes[i].x, foes[i].z);
            if (c < bestD) {
                bestD = c;
                near = foes[i];
                pick = i;
            }
        }

        double dx = near == null ? f.x - centerX : f.x - near.x;
        double dz = near == null ? f.z - centerZ : f.z - near.z;
        // With no foes and the fighter at the centre, dx and dz are 0, so the destination is the
        // fighter's own position.
        double k = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));

        offer(a, u, r, pick, -1, -1, f.x + dx / k * away, f.z + dz / k * away);
    }
}
