/*
 * Lists the bolt calibres and builds each calibre's item ids from its short id.
 */
package com.alvidor.item.crossbow;

/** The four bolt calibres. */
public enum BoltKind {
    TOOTHPICK("toothpick"), REGULAR("regular"), HEAVY("heavy"), LONG("long");

    public final String id;
    BoltKind(String id) { this.id = id; }

    public String itemId() { return "bolt_" + id; }
    public String apItemId() { return "bolt_" + id + "_ap"; }

    public static BoltKind of(int i) {
        BoltKind[] v = values();
        // Any out-of-range index, such as -1 or 4, falls back to REGULAR.
        return i >= 0 && i < v.length ? v[i] : REGULAR;
    }
}
