package com.alvidor.combat;

/**
 * Marker interface for blunt weapons. Hits from these items never count as
 * cuts — they bruise.
 */
public interface BluntWeapon {}
