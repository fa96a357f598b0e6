package com.alvidor.combat;

/**
 * Marker interface for two-handed / great-sword weapons.
 */
public interface BigWeapon {}
