package com.alvidor.combat;

/** Marker for big weapons. */
public interface BigWeapon {}
