package com.alvidor.mob.overmind;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Что разум велел сделать телу. Приказ живёт {@link #TTL} тиков после последней подачи.
 */
public final class OvermindOrder {
    /** Сколько тиков приказ ещё стоит, если его больше не подают. */
    public static final int TTL = 12;

    private BattleEval.Action action;
    private BattleEval.Reason reason = BattleEval.Reason.NONE;
    private BattleEval.Action second;
    private double px, pz, score, secondScore;
    private long until = -1;
    private boolean outOfFight;

    /** Тик, в который тело уже взяли в план. */
    private long claimed = -1;

    /** Текущая цель, её сектор и с какого тика она держится. */
    private long foeSince;
    /**
     * -1 means no foe has been held yet.
     */
    private int foeId = -1;
    private int foeSector = -1;

    /** Имя цели для описания приказа. */
    private String foeName = "";

    /** Какое действие повторяется подряд и сколько секунд, и сколько раз начиналось заманивание. */
    private BattleEval.Action sameAction;
    private double sameActionSec;
    private int lures;
    /** Заманивание засчитывается один раз, пока его не прервёт другое действие. */
    private boolean lureStartPending = true;

    public void set(BattleEval.Action a, BattleEval.Reason r, double x, double z, long now,
                    boolean release, double s, BattleEval.Action sec, double secScore, String foe) {
        action = a;
        reason = r;
        px = x;
        pz = z;
        // Expiry is inclusive. An order set at tick 100 stays live through tick 112.
        until = now + TTL;
        outOfFight = release;
        score = s;
        second = sec;
        secondScore = secScore;
        foeName = foe;
    }

    /**
     * Запоминает цель; время выбора сбрасывается только при смене цели, сектор обновляется всегда.
     */
    public void holdFoe(int id, int sector, long now) {
        // Re-issuing the same foe keeps foeSince, so the hold time keeps growing.
        if (id != foeId) {
            foeId = id;
            foeSince = now;
        }
        foeSector = sector;
    }

    public int foeId() {
        return foeId;
    }

    public int foeSector() {
        return foeSector;
    }

    public long foeSince() {
        return foeSince;
    }

    /**
     * Брали ли тело в план в этот тик.
     */
    public boolean claimedAt(long now) {
        // A claim is valid only for the tick it was made in, so no reset is needed on later ticks.
        return claimed == now;
    }

    public void claim(long now) {
        claimed = now;
    }

    /**
     * Приказ, пока он задан и не просрочен, иначе {@code null}.
     */
    @Nullable
    public OvermindOrder live(long now) {
        // The action is null until the first set, so a fresh order is never live.
        return action != null && now <= until ? this : null;
    }

    /**
     * Велено ли телу держаться вне боя, пока приказ не просрочен.
     */
    public boolean outOfFight(long now) {
        // The flag outlives the order but is ignored once the order has expired.
        return outOfFight && now <= until;
    }

    /**
     * Учитывает выполняемое действие: длительность повтора и число начатых заманиваний.
     */
    public void track(BattleEval.Action a, double dt) {
        // The first tick of a new action records 0 seconds; time accumulates from the next call
        // onward.
        if (a == sameAction) sameActionSec += dt;
        else {
            sameAction = a;
            sameActionSec = 0;
        }
        // One uninterrupted run of LURE counts once. LURE, LURE, ATTACK, LURE gives 2.
        if (a == BattleEval.Action.LURE && lureStartPending) {
            lures++;
            lureStartPending = false;
        }
        // Any other action re-arms the counter, including null.
        if (a != BattleEval.Action.LURE) lureStartPending = true;
    }

    public BattleEval.Action sameAction() {
        return sameAction;
    }

    public double sameActionSec() {
        return sameActionSec;
    }

    public int lures() {
        return lures;
    }

    public BattleEval.Action action() {
        return action;
    }

    public double x() {
        return px;
    }

    public double z() {
        return pz;
    }

    public String describe(long now) {
        if (live(now) == null) return "нет намерения, тело дерётся само";
        return String.format(Locale.ROOT,
                "%s (%s) -> %s, оценка %.2f, вторым %s %.2f%s",
                action, reason.text,
                foeName.isEmpty() ? "-" : foeName,
                score, second, secondScore,
                outOfFight ? ", вне боя" : "");
    }
}
