package com.alvidor.mob.overmind;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Мирное назначение тела: место (работа, пост, лавка, отдых) или следование за группой.
 */
public final class PeaceOrder {
    public enum Kind {
        WORK("у станка"),
        POST("на улице"),
        SHOP("у лавки"),
        REST("отдыхает дома"),
        MARCH("в колонне"),
        WATCH("дежурит"),
        CAMP_REST("отдыхает в лагере");

        final String text;

        Kind(String text) {
            this.text = text;
        }
    }

    private Kind kind;
    private String reason = "";
    private double x, y, z;
    private long until = -1;
    /**
     * The default of 0 means a place is never held before assign sets a deadline.
     */
    private long heldUntil;
    private int place = -1;
    private int traderId = -1;
    private int leaderId = -1;
    private int predId = -1;
    /** Есть ли у назначения точка; у группового — нет. */
    private boolean hasPoint;
    /** Ищет ли тело цели само. */
    private boolean scans = true;
    /** Ждёт ли отставших. */
    private boolean halt;
    /** Счётчик, который копит {@link #noteSaved} и обнуляет {@link #drainSaved}. */
    private int saved;

    public void assign(Kind k, String why, boolean point, double px, double py, double pz,
                       int placeIndex, long held, int trader, long now, long ttl) {
        kind = k;
        reason = why;
        hasPoint = point;
        x = px;
        y = py;
        z = pz;
        place = placeIndex;
        heldUntil = held;
        traderId = trader;
        // назначение на место не связано с группой
        predId = -1;
        leaderId = -1;
        scans = true;
        halt = false;
        until = now + ttl;
    }

    public void group(Kind k, String why, int leader, int pred, boolean scan, boolean stop,
                      long now, long ttl) {
        // Point coordinates and heldUntil are left as they were. Because place becomes -1,
        // heldPlace still returns -1.
        kind = k;
        reason = why;
        hasPoint = false;
        traderId = -1;
        place = -1;
        leaderId = leader;
        predId = pred;
        scans = scan;
        halt = stop;
        until = now + ttl;
    }

    /** Назначение, пока оно задано и не просрочено, иначе {@code null}. */
    @Nullable
    public PeaceOrder live(long now) {
        // Expiry is inclusive, as in OvermindOrder: the order is live while now <= until.
        return kind != null && now <= until ? this : null;
    }

    /**
     * Держит ли назначение тело; дежурство не держит.
     */
    public boolean holdsBody(long now) {
        // WATCH is live but does not hold the body, so the body stays free to act.
        return live(now) != null && kind != Kind.WATCH;
    }

    /** Не искать цели самому, пока назначение живо. */
    public boolean skipsTargetScan(long now) {
        return live(now) != null && !scans;
    }

    /** Занятое место, пока назначение живо и срок удержания не вышел, иначе {@code -1}. */
    public int heldPlace(long now) {
        // The hold deadline is exclusive, unlike the inclusive order deadline.
        return live(now) != null && now < heldUntil ? place : -1;
    }

    /**
     * Срок удержания места, если назначение живо, иначе {@code now}.
     */
    public long heldUntilOr(long now) {
        // Returning now signals that no hold extends beyond the current tick.
        return live(now) != null ? heldUntil : now;
    }

    public Kind kind() {
        return kind;
    }

    public boolean hasPoint() {
        return hasPoint;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public int traderId() {
        return traderId;
    }

    public int leaderId() {
        return leaderId;
    }

    public int predId() {
        return predId;
    }

    public boolean halted() {
        return halt;
    }

    public void noteSaved() {
        saved++;
    }

    /** Возвращает накопленное и обнуляет счётчик. */
    public int drainSaved() {
        // This is read-and-reset, so each saved count is reported once.
        int s = saved;
        saved = 0;
        return s;
    }

    public String describe(long now) {
        if (live(now) == null) return "нет назначения, тело думает само";
        return kind + " (" + kind.text + "): " + reason
                + (hasPoint ? String.format(Locale.ROOT, " @%.0f %.0f", x, z) : "")
                + (leaderId >= 0 ? ", ведущий " + leaderId : "")
                + (halt ? ", ждёт отставших" : "")
                + (scans ? "" : ", цели ищет группа");
    }
}
