package com.alvidor.combat;

/** Marker for blunt weapons. */
public interface BluntWeapon {}
