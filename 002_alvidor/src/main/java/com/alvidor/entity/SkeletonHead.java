package com.alvidor.entity;

/** Голова скелета: своя или подменённая другой. */
public enum SkeletonHead {
    OWN,       // своя
    DOME,      // купол (P4)
    SCREAMER,
    LOG,
    NONE;

    /** Значение по порядковому номеру; вне диапазона — OWN. */
    public static SkeletonHead of(int ordinal) {
        SkeletonHead[] v = values();
        // Negative or too-large numbers map to OWN. Reordering the constants changes which head a
        // number maps to.
        return ordinal >= 0 && ordinal < v.length ? v[ordinal] : OWN;
    }

    /** Голова не своя. */
    public boolean swapped() { return this != OWN; }

    /** Сущность с заданной головой скелета. */
    public interface Carrier { SkeletonHead skeletonHead(); }
}
